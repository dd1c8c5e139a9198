// Stands in for iaik.smime.ess.SigningCertificateV2 of the IAIK S/MIME library: the ESS
// signing-certificate-v2 attribute value (RFC 5035) (written from the project's callers).
package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * SigningCertificateV2 ::= SEQUENCE { certs SEQUENCE OF ESSCertIDv2, policies ... OPTIONAL }.
 */
public class SigningCertificateV2 extends SigningCertificate {

    public static final ObjectID oid = ObjectID.signingCertificateV2;

    public SigningCertificateV2(ASN1Object obj) throws CodingException {
        try {
            org.bouncycastle.asn1.ess.ESSCertIDv2[] ids = org.bouncycastle.asn1.ess.SigningCertificateV2.getInstance(obj.toASN1Primitive()).getCerts();
            ESSCertID[] certIDs = new ESSCertID[ids.length];
            for (int i = 0; i < ids.length; i++) {
                certIDs[i] = new ESSCertID(ids[i]);
            }
            setESSCertIDs(certIDs);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CodingException("Not a SigningCertificateV2: " + e.getMessage());
        }
    }
}
