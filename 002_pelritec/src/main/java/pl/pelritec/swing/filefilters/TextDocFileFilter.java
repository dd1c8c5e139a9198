package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący dokumenty tekstowe edytorów.
 */
public class TextDocFileFilter extends ExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"doc", "docx", "odt"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public TextDocFileFilter() {
        super(bundle.getString("TextDocFileFilter.description"), true, EXTENSIONS);
    }
}
