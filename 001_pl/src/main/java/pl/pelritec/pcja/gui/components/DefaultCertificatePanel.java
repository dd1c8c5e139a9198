/*
 * Swing panel that lets the user pick, view and clear one default signing certificate, showing its
 * subject, issuer and serial number in read-only fields. Picking runs in a SwingWorker that opens
 * a Crypto limited by the card and Windows store flags. It asks that Crypto for a certificate
 * filtered by the two qualified flags and hands the result back to the event thread through
 * setDefaultCertificate. Every certificate change and every setEnabled call goes through
 * updateDefaultSignCertificateInfo, which refills the fields and enables the show and clear
 * buttons only while a certificate is held. The certificate and the four show flags are bound
 * properties announced with firePropertyChange.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingworker.SwingWorker;

import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;

/**
 * Holds at most one certificate; null means no default is set, and the constructor starts the
 * panel in that state so the fields and buttons match it from the start.
 */
public class DefaultCertificatePanel extends JPanel implements Serializable {

    private static final long serialVersionUID = 3621864024768921205L;

    private final Logger log = LogManager.getLogger(DefaultCertificatePanel.class);
    /**
     * Used by the selection worker for the progress dialog texts; initComponents loads its own
     * local bundle from the same base name instead of this field.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * Property names passed to firePropertyChange; outside code can register a
     * PropertyChangeListener under one of these names to follow that value.
     */
    public static final String DEFAULT_CERTIFICATE_PROP = "defaultCertificate";
    public static final String SHOW_ONLY_QUALIFIED_VISIBLE_PROP = "showOnlyQualifiedVisible";
    public static final String SHOW_ONLY_QUALIFIED_SELECTED_PROP = "showOnlyQualifiedSelected";
    public static final String SHOW_CERTIFICATES_FROM_CARD_PROP = "showCertificatesFromCard";
    public static final String SHOW_CERTIFICATES_FROM_WINDOWS_STORE_PROP = "showCertificatesFromWindowsStore";

    /**
     * Null whenever no default is chosen; read by updateDefaultSignCertificateInfo and by the show
     * handler, and written only through setDefaultCertificate.
     */
    private X509Certificate defaultCertificate;


    /**
     * All four flags default to true and are read by the selection worker when it builds its
     * Crypto and asks it for a certificate, so a change only affects selections that reach those
     * calls afterwards.
     */
    private boolean showOnlyQualifiedVisible = true;
    private boolean showOnlyQualifiedSelected = true;
    private boolean showCertificatesFromCard = true;
    private boolean showCertificatesFromWindowsStore = true;

    /**
     * Singleton from Dialogs.getInstance(); the show handler centres the certificate dialog on its
     * global parent.
     */
    private Dialogs dlgs;




