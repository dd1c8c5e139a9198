package pl.pelritec.procertum.certificatestoremanager;

/**
 * Dostęp do wspólnego (jednego w procesie) menedżera magazynów certyfikatów.
 */
public final class UniCertificateStoreManagerFactory {

    private UniCertificateStoreManagerFactory() {
    }

    /** Wspólny menedżer magazynów certyfikatów. */
    public static UniCertificateStoreManager getInstance() {
        return UniCertificateStoreManagerImpl.getInstance();
    }
}
