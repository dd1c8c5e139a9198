package pl.pelritec.swing;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

/**
 * Widok plików okna wyboru z ikonami, nazwami i opisami typów pochodzącymi z systemu (przez
 * FileSystemView okna wyboru).
 */
public class SystemFileView extends FileView {

    private final JFileChooser chooser;

    public SystemFileView(JFileChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public String getName(File f) {
        String name = chooser.getFileSystemView().getSystemDisplayName(f);
        // Pusta nazwa (np. dla niektórych katalogów) - nazwę ustala interfejs okna wyboru.
        return name == null || name.isEmpty() ? null : name;
    }

    @Override
    public String getTypeDescription(File f) {
        return chooser.getFileSystemView().getSystemTypeDescription(f);
    }

    @Override
    public Icon getIcon(File f) {
        return chooser.getFileSystemView().getSystemIcon(f);
    }
}
