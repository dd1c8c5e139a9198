package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.policy.PolicyInfo;

/**
 * Klasa która zwraca odpowiednia implementacje builedra podpisu
 * w zależności od wartości dostępnych parametrów i wymaganych policy
 *
 */
public class SigningCertificateFactory {
    public static SignedSignatureProperties getInstance(PolicyInfo policyInfo, SignProperties signProperties) throws PKIException {
        // Picks V1 when the policy requires the signingCertificate attribute, or when "force.sha1"
        // is exactly "true" (case-sensitive; a missing value counts as false). Otherwise V2 is
        // used.
        if(policyInfo.isSignedPropertyRequired(ObjectID.signingCertificate) || Boolean.TRUE.toString().equals(signProperties.get("force.sha1"))) {
            return new SigningCertificateV1Impl();
        }
        return new SigningCertificateV2Impl();
    }
}
