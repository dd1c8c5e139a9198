/*
 * Combo box of time-stamp server addresses. Its add, edit and remove hooks turn typed text into
 * TSAAddress objects and refuse changes to any address that TSAAddressRegistry describes. Add and
 * edit keep prompting through the superclass until the text parses or the prompt yields null, and
 * show an error dialog after each bad entry. Entries must be TSAAddress instances, because edit
 * and remove cast them.
 */
package pl.pelritec.pcja.gui.components;

import java.net.MalformedURLException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pcja.gui.TSAAddress;
import pl.pelritec.pcja.gui.TSAAddressRegistry;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.UniComboBox;

@SuppressWarnings("rawtypes")
public class TSAAddressComboBox extends UniComboBox {

    /**
     * Upper bound on the length of a typed address, checked on add before parsing.
     */
    private static final int ADDRESS_MAX_LENGTH = 1024;
    private static final Logger log = LogManager.getLogger(TSAAddressComboBox.class);
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /* (non-Javadoc)
     * @see pl.pelritec.swing.UniComboBox#UniComboBox(java.util.Vector)
     */
    public TSAAddressComboBox(Vector<?> items) {
        super(items);
    }

    /* (non-Javadoc)
     * @see pl.pelritec.swing.UniComboBox#UniComboBox(java.lang.Object[])
     */
    public TSAAddressComboBox(Object[] items) {
        super(items);
    }

    /* (non-Javadoc)
     * @see pl.pelritec.swing.UniComboBox#UniComboBox(javax.swing.ComboBoxModel)
     */
    public TSAAddressComboBox(ComboBoxModel model) {
        super(model);
    }

    /* (non-Javadoc)
     * @see pl.pelritec.swing.UniComboBox#UniComboBox()
     */
    public TSAAddressComboBox() {
    }

    @Override
    protected Object createObject() {
        Object o = null;
        // Each non-null prompt result is validated; a null result ends the loop and nothing is
        // added.
        while ((o = super.createObject()) != null) {
            try {
                if (o.toString().length() > ADDRESS_MAX_LENGTH) {
                    // An over-long entry goes through the same catch as a parse failure, so the
                    // user sees the bad-address dialog and is prompted again. For example, 1025
                    // characters is rejected and 1024 goes on to parsing.
                    throw new MalformedURLException("address max length exceeded: " + ADDRESS_MAX_LENGTH);
                }
                TSAAddress address = TSAAddress.fromString(o.toString());
                return address;
            } catch (MalformedURLException e) {
                log.error("", e);
                Dialogs.getInstance().showErrorDialog(bundle.getString("TSAAddressComboBox.badAddress.text"));
            }
        }
        return null;
    }

    @Override
    protected Object editObject(Object oldValue) {
        TSAAddress oldAddress = (TSAAddress) oldValue;
        // An address that has a registry description is treated as built in: edit returns null at
        // once without prompting.
        String desc = TSAAddressRegistry.getDescription(oldAddress.getUrl());
        if (desc != null) {
            return null;
        }

        Object o = null;
        while ((o = super.editObject(oldValue)) != null) {
            try {
                TSAAddress address = TSAAddress.fromString(o.toString());
                return address;
            } catch (MalformedURLException e) {
                log.error("", e);
                Dialogs.getInstance().showErrorDialog(bundle.getString("TSAAddressComboBox.badAddress.text"));
            }
        }
        return null;
    }

    @Override
    protected int removeObject(Object removedObject) {
        TSAAddress address = (TSAAddress) removedObject;
        // A registered address answers NO_OPTION, which skips the superclass removal; any other
        // address goes through the normal removal.
        String desc = TSAAddressRegistry.getDescription(address.getUrl());
        if (desc != null) {
            return JOptionPane.NO_OPTION;
        }

        return super.removeObject(removedObject);
    }

    public void createActions() {
        // Replaces the three actions with ones labelled from the bundle.
        addAction = new ComboBoxAction(bundle.getString("TSAAddressComboBox.addAction.text"));
        editAction = new ComboBoxAction(bundle.getString("TSAAddressComboBox.editAction.text"));
        removeAction = new ComboBoxAction(bundle.getString("TSAAddressComboBox.removeAction.text"));
    }

    @Override
    public void setModel(ComboBoxModel newModel) {
        super.setModel(newModel);
    }
}
