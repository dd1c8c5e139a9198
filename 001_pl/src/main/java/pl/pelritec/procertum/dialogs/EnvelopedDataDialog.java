/*
 * Shows the details of an envelope file in a dialog that only wraps EnvelopeContent, a panel of
 * read-only fields and a recipients table also used by EnvelopedDataFrame. The constructor
 * installs the content with its OK button and packs the window; setEncryptedData must then be
 * called to fill the fields from EnvelopeUtils queries on the file. A file of unknown format is
 * refused before any field changes, so whatever was shown before stays shown.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeFormat;
import pl.pelritec.procertum.util.EnvelopeUtils.EnvelopeType;
import pl.pelritec.util.SwingUtilities;

/**
 * Modal preview of an envelope (an encrypted file): its format, whether the encrypted data lie
 * inside it or in a cryptogram file beside it, and its recipients.
 */
public class EnvelopedDataDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Created in the field initializer, so it exists when the constructor calls install.
	 */
	private final EnvelopeContent content = new EnvelopeContent();

	public EnvelopedDataDialog(JFrame parent, boolean modal) {
		super(parent, modal);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		content.install(this, rootPane);
	}

	/**
	 * Shows the envelope held in the file.
	 *
	 * @throws IllegalArgumentException when the file is not an XML or CMS envelope
	 */
	public void setEncryptedData(File envelopeFile) throws IOException, PKIException {
		content.setEncryptedData(envelopeFile);
	}

	/** The content shared with {@link EnvelopedDataFrame}. */
	static class EnvelopeContent extends JPanel {
		private static final long serialVersionUID = 1L;

		private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		/**
		 * Each field is a read-only text field 35 columns wide, made by field().
		 */
		private final JTextField fileField = field();
		private final JTextField formatField = field();
		private final JTextField typeField = field();
		private final JTextField cryptogramField = field();
		private final EnvelopedDataRecipientsInfoTableModel recipientsModel = new EnvelopedDataRecipientsInfoTableModel();

		EnvelopeContent() {
			super(new GridBagLayout());
			setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
			// Rows 0 to 3 hold the labelled fields; the recipients table takes row 4.
			addRow(0, "EnvelopedDataDialog.file", fileField);
			addRow(1, "EnvelopedDataDialog.format", formatField);
			addRow(2, "EnvelopedDataDialog.type", typeField);
			addRow(3, "EnvelopedDataDialog.cryptogram", cryptogramField);
			JScrollPane recipients = new JScrollPane(new JTable(recipientsModel));
			// The preferred size gives pack a starting size for the table; its weights then give
			// it all the spare room.
			recipients.setPreferredSize(new Dimension(500, 150));
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 4;
			c.gridwidth = 2;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(8, 0, 0, 0);
			add(recipients, c);
		}

		/** Puts this content and an OK button into the window, which OK and Escape close. */
		void install(Window window, JRootPane rootPane) {
			rootPane.getContentPane().add(this, BorderLayout.CENTER);
			JButton okButton = new JButton(bundle.getString("OK"));
			// OK raises a window-closing event, so the window's own close operation decides what
			// happens, as with the title-bar close.
			okButton.addActionListener(e -> SwingUtilities.fireWindowClosingEvent(window));
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
			buttons.add(okButton);
			rootPane.getContentPane().add(buttons, BorderLayout.SOUTH);
			rootPane.setDefaultButton(okButton);
			SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, window);
			// Window itself has no setTitle, so the title is set through the Dialog or Frame type;
			// any other window stays untitled.
			if (window instanceof JDialog) {
				((JDialog) window).setTitle(bundle.getString("EnvelopedDataDialog.title"));
			} else if (window instanceof JFrame) {
				((JFrame) window).setTitle(bundle.getString("EnvelopedDataDialog.title"));
			}
			// Packed last so the size covers the content, the buttons and the title.
			window.pack();
		}

		void setEncryptedData(File envelopeFile) throws IOException, PKIException {
			EnvelopeFormat format = EnvelopeUtils.getEnvelopeFormat(envelopeFile);
			// The error message is the bundle text followed by the file path.
			if (format == EnvelopeFormat.UNKNOWN) {
				throw new IllegalArgumentException(bundle.getString("EnvelopedDataDialog.notEnvelope") + " " + envelopeFile);
			}
			EnvelopeType type = EnvelopeUtils.getEnvelopeType(envelopeFile);
			fileField.setText(envelopeFile.getPath());
			formatField.setText(format.name());
			// A type that is neither internal nor external leaves the field empty.
			typeField.setText(type.isInternal() ? bundle.getString("EnvelopedDataDialog.inclusive")
					: type.isExternal() ? bundle.getString("EnvelopedDataDialog.exclusive") : "");
			if (type.isExternal()) {
				File cryptogram = EnvelopeUtils.getCryptogramFileForEnvelope(envelopeFile);
				// A missing cryptogram file is shown as a placeholder text instead of a path.
				cryptogramField.setText(cryptogram != null ? cryptogram.getPath() : bundle.getString("EnvelopedDataDialog.noCryptogram"));
			} else {
				// Cleared so the cryptogram path of an earlier external envelope does not remain
				// when the content is reused.
				cryptogramField.setText("");
			}
			// The recipients table is replaced, not appended to.
			recipientsModel.setRecipientsInfo(EnvelopeUtils.getDataRecipientsInfo(envelopeFile));
		}

		private void addRow(int row, String labelKey, JTextField field) {
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = row;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(2, 0, 2, 10);
			add(new JLabel(bundle.getString(labelKey)), c);
			c.gridx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.insets = new Insets(2, 0, 2, 0);
			add(field, c);
		}

		/**
		 * Static, so it can be called from the field initializers above.
		 */
		private static JTextField field() {
			JTextField field = new JTextField(35);
			field.setEditable(false);
			return field;
		}
	}
}
