/*
 * Holds a validated certificate-info requirement from 0 to 2. SignerRules builds it from the
 * enumerated [1] value or uses NONE as the default.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

/**
 * Wymagane certyfikaty w podpisie (RFC 3125 CertInfoReq ::= ENUMERATED
 * { none(0), signerOnly(1), fullPath(2) }, domyślnie none).
 */
public class CertInfoReq {

    public static final int NONE = 0;
    public static final int SIGNER_ONLY = 1;
    public static final int FULL_PATH = 2;

    private final int certInfoReq;

    public CertInfoReq(int certInfoReq) {
        // A value such as 3 throws IllegalArgumentException, so getCertInfoReq returns only NONE,
        // SIGNER_ONLY or FULL_PATH.
        if (certInfoReq < NONE || certInfoReq > FULL_PATH) {
            throw new IllegalArgumentException("Niepoprawna wartość CertInfoReq: " + certInfoReq);
        }
        this.certInfoReq = certInfoReq;
    }

    public int getCertInfoReq() {
        return certInfoReq;
    }
}
