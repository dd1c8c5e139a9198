package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący arkusze kalkulacyjne.
 */
public class SpreadSheetFileFilter extends ExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"xls", "xlsx", "ods"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public SpreadSheetFileFilter() {
        super(bundle.getString("SpreadSheetFileFilter.description"), true, EXTENSIONS);
    }
}
