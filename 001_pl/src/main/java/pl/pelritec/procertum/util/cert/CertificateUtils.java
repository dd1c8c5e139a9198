package pl.pelritec.procertum.util.cert;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

/** Zamiana certyfikatów między postaciami (JDK, IAIK, wpisy listy certyfikatów) i ich odczyt z plików. */
public final class CertificateUtils {

    private CertificateUtils() {
    }

    /** Certyfikat w postaci IAIK (ten sam obiekt, jeśli już nią jest). */
    public static iaik.x509.X509Certificate convert(X509Certificate cert) throws CertificateException {
        if (cert == null || cert instanceof iaik.x509.X509Certificate) {
            return (iaik.x509.X509Certificate) cert;
        }
        return new iaik.x509.X509Certificate(cert.getEncoded());
    }

    public static iaik.x509.X509Certificate[] convert(X509Certificate[] certs) throws CertificateException {
        return convert((Object[]) certs);
    }

    /** Tablica certyfikatów (elementy muszą być certyfikatami X.509) w postaci IAIK. */
    public static iaik.x509.X509Certificate[] convert(Object[] certs) throws CertificateException {
        iaik.x509.X509Certificate[] result = new iaik.x509.X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            result[i] = convert((X509Certificate) certs[i]);
        }
        return result;
    }

    /** Wpisy listy certyfikatów (bez tokenu) dla podanych certyfikatów, w tej samej kolejności. */
    public static Collection<CertificateEntry> convert(Collection<X509Certificate> certs) {
        List<CertificateEntry> result = new ArrayList<>(certs.size());
        for (X509Certificate cert : certs) {
            result.add(new CertificateEntry(cert, null));
        }
        return result;
    }

    /** Odczytuje certyfikat z pliku (DER lub PEM). */
    public static X509Certificate openCertificate(String path) throws CertificateException, IOException {
        try (InputStream in = new FileInputStream(path)) {
            return openCertificate(in);
        }
    }

    /** Odczytuje certyfikat ze strumienia (DER lub PEM); strumień nie jest zamykany. */
    public static X509Certificate openCertificate(InputStream in) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
}
