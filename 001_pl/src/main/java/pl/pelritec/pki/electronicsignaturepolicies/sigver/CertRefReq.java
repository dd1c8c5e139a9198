package pl.pelritec.pki.electronicsignaturepolicies.sigver;

/**
 * Wymagane odwołania do certyfikatów w podpisie (RFC 3125 CertRefReq ::= ENUMERATED
 * { signerOnly(1), fullPath(2) }, domyślnie signerOnly).
 */
public class CertRefReq {

    public static final int SIGNER_ONLY = 1;
    public static final int FULL_PATH = 2;

    private final int certRefReq;

    public CertRefReq(int certRefReq) {
        if (certRefReq != SIGNER_ONLY && certRefReq != FULL_PATH) {
            throw new IllegalArgumentException("Niepoprawna wartość CertRefReq: " + certRefReq);
        }
        this.certRefReq = certRefReq;
    }

    public int getCertRefReq() {
        return certRefReq;
    }
}
