/*
 * Converts the value of a CMS attribute that holds a list of X.509 certificates between Java
 * certificates and the ASN.1 form SEQUENCE OF Certificate. One constructor takes ready
 * certificates. The other decodes an IAIK ASN1Object through Bouncy Castle, and toASN1Object
 * encodes back the same way. The array is copied on the way in and on the way out, so changes to a
 * caller's array do not reach the stored one.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * Wartość atrybutu id-aa-ets-certValues (RFC 5126): {@code CertificateValues ::= SEQUENCE OF Certificate}.
 */
public class CertificateValues {

	private final X509Certificate[] certificates;

	public CertificateValues(X509Certificate[] certificates) {
		// A null array fails here with NullPointerException before any field is set.
		this.certificates = certificates.clone();
	}

	/**
	 * Dekoduje wartość atrybutu; certyfikaty są typu {@link iaik.x509.X509Certificate}.
	 */
	public CertificateValues(ASN1Object obj) throws CodingException {
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(obj.toASN1Primitive());
			certificates = new X509Certificate[seq.size()];
			for (int i = 0; i < certificates.length; i++) {
				// Each element is re-encoded to DER and parsed again by IAIK, so decoded entries
				// are iaik.x509.X509Certificate objects whatever the input was.
				certificates[i] = new iaik.x509.X509Certificate(seq.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER));
			}
		} catch (IllegalArgumentException | IOException | CertificateException e) {
			// Bouncy Castle structure errors arrive as IllegalArgumentException; only their
			// message is kept, not the cause.
			throw new CodingException("Niepoprawna wartość CertificateValues: " + e.getMessage());
		}
	}

	public X509Certificate[] getCertificates() {
		return certificates.clone();
	}

	public ASN1Object toASN1Object() throws CodingException {
		ASN1EncodableVector v = new ASN1EncodableVector();
		try {
			for (X509Certificate c : certificates) {
				v.add(org.bouncycastle.asn1.x509.Certificate.getInstance(c.getEncoded()));
			}
		} catch (CertificateException e) {
			throw new CodingException("Błąd kodowania certyfikatu: " + e.getMessage());
		}
		// An empty certificate array gives an empty SEQUENCE.
		return ASN1Object.create(new DERSequence(v));
	}
}
