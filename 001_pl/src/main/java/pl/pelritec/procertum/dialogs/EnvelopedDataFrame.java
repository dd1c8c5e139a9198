package pl.pelritec.procertum.dialogs;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import pl.pelritec.procertum.exception.PKIException;

/**
 * Non-modal window with the same content as {@link EnvelopedDataDialog}. OK, Escape and the
 * title-bar close dispose it.
 */
public class EnvelopedDataFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	private final EnvelopedDataDialog.EnvelopeContent content = new EnvelopedDataDialog.EnvelopeContent();

	public EnvelopedDataFrame() {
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
}
