// Stands in for iaik.cms.IssuerAndSerialNumber of the IAIK CMS library (written from the project's
// callers).
package iaik.cms;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.X500Name;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.structures.Name;

/**
 * A certificate named by its issuer's distinguished name and its serial number.
 */
public class IssuerAndSerialNumber extends CertificateIdentifier {

    private final org.bouncycastle.asn1.cms.IssuerAndSerialNumber value;

    public IssuerAndSerialNumber(iaik.x509.X509Certificate cert) {
        value = new org.bouncycastle.asn1.cms.IssuerAndSerialNumber(
                X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), cert.getSerialNumber());
    }

    IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber value) {
        this.value = value;
    }

    public Name getIssuer() {
        try {
            return new Name(ASN1Object.create(value.getName()));
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public BigInteger getSerialNumber() {
        return value.getSerialNumber().getValue();
    }

    @Override
    public boolean identifiesCert(X509Certificate cert) {
        return cert.getSerialNumber().equals(getSerialNumber())
                && X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).equals(value.getName());
    }

    @Override
    ASN1Encodable toSignerIdentifier() {
        return value;
    }

    @Override
    public String toString() {
        return "Issuer: " + getIssuer().getName() + ", serial number: 0x" + getSerialNumber().toString(16).toUpperCase();
    }
}
