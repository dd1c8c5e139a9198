package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący podpisy ETSI (CMS); rozszerzenia jak SignatureUtils.ETSI_SIG_EXTS.
 */
public class EtsiSignFileFilter extends ExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"sig", "p7s"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public EtsiSignFileFilter() {
        super(bundle.getString("EtsiSignFileFilter.description"), true, EXTENSIONS);
    }
}
