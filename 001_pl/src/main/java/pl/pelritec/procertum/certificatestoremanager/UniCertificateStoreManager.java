package pl.pelritec.procertum.certificatestoremanager;

import iaik.cms.CertificateIdentifier;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.security.auth.x500.X500Principal;

import pl.pelritec.procertum.exception.PKIException;

/**
 * Wspólny dla procesu rejestr nazwanych magazynów certyfikatów (KeyStore) z wyszukiwaniem
 * certyfikatów i budowaniem ścieżek certyfikacji X.509 do zaufanych certyfikatów z tych magazynów.
 */
public interface UniCertificateStoreManager {

    /**
     * Rejestruje magazyn pod nazwą (zastępuje magazyn o tej samej nazwie). Certyfikaty magazynu
     * są punktami zaufania.
     *
     * @param qualified czy magazyn zawiera certyfikaty wystawców certyfikatów kwalifikowanych
     */
    void addCertificateStore(KeyStore keyStore, String name, boolean qualified) throws UniCertificateStoreManagerException;

    /** Usuwa magazyn o podanej nazwie (brak magazynu nie jest błędem). */
    void removeCertificateStore(String name) throws UniCertificateStoreManagerException;

    /**
     * Magazyn o podanej nazwie albo null. Magazyny dodatkowe ("XKMS-CA", "XKMS-QCA") istnieją,
     * gdy włączono je właściwością {@code pl.pelritec.procertum.certificatestoremanager.enableAdditionalKeyStores}.
     */
    KeyStore getCertificateStore(String name);

    /** Certyfikaty magazynu o podanej nazwie albo null, gdy takiego magazynu nie ma. */
    Collection<X509Certificate> getCertificates(String name) throws PKIException;

    /** Czy certyfikat jest w którymś z magazynów. */
    boolean findCertificate(X509Certificate cert) throws PKIException;

    /** Certyfikat z magazynów o podanym wystawcy i numerze seryjnym albo null. */
    X509Certificate getCertificate(X500Principal issuer, BigInteger serialNumber) throws PKIException;

    /** Certyfikat z magazynów wskazany identyfikatorem (SignerIdentifier) albo null. */
    X509Certificate getCertificate(CertificateIdentifier id) throws PKIException;

    /** Certyfikat wystawcy z magazynów (podpis sprawdzony) albo null. */
    X509Certificate getIssuerCertificate(X509Certificate cert) throws PKIException;

    /** Certyfikat wystawcy spośród podanych certyfikatów i magazynów albo null. */
    X509Certificate getIssuerCertificate(Collection<? extends X509Certificate> certs, X509Certificate cert) throws PKIException;

    /**
     * Buduje ścieżkę certyfikacji do zaufanego certyfikatu z magazynów.
     *
     * @throws UniCertificateStoreManagerException z kodem
     *             {@code UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND}, gdy ścieżki nie da
     *             się zbudować
     */
    CertificationPath getCertificationPath(X509Certificate cert) throws PKIException;

    /** Jak {@link #getCertificationPath(X509Certificate)}, z dodatkowymi certyfikatami pośrednimi. */
    CertificationPath getCertificationPath(Collection<? extends X509Certificate> certs, X509Certificate cert) throws PKIException;

    /** Wczytuje ponownie magazyny z konfiguracji; magazyny dodane przez addCertificateStore pozostają. */
    void reset() throws PKIException;
}