    /**
     * initComponents must run first because the listener and setDefaultCertificate both call
     * updateDefaultSignCertificateInfo, which dereferences the component fields and would throw a
     * NullPointerException if they were still null.
     */
    public DefaultCertificatePanel() {
        initComponents();
        dlgs = Dialogs.getInstance();
        // Component.firePropertyChange skips the event only when old and new values are both
        // non-null and equal, so a null-to-null change still reaches this listener; with the
        // direct call in setDefaultCertificate, one change refreshes the display twice.
        addPropertyChangeListener(DEFAULT_CERTIFICATE_PROP, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updateDefaultSignCertificateInfo();
            }
        });
        // Routes the initial empty state through the normal path, which clears the fields and
        // disables the show and clear buttons.
        setDefaultCertificate(null);
    }


    /**
     * Touches Swing components through updateDefaultSignCertificateInfo, so it belongs on the
     * event dispatch thread; the selection worker reaches it through SwingUtilities.invokeLater
     * for that reason.
     */
    public void setDefaultCertificate(X509Certificate value){
        X509Certificate oldValue = this.defaultCertificate;
        this.defaultCertificate = value;
        firePropertyChange(DEFAULT_CERTIFICATE_PROP,oldValue,value);
        updateDefaultSignCertificateInfo();
    }

    public X509Certificate getDefaultCertificate(){
        return defaultCertificate;
    }


    /**
     * These flag setters only store and announce the value; they do not refresh the panel, since
     * the flags matter only when a selection runs.
     */
    public void setShowOnlyQualifiedVisible(boolean value){
        boolean oldValue = this.showOnlyQualifiedVisible;
        this.showOnlyQualifiedVisible = value;
        // For boolean properties no event is fired when the old and new values are equal, for
        // example setting true while already true.
        firePropertyChange(SHOW_ONLY_QUALIFIED_VISIBLE_PROP,oldValue,value);
    }
    public boolean getShowOnlyQualifiedVisible(){
        return showOnlyQualifiedVisible;
    }

    public void setShowOnlyQualifiedSelected(boolean value){
        boolean oldValue = this.showOnlyQualifiedSelected;
        this.showOnlyQualifiedSelected = value;
        firePropertyChange(SHOW_ONLY_QUALIFIED_SELECTED_PROP,oldValue,value);
    }
    public boolean getShowOnlyQualifiedSelected(){
        return showOnlyQualifiedSelected;
    }

    public boolean isShowCertificatesFromCard() {
        return showCertificatesFromCard;
    }

    public void setShowCertificatesFromCard(boolean showCertificatesFromCard) {
        boolean oldValue = this.showCertificatesFromCard;
        this.showCertificatesFromCard = showCertificatesFromCard;
        firePropertyChange(SHOW_CERTIFICATES_FROM_CARD_PROP,oldValue,showCertificatesFromCard);

    }

    public boolean isShowCertificatesFromWindowsStore() {
        return showCertificatesFromWindowsStore;
    }

    public void setShowCertificatesFromWindowsStore(boolean showCertificatesFromWindowsStore) {
        boolean oldValue = this.showCertificatesFromWindowsStore;
        this.showCertificatesFromWindowsStore = showCertificatesFromWindowsStore;
        firePropertyChange(SHOW_CERTIFICATES_FROM_WINDOWS_STORE_PROP,oldValue,showCertificatesFromWindowsStore);

    }

    /**
     * Calls super first so isEnabled() already returns the new value when the refresh reads it;
     * without the refresh the labels, fields and buttons would keep their old state, because
     * disabling a container does not disable its children.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        updateDefaultSignCertificateInfo();
    }




    /**
     * Outer grid: informationPanel in column 0 spanning three rows, taking all spare width and
     * height, and the select, show and clear buttons stacked in column 1, rows 0 to 2. Inside
     * informationPanel, the heading spans two columns in row 0, labels sit in column 0 of rows 1
     * to 3, and text fields stretch across column 1.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        informationPanel = new JPanel();
        defaultCertificateInformationLabel = new JLabel();
        defaultCertificateSubjectLabel = new JLabel();
        defaultCertificateIssuerLabel = new JLabel();
        defaultCertificateSerialLabel = new JLabel();
        defaultCertificateSubjectTextField = new JTextField();
        defaultCertificateIssuerTextField = new JTextField();
        defaultCertificateSerialTextField = new JTextField();
        selectDefaultCertificateButton = new JButton();
        showDefaultCertificateButton = new JButton();
        clearDefaultCertificateButton = new JButton();

        setMinimumSize(new Dimension(239, 89));
        setPreferredSize(new Dimension(239, 89));
        setLayout(new GridBagLayout());

        informationPanel.setLayout(new GridBagLayout());

        defaultCertificateInformationLabel.setFont(defaultCertificateInformationLabel.getFont());
        // A local variable with the same name as the field, so every lookup in this method uses
        // this bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        defaultCertificateInformationLabel.setText(bundle.getString("DefaultCertificatePanel.defaultCertificateInformationLabel.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        informationPanel.add(defaultCertificateInformationLabel, gridBagConstraints);

        defaultCertificateSubjectLabel.setFont(defaultCertificateSubjectLabel.getFont());
        defaultCertificateSubjectLabel.setLabelFor(defaultCertificateSubjectTextField);
        defaultCertificateSubjectLabel.setText(bundle.getString("DefaultCertificatePanel.defaultCertificateSubjectLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        informationPanel.add(defaultCertificateSubjectLabel, gridBagConstraints);

        defaultCertificateIssuerLabel.setFont(defaultCertificateIssuerLabel.getFont());
        defaultCertificateIssuerLabel.setLabelFor(defaultCertificateIssuerTextField);
        defaultCertificateIssuerLabel.setText(bundle.getString("DefaultCertificatePanel.defaultCertificateIssuerLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        informationPanel.add(defaultCertificateIssuerLabel, gridBagConstraints);

        defaultCertificateSerialLabel.setFont(defaultCertificateSerialLabel.getFont());
        defaultCertificateSerialLabel.setLabelFor(defaultCertificateSerialTextField);
        defaultCertificateSerialLabel.setText(bundle.getString("DefaultCertificatePanel.defaultCertificateSerialLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        // Gives all spare height inside informationPanel to the last row; with the north anchors
        // the three rows stay packed at the top rather than spreading apart.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        informationPanel.add(defaultCertificateSerialLabel, gridBagConstraints);

        // Non-editable and borderless so the field reads like a label while its text can still be
        // selected and copied.
        defaultCertificateSubjectTextField.setEditable(false);
        defaultCertificateSubjectTextField.setFont(defaultCertificateSubjectTextField.getFont());
        defaultCertificateSubjectTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 10);
        informationPanel.add(defaultCertificateSubjectTextField, gridBagConstraints);

        defaultCertificateIssuerTextField.setEditable(false);
        defaultCertificateIssuerTextField.setFont(defaultCertificateIssuerTextField.getFont());
        defaultCertificateIssuerTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 10);
        informationPanel.add(defaultCertificateIssuerTextField, gridBagConstraints);

        defaultCertificateSerialTextField.setEditable(false);
        defaultCertificateSerialTextField.setFont(defaultCertificateSerialTextField.getFont());
        defaultCertificateSerialTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 10);
        informationPanel.add(defaultCertificateSerialTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(informationPanel, gridBagConstraints);

        selectDefaultCertificateButton.setText(bundle.getString("DefaultCertificatePanel.selectDefaultCertificateButton.text")); // NOI18N
        selectDefaultCertificateButton.setMaximumSize(new Dimension(150, 26));
        selectDefaultCertificateButton.setMinimumSize(new Dimension(100, 26));
        selectDefaultCertificateButton.setName("selectDefaultCertificateButton"); // NOI18N
        selectDefaultCertificateButton.setPreferredSize(new Dimension(100, 26));
        selectDefaultCertificateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectDefaultCertificateButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 0);
        add(selectDefaultCertificateButton, gridBagConstraints);

        showDefaultCertificateButton.setText(bundle.getString("DefaultCertificatePanel.showDefaultCertificateButton.text")); // NOI18N
        showDefaultCertificateButton.setMaximumSize(new Dimension(150, 26));
        showDefaultCertificateButton.setMinimumSize(new Dimension(120, 26));
        showDefaultCertificateButton.setName("showDefaultCertificateButton"); // NOI18N
        showDefaultCertificateButton.setPreferredSize(new Dimension(100, 26));
        showDefaultCertificateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showDefaultCertificateButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(0, 10, 5, 0);
        add(showDefaultCertificateButton, gridBagConstraints);

        clearDefaultCertificateButton.setText(bundle.getString("DefaultCertificatePanel.clearDefaultCertificateButton.text")); // NOI18N
        clearDefaultCertificateButton.setMaximumSize(new Dimension(150, 26));
        clearDefaultCertificateButton.setMinimumSize(new Dimension(120, 26));
        clearDefaultCertificateButton.setName("clearDefaultCertificateButton"); // NOI18N
        clearDefaultCertificateButton.setPreferredSize(new Dimension(100, 26));
        clearDefaultCertificateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                clearDefaultCertificateButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        add(clearDefaultCertificateButton, gridBagConstraints);
    }//GEN-END:initComponents

    /**
     * Builds the progress dialog on the event thread and starts the worker before startProgress is
     * called; the worker's finally block calls stopProgress on every exit path.
     */
    private void selectDefaultCertificateButtonActionPerformed(ActionEvent evt) {
        final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progress.setTitle(bundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.title"));

        SwingWorker worker = new SwingWorker() {

            protected Object doInBackground() throws Exception {

                Crypto crypto = null;
                try {
                    // Runs off the event thread, so the only Swing state change here, setting the
                    // certificate, is posted back with invokeLater.
                    progress.prepare(0, 0, true, false);
                    progress.nextStep(bundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.stepOne")); // NOI18N
                    crypto = new Crypto(showCertificatesFromCard, showCertificatesFromWindowsStore);
                    progress.nextStep(bundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.stepTwo")); // NOI18N
                    // The two qualified flags are passed in this order: visible, then selected.
                    CertificateEntry entry = crypto.getCertificate(showOnlyQualifiedVisible, showOnlyQualifiedSelected);
                    progress.finalStep(bundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.finalStep")); // NOI18N
                    // entry is dereferenced without a null check; any exception it raises falls
                    // into the Throwable branch and leaves the current default unchanged.
                    final X509Certificate certificate = entry.getCertificate();
                    SwingUtilities.invokeLater(() -> setDefaultCertificate(certificate));
                } catch (OperationCancelled ex) {
                    log.warn("Operacja wyboru domyślnego certyfikatu została anulowana przez użytkownika");
                    return null;
                } catch (Throwable ex) {
                    log.error("Bład podczas wyboru domyślnego certyfikatu", ex);
                    return null;
                }finally{
                    if (crypto != null) {
                        crypto.destroy();
                    }
                    progress.stopProgress();
                }

                // The worker's result is never read; the certificate is delivered only through the
                // invokeLater call above.
                return null;
            }

        };

        worker.execute();
        progress.startProgress(bundle.getString("DefaultCertificatePanel.selectDefaultCertificateButtonActionPerformed.staticMessage")); // NOI18N

    }

    /**
     * Does nothing when no certificate is set; in that state the show button is disabled anyway by
     * updateDefaultSignCertificateInfo.
     */
    private void showDefaultCertificateButtonActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {

            public void run() {
                if (defaultCertificate != null) {
                    try {


                        final CertificateDialog dlg;

                        // The owner depends on the enclosing window: a JFrame or JDialog ancestor
                        // becomes the owner; otherwise, for example when the panel is not yet in a
                        // window, the null is cast to JFrame to pick that constructor overload.
                        Window window = SwingUtilities.getWindowAncestor(DefaultCertificatePanel.this);
                        if (window instanceof JFrame) {
                            dlg = new CertificateDialog((JFrame) window, defaultCertificate);
                        } else if (window instanceof JDialog) {
                            dlg = new CertificateDialog((JDialog) window, defaultCertificate);
                        } else {
                            dlg = new CertificateDialog((JFrame) null, defaultCertificate);
                        }
                        // Placed relative to the Dialogs global parent, which need not be the
                        // owner window chosen above.
                        dlg.setLocationRelativeTo(dlgs.getGlobalParent());
                        dlg.setVisible(true);

                    } catch (CertificateException ex) {
                        log.error("Bład podczas próby wyświetlenia domyślnego certyfikatu",ex);
                    }

                }
            }
        });
    }

    /**
     * Clearing goes through the setter so listeners hear the change and the refresh empties the
     * fields and disables show and clear.
     */
    private void clearDefaultCertificateButtonActionPerformed(ActionEvent evt) {
        setDefaultCertificate(null);
    }

    /**
     * Public and Swing-touching, so call it on the event dispatch thread; it gets its result from
     * the panel's enabled state and the current certificate only. The select button follows the
     * enabled state alone, while show and clear need both. Example: enabled and certificate null
     * gives an active select button, disabled show and clear, and empty fields; disabled with a
     * certificate gives filled but greyed fields and all three buttons off.
     */
    public void updateDefaultSignCertificateInfo() {
        boolean enabled = isEnabled();
        defaultCertificateInformationLabel.setEnabled(enabled);
        defaultCertificateIssuerLabel.setEnabled(enabled);
        defaultCertificateSubjectLabel.setEnabled(enabled);
        defaultCertificateSerialLabel.setEnabled(enabled);
        defaultCertificateIssuerTextField.setEnabled(enabled);
        defaultCertificateSubjectTextField.setEnabled(enabled);
        defaultCertificateSerialTextField.setEnabled(enabled);
        selectDefaultCertificateButton.setEnabled(enabled);

        if (defaultCertificate != null) {
            defaultCertificateIssuerTextField.setText(CertificateInfoUtil.getIssuerFriendlyName(defaultCertificate));
            defaultCertificateSubjectTextField.setText(CertificateInfoUtil.getSubjectFriendlyName(defaultCertificate));
            defaultCertificateSerialTextField.setText(CertificateInfoUtil.getSerialNumberString(defaultCertificate));
            showDefaultCertificateButton.setEnabled(enabled);
            clearDefaultCertificateButton.setEnabled(enabled);
        } else {
            // setText(null) empties a JTextField, so the old certificate's details cannot linger.
            defaultCertificateIssuerTextField.setText(null);
            defaultCertificateSubjectTextField.setText(null);
            defaultCertificateSerialTextField.setText(null);
            showDefaultCertificateButton.setEnabled(false);
            clearDefaultCertificateButton.setEnabled(false);
        }
    }

    /**
     * Created in initComponents; every method that touches them relies on the constructor having
     * run it first.
     */
    private JButton clearDefaultCertificateButton;
    private JLabel defaultCertificateInformationLabel;
    private JLabel defaultCertificateIssuerLabel;
    private JTextField defaultCertificateIssuerTextField;
    private JLabel defaultCertificateSerialLabel;
    private JTextField defaultCertificateSerialTextField;
    private JLabel defaultCertificateSubjectLabel;
    private JTextField defaultCertificateSubjectTextField;
    private JPanel informationPanel;
    private JButton selectDefaultCertificateButton;
    private JButton showDefaultCertificateButton;

    /**
     * Returns the live button, so changes a caller makes to it, such as extra listeners or text,
     * act on the panel itself, and updateDefaultSignCertificateInfo will still override its
     * enabled state on the next refresh.
     */
    public JButton getSelectCertificateButton(){
        return selectDefaultCertificateButton;
    }



}
