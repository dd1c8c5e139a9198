package pl.pelritec.procertum.certificatestoremanager;

import iaik.cms.CertificateIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.PropertiesUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Menedżer magazynów certyfikatów wspólny dla procesu. Wszystkie certyfikaty zarejestrowanych
 * magazynów są punktami zaufania. Magazyny pochodzą z:
 * <ul>
 * <li>ustawienia {@value #TRUSTED_CERTIFICATES_PROPERTY} (adresy URL plików z certyfikatami PEM
 * lub DER rozdzielone znakiem |) - magazyn {@value #CONFIGURED_STORE},</li>
 * <li>{@link #addCertificateStore(KeyStore, String, boolean)} (np. "QCA-TSL" z listy TSL),</li>
 * <li>magazynów dodatkowych "XKMS-CA" i "XKMS-QCA", gdy ustawiono
 * {@value #ENABLE_ADDITIONAL_KEY_STORES_PROPERTY}=true (tworzone puste przy {@link #reset()}).</li>
 * </ul>
 */
final class UniCertificateStoreManagerImpl implements UniCertificateStoreManager {

    private static final Logger logger = LogManager.getLogger(UniCertificateStoreManagerImpl.class);

    static final String TRUSTED_CERTIFICATES_PROPERTY = "pl.pelritec.procertum.certificatestoremanager.trustedCertificates";
    static final String ENABLE_ADDITIONAL_KEY_STORES_PROPERTY = "pl.pelritec.procertum.certificatestoremanager.enableAdditionalKeyStores";
    static final String CONFIGURED_STORE = "ROOT";
    private static final String[] ADDITIONAL_STORES = {"XKMS-CA", "XKMS-QCA"};
    /** Największa liczba certyfikatów w ścieżce (ochrona przed pętlą wystawców). */
    private static final int MAX_PATH_LENGTH = 16;

    private static final UniCertificateStoreManagerImpl INSTANCE = new UniCertificateStoreManagerImpl();

    /** Magazyny w kolejności rejestracji. */
    private final Map<String, KeyStore> stores = new LinkedHashMap<String, KeyStore>();
    /** Magazyny dodane przez addCertificateStore: przetrwają reset(). */
    private final Set<String> registered = new LinkedHashSet<String>();

    private UniCertificateStoreManagerImpl() {
        loadConfiguredStores();
    }

    static UniCertificateStoreManagerImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void addCertificateStore(KeyStore keyStore, String name, boolean qualified)
            throws UniCertificateStoreManagerException {
        if (keyStore == null || name == null) {
            throw new IllegalArgumentException("keyStore and name can't be null");
        }
        stores.put(name, keyStore);
        registered.add(name);
        logger.info("Zarejestrowano magazyn certyfikatów {} (kwalifikowany: {})", name, qualified);
    }

    @Override
    public synchronized void removeCertificateStore(String name) throws UniCertificateStoreManagerException {
        stores.remove(name);
        registered.remove(name);
    }

    @Override
    public synchronized KeyStore getCertificateStore(String name) {
        return stores.get(name);
    }

    @Override
    public synchronized Collection<X509Certificate> getCertificates(String name) throws PKIException {
        KeyStore ks = stores.get(name);
        return ks == null ? null : certificates(ks);
    }

    @Override
    public synchronized boolean findCertificate(X509Certificate cert) throws PKIException {
        return allCertificates().contains(cert);
    }

    @Override
    public synchronized X509Certificate getCertificate(X500Principal issuer, BigInteger serialNumber) throws PKIException {
        for (X509Certificate c : allCertificates()) {
            if (c.getIssuerX500Principal().equals(issuer) && c.getSerialNumber().equals(serialNumber)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public synchronized X509Certificate getCertificate(CertificateIdentifier id) throws PKIException {
        for (X509Certificate c : allCertificates()) {
            if (id.identifiesCert(c)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public synchronized X509Certificate getIssuerCertificate(X509Certificate cert) throws PKIException {
        return findIssuer(allCertificates(), cert);
    }

    @Override
    public synchronized X509Certificate getIssuerCertificate(Collection<? extends X509Certificate> certs, X509Certificate cert)
            throws PKIException {
        X509Certificate issuer = certs == null ? null : findIssuer(certs, cert);
        return issuer != null ? issuer : findIssuer(allCertificates(), cert);
    }

    @Override
    public CertificationPath getCertificationPath(X509Certificate cert) throws PKIException {
        return getCertificationPath(null, cert);
    }

    @Override
    public synchronized CertificationPath getCertificationPath(Collection<? extends X509Certificate> certs, X509Certificate cert)
            throws PKIException {
        if (cert == null) {
            throw new IllegalArgumentException("cert can't be null");
        }
        Set<X509Certificate> trusted = allCertificates();
        List<X509Certificate> path = new ArrayList<X509Certificate>();
        X509Certificate current = cert;
        path.add(current);
        // Wystawców szukamy najpierw wśród zaufanych, potem wśród podanych certyfikatów; ścieżka
        // kończy się na pierwszym zaufanym certyfikacie.
        while (!trusted.contains(current)) {
            X509Certificate issuer = findIssuer(trusted, current);
            if (issuer == null && certs != null) {
                issuer = findIssuer(certs, current);
            }
            if (issuer == null || issuer.equals(current) || path.contains(issuer) || path.size() >= MAX_PATH_LENGTH) {
                logger.info("Nie można zbudować ścieżki certyfikacji do zaufanego certyfikatu dla {}",
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                throw new UniCertificateStoreManagerException(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(current));
            }
            path.add(issuer);
            current = issuer;
        }
        return new CertificationPath(path, true);
    }

    @Override
    public synchronized void reset() throws PKIException {
        stores.keySet().retainAll(registered);
        loadConfiguredStores();
    }

    /** Wczytuje magazyn z ustawienia i tworzy puste magazyny dodatkowe, gdy są włączone. */
    private synchronized void loadConfiguredStores() {
        String urls = CommonProperties.getInstance().getProperty(TRUSTED_CERTIFICATES_PROPERTY, "");
        if (StringUtils.isNotBlank(urls)) {
            try {
                KeyStore ks = emptyKeyStore();
                int i = 0;
                for (URL url : PropertiesUtil.parseUrls(urls)) {
                    try (InputStream in = url.openStream()) {
                        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                            ks.setCertificateEntry(CONFIGURED_STORE + (i++), c);
                        }
                    } catch (IOException | GeneralSecurityException e) {
                        logger.error("Błąd odczytu zaufanych certyfikatów z " + url, e);
                    }
                }
                stores.put(CONFIGURED_STORE, ks);
            } catch (MalformedURLException e) {
                logger.error("Nieprawidłowy adres w ustawieniu " + TRUSTED_CERTIFICATES_PROPERTY, e);
            }
        }
        if (Boolean.parseBoolean(CommonProperties.getInstance().getProperty(ENABLE_ADDITIONAL_KEY_STORES_PROPERTY))) {
            for (String name : ADDITIONAL_STORES) {
                stores.put(name, emptyKeyStore());
            }
        }
    }

    private static KeyStore emptyKeyStore() {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(null, null);
            return ks;
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Nie można utworzyć magazynu certyfikatów", e);
        }
    }

    private Set<X509Certificate> allCertificates() throws UniCertificateStoreManagerException {
        Set<X509Certificate> all = new LinkedHashSet<X509Certificate>();
        for (KeyStore ks : stores.values()) {
            all.addAll(certificates(ks));
        }
        return all;
    }

    private static List<X509Certificate> certificates(KeyStore ks) throws UniCertificateStoreManagerException {
        try {
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                Certificate c = ks.getCertificate(e.nextElement());
                if (c instanceof X509Certificate) {
                    certs.add((X509Certificate) c);
                }
            }
            return Collections.unmodifiableList(certs);
        } catch (KeyStoreException e) {
            throw new UniCertificateStoreManagerException(e);
        }
    }

    /** Certyfikat spośród candidates o nazwie wystawcy cert, którego kluczem podpisano cert, albo null. */
    private static X509Certificate findIssuer(Collection<? extends X509Certificate> candidates, X509Certificate cert) {
        for (X509Certificate c : candidates) {
            if (c.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(c.getPublicKey());
                    return c;
                } catch (GeneralSecurityException e) {
                    logger.debug("Certyfikat {} nie jest wystawcą {}", c.getSubjectX500Principal(), cert.getSubjectX500Principal());
                }
            }
        }
        return null;
    }
}
