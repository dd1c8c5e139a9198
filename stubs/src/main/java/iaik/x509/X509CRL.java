// Stands in for iaik.x509.X509CRL of the IAIK X.509 library: a CRL that hands every standard member
// on to the JDK's X.509 CRL (written from the project's callers).
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 CRL read from its DER encoding. getIssuerDN() returns an iaik.asn1.structures.Name.
 */
public class X509CRL extends java.security.cert.X509CRL {

    private final java.security.cert.X509CRL crl;

    public X509CRL(byte[] encoding) throws CRLException {
        try {
            crl = (java.security.cert.X509CRL) CertificateFactory.getInstance("X.509")
                    .generateCRL(new ByteArrayInputStream(encoding));
        } catch (CertificateException e) {
            throw new CRLException(e.getMessage(), e);
        }
        if (crl == null) {
            throw new CRLException("No CRL in the encoding");
        }
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        return crl.getEncoded();
    }

    @Override
    public void verify(PublicKey k) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        crl.verify(k);
    }

    @Override
    public void verify(PublicKey k, String p) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        crl.verify(k, p);
    }

    @Override
    public void verify(PublicKey k, Provider p) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            SignatureException {
        crl.verify(k, p);
    }

    @Override
    public int getVersion() {
        return crl.getVersion();
    }

    @Override
    public Principal getIssuerDN() {
        return X509Certificate.toName(crl.getIssuerX500Principal());
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return crl.getIssuerX500Principal();
    }

    @Override
    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger sn) {
        return crl.getRevokedCertificate(sn);
    }

    @Override
    public X509CRLEntry getRevokedCertificate(java.security.cert.X509Certificate certificate) {
        return crl.getRevokedCertificate(certificate);
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return crl.getRevokedCertificates();
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    @Override
    public byte[] getSignature() {
        return crl.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    @Override
    public String toString() {
        return crl.toString();
    }

    @Override
    public boolean isRevoked(Certificate c) {
        return crl.isRevoked(c);
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }
}
