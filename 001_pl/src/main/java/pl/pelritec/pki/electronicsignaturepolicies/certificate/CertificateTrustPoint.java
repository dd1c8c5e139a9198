/*
 * Decodes one trust point: a certificate followed by optional tagged constraints. The certificate
 * is kept as an IAIK X509Certificate, and the rest as a BigInteger, an AcceptablePolicySet and a
 * raw encodable. getInstance re-encodes element 0 as DER and parses it, then queries tags 0, 1 and
 * 2 with PolicyAsn1.tagged. A null from tagged leaves the matching field null.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

import iaik.x509.X509Certificate;
import pl.pelritec.pki.electronicsignaturepolicies.PolicyAsn1;

/**
 * Punkt zaufania (RFC 3125 CertificateTrustPoint): certyfikat zaufany z opcjonalnymi
 * ograniczeniami długości ścieżki [0], dopuszczonymi politykami [1], ograniczeniami nazw [2]
 * (pole [3] - ograniczenia polityk - jest pomijane).
 */
public class CertificateTrustPoint {

    private final X509Certificate trustPoint;
    private final BigInteger pathLenConstraint;
    private final AcceptablePolicySet acceptablePolicySet;
    private final ASN1Encodable nameConstraints;

    public CertificateTrustPoint(X509Certificate trustPoint, BigInteger pathLenConstraint,
            AcceptablePolicySet acceptablePolicySet, ASN1Encodable nameConstraints) {
        this.trustPoint = trustPoint;
        this.pathLenConstraint = pathLenConstraint;
        this.acceptablePolicySet = acceptablePolicySet;
        this.nameConstraints = nameConstraints;
    }

    public static CertificateTrustPoint getInstance(ASN1Encodable obj) {
        ASN1Sequence seq = ASN1Sequence.getInstance(obj);
        X509Certificate cert;
        try {
            // The BouncyCastle object is turned into DER bytes so the IAIK certificate class can
            // parse it. A parse or encoding failure becomes an unchecked IllegalArgumentException
            // with the original exception as its cause.
            cert = new X509Certificate(seq.getObjectAt(0).toASN1Primitive().getEncoded("DER"));
        } catch (CertificateException | IOException e) {
            throw new IllegalArgumentException("Niepoprawny certyfikat punktu zaufania", e);
        }
        // Tag 3 is never requested, so policy constraints in the encoding are not decoded.
        ASN1Encodable pathLen = PolicyAsn1.tagged(seq, 1, 0);
        return new CertificateTrustPoint(cert,
                pathLen == null ? null : PolicyAsn1.integer(pathLen),
                AcceptablePolicySet.getInstance(PolicyAsn1.tagged(seq, 1, 1)),
                PolicyAsn1.tagged(seq, 1, 2));
    }

    public X509Certificate getTrustPoint() {
        return trustPoint;
    }

    public BigInteger getPathLenConstraint() {
        return pathLenConstraint;
    }

    public AcceptablePolicySet getAcceptablePolicySet() {
        return acceptablePolicySet;
    }

    public ASN1Encodable getNameConstraints() {
        return nameConstraints;
    }
}
