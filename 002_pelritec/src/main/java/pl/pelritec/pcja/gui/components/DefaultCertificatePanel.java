/*
 * Swing panel that shows the subject, issuer and serial number of one default X509 certificate,
 * with buttons to pick, view and clear it. Picking runs on a SwingWorker background thread: a
 * Crypto built from the two source flags asks for a certificate, filtered by the two
 * qualified-only options. The chosen certificate is handed back to the event thread through
 * setDefaultCertificate. Every certificate change and every setEnabled call ends in
 * updateDefaultSignCertificateInfo, which refills the text fields and sets each control's enabled
 * state. The certificate setter and the four option setters fire bound property changes under the
 * public name constants, so outside listeners can follow them.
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

/**
 * Holds the chosen certificate and the four selection options as plain fields. Swing components
 * read and write them from the event thread, and the selection worker reads the options from its
 * background thread.
 */
public class DefaultCertificatePanel extends JPanel implements Serializable {
	private static final long serialVersionUID = 3621864024768921205L;

	private final Logger log = LogManager.getLogger(DefaultCertificatePanel.class);

	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

	/**
	 * Property names passed to firePropertyChange by the matching setters. Listeners register
	 * under these exact strings, as the constructor does for DEFAULT_CERTIFICATE_PROP.
	 */
	public static final String DEFAULT_CERTIFICATE_PROP = "defaultCertificate";
	public static final String SHOW_ONLY_QUALIFIED_VISIBLE_PROP = "showOnlyQualifiedVisible";
	public static final String SHOW_ONLY_QUALIFIED_SELECTED_PROP = "showOnlyQualifiedSelected";
	public static final String SHOW_CERTIFICATES_FROM_CARD_PROP = "showCertificatesFromCard";
	public static final String SHOW_CERTIFICATES_FROM_WINDOWS_STORE_PROP = "showCertificatesFromWindowsStore";

	/**
	 * Certyfikat domyślny.
	 */
	private X509Certificate defaultCertificate;

	/**
	 * Opcja ekranu wyboru certyfikatu - czy ma być widoczna możliwość wyboru
	 * certyfikatów kwalifikowanych?
	 */
	private boolean showOnlyQualifiedVisible = true;

	/**
	 * Opcja ekranu wyboru certyfikatu - czy z certyfikatów kwalifikowanych ma
	 * być domyślnie zaznaczona opcja wyboru tylko kwalifikowanych?
	 */
	private boolean showOnlyQualifiedSelected = true;

	/**
	 * Wyświetlaj certyfikaty z karty
	 */
	private boolean showCertificatesFromCard = true;

	/**
	 * Wyświetlaj certyfikaty z magazynu ustawień Windows
	 */
	private boolean showCertificatesFromWindowsStore = true;

