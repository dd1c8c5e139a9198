/*
 * Builds a non-modal Swing frame for one certificate. The CertificatePanel fills the center and a
 * right-aligned OK button sits in a panel below it. Every way of closing the frame ends in
 * disposal, and the frame sizes itself with pack() once all parts are in place.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import pl.pelritec.util.SwingUtilities;

/**
 * Non-modal window with the same content as CertificateDialog: a CertificatePanel and an OK button.
 * OK, Escape and the title-bar close dispose it.
 */
public class CertificateFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public CertificateFrame(X509Certificate certificate) throws CertificateException {
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(bundle.getString("Certyfikat"));
		// Disposing releases the window's resources instead of only hiding it.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		CertificatePanel certificatePanel = new CertificatePanel(certificate);
		certificatePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		// This preferred size sets the initial window size when pack() runs.
		certificatePanel.setPreferredSize(new Dimension(400, 450));
		getContentPane().add(certificatePanel, BorderLayout.CENTER);

		JButton okButton = new JButton(bundle.getString("OK"));
		okButton.setPreferredSize(new Dimension(75, 23));
		// OK sends a window-closing event instead of calling dispose, so it passes through the
		// same close handling as the title-bar button.
		okButton.addActionListener(e -> SwingUtilities.fireWindowClosingEvent(this));
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttonPanel.add(okButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Enter triggers OK anywhere in the window.
		getRootPane().setDefaultButton(okButton);

		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		// Must follow adding all components, so the window takes their preferred sizes.
		pack();
	}
}
