/*
 * A modal-capable Swing dialog that lets the user pick an X.509 certificate file, loads it, and
 * shows its subject, issuer, serial number and absolute path, with a button that opens a
 * certificate details dialog. The fields certificate and certificateFile are the dialog's only
 * result state. The choose handler sets them, cancel clears them, and refreshGUI copies them into
 * the read-only fields and enables or disables the buttons. Callers show the dialog, wait until it
 * closes, and then read the result through getCertificate or getCertificateEntry; both return null
 * when nothing was loaded or the user cancelled.
 */
package pl.pelritec.pcja.gui;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.swing.Dialogs;

/**
 * Okno wybierania certyfikatu, który reprezentowany będzie w formie oddzielnego pliku.
 */
public class SelectCertificateFromFileDialog extends JDialog {
	private final Logger log = LogManager.getLogger(SelectCertificateFromFileDialog.class);
	/**
	 * Assigned in the constructor after initComponents and used only inside event handlers, so it
	 * is set before any button can fire.
	 */
	private Dialogs dlgs;
	/**
	 * Holds the chosen file. It is set together with certificate on a successful load and cleared
	 * together with it on failure or cancel, so it is non-null whenever certificate is non-null.
	 */
	private File certificateFile;
	private X509Certificate certificate;

	private JButton approveButton;
	private JButton cancelButton;
	private JPanel certificatePanel;
	private JButton chooseButton;
	private JButton detailsButton;
	private JLabel fileLabel;
	private JLabel issuerLabel;
	private JTextField issuerTextField;
	private JTextField pathTextField;
	private JLabel serialNumberLabel;
	private JTextField serialNumberTextField;
	private JLabel subjectLabel;
	private JTextField subjectTextField;
	
	/**
	 * Order matters here: initComponents must run before refreshGUI, because refreshGUI reads the
	 * buttons and text fields it creates. refreshGUI then starts the dialog in the empty state,
	 * with details and approve disabled.
	 */
	public SelectCertificateFromFileDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		dlgs = Dialogs.getInstance();
		refreshGUI();
		
