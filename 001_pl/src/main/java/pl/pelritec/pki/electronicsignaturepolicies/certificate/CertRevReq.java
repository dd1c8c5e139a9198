/*
 * Decodes the revocation requirements for the end certificate and for CA certificates from one
 * sequence. Element 0 is read directly, and the CA requirement comes from PolicyAsn1.tagged(seq,
 * 1, 0), both through RevReq.getInstance.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;

/**
 * Wymagania sprawdzenia unieważnienia certyfikatu końcowego i certyfikatów CA
 * (RFC 3125 CertRevReq ::= SEQUENCE { endCertRevReq RevReq, caCerts [0] RevReq }).
 */
public class CertRevReq {

    private final RevReq endCertRevReq;
    private final RevReq caCerts;

    public CertRevReq(RevReq endCertRevReq, RevReq caCerts) {
        this.endCertRevReq = endCertRevReq;
        this.caCerts = caCerts;
    }

    public static CertRevReq getInstance(ASN1Encodable obj) {
        // A null input returns null rather than failing, matching the other optional-field
        // factories.
        if (obj == null) {
            return null;
        }
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        return new CertRevReq(RevReq.getInstance(seq.getObjectAt(0)),
                RevReq.getInstance(PolicyAsn1.tagged(seq, 1, 0)));
    }

    public RevReq getEndCertRevReq() {
        return endCertRevReq;
    }

    public RevReq getCaCerts() {
        return caCerts;
    }
}
