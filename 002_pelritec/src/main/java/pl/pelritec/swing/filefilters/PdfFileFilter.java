package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący dokumenty PDF.
 */
public class PdfFileFilter extends ExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"pdf"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public PdfFileFilter() {
        super(bundle.getString("PdfFileFilter.description"), true, EXTENSIONS);
    }
}
