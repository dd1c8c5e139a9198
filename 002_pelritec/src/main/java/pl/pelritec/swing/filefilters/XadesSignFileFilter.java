package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący podpisy XAdES; rozszerzenia jak SignatureUtils.XADES_SIG_EXTS.
 */
public class XadesSignFileFilter extends ExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"xades", "xad", "sign"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public XadesSignFileFilter() {
        super(bundle.getString("XadesSignFileFilter.description"), true, EXTENSIONS);
    }
}
