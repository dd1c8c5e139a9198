package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.util.SwingUtilities;

/**
 * Dialog showing a signature, or a time-stamp token, in a {@link SignaturePanel}. The stream is
 * read completely while the dialog is built, so the caller may close it once the constructor
 * returns. A stream that cannot be read leaves a dialog telling there is nothing to show.
 */
public class SignatureDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(SignatureDialog.class);

	private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	private SignaturePanel signaturePanel;

	public SignatureDialog(Frame owner, InputStream signature) {
		super(owner);
		initComponents(signature);
	}

	public SignatureDialog(Dialog owner, InputStream signature) {
		super(owner);
		initComponents(signature);
	}

	public SignatureDialog(InputStream signature) {
		this((Frame) null, signature);
	}

	private void initComponents(InputStream signature) {
		setTitle(messages.getString("signedData"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setPreferredSize(new Dimension(450, 500));
		try {
			signaturePanel = new SignaturePanel(signature);
			mainPanel.add(signaturePanel, BorderLayout.CENTER);
		} catch (IOException e) {
			logger.error("Błąd odczytu podpisu", e);
			mainPanel.add(new JLabel(messages.getString("noDataToShow"), JLabel.CENTER), BorderLayout.CENTER);
		}
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		JButton okButton = new JButton(messages.getString("OK"));
		okButton.addActionListener(e -> SwingUtilities.fireWindowClosingEvent(this));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttons.add(okButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		pack();
	}

	/** Shows the signature as a PAdES signature (a signature taken out of a PDF). */
	public void setSignatureTypePades() {
		if (signaturePanel != null) {
			signaturePanel.setSigTypePades();
		}
	}

	public void setVerifyIntegrityButtonVisible(boolean visible) {
		if (signaturePanel != null) {
			signaturePanel.setVerifyIntegrityButtonVisible(visible);
		}
	}

	/** The signed data, for a signature or time-stamp that does not hold it. */
	public void setSignedDocument(byte[] signedDocument) {
		if (signaturePanel != null) {
			signaturePanel.setSignedDocument(signedDocument);
		}
	}

	/** The file holding the signed data of a detached signature. */
	public void setSignedDocumentFileName(String signedDocumentFileName) {
		if (signaturePanel != null) {
			signaturePanel.setSignedDocumentFileName(signedDocumentFileName);
		}
	}

}
