package pl.pelritec.swing;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;

import javax.swing.JButton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modalne pytanie o plik podpisu, który już istnieje: nadpisać go, dodać do niego podpis, złożyć
 * kontrasygnatę, pominąć plik lub anulować. Każdą z trzech pierwszych możliwości można wyłączyć.
 * Podpis w pliku PDF można otworzyć w programie zewnętrznym, zanim się wybierze.
 */
public class OverrideSignatureDialog extends OverrideFileDialog {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(OverrideSignatureDialog.class);
    private final JButton showButton;
    private final JButton addButton;
    private final JButton counterSignButton;
    private File signatureFile;

    protected OverrideSignatureDialog(Frame parent, boolean modal) {
        super(parent, modal, "OverrideSignatureDialog");
        showButton = addOption(0, "show", e -> showSignature());
        addButton = addOption(20, "add", e -> hideAndSetAction(
                isApplyToAll() ? Action.ADD_TO_EXISTING_SIGNATURE_ALL : Action.ADD_TO_EXISTING_SIGNATURE_ONCE));
        counterSignButton = addOption(30, "counterSign", e -> hideAndSetAction(
                isApplyToAll() ? Action.COUNTER_SIGNATURE_ALL : Action.COUNTER_SIGNATURE_ONCE));
        setShowSignatureInExternalProgram(false);
        pack();
    }

    private void showSignature() {
        log.debug("Otwieranie podpisu w programie zewn\u0119trznym: " + signatureFile);
        try {
            Desktop.getDesktop().open(signatureFile);
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    public void setSignatureFile(File signatureFile) {
        setFile(signatureFile);
    }

    @Override
    protected void setFile(File file) {
        super.setFile(file);
        this.signatureFile = file;
    }

    public void setOverrideButtonEnabled(boolean enabled) {
        overrideButton.setEnabled(enabled);
    }

    public void setAddButtonEnabled(boolean enabled) {
        addButton.setEnabled(enabled);
    }

    public void setCounterSignButtonEnabled(boolean enabled) {
        counterSignButton.setEnabled(enabled);
    }

    /**
     * Pokazuje (lub ukrywa) wiersz otwierający plik podpisu w programie zewnętrznym, np. podpisany
     * PDF w przeglądarce PDF.
     */
    public void setShowSignatureInExternalProgram(boolean show) {
        setOptionVisible(showButton, show);
    }

    /**
     * Wszystkie możliwości włączone, bez otwierania w programie zewnętrznym.
     */
    public static Action show(Frame parent, File signatureFile, boolean showApplyToAllCheckBox) {
        return show(new OverrideSignatureDialog(parent, true), parent, signatureFile, showApplyToAllCheckBox);
    }
}
