package pl.pelritec.pki.util;

import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;

/** Odczyt danych z certyfikatów. */
public final class Certs {

    private Certs() {
    }

    /**
     * Identyfikatory (OID) polityk z rozszerzenia certificatePolicies; null, gdy certyfikat
     * nie ma tego rozszerzenia.
     *
     * @throws IllegalArgumentException gdy rozszerzenie jest niepoprawnie zakodowane
     */
    public static Vector<String> getPoliciesOID(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(Extension.certificatePolicies.getId());
        if (ext == null) {
            return null;
        }
        Vector<String> result = new Vector<>();
        CertificatePolicies policies = CertificatePolicies.getInstance(ASN1OctetString.getInstance(ext).getOctets());
        for (PolicyInformation pi : policies.getPolicyInformation()) {
            result.add(pi.getPolicyIdentifier().getId());
        }
        return result;
    }
}