		// Makes Enter in the dialog trigger the approve button.
		this.getRootPane().setDefaultButton(approveButton);
	}
	
	/**
	 * Builds the layout. The content pane holds the titled certificate panel, spanning two
	 * columns, and puts approve and cancel in row 1 at columns 0 and 1. Inside the panel, rows 0
	 * to 3 hold subject, issuer, serial number with the details button, and file path with the
	 * choose button.
	 */
	private void initComponents() {

        approveButton = new JButton();
        cancelButton = new JButton();
        certificatePanel = new JPanel();
        chooseButton = new JButton();
        subjectLabel = new JLabel();
        fileLabel = new JLabel();
        serialNumberTextField = new JTextField();
        pathTextField = new JTextField();
        serialNumberLabel = new JLabel();
        issuerLabel = new JLabel();
        issuerTextField = new JTextField();
        subjectTextField = new JTextField();
        detailsButton = new JButton();

        // Closing through the window frame only disposes the dialog. Unlike cancel, it does not
        // clear certificate, so the getters still return whatever was loaded.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        setTitle(bundle.getString("SelectCertificateFromFileDialog.title"));
        // Only the 500 pixel minimum width matters here, because pack computes the real height
        // from the components.
        setMinimumSize(new java.awt.Dimension(500, 23));
        // Moves focus to the choose button once the window is actually shown. A focus request made
        // in the constructor, before the window is visible, may have no effect.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        approveButton.setText(bundle.getString("SelectCertificateFromFileDialog.approveButton.text")); // NOI18N
        approveButton.setMaximumSize(new java.awt.Dimension(100, 23));
        approveButton.setMinimumSize(new java.awt.Dimension(100, 23));
        approveButton.setPreferredSize(new java.awt.Dimension(100, 23));
        approveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                approveButtonActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        // Approve takes all the spare horizontal weight and anchors NORTHEAST, which pushes both
        // buttons to the right edge.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 5);
        getContentPane().add(approveButton, gridBagConstraints);

        cancelButton.setText(bundle.getString("SelectCertificateFromFileDialog.cancelButton.text")); // NOI18N
        cancelButton.setMaximumSize(new java.awt.Dimension(100, 23));
        cancelButton.setMinimumSize(new java.awt.Dimension(100, 23));
        cancelButton.setPreferredSize(new java.awt.Dimension(100, 23));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 5, 10, 20);
        getContentPane().add(cancelButton, gridBagConstraints);

        // The border title is upper-cased using the default locale.
        certificatePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("SelectCertificateFromFileDialog.certificatePanel.border.title").toUpperCase())); // NOI18N
        certificatePanel.setLayout(new java.awt.GridBagLayout());

        chooseButton.setText(bundle.getString("SelectCertificateFromFileDialog.chooseButton.text")); // NOI18N
        chooseButton.setMaximumSize(new java.awt.Dimension(100, 23));
        chooseButton.setMinimumSize(new java.awt.Dimension(100, 23));
        chooseButton.setPreferredSize(new java.awt.Dimension(100, 23));
        chooseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        certificatePanel.add(chooseButton, gridBagConstraints);

        // ORing BOLD into the existing style keeps any italic bit the default font already has.
        subjectLabel.setFont(subjectLabel.getFont().deriveFont(subjectLabel.getFont().getStyle() | java.awt.Font.BOLD));
        subjectLabel.setText(bundle.getString("SelectCertificateFromFileDialog.subjectLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        certificatePanel.add(subjectLabel, gridBagConstraints);

        fileLabel.setFont(fileLabel.getFont().deriveFont(fileLabel.getFont().getStyle() | java.awt.Font.BOLD));
        fileLabel.setText(bundle.getString("SelectCertificateFromFileDialog.fileLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        certificatePanel.add(fileLabel, gridBagConstraints);

        // Non-editable, borderless text fields act as labels whose text can still be selected and
        // copied.
        serialNumberTextField.setEditable(false);
        serialNumberTextField.setBorder(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 10);
        certificatePanel.add(serialNumberTextField, gridBagConstraints);

        pathTextField.setEditable(false);
        pathTextField.setBorder(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        certificatePanel.add(pathTextField, gridBagConstraints);

        serialNumberLabel.setFont(serialNumberLabel.getFont().deriveFont(serialNumberLabel.getFont().getStyle() | java.awt.Font.BOLD));
        serialNumberLabel.setText(bundle.getString("SelectCertificateFromFileDialog.serialNumberLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        certificatePanel.add(serialNumberLabel, gridBagConstraints);

        issuerLabel.setFont(issuerLabel.getFont().deriveFont(issuerLabel.getFont().getStyle() | java.awt.Font.BOLD));
        issuerLabel.setText(bundle.getString("SelectCertificateFromFileDialog.issuerLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        certificatePanel.add(issuerLabel, gridBagConstraints);

        issuerTextField.setEditable(false);
        issuerTextField.setBorder(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        // Spanning two columns lets subject and issuer use the space that, in rows 2 and 3, column
        // 2 gives to the details and choose buttons.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        certificatePanel.add(issuerTextField, gridBagConstraints);

        subjectTextField.setEditable(false);
        subjectTextField.setBorder(null);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        certificatePanel.add(subjectTextField, gridBagConstraints);

        detailsButton.setText(bundle.getString("SelectCertificateFromFileDialog.detailsButton.text")); // NOI18N
        detailsButton.setMaximumSize(new java.awt.Dimension(100, 23));
        detailsButton.setMinimumSize(new java.awt.Dimension(100, 23));
        detailsButton.setPreferredSize(new java.awt.Dimension(100, 23));
        detailsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                detailsButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        certificatePanel.add(detailsButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        getContentPane().add(certificatePanel, gridBagConstraints);

        // pack sizes the window to the components' preferred sizes, but not below the minimum size
        // set above.
        pack();
    }

	/**
	 * Syncs the widgets with certificate. With no certificate, all four strings stay null, which
	 * empties the fields and tooltips, and details and approve are disabled, so approve can only
	 * be pressed with a certificate loaded. Otherwise the fields are filled from the certificate
	 * and the file. Resetting the caret to 0 makes long values show their beginning rather than
	 * their end.
	 */
	protected void refreshGUI() {
		String subject = null;
		String issuer = null;
		String serial = null;
		String path = null;
		if(certificate == null) {
			detailsButton.setEnabled(false);
			approveButton.setEnabled(false);
			chooseButton.requestFocusInWindow();
		} else {
			subject = CertificateInfoUtil.getSubjectFriendlyName(certificate);
			issuer = CertificateInfoUtil.getIssuerFriendlyName(certificate);
			serial = CertificateInfoUtil.getSerialNumberString(certificate);
			// Safe only because certificateFile is always assigned together with certificate.
			path = certificateFile.getAbsolutePath();
			detailsButton.setEnabled(true);
			approveButton.setEnabled(true);
			approveButton.requestFocusInWindow();
		}
		subjectTextField.setText(subject);
		subjectTextField.setToolTipText(subject);
		subjectTextField.setCaretPosition(0);
		issuerTextField.setText(issuer);
		issuerTextField.setToolTipText(issuer);
		issuerTextField.setCaretPosition(0);
		serialNumberTextField.setText(serial);
		serialNumberTextField.setToolTipText(serial);
		serialNumberTextField.setCaretPosition(0);
		pathTextField.setText(path);
		pathTextField.setToolTipText(path);
		pathTextField.setCaretPosition(0);
		
	}

	/**
	 * Asks for a file and parses it as a certificate. If the file chooser returns null, the
	 * previous selection is kept unchanged. Any exception from opening or parsing is logged, shown
	 * to the user, and clears both fields. certificateFile is assigned only after openCertificate
	 * succeeds, so a failed parse never leaves a new file paired with an old certificate. The
	 * finally block runs in every case.
	 */
	private void chooseButtonActionPerformed(ActionEvent evt) {
		FileInputStream is = null;
		try {
			File file = dlgs.showSelectX509CertificateFileDialog();
			if(file != null) {
				is = new FileInputStream(file);
				certificate = CertificateUtils.openCertificate(is);
				certificateFile = file;
			}
		} catch (Exception ex) {
			log.error("B\u0142ad podczas wczytywania certyfikatu z pliku", ex);
			dlgs.showErrorDialog(ex);
			certificateFile = null;
			certificate = null;
		} finally {
			// Tolerates a null stream, which happens when no file was chosen or the
			// FileInputStream constructor threw.
			IOUtils.closeQuietly(is);
			// Refreshing in finally keeps the widgets consistent after success, a cancelled
			// chooser, or an error.
			refreshGUI();
		}
	}

	/**
	 * Only closes the dialog. The loaded certificate stays in the fields for the getters to read.
	 */
	private void approveButtonActionPerformed(ActionEvent evt) {
		dispose();
	}

	/**
	 * Clears the result before closing, so both getters return null after a cancel.
	 */
	private void cancelButtonActionPerformed(ActionEvent evt) {
		certificateFile = null;
		certificate = null;
		dispose();
	}
	
	private void formWindowOpened(WindowEvent evt) {
		chooseButton.requestFocusInWindow();
	}
	
	/**
	 * Does nothing without a certificate, although the button is disabled in that state anyway.
	 * The details dialog is modal, so this call blocks until it closes. A CertificateException
	 * from constructing the details dialog is logged and shown, not rethrown.
	 */
	private void detailsButtonActionPerformed(ActionEvent evt) {
		if(certificate != null) {
			try {
				CertificateDialog dialog = new CertificateDialog(this, certificate);
				dialog.setModal(true);
				dialog.setLocationRelativeTo(dialog.getParent());
				dialog.setVisible(true);
			} catch (CertificateException ex) {
				log.error("B\u0142ad podczas wy\u015bwietlania informacji o certyfikacie");
				dlgs.showErrorDialog(ex);
			}
		}
	}
	
	public X509Certificate getCertificate() {
		return certificate;
	}
	
	/**
	 * Wraps the certificate in a CertificateEntry with null as the second argument, or returns
	 * null when no certificate is loaded.
	 */
	public CertificateEntry getCertificateEntry() {
		if(certificate != null) {
			return new CertificateEntry(certificate, null);
		} else
			return null;
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		// Runs on the event dispatch thread. Because the dialog is modal, setVisible blocks until
		// it is disposed, and the printed value is then the loaded certificate or null after a
		// cancel.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				SelectCertificateFromFileDialog dialog = new SelectCertificateFromFileDialog(null, true);
				dialog.setVisible(true);
				System.out.println(dialog.getCertificate());
			}
		});
	}
}