	/**
	 * Dialogs singleton, set in the constructor. It is used only as the fallback positioning
	 * parent when the panel has no window ancestor.
	 */
	private Dialogs dlgs;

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
	 * Creates new form DefaultCertificatePanel
	 */
	public DefaultCertificatePanel() {
		// Components must exist before anything else runs, because the listener and
		// setDefaultCertificate both call updateDefaultSignCertificateInfo, which touches every
		// field and button.
		initComponents();
		dlgs = Dialogs.getInstance();
		// Re-runs the display update whenever the default certificate property really changes.
		// Because setDefaultCertificate also calls the update directly, a real change refreshes
		// the display twice.
		addPropertyChangeListener(DEFAULT_CERTIFICATE_PROP, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				updateDefaultSignCertificateInfo();
			}
		});
		// Going from null to null fires no event, since firePropertyChange skips equal values. The
		// direct update inside the setter still runs, leaving the fields empty and the view and
		// clear buttons disabled.
		setDefaultCertificate(null);
	}

	/**
	 * Ustawia certyfikat domyślny.
	 *
	 * @param value
	 *            certyfikat domyślny
	 */
	public void setDefaultCertificate(X509Certificate value) {
		// Stores the new value before firing, so listeners that call getDefaultCertificate see the
		// new certificate. No event is fired when old and new are equal or both null, so the
		// update call at the end is what keeps the display right in that case.
		X509Certificate oldValue = defaultCertificate;
		defaultCertificate = value;
		firePropertyChange(DEFAULT_CERTIFICATE_PROP, oldValue, value);

		updateDefaultSignCertificateInfo();
	}

	/**
	 * Pobiera bieżący certyfikat domyślny.
	 */
	public X509Certificate getDefaultCertificate() {
		return defaultCertificate;
	}

	/**
	 * Ustawia widoczność opcji wyboru tylko kwalifikowanych certyfikatów.
	 *
	 * @param value
	 *            widoczność opcji wyboru
	 */
	public void setShowOnlyQualifiedVisible(boolean value) {
		// The option setters only store the value and notify listeners. The selection worker reads
		// the fields when the select button is pressed, so a change affects only the next
		// selection.
		boolean oldValue = showOnlyQualifiedVisible;
		showOnlyQualifiedVisible = value;
		firePropertyChange(SHOW_ONLY_QUALIFIED_VISIBLE_PROP, oldValue, value);
	}

	/**
	 * Sprawdza opcję widoczności możliwości wyboru tylko kwalifikowanych
	 * certyfikatów.
	 *
	 * @return <code>true</code>, jeśli opcja wyboru jest widoczna
	 */
	public boolean getShowOnlyQualifiedVisible() {
		return showOnlyQualifiedVisible;
	}

	/**
	 * Ustawia, czy opcja wyboru wyświetlania certyfikatów tylko kwalifikowanych
	 * ma być zaznaczona.
	 *
	 * @param value
	 *            <code>true</code>, jeśli opcja wyboru ma być zaznaczona
	 */
	public void setShowOnlyQualifiedSelected(boolean value) {
		boolean oldValue = showOnlyQualifiedSelected;
		showOnlyQualifiedSelected = value;
		firePropertyChange(SHOW_ONLY_QUALIFIED_SELECTED_PROP, oldValue, value);
	}

	/**
	 * Sprawdza, czy opcja wyboru wyświetlania certyfikatów tylko kwalifikowanych
	 * jest zaznaczona.
	 *
	 * @return <code>true</code>, jeśli opcja wyboru jest zaznaczona
	 */
	public boolean getShowOnlyQualifiedSelected() {
		return showOnlyQualifiedSelected;
	}

	public boolean isShowCertificatesFromCard() {
		return showCertificatesFromCard;
	}

	public void setShowCertificatesFromCard(boolean showCertificatesFromCard) {
		boolean oldValue = this.showCertificatesFromCard;
		this.showCertificatesFromCard = showCertificatesFromCard;
		firePropertyChange(SHOW_CERTIFICATES_FROM_CARD_PROP, oldValue, showCertificatesFromCard);
	}

	public boolean isShowCertificatesFromWindowsStore() {
		return showCertificatesFromWindowsStore;
	}

	public void setShowCertificatesFromWindowsStore(boolean showCertificatesFromWindowsStore) {
		boolean hold = this.showCertificatesFromWindowsStore;
		this.showCertificatesFromWindowsStore = showCertificatesFromWindowsStore;
		firePropertyChange(SHOW_CERTIFICATES_FROM_WINDOWS_STORE_PROP, hold, showCertificatesFromWindowsStore);
	}

	/**
	 * JPanel.setEnabled does not pass the state to child components. The update call applies it to
	 * each label, field and button, while still keeping view and clear off when no certificate is
	 * set.
	 */
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);

		updateDefaultSignCertificateInfo();
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated
	// Code">//GEN-BEGIN:initComponents
	private void initComponents() {
		// Outer layout has two columns. The information panel sits in column 0 across three rows,
		// and the select, view and clear buttons fill rows 0, 1 and 2 of column 1.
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

		// Minimum and preferred size are both fixed at 239 by 89 pixels, so a layout gives the
		// panel no less than that.
		setMinimumSize(new Dimension(239, 89));
		setPreferredSize(new Dimension(239, 89));
		setLayout(new GridBagLayout());

		informationPanel.setLayout(new GridBagLayout());

		defaultCertificateInformationLabel.setFont(defaultCertificateInformationLabel.getFont());
		// Texts are looked up from this local bundle. A missing key makes getString throw
		// MissingResourceException while the panel is being built.
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
		defaultCertificateInformationLabel.setText(bundle.getString("DefaultCertificatePanel.defaultCertificateInformationLabel.text")); // NOI18N
		// Heading label spans both columns of row 0. The subject, issuer and serial rows below put
		// the label in column 0 and the value in column 1.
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
		// Only the last row gets vertical weight, so any extra height goes below the serial row
		// and the rows above stay packed at the top.
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 15, 0, 5);
		informationPanel.add(defaultCertificateSerialLabel, gridBagConstraints);

		// Value fields are read-only and have an empty border, so they look like labels while
		// their text can still be selected and copied.
		defaultCertificateSubjectTextField.setEditable(false);
		defaultCertificateSubjectTextField.setFont(defaultCertificateSubjectTextField.getFont());
		defaultCertificateSubjectTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// Horizontal weight on the value column gives it all extra width, so the captions in
		// column 0 keep their preferred width.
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

		// gridheight 3 matches the three button rows. Weights of 1.0 in both directions let the
		// information panel take spare space, while the buttons keep their own width.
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
		// A component name lets other code find the button by name; it has no effect on layout or
		// text.
		selectDefaultCertificateButton.setName("selectDefaultCertificateButton");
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
		showDefaultCertificateButton.setName("showDefaultCertificateButton");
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
		clearDefaultCertificateButton.setName("clearDefaultCertificateButton");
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
	}// </editor-fold>//GEN-END:initComponents

	private void selectDefaultCertificateButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_selectDefaultCertificateButtonActionPerformed
		// Crypto creation and certificate selection run in doInBackground, away from the event
		// dispatch thread. No done override exists, so the worker's result is never read.
		SwingWorker<?, ?> worker = new SwingWorker<Object, Object>() {
			@Override
			protected Object doInBackground() throws Exception {
				Crypto crypto = null;
				try {
					// The card and Windows store flags choose the certificate sources for this
					// selection; the qualified-only options go to getCertificate on the next line.
					crypto = new Crypto(showCertificatesFromCard, showCertificatesFromWindowsStore);
					CertificateEntry certificateEntry = crypto.getCertificate(showOnlyQualifiedVisible, showOnlyQualifiedSelected);
					// A null entry would throw NullPointerException here. The Throwable branch
					// logs it, and the default certificate stays as it was.
					final X509Certificate certificate = certificateEntry.getCertificate();
					// setDefaultCertificate changes Swing components and fires events, so it is
					// queued on the event thread. The certificate is final so the lambda can
					// capture it.
					SwingUtilities.invokeLater(() -> setDefaultCertificate(certificate));
				} catch (OperationCancelled e) {
					// Cancellation is logged as a warning only, and the current default
					// certificate is kept.
					log.warn("Operacja wyboru domyślnego certyfikatu została anulowana przez użytkownika");
				} catch (Throwable e) {
					log.error("Bład podczas wyboru domyślnego certyfikatu", e);
				} finally {
					// Crypto is destroyed after success, cancellation or error alike. If its
					// constructor threw, crypto is still null and the call is skipped.
					if (crypto != null)
						crypto.destroy();
				}

				return null;
			}
		};
		worker.execute();
	}// GEN-LAST:event_selectDefaultCertificateButtonActionPerformed

	private void showDefaultCertificateButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_showDefaultCertificateButtonActionPerformed
		// The view work is passed as a Task to SmartSign.runTask; showing the dialog is then
		// queued separately with invokeLater.
		SmartSign.runTask(new Task() {
			public void run() {
				// Nothing happens when no certificate is set. The view button is disabled in that
				// state by updateDefaultSignCertificateInfo anyway.
				if (defaultCertificate != null) {
					try {
						CertificateDialog dialog = null;
						// The dialog's owner follows the ancestor window type: a JFrame or JDialog
						// ancestor owns it, and any other case, including no ancestor, creates it
						// with a null frame owner.
						Window window = SwingUtilities.getWindowAncestor(DefaultCertificatePanel.this);

						if (window instanceof JFrame) {
							dialog = new CertificateDialog((JFrame) window, defaultCertificate);
						} else if (window instanceof JDialog) {
							dialog = new CertificateDialog((JDialog) window, defaultCertificate);
						} else {
							dialog = new CertificateDialog((JFrame) null, defaultCertificate);
						}

						final CertificateDialog finalDialog = dialog;
						// The ancestor is looked up again for positioning. When it is null, the
						// dialog is centred on the Dialogs global parent instead.
						final Window ownerWindow = SwingUtilities.getWindowAncestor(DefaultCertificatePanel.this);

						// Positioning and showing run on the event dispatch thread through
						// invokeLater.
						SwingUtilities.invokeLater(() -> {
							finalDialog.setLocationRelativeTo(
									ownerWindow != null ? ownerWindow : dlgs.getGlobalParent());
							finalDialog.setVisible(true);
						});
					} catch (CertificateException ex) {
						log.error("Bład podczas próby wyświetlenia domyślnego certyfikatu", ex);
					}
				}
			}
		});
	}// GEN-LAST:event_showDefaultCertificateButtonActionPerformed

	private void clearDefaultCertificateButtonActionPerformed(ActionEvent evt) {// GEN-FIRST:event_clearDefaultCertificateButtonActionPerformed
		// Going from a set certificate to null fires a change, so listeners are told and the
		// fields are cleared.
		setDefaultCertificate(null);
	}// GEN-LAST:event_clearDefaultCertificateButtonActionPerformed

	/**
	 * Labels, fields and the select button follow isEnabled. View and clear are on only when the
	 * panel is enabled and a certificate is set. For example, an enabled panel with no certificate
	 * gives select on and view and clear off. A disabled panel with a certificate turns all
	 * buttons off but still shows the certificate text.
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
			// Display strings come from CertificateInfoUtil: friendly names for issuer and
			// subject, and a string form of the serial number.
			defaultCertificateIssuerTextField.setText(CertificateInfoUtil.getIssuerFriendlyName(defaultCertificate));
			defaultCertificateSubjectTextField.setText(CertificateInfoUtil.getSubjectFriendlyName(defaultCertificate));
			defaultCertificateSerialTextField.setText(CertificateInfoUtil.getSerialNumberString(defaultCertificate));

			showDefaultCertificateButton.setEnabled(enabled);
			clearDefaultCertificateButton.setEnabled(enabled);
		} else {
			// setText with null empties each field, so no text from an earlier certificate
			// remains.
			defaultCertificateIssuerTextField.setText(null);
			defaultCertificateSubjectTextField.setText(null);
			defaultCertificateSerialTextField.setText(null);

			showDefaultCertificateButton.setEnabled(false);
			clearDefaultCertificateButton.setEnabled(false);
		}
	}

	/**
	 * Returns the live button rather than a copy, so callers can change it directly. Its enabled
	 * state is reset on every run of updateDefaultSignCertificateInfo.
	 */
	public JButton getSelectCertificateButton() {
		return selectDefaultCertificateButton;
	}
}
