// Stands in for iaik.x509.ocsp.CertID of the IAIK X.509 library: the identifier of a certificate in
// OCSP, over BouncyCastle's CertificateID (written from the project's callers).
package iaik.x509.ocsp;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

/**
 * Hash algorithm, hashes of the issuer's name and key, and the certificate's serial number. Two
 * CertIDs are equal when these four are (NULL and absent hash parameters count as the same).
 */
public class CertID {

    private final CertificateID id;

    /** The CertID of cert, hashing the issuer's name and key with hashAlg. */
    public CertID(AlgorithmID hashAlg, X509Certificate issuer, X509Certificate cert) throws NoSuchAlgorithmException {
        try {
            id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(hashAlg.toAlgorithmIdentifier()),
                    new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
        } catch (OperatorCreationException | org.bouncycastle.cert.ocsp.OCSPException e) {
            throw (NoSuchAlgorithmException) new NoSuchAlgorithmException("Cannot hash with " + hashAlg.getName()).initCause(e);
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Issuer certificate cannot be encoded", e);
        }
    }

    CertID(CertificateID id) {
        this.id = id;
    }

    CertificateID toCertificateID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CertID)) {
            return false;
        }
        CertificateID other = ((CertID) o).id;
        return id.getHashAlgOID().equals(other.getHashAlgOID()) && id.getSerialNumber().equals(other.getSerialNumber())
                && Arrays.equals(id.getIssuerNameHash(), other.getIssuerNameHash())
                && Arrays.equals(id.getIssuerKeyHash(), other.getIssuerKeyHash());
    }

    @Override
    public int hashCode() {
        return id.getSerialNumber().hashCode() ^ Arrays.hashCode(id.getIssuerKeyHash());
    }

    @Override
    public String toString() {
        return "CertID(" + id.getHashAlgOID() + ", serial " + id.getSerialNumber().toString(16) + ")";
    }
}
