package pl.fenteto.procertum.xkms.path;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Uzupełnianie ścieżek certyfikacji przez usługę XKMS: brakujące certyfikaty urzędów trafiają do
 * wspólnego menedżera magazynów certyfikatów.
 */
public interface XkmsManager {

    /** Jak {@link #getCertificationPath(X509Certificate, String, List)} z domyślnym adresem usługi. */
    KeyStoreTransferObject getCertificationPath(X509Certificate certificate);

    /** Jak {@link #getCertificationPath(X509Certificate, String, List)} bez dodatkowych magazynów. */
    KeyStoreTransferObject getCertificationPath(X509Certificate certificate, String serviceUrl);

    /** Jak {@link #getCertificationPath(X509Certificate, String, List)} z domyślnym adresem usługi. */
    KeyStoreTransferObject getCertificationPath(X509Certificate certificate, List<KeyStoreTransferObject> additionalKeyStores);

    /**
     * Gdy dla certyfikatu nie ma ścieżki w magazynach (po dodaniu additionalKeyStores), pyta usługę
     * XKMS pod serviceUrl i zapisuje otrzymane certyfikaty w magazynach.
     *
     * @return nowe certyfikaty z usługi XKMS albo null, gdy nie pytano usługi albo nic nowego nie dała
     */
    KeyStoreTransferObject getCertificationPath(X509Certificate certificate, String serviceUrl,
            List<KeyStoreTransferObject> additionalKeyStores);
}
