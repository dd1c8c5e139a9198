/*
 * Decodes a sequence of trust points in encoding order, each through
 * CertificateTrustPoint.getInstance. One bad certificate therefore makes the whole decoding fail
 * with that method's IllegalArgumentException.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

/** Punkty zaufania (RFC 3125 CertificateTrustTrees ::= SEQUENCE OF CertificateTrustPoint). */
public class CertificateTrustTrees {

    private final Vector<CertificateTrustPoint> certificateTrustPoints;

    public CertificateTrustTrees(Vector<CertificateTrustPoint> certificateTrustPoints) {
        this.certificateTrustPoints = certificateTrustPoints;
    }

    public static CertificateTrustTrees getInstance(ASN1Encodable obj) {
        // A null input gives null, while an empty sequence gives an empty list.
        if (obj == null) {
            return null;
        }
        Vector<CertificateTrustPoint> points = new Vector<>();
        for (ASN1Encodable e : ASN1Sequence.getInstance(obj)) {
            points.add(CertificateTrustPoint.getInstance(e));
        }
        return new CertificateTrustTrees(points);
    }

    public Vector<CertificateTrustPoint> getCertificateTrustPoints() {
        return certificateTrustPoints;
    }
}
