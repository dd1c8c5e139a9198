package pl.pelritec.swing.system.dialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import pl.pelritec.swing.system.DLLVersion;

/**
 * Modele tabel okna właściwości systemu: biblioteki sterowników i właściwości Javy. Modele są
 * tylko do odczytu.
 */
public final class SystemDialogTableModelFactory {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/system/Bundle");

    private SystemDialogTableModelFactory() {
    }

    /**
     * Wiersz na bibliotekę, w kolejności mapy: nazwa, wymagana wersja, ścieżka pliku znalezionego w
     * katalogu systemowym lub na ścieżce PATH (albo informacja, że go nie ma).
     */
    public static TableModel libraryModel(Map<String, DLLVersion> libraries) {
        DefaultTableModel model = readOnlyModel(
                bundle.getString("SystemDialogTableModelFactory.library"),
                bundle.getString("SystemDialogTableModelFactory.version"),
                bundle.getString("SystemDialogTableModelFactory.location"));
        for (Map.Entry<String, DLLVersion> e : libraries.entrySet()) {
            File file = locate(e.getKey());
            model.addRow(new Object[] { e.getKey(), e.getValue(),
                    file != null ? file.getPath() : bundle.getString("SystemDialogTableModelFactory.notFound") });
        }
        return model;
    }

    /**
     * Wiersz na właściwość systemową Javy, posortowane według klucza.
     */
    public static TableModel propertiesModel() {
        DefaultTableModel model = readOnlyModel(
                bundle.getString("SystemDialogTableModelFactory.property"),
                bundle.getString("SystemDialogTableModelFactory.value"));
        Properties props = System.getProperties();
        for (String name : new TreeSet<>(props.stringPropertyNames())) {
            model.addRow(new Object[] { name, props.getProperty(name) });
        }
        return model;
    }

    /** Szuka pliku biblioteki (np. name.dll) w katalogu System32, a potem na ścieżce PATH. */
    private static File locate(String name) {
        List<String> dirs = new ArrayList<>();
        String systemRoot = System.getenv("SystemRoot");
        if (systemRoot != null) {
            dirs.add(systemRoot + File.separator + "System32");
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                dirs.add(dir);
            }
        }
        for (String dir : dirs) {
            File f = new File(dir, System.mapLibraryName(name));
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private static DefaultTableModel readOnlyModel(Object... columns) {
        return new DefaultTableModel(columns, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }
}
