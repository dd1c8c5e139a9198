package pl.pelritec.pcja.gui.components;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import pl.pelritec.util.SwingUtilities;

/**
 * Podsumowanie operacji na plikach: liczba wszystkich plików, przetworzonych, błędnych i pominiętych.
 * Teksty z pliku zasobów pod kluczami z prefiksem podklasy, np. "SigningStatsDialog.title".
 */
abstract class FileStatsDialog extends JDialog
{
    private static final long serialVersionUID = 4128840137703523061L;
    private JButton closeButton;
    private JTextField totalCountTextField;
    private JTextField doneCountTextField;
    private JTextField faildCountTextField;
    private JTextField notDoneCountTextField;

    /**
     * @param keyPrefix prefiks kluczy w pliku zasobów
     * @param doneKey klucz (bez prefiksu) etykiety plików przetworzonych, np. "signedLabel"
     * @param notDoneKey klucz (bez prefiksu) etykiety plików pominiętych, np. "notSignedLabel"
     */
    FileStatsDialog(Frame parent, boolean modal, String keyPrefix, String doneKey, String notDoneKey)
    {
        super(parent, modal);
        initComponents(keyPrefix, doneKey, notDoneKey);
        // Enter zamyka okno, Escape wywołuje to samo zdarzenie zamknięcia okna co przycisk na belce.
        getRootPane().setDefaultButton(closeButton);
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this);
    }

    private void initComponents(String keyPrefix, String doneKey, String notDoneKey)
    {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        setTitle(bundle.getString(keyPrefix + ".title"));
        JPanel panel = new JPanel(new GridBagLayout());

        totalCountTextField = addRow(panel, 0, bundle.getString(keyPrefix + ".totalLabel.text"));
        doneCountTextField = addRow(panel, 1, bundle.getString(keyPrefix + "." + doneKey + ".text"));
        faildCountTextField = addRow(panel, 2, bundle.getString(keyPrefix + ".faildLabel.text"));
        notDoneCountTextField = addRow(panel, 3, bundle.getString(keyPrefix + "." + notDoneKey + ".text"));

        closeButton = new JButton(bundle.getString(keyPrefix + ".closeButton.text"));
        closeButton.setPreferredSize(new Dimension(96, 23));
        closeButton.addActionListener(evt -> SwingUtilities.fireWindowClosingEvent(this));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        panel.add(closeButton, gridBagConstraints);

        getContentPane().add(panel, BorderLayout.CENTER);
        pack();
    }

    /**
     * Wiersz: etykieta w kolumnie 0 i wyrównana do prawej, tylko do odczytu liczba w kolumnie 1.
     */
    private static JTextField addRow(JPanel panel, int row, String text)
    {
        int top = row == 0 ? 15 : 5;
        JTextField count = new JTextField("0");
        count.setEditable(false);
        count.setHorizontalAlignment(SwingConstants.TRAILING);
        count.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        count.setOpaque(false);
        JLabel label = new JLabel(text);
        label.setLabelFor(count);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(top, 15, 0, 5);
        panel.add(label, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = row;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.insets = new Insets(top, 5, 0, 15);
        panel.add(count, gridBagConstraints);
        return count;
    }

    /**
     * Wpisuje cztery liczby i pokazuje okno (dla okna modalnego wraca dopiero po jego zamknięciu).
     */
    public void show(int totalFiles, int doneFiles, int faildFiles, int notDoneFiles)
    {
        totalCountTextField.setText("" + totalFiles);
        doneCountTextField.setText("" + doneFiles);
        faildCountTextField.setText("" + faildFiles);
        notDoneCountTextField.setText("" + notDoneFiles);
        // Dłuższe liczby mogą wymagać szerszej kolumny, więc okno jest pakowane ponownie.
        pack();
        setMinimumSize(getSize());
        setResizable(false);
        setVisible(true);
    }
}
