// Stands in for iaik.smime.ess.SigningCertificate of the IAIK S/MIME library: the ESS
// signing-certificate attribute value (RFC 2634) (written from the project's callers).
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * SigningCertificate ::= SEQUENCE { certs SEQUENCE OF ESSCertID, policies ... OPTIONAL }.
 */
public class SigningCertificate {

    public static final ObjectID oid = ObjectID.signingCertificate;

    private ESSCertID[] certIDs;

    protected SigningCertificate() {
    }

    public SigningCertificate(ASN1Object obj) throws CodingException {
        try {
            org.bouncycastle.asn1.ess.SigningCertificate sc = org.bouncycastle.asn1.ess.SigningCertificate.getInstance(obj.toASN1Primitive());
            org.bouncycastle.asn1.ess.ESSCertID[] ids = sc.getCerts();
            certIDs = new ESSCertID[ids.length];
            for (int i = 0; i < ids.length; i++) {
                certIDs[i] = new ESSCertID(ids[i]);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CodingException("Not a SigningCertificate: " + e.getMessage());
        }
    }

    void setESSCertIDs(ESSCertID[] ids) {
        certIDs = ids;
    }

    public ESSCertID[] getESSCertIDs() {
        return certIDs.clone();
    }
}
