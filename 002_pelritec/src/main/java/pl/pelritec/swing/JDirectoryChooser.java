/*
 * Wraps a directory-only JFileChooser in a dialog with an options row below it: a file-filter
 * combo and a search-subdirectories check box. The setters configure the chooser and that row.
 * showDialog resets the result and shows the window. The chooser's own approve or cancel action
 * records the outcome and disposes the dialog, which ends a modal setVisible. Afterwards the
 * caller reads the chosen directories, the selected filter and the check box from the components,
 * which keep their state after disposal.
 */
package pl.pelritec.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

import pl.pelritec.swing.system.dialogs.SelectableFileChooser;

/**
 * Okno wyboru katalogu (lub kilku katalogów) z plikami do przetworzenia. Pod listą katalogów
 * można wybrać filtr plików, które zostaną wzięte z katalogu, i przeszukiwanie podkatalogów.
 */
public class JDirectoryChooser extends JDialog {
    private static final long serialVersionUID = 1L;
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private final JFileChooser chooser;
    private final JLabel fileFilterLabel = new JLabel();
    private final JComboBox<FileFilter> fileFilterComboBox = new JComboBox<>();
    private final JCheckBox searchSubdirectoriesCheckBox = new JCheckBox();
    /**
     * Outcome of the last showing; it stays CANCEL_OPTION unless the chooser fires its approve
     * action.
     */
    private int result = JFileChooser.CANCEL_OPTION;

    /**
     * @param startDir katalog pokazany na początku
     */
    public JDirectoryChooser(Frame parent, boolean modal, File startDir) {
        super(parent, modal);
        // Closing from the title bar disposes the dialog without a chooser event, so result stays
        // CANCEL_OPTION.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("JDirectoryChooser.title"));
        chooser = new SelectableFileChooser().getChooser(startDir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText(bundle.getString("JDirectoryChooser.approveButton.text"));
        chooser.addActionListener(e -> {
            // The approve command maps to APPROVE_OPTION and every other command, such as the
            // chooser's cancel, maps to CANCEL_OPTION; dispose then lets a modal showDialog
            // return.
            result = JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand())
                    ? JFileChooser.APPROVE_OPTION : JFileChooser.CANCEL_OPTION;
            dispose();
        });
        getContentPane().add(chooser, BorderLayout.CENTER);

        fileFilterLabel.setText(bundle.getString("JDirectoryChooser.fileFilterLabel.text"));
        fileFilterLabel.setLabelFor(fileFilterComboBox);
        fileFilterComboBox.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The combo holds FileFilter objects, so each is shown by its description instead
                // of toString; other values, such as null, pass through unchanged.
                Object text = value instanceof FileFilter ? ((FileFilter) value).getDescription() : value;
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        searchSubdirectoriesCheckBox.setText(bundle.getString("JDirectoryChooser.searchSubdirectoriesCheckBox.text"));
        JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        optionsPanel.add(fileFilterLabel);
        optionsPanel.add(fileFilterComboBox);
        optionsPanel.add(searchSubdirectoriesCheckBox);
        getContentPane().add(optionsPanel, BorderLayout.SOUTH);
        pack();
    }

    public void setMultiSelectionEnabled(boolean enabled) {
        chooser.setMultiSelectionEnabled(enabled);
    }

    /**
     * Pokazuje lub ukrywa przycisk tworzenia nowego katalogu okna wyboru (przez ustawienie
     * FileChooser.readOnly na czas odświeżenia jego wyglądu).
     */
    public void setShowingCreateDirectory(boolean showing) {
        Object old = UIManager.get("FileChooser.readOnly");
        // The chooser's UI delegate reads this key when updateUI rebuilds it. The previous value
        // is put back in finally, so choosers built later keep the global setting even if updateUI
        // throws.
        UIManager.put("FileChooser.readOnly", !showing);
        try {
            chooser.updateUI();
        } finally {
            UIManager.put("FileChooser.readOnly", old);
        }
    }

    public void setFileFilterVisible(boolean visible) {
        fileFilterLabel.setVisible(visible);
        fileFilterComboBox.setVisible(visible);
    }

    public void setSearchSubdirectoriesVisible(boolean visible) {
        searchSubdirectoriesCheckBox.setVisible(visible);
    }

    public void resetChoosableFileFilters() {
        // While the combo is empty, getSelectedFileFilter returns null; the next filter added
        // becomes the selection, because an empty combo model selects its first item.
        fileFilterComboBox.removeAllItems();
    }

    public void addChoosableFileFilter(FileFilter filter) {
        fileFilterComboBox.addItem(filter);
    }

    /**
     * Wybiera filtr o podanym indeksie, licząc od pierwszego dodanego.
     */
    public void setSelectedIndex(int index) {
        // -1 clears the selection; an index past the last filter makes JComboBox throw
        // IllegalArgumentException.
        fileFilterComboBox.setSelectedIndex(index);
    }

    /**
     * Pokazuje okno i (gdy jest modalne) czeka na wybór.
     * @return {@link JFileChooser#APPROVE_OPTION} po zatwierdzeniu, w przeciwnym razie
     *         {@link JFileChooser#CANCEL_OPTION}
     */
    public int showDialog() {
        // Reset so that an approval from an earlier showing cannot carry over into this one.
        result = JFileChooser.CANCEL_OPTION;
        setLocationRelativeTo(getParent());
        setVisible(true);
        // For a non-modal dialog setVisible returns at once, so this value is still CANCEL_OPTION.
        return result;
    }

    /**
     * Wybrane katalogi; gdy żaden nie jest zaznaczony, katalog bieżący okna wyboru. Nigdy pusta
     * tablica.
     */
    public File[] getSelectedFiles() {
        // Falls back from the multi-selection to the single selection and then to the current
        // directory; for example, nothing selected while browsing /data gives {/data}.
        File[] files = chooser.isMultiSelectionEnabled() ? chooser.getSelectedFiles() : new File[0];
        if (files.length == 0) {
            File single = chooser.getSelectedFile();
            files = new File[] { single != null ? single : chooser.getCurrentDirectory() };
        }
        return files;
    }

    public FileFilter getSelectedFileFilter() {
        return (FileFilter) fileFilterComboBox.getSelectedItem();
    }

    public boolean getSearchSubdirectories() {
        return searchSubdirectoriesCheckBox.isSelected();
    }
}
