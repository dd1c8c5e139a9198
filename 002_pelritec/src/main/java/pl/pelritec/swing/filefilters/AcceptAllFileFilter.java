package pl.pelritec.swing.filefilters;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileFilter;

/**
 * Filtr akceptujący wszystkie pliki. Nie jest {@link ExtensionFileFilter}, więc przeglądanie
 * katalogu z tym filtrem nie zawęża listy plików do żadnych rozszerzeń.
 */
public class AcceptAllFileFilter extends FileFilter {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

    @Override
    public boolean accept(File f) {
        return true;
    }

    @Override
    public String getDescription() {
        return bundle.getString("AcceptAllFileFilter.description");
    }
}
