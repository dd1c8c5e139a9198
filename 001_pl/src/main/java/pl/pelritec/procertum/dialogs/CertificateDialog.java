/*
 * Shows one X.509 certificate in a dialog. Each constructor builds the fixed layout in
 * initComponents, then places a CertificatePanel for the certificate in the content area, binds
 * Escape to a window-closing event and packs. The OK button also goes through a window-closing
 * event, and the DISPOSE_ON_CLOSE setting turns that event into disposal. The main method is a
 * demo that opens a certificate file from the test resources on the event thread.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

public class CertificateDialog extends JDialog {
	private JPanel        buttonPanel;
	private JButton       okButton;
	private JPanel        contentPanel;

	public CertificateDialog(X509Certificate certificate) throws CertificateException {
		// The cast picks the Frame overload, since a bare null would be ambiguous between the
		// Frame and Dialog constructors.
		this((Frame)null, certificate);
	}

	public CertificateDialog(Frame parent, X509Certificate certificate) throws CertificateException {
		super(parent);
		// initComponents must run first, because contentPanel stays null until it does and the add
		// below would then throw.
		initComponents();
		CertificatePanel cp = new CertificatePanel(certificate);
		contentPanel.add(cp, BorderLayout.CENTER);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		// Packs again so the layout takes in the certificate panel, which was added after
		// initComponents' own pack.
		pack();
	}

	public CertificateDialog(Dialog parent, X509Certificate certificate) throws CertificateException {
		super(parent);
		// Same steps as the Frame constructor; only the owner type differs.
		initComponents();
		CertificatePanel cp = new CertificatePanel(certificate);
		contentPanel.add(cp, BorderLayout.CENTER);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		pack();
	}

	private void initComponents() {
		contentPanel = new JPanel();
		buttonPanel = new JPanel();
		okButton = new JButton();

		// Any window-closing event, including the one raised by onOkButtonClicked, then disposes
		// the dialog instead of just hiding it.
		setDefaultCloseOperation	(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(bundle.getString("Certyfikat"));
		getContentPane().setLayout(new GridBagLayout());

		contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		contentPanel.setMinimumSize(new Dimension(400, 450));
		contentPanel.setPreferredSize(new Dimension(400, 450));
		contentPanel.setLayout(new BorderLayout());

		GridBagConstraints gridBagConstraints;

		gridBagConstraints = new GridBagConstraints();
		// Weights of 1 with BOTH fill give all extra space to the certificate area when the dialog
		// is resized.
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		gridBagConstraints.weighty = 1;
		getContentPane().add(contentPanel, gridBagConstraints);

		buttonPanel.setMinimumSize(new Dimension(450, 30));
		buttonPanel.setPreferredSize(new Dimension(450, 30));
		buttonPanel.setLayout(new GridBagLayout());

		okButton.setText			( bundle.getString("OK") );
		okButton.setMaximumSize(new Dimension(100, 23));
		okButton.setMinimumSize(new Dimension(75, 23));
		okButton.setPreferredSize(new Dimension(75, 23));
		okButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				onOkButtonClicked(arg0);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		// weightx 1 with the EAST anchor pushes the button to the right edge of the button panel
		// instead of centring it.
		gridBagConstraints.weightx = 1;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		buttonPanel.add(okButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// This row has no weights, so it keeps its 30-pixel preferred height while the content row
		// takes any growth.
		getContentPane().add(buttonPanel, gridBagConstraints);

		pack();
	}

	private void onOkButtonClicked(ActionEvent event) {
		// Closes through the same window-closing path as Escape and the title-bar button, so all
		// of them end in disposal.
		SwingUtilities.fireWindowClosingEvent(this);
	}

	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Failures from the look-and-feel setup, file loading or CertificateException are
				// only printed, and no dialog appears then.
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					CertificateDialog dialog = null;
					dialog = new CertificateDialog(CertificateUtils.openCertificate("src/test/resources/certs/test_user_kwalifikowany_wazny_3.cer"));
					dialog.setVisible(true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
	}
}
