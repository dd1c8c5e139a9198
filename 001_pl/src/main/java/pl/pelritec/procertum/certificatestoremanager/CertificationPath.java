package pl.pelritec.procertum.certificatestoremanager;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

/**
 * Ścieżka certyfikacji: certyfikat końcowy na pozycji 0, dalej kolejni wystawcy, na końcu
 * certyfikat główny. Ścieżka jest pełna ({@link #isComplete()}), gdy zawiera zaufany certyfikat
 * z magazynów.
 */
public class CertificationPath extends Vector<X509Certificate> {

    private static final long serialVersionUID = 1L;

    private final boolean complete;

    /**
     * @param path certyfikaty od końcowego do głównego
     * @param complete czy ścieżka zawiera zaufany certyfikat
     */
    public CertificationPath(Collection<? extends X509Certificate> path, boolean complete) {
        super(path);
        if (path.isEmpty()) {
            throw new IllegalArgumentException("empty certification path");
        }
        this.complete = complete;
    }

    /** Certyfikaty ścieżki, od końcowego do głównego. */
    public Vector<X509Certificate> getPath() {
        return this;
    }

    /** Certyfikat, dla którego zbudowano ścieżkę. */
    public X509Certificate getTargetCertificate() {
        return firstElement();
    }

    /** Ostatni certyfikat ścieżki. */
    public X509Certificate getRootCertificate() {
        return lastElement();
    }

    /** Czy ścieżka zawiera zaufany certyfikat. */
    public boolean isComplete() {
        return complete;
    }
}
