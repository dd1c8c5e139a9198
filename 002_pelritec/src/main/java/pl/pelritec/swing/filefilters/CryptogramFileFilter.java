package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący kryptogramy; rozszerzenia jak EnvelopeUtils.getCryptogramFileExtenstions().
 */
public class CryptogramFileFilter extends ExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"xnc", "enc"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public CryptogramFileFilter() {
        super(bundle.getString("CryptogramFileFilter.description"), true, EXTENSIONS);
    }
}
