package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący pliki certyfikatów X.509.
 */
public class X509CertificateFileFilter extends ExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"cer", "crt", "der", "pem"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public X509CertificateFileFilter() {
        super(bundle.getString("X509CertificateFileFilter.description"), true, EXTENSIONS);
    }
}
