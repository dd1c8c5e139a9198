package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

/**
 * Filtr plików aplikacji pokazujący pliki graficzne.
 */
public class GraphicsFileFilter extends ExtensionFileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final String[] EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff"};

    /**
     * Konstruktor domyślny; opis filtru z pliku zasobów, rozszerzenia widoczne obok opisu.
     */
    public GraphicsFileFilter() {
        super(bundle.getString("GraphicsFileFilter.description"), true, EXTENSIONS);
    }
}
