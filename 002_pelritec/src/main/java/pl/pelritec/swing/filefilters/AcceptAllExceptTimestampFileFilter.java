package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący wszystkie pliki oprócz znaczników czasu.
 */
public class AcceptAllExceptTimestampFileFilter extends AcceptAllExceptExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"tsr"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public AcceptAllExceptTimestampFileFilter() {
        super(bundle.getString("AcceptAllExceptTimestampFileFilter.description"), true, EXTENSIONS);
    }
}
