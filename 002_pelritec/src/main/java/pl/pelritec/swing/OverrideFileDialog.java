package pl.pelritec.swing;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modalne pytanie o plik, który już istnieje: nadpisać, pominąć czy anulować. Wybór odczytuje się
 * przez {@link #getAction()} po ukryciu okna. Teksty z pliku zasobów pod kluczami z prefiksem
 * nazwy klasy okna.
 */
public class OverrideFileDialog extends JDialog implements Overridable {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(OverrideFileDialog.class);
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private final String keyPrefix;
    /**
     * Zostaje CANCEL, dopóki nie zostanie naciśnięty przycisk; zamknięcie okna nic nie robi.
     */
    private Action action = Action.CANCEL;
    private final JLabel informationLabel1 = new JLabel();
    private final JPanel optionPanel = new JPanel(new GridBagLayout());
    private final JCheckBox applyToAllCheckBox = new JCheckBox();
    private final JButton skipButton = new JButton();
    protected final JButton overrideButton;

    protected OverrideFileDialog(Frame parent, boolean modal) {
        this(parent, modal, "OverrideFileDialog");
    }

    /**
     * @param keyPrefix prefiks kluczy tekstów w pliku zasobów, np. "OverrideEnvelopeDialog"
     */
    protected OverrideFileDialog(Frame parent, boolean modal, String keyPrefix) {
        super(parent, modal);
        this.keyPrefix = keyPrefix;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(text("title"));
        setResizable(false);
        getContentPane().setLayout(new GridBagLayout());

        JPanel informationPanel = new JPanel(new GridBagLayout());
        informationPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 5, 10));
        JLabel informationLabel2 = new JLabel(text("informationLabel2.text"));
        informationPanel.add(bold(informationLabel1), cell(0, 0, 0));
        informationPanel.add(bold(informationLabel2), cell(0, 1, 0));
        getContentPane().add(informationPanel, cell(0, 0, 0));

        optionPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        getContentPane().add(optionPanel, cell(0, 1, 0));
        overrideButton = addOption(10, "override",
                e -> hideAndSetAction(isApplyToAll() ? Action.OVERRIDE_ALL : Action.OVERRIDE_ONCE));

        JPanel optionPanel2 = new JPanel(new GridBagLayout());
        optionPanel2.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
        applyToAllCheckBox.setText(text("applyToAllCheckBox.text"));
        GridBagConstraints c = cell(0, 0, 0);
        c.gridwidth = GridBagConstraints.REMAINDER;
        optionPanel2.add(bold(applyToAllCheckBox), c);
        skipButton.setText(text("skipButton.text"));
        skipButton.addActionListener(e -> hideAndSetAction(isApplyToAll() ? Action.SKIP_ALL : Action.SKIP_ONCE));
        c = cell(0, 1, 5);
        c.anchor = GridBagConstraints.EAST;
        optionPanel2.add(skipButton, c);
        JButton cancelButton = new JButton(text("cancelButton.text"));
        cancelButton.addActionListener(e -> hideAndSetAction(Action.CANCEL));
        optionPanel2.add(cancelButton, cell(1, 1, 5));
        getContentPane().add(optionPanel2, cell(0, 2, 0));

        // Enter pomija plik, więc przypadkowy Enter nigdy niczego nie nadpisuje.
        getRootPane().setDefaultButton(skipButton);
        pack();
    }

    /**
     * Dodaje wiersz: przycisk z opisem obok. Wiersze układają się według row.
     * @param key klucz przycisku, np. "override" dla "&lt;prefiks&gt;.overrideButton.text" i
     *            "&lt;prefiks&gt;.overrideLabel.text"
     */
    protected JButton addOption(int row, String key, ActionListener listener) {
        JButton button = new JButton(text(key + "Button.text"));
        button.addActionListener(listener);
        GridBagConstraints c = cell(0, row, 0);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0;
        c.insets = new Insets(0, 0, 5, 0);
        optionPanel.add(button, c);
        JLabel label = bold(new JLabel(text(key + "Label.text")));
        label.setLabelFor(button);
        c = cell(1, row, 0);
        c.insets = new Insets(0, 10, 5, 0);
        optionPanel.add(label, c);
        return button;
    }

    /**
     * Pokazuje lub ukrywa wiersz dodany przez {@link #addOption}: przycisk razem z jego opisem.
     */
    protected void setOptionVisible(JButton button, boolean visible) {
        for (java.awt.Component c : optionPanel.getComponents()) {
            if (c == button || (c instanceof JLabel && ((JLabel) c).getLabelFor() == button)) {
                c.setVisible(visible);
            }
        }
    }

    protected String text(String key) {
        return bundle.getString(keyPrefix + "." + key);
    }

    private static <T extends javax.swing.JComponent> T bold(T component) {
        component.setFont(component.getFont().deriveFont(component.getFont().getStyle() | Font.BOLD));
        return component;
    }

    private static GridBagConstraints cell(int x, int y, int gap) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets = new Insets(gap, 0, 0, gap);
        return c;
    }

    /**
     * "Dla wszystkich" liczy się tylko przy widocznym i zaznaczonym polu.
     */
    protected boolean isApplyToAll() {
        return applyToAllCheckBox.isVisible() && applyToAllCheckBox.isSelected();
    }

    /**
     * Akcja jest zapisywana przed ukryciem, bo ukrycie zwalnia blokujące setVisible(true) w
     * show(), które od razu czyta getAction().
     */
    protected void hideAndSetAction(Action action) {
        this.action = action;
        log.debug("Wykonano akcj\u0119: " + action);
        setVisible(false);
    }

    /**
     * Wstawia nazwę pliku do pierwszego wiersza informacji.
     */
    protected void setFile(File file) {
        informationLabel1.setText(String.format(text("informationLabel1.information"), file.getName()));
    }

    @Override
    public Action getAction() {
        return action;
    }

    @Override
    public void setApplyToAllCheckBoxVisible(boolean visible) {
        applyToAllCheckBox.setVisible(visible);
    }

    /**
     * Blokuje do naciśnięcia przycisku (okno modalne), zwraca wybraną akcję i zwalnia okno.
     */
    public static Action show(Frame parent, File file, boolean showApplyToAllCheckBox) {
        return show(new OverrideFileDialog(parent, true), parent, file, showApplyToAllCheckBox);
    }

    static Action show(OverrideFileDialog dialog, Frame parent, File file, boolean showApplyToAllCheckBox) {
        if (file == null) {
            dialog.dispose();
            throw new IllegalArgumentException("file is null");
        }
        dialog.setFile(file);
        dialog.setApplyToAllCheckBoxVisible(showApplyToAllCheckBox);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        Action answer = dialog.getAction();
        dialog.dispose();
        return answer;
    }
}
