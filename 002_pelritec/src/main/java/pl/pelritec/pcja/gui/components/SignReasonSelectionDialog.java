/*
 * Modal dialog where the user picks or types a signature reason, saves it as a user reason or
 * deletes a saved one, and gets the chosen text back. The static entry point builds the dialog on
 * the event thread and blocks in setVisible until the dialog is disposed. It then reads
 * signReason, which only the OK button sets. After each add or remove, fillReasons rebuilds the
 * combo model from the Configuration, and saveSettings writes the change at once. The remove
 * button is enabled only while the current text, trimmed, is a user-defined reason in the
 * Configuration.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.util.SwingUtilities;

/**
 * Okno wyboru powodu złożenia podpisu. Lista podpowiada powody systemowe i zdefiniowane przez
 * użytkownika, można też wpisać własny. "Dodaj" zapamiętuje wpisany powód w konfiguracji jako
 * powód użytkownika, "Usuń" usuwa z niej wybrany powód użytkownika (powodów systemowych nie można
 * usunąć).
 */
public class SignReasonSelectionDialog extends JDialog
{
    private static final long serialVersionUID = 1L;
    private static final Logger log = LogManager.getLogger(SignReasonSelectionDialog.class);

    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    private final Configuration conf;
    private final JComboBox<String> reasonComboBox = new JComboBox<>();
    private final JButton removeButton;
    /**
     * Stays null unless OK is pressed, so Cancel, Escape and the title-bar close all make the
     * caller receive null.
     */
    private String signReason;

    SignReasonSelectionDialog(Frame parent, Configuration conf)
    {
        super(parent, true);
        this.conf = conf;
        setTitle(bundle.getString("SignReasonSelectionDialog.title"));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        reasonComboBox.setEditable(true);
        // Sizes the combo box for a 40-character item, so its width does not follow the length of
        // the stored reasons.
        reasonComboBox.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        // Fires on selection changes and on committed edits, keeping the remove button in step
        // with the text.
        reasonComboBox.addActionListener(e -> updateRemoveButton());
        JButton addButton = new JButton(bundle.getString("SignReasonSelectionDialog.addButton.text"));
        addButton.addActionListener(e -> addUserReason());
        removeButton = new JButton(bundle.getString("SignReasonSelectionDialog.removeButton.text"));
        removeButton.addActionListener(e -> removeUserReason());

        JPanel reasonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        reasonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        reasonPanel.add(new JLabel(bundle.getString("SignReasonSelectionDialog.reasonLabel.text")));
        reasonPanel.add(reasonComboBox);
        reasonPanel.add(addButton);
        reasonPanel.add(removeButton);
        getContentPane().add(reasonPanel, BorderLayout.CENTER);

        JButton okButton = new JButton(bundle.getString("SignReasonSelectionDialog.okButton.text"));
        okButton.addActionListener(e -> {
            // Blank text becomes null: "   " gives null and " Zgoda " gives "Zgoda".
            signReason = StringUtils.trimToNull(currentText());
            dispose();
        });
        JButton cancelButton = new JButton(bundle.getString("SignReasonSelectionDialog.cancelButton.text"));
        // Goes through windowClosing, so DISPOSE_ON_CLOSE closes the dialog the same way as the
        // title-bar button, leaving signReason null.
        cancelButton.addActionListener(e -> SwingUtilities.fireWindowClosingEvent(this));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);

        // Starts on the empty first entry, which also sets the initial enabled state of the remove
        // button.
        fillReasons(null);
        pack();
    }

    /**
     * Pokazuje modalne okno wyboru powodu podpisu; można wołać spoza wątku zdarzeń.
     *
     * @return powód podpisu albo null, gdy go nie podano lub anulowano
     */
    public static String showSignReasonSelectionDialog(final Frame parent, final Configuration conf)
    {
        // Carries the result out of the lambda, which may run on the event thread while the caller
        // waits on another thread.
        final AtomicReference<String> reason = new AtomicReference<>();
        Runnable show = () -> {
            SignReasonSelectionDialog dialog = new SignReasonSelectionDialog(parent, conf);
            JFCUtils.centerOnParent(parent, dialog);
            // Blocks here because the dialog is modal; it returns only after dispose().
            dialog.setVisible(true);
            reason.set(dialog.signReason);
        };
        if (javax.swing.SwingUtilities.isEventDispatchThread())
        {
            // Already on the event thread, where invokeAndWait would throw, so the dialog is shown
            // directly.
            show.run();
        }
        else
        {
            try
            {
                javax.swing.SwingUtilities.invokeAndWait(show);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag; the method then returns whatever reason holds,
                // which is null if the dialog had not finished.
                Thread.currentThread().interrupt();
            }
            catch (InvocationTargetException e)
            {
                // A failure inside the dialog code is logged with its real cause, and the caller
                // gets null.
                log.error("Błąd okna wyboru powodu podpisu", e.getCause());
            }
        }
        return reason.get();
    }

    private void fillReasons(String selected)
    {
        DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
        // The empty entry lets the user choose no reason; OK on it returns null.
        model.addElement("");
        for (String reason : conf.getSystemDefinedSignReasons())
        {
            model.addElement(reason);
        }
        for (Object reason : conf.getUserDefinedSignReasons())
        {
            model.addElement(String.valueOf(reason));
        }
        reasonComboBox.setModel(model);
        // An editable combo accepts an item that is not in the list, so the text passed in stays
        // shown even if the Configuration did not list it.
        reasonComboBox.setSelectedItem(selected == null ? "" : selected);
        updateRemoveButton();
    }

    private String currentText()
    {
        // Reads the editor in an editable combo so that typed but uncommitted text counts.
        Object item = reasonComboBox.isEditable() ? reasonComboBox.getEditor().getItem() : reasonComboBox.getSelectedItem();
        return item == null ? "" : item.toString();
    }

    private void addUserReason()
    {
        String reason = StringUtils.trimToNull(currentText());
        if (reason != null)
        {
            conf.addUSerDefinedSignReason(reason);
            saveSettings();
            // Reselects the saved reason so it stays in the editor and the remove button is
            // re-evaluated for it.
            fillReasons(reason);
        }
    }

    private void removeUserReason()
    {
        // Trims the same way as addUserReason, so " x " matches a stored "x".
        String reason = StringUtils.trim(currentText());
        if (conf.isUserDefinedSignReason(reason))
        {
            conf.removeUserDefinedSignReason(reason);
            saveSettings();
            // After a removal the selection falls back to the empty entry.
            fillReasons(null);
        }
    }

    private void updateRemoveButton()
    {
        // removeButton is assigned after the listener at 704 is registered; the check covers an
        // event fired before then.
        if (removeButton != null)
        {
            removeButton.setEnabled(conf.isUserDefinedSignReason(StringUtils.trim(currentText())));
        }
    }

    private void saveSettings()
    {
        try
        {
            // A failed save is only logged. The change remains in the in-memory Configuration, and
            // the list built from it still shows the change.
            conf.saveSettings();
        }
        catch (Exception e)
        {
            log.error("Nie można zapisać powodów podpisu w konfiguracji", e);
        }
    }
}
