package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący koperty; rozszerzenia jak EnvelopeUtils.getEnvelopeFileExtenstions().
 */
public class EnvelopeFileFilter extends ExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"xnv", "env"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public EnvelopeFileFilter() {
        super(bundle.getString("EnvelopeFileFilter.description"), true, EXTENSIONS);
    }
}
