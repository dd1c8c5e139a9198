/*
 * Builds a modal dialog that asks for a PIN, showing the token label and certificate subject when
 * they are given. A document listener keeps OK enabled only while the typed length lies within
 * limits taken from the token info. The PIN is copied out only in the OK handler, and getPin
 * returns it after the dialog closes; any other way out leaves it null. A red warning is added
 * when the token reports the final try or a low try count.
 */
package pl.pelritec.procertum.dialogs;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.util.SwingUtilities;

/**
 * Modal dialog asking for the PIN of the card that holds the key of a certificate. OK is enabled
 * only while the PIN length fits the token's limits. The dialog warns when the token reports few
 * or one remaining attempts.
 */
public class EnterPinDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	private final JPasswordField pinField = new JPasswordField(20);
	private final JButton okButton = new JButton(bundle.getString("OK"));
	private final int minPinLength;
	private final int maxPinLength;
	/**
	 * Null until OK is pressed.
	 */
	private char[] pin;

	/**
	 * @param tokenInfo the card's description; null when unknown (then only an empty PIN is refused)
	 */
	public EnterPinDialog(JFrame parent, X509Certificate certificate, TokenInfo tokenInfo) {
		// Modal, so setVisible blocks until the dialog is disposed and getPin can be read right
		// after it returns.
		super(parent, true);
		setTitle(bundle.getString("EnterPinDialog.title"));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// The token reports the limits as long values, clamped here to int. A null token or a
		// limit of zero or less gives a minimum of 1, so an empty PIN never enables OK; with min 4
		// and max 8, lengths 4 to 8 enable OK and 3 or 9 do not.
		minPinLength = tokenInfo != null && tokenInfo.getMinPinLen() > 0 ? (int) Math.min(tokenInfo.getMinPinLen(), Integer.MAX_VALUE) : 1;
		// An unknown or non-positive maximum sets no upper limit.
		maxPinLength = tokenInfo != null && tokenInfo.getMaxPinLen() > 0 ? (int) Math.min(tokenInfo.getMaxPinLen(), Integer.MAX_VALUE) : Integer.MAX_VALUE;

		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		int row = 0;
		if (tokenInfo != null) {
			// The label is trimmed because PKCS#11 pads token labels with blanks.
			addRow(content, row++, bundle.getString("EnterPinDialog.token"), new JLabel(tokenInfo.getLabel().trim()));
		}
		if (certificate != null) {
			addRow(content, row++, bundle.getString("EnterPinDialog.certificate"), new JLabel(CertificateInfoUtil.getSubjectFriendlyName(certificate)));
		}
		addRow(content, row++, bundle.getString("EnterPinDialog.pin"), pinField);
		// When both flags are set, the final-try warning wins over the low-count one.
		String warning = tokenInfo == null ? null
				: tokenInfo.isUserPinFinalTry() ? bundle.getString("EnterPinDialog.pinFinalTry")
				: tokenInfo.isUserPinCountLow() ? bundle.getString("EnterPinDialog.pinCountLow") : null;
		if (warning != null) {
			JLabel warningLabel = new JLabel(warning);
			warningLabel.setForeground(Color.RED);
			GridBagConstraints c = new GridBagConstraints();
			// The warning takes the row after the PIN field and spans both columns.
			c.gridy = row;
			c.gridwidth = 2;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(8, 0, 0, 0);
			content.add(warningLabel, c);
		}
		getContentPane().add(content);

		JButton cancelButton = new JButton(bundle.getString("Anuluj"));
		cancelButton.addActionListener(e -> SwingUtilities.fireWindowClosingEvent(this));
		okButton.addActionListener(e -> {
			// getPassword returns a fresh char array, which the caller then owns.
			pin = pinField.getPassword();
			dispose();
		});
		// Starts disabled because the field is empty and the minimum is at least 1.
		okButton.setEnabled(false);
		// All three events re-check the length, so typing, deleting and pasting each update OK.
		pinField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateOkButton();
			}

			public void removeUpdate(DocumentEvent e) {
				updateOkButton();
			}

			public void changedUpdate(DocumentEvent e) {
				updateOkButton();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(buttons, java.awt.BorderLayout.SOUTH);
		// Enter triggers OK, but only while OK is enabled.
		getRootPane().setDefaultButton(okButton);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		pack();
		setResizable(false);
	}

	/** The PIN entered, or null when the dialog was cancelled or closed. */
	public char[] getPin() {
		return pin;
	}

	private void updateOkButton() {
		// The document length gives the number of typed characters without copying the password
		// out of the field.
		int length = pinField.getDocument().getLength();
		okButton.setEnabled(length >= minPinLength && length <= maxPinLength);
	}

	/**
	 * Puts the label in column 0 and the component in column 1, which takes the spare width.
	 */
	private static void addRow(JPanel panel, int row, String label, java.awt.Component component) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 0, 2, 10);
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets = new Insets(2, 0, 2, 0);
		panel.add(component, c);
	}
}
