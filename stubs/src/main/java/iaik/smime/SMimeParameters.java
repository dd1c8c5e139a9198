// Stands in for iaik.smime.SMimeParameters of the IAIK S/MIME library (written from the project's
// callers).
package iaik.smime;

/**
 * Settings of the S/MIME classes.
 */
public class SMimeParameters {

    private static volatile boolean newContentTypes;

    private SMimeParameters() {
    }

    /**
     * true: application/pkcs7-mime and application/pkcs7-signature (RFC 5751); false (the default):
     * the older application/x-pkcs7-mime and application/x-pkcs7-signature.
     */
    public static void useNewContentTypes(boolean b) {
        newContentTypes = b;
    }

    /** The PKCS#7 media type with the subtype suffix ("mime", "signature") in the chosen form. */
    static String pkcs7Type(String suffix) {
        return (newContentTypes ? "application/pkcs7-" : "application/x-pkcs7-") + suffix;
    }
}
