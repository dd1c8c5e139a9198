package pl.pelritec.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.apache.commons.lang3.ArrayUtils;

import pl.pelritec.swing.filefilters.EtsiSignFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.filefilters.XadesSignFileFilter;
import pl.pelritec.swing.system.dialogs.SelectableFileChooser;

/**
 * Panel wyboru plików podpisów (XAdES i ETSI). Zatwierdzenie lub anulowanie wywołuje słuchacza
 * zamknięcia; wybrane pliki są dostępne tylko po zatwierdzeniu.
 */
public class SelectSignPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private final JFileChooser chooser;
    private ActionListener closeActionListener;
    private boolean approved = false;

    /**
     * @param currentDir katalog pokazany na początku; null oznacza katalog domyślny
     */
    public SelectSignPanel(String currentDir) {
        super(new BorderLayout());
        chooser = new SelectableFileChooser().getChooser(currentDir == null ? null : new File(currentDir));
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setFileView(new SystemFileView(chooser));
        XadesSignFileFilter xades = new XadesSignFileFilter();
        EtsiSignFileFilter etsi = new EtsiSignFileFilter();
        // Wszystkie podpisy razem - te same rozszerzenia co SignsFileFilter (XAdES, potem ETSI).
        ExtensionFileFilter signs = new ExtensionFileFilter(bundle.getString("SignsFileFilter.description"), true,
                ArrayUtils.addAll(xades.getExtensions(), etsi.getExtensions()));
        chooser.addChoosableFileFilter(signs);
        chooser.addChoosableFileFilter(xades);
        chooser.addChoosableFileFilter(etsi);
        chooser.setFileFilter(signs);
        chooser.addActionListener(e -> {
            approved = JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand());
            if (closeActionListener != null) {
                closeActionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, e.getActionCommand()));
            }
        });
        add(chooser, BorderLayout.CENTER);
    }

    /** Słuchacz wywoływany po zatwierdzeniu lub anulowaniu wyboru. */
    public void setCloseActionListener(ActionListener listener) {
        this.closeActionListener = listener;
    }

    public void rescanCurrentDirectory() {
        chooser.rescanCurrentDirectory();
    }

    public void setMultiSelectionEnabled(boolean enabled) {
        chooser.setMultiSelectionEnabled(enabled);
    }

    public boolean isMultiSelectionEnabled() {
        return chooser.isMultiSelectionEnabled();
    }

    /** @return wybrany plik lub null, gdy wyboru nie zatwierdzono */
    public File getSelectedFile() {
        return approved ? chooser.getSelectedFile() : null;
    }

    /** @return wybrane pliki lub null, gdy wyboru nie zatwierdzono */
    public File[] getSelectedFiles() {
        if (!approved) {
            return null;
        }
        File[] files = chooser.isMultiSelectionEnabled() ? chooser.getSelectedFiles() : new File[0];
        // Plik wpisany w pole nazwy trafia tylko do getSelectedFile().
        return files.length > 0 ? files : new File[] { chooser.getSelectedFile() };
    }

    public void setCurrentDirectory(String path) {
        chooser.setCurrentDirectory(path == null ? null : new File(path));
    }
}
