// Stands in for iaik.x509.V3Extension of the IAIK X.509 library (written from the project's callers).
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * Base of X.509 v3 extensions: a subclass names its OID and converts its value from and to ASN.1.
 */
public abstract class V3Extension {

    private boolean critical;

    public V3Extension() {
    }

    public abstract ObjectID getObjectID();

    /** Sets this extension up from the extension value (the contents of extnValue). */
    public abstract void init(ASN1Object obj) throws X509ExtensionException;

    public abstract ASN1Object toASN1Object() throws X509ExtensionException;

    @Override
    public abstract int hashCode();

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }
}
