package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

/**
 * Dialog choosing one of the signed data references of a XAdES signature with a
 * {@link SignedDataReferenceSelectionPanel}. Choosing a reference tells the action listeners,
 * which usually close the dialog; Cancel, Escape and closing the window choose nothing.
 */
public class SignedDataReferenceSelectionDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final SignedDataReferenceSelectionPanel selectionPanel = new SignedDataReferenceSelectionPanel();
	private final List<ActionListener> selectionListeners = new ArrayList<>();
	private List<SignedDataReference> selectedReferences;

	public SignedDataReferenceSelectionDialog(JFrame parent, boolean modal) {
		super(parent, modal);
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		selectionPanel.setMultiSelectionEnabled(false);
		selectionPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		selectionPanel.setPreferredSize(new Dimension(400, 200));
		selectionPanel.addSignedDataReferenceSelectionListener(references -> {
			selectedReferences = references;
			ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "referenceSelected");
			for (ActionListener listener : new ArrayList<>(selectionListeners)) {
				listener.actionPerformed(event);
			}
		});
		getContentPane().add(selectionPanel, BorderLayout.CENTER);

		JButton cancelButton = new JButton(bundle.getString("Anuluj"));
		cancelButton.addActionListener(e -> SwingUtilities.fireWindowClosingEvent(this));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttons.add(cancelButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		pack();
	}

	/** Lists the references of the signature with the given id in a XAdES file. */
	public void setSignatureFile(File signatureFile, String signatureId) throws IOException, PKIException {
		selectionPanel.setSignatureFile(signatureFile, signatureId);
	}

	/** Told each time the user chooses a reference. */
	public void addSignedDataSelectionListener(ActionListener listener) {
		selectionListeners.add(listener);
	}

	/** The reference last chosen, in a list, or null while none has been chosen. */
	public List<SignedDataReference> getSelectedSignedDataReferences() {
		return selectedReferences;
	}
}
