// Stands in for the type of the same name in the IAIK XAdES library (ETSI XAdES element model,
// written from the project's callers).
package iaik.xml.crypto.xades;

public interface Identifier extends javax.xml.crypto.XMLStructure {

    String getURI();

    /** How an OID is written as an identifier URI (the Qualifier attribute). */
    final class Qualifier {

        public static final Qualifier OID_AS_URI = new Qualifier("OIDAsURI");
        public static final Qualifier OID_AS_URN = new Qualifier("OIDAsURN");

        private final String value;

        private Qualifier(String value) {
            this.value = value;
        }

        /** The constant for an attribute value, or null when absent or unknown. */
        public static Qualifier forValue(String value) {
            return OID_AS_URI.value.equals(value) ? OID_AS_URI : OID_AS_URN.value.equals(value) ? OID_AS_URN : null;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
