// Stands in for iaik.cms.CertificateIdentifier of the IAIK CMS library: the SignerIdentifier of a
// SignerInfo (written from the project's callers).
package iaik.cms;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.encoders.Hex;

/**
 * Identifies the certificate of a signer: by issuer and serial number ({@link IssuerAndSerialNumber})
 * or by subject key identifier.
 */
public abstract class CertificateIdentifier {

    /** Whether the certificate is the one this identifier names. */
    public abstract boolean identifiesCert(X509Certificate cert);

    /** The SignerIdentifier CHOICE as encoded in a SignerInfo. */
    abstract ASN1Encodable toSignerIdentifier();

    /** Decodes a SignerIdentifier: IssuerAndSerialNumber or [0] SubjectKeyIdentifier. */
    static CertificateIdentifier fromSignerIdentifier(org.bouncycastle.asn1.cms.SignerIdentifier sid) {
        if (sid.isTagged()) {
            return new SubjectKeyID(ASN1OctetString.getInstance(sid.getId()).getOctets());
        }
        return new IssuerAndSerialNumber(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(sid.getId()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CertificateIdentifier
                && toSignerIdentifier().toASN1Primitive().equals(((CertificateIdentifier) o).toSignerIdentifier().toASN1Primitive());
    }

    @Override
    public int hashCode() {
        return toSignerIdentifier().toASN1Primitive().hashCode();
    }

    /** A signer named by the subject key identifier of its certificate. */
    static final class SubjectKeyID extends CertificateIdentifier {
        private final byte[] keyId;

        SubjectKeyID(byte[] keyId) {
            this.keyId = keyId.clone();
        }

        @Override
        public boolean identifiesCert(X509Certificate cert) {
            byte[] ext = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
            if (ext == null) {
                return false;
            }
            try {
                return Arrays.equals(ASN1OctetString.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getOctets(), keyId);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        @Override
        ASN1Encodable toSignerIdentifier() {
            return new DERTaggedObject(false, 0, new DEROctetString(keyId));
        }

        @Override
        public String toString() {
            return "SubjectKeyIdentifier: " + Hex.toHexString(keyId);
        }
    }
}
