/*
 * Wraps an ASN.1 signature policy so that every rule lookup inherited from PolicyInfo reads the
 * wrapped policy's content. The constructor rejects null, so later calls can always dereference
 * it.
 */
package pl.pelritec.procertum.util.policy;

import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

/** Polityka podpisu w postaci ASN.1 (RFC 3125), używana przez CAdES i PAdES. */
public class ETSIPolicyInfo extends PolicyInfo {

    private final SignaturePolicy signaturePolicy;

    public ETSIPolicyInfo(SignaturePolicy signaturePolicy) {
        if (signaturePolicy == null) {
            throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
        }
        this.signaturePolicy = signaturePolicy;
    }

    public SignaturePolicy getSignaturePolicy() {
        return signaturePolicy;
    }

    @Override
    public SignPolicyInfo getSignPolicyInfo() {
        // Every inherited getter in PolicyInfo starts from this content.
        return signaturePolicy.getSignPolicyInfo();
    }
}
