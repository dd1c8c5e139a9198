package pl.pelritec.procertum.certificatestoremanager;

import iaik.cms.CertificateIdentifier;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.security.auth.x500.X500Principal;

import pl.pelritec.procertum.exception.PKIException;

final class UniCertificateStoreManagerImpl implements UniCertificateStoreManager {

    private static final UniCertificateStoreManagerImpl INSTANCE = new UniCertificateStoreManagerImpl();

    static UniCertificateStoreManagerImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void addCertificateStore(KeyStore keyStore, String name, boolean qualified) throws UniCertificateStoreManagerException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void removeCertificateStore(String name) throws UniCertificateStoreManagerException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public KeyStore getCertificateStore(String name) {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public Collection<X509Certificate> getCertificates(String name) throws PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public boolean findCertificate(X509Certificate cert) throws PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public X509Certificate getCertificate(X500Principal issuer, BigInteger serialNumber) throws PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public X509Certificate getCertificate(CertificateIdentifier id) throws PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public X509Certificate getIssuerCertificate(X509Certificate cert) throws PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public X509Certificate getIssuerCertificate(Collection<? extends X509Certificate> certs, X509Certificate cert) throws PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public CertificationPath getCertificationPath(X509Certificate cert) throws PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public CertificationPath getCertificationPath(Collection<? extends X509Certificate> certs, X509Certificate cert) throws PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void reset() throws PKIException {
        throw new UnsupportedOperationException("not yet");
    }
}
