package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

/**
 * Dialog choosing the recipients of an envelope with a {@link MultiCertificateSelectionPanel}. The
 * key store tab lists the certificates the caller has loaded (e.g. from the card) and those of other
 * people kept in the certificate store "OTHER". OK keeps the recipients chosen and needs at least
 * one; Cancel, Escape and closing the window leave no selection.
 */
public class MultiCertificateSelectionDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(MultiCertificateSelectionDialog.class);
	/** The store of other people's certificates. */
	private static final String RECIPIENTS_STORE = "OTHER";

	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	private final MultiCertificateSelectionPanel selectionPanel = new MultiCertificateSelectionPanel();
	private Collection<CertificateEntry> selectedCertificates;

	public MultiCertificateSelectionDialog(JFrame parent, boolean modal, RefreshCertificatesListener loadedCertificates) {
		super(parent, modal);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		getContentPane().add(selectionPanel, BorderLayout.CENTER);
		List<CertificateEntry> entries = new ArrayList<>();
		try {
			entries.addAll(loadedCertificates.getCertificates());
			Collection<X509Certificate> certificates = UniCertificateStoreManagerFactory.getInstance().getCertificates(RECIPIENTS_STORE);
			if (certificates != null) {
				entries.addAll(CertificateUtils.convert(certificates));
			}
		} catch (Exception e) {
			logger.error("Błąd podczas wczytywania certyfikatów odbiorców", e);
			JOptionPane.showMessageDialog(parent, "Błąd podczas wczytywania certyfikatów odbiorców", bundle.getString("Błąd"), JOptionPane.WARNING_MESSAGE);
		}
		selectionPanel.setCertificates(entries);

		JButton okButton = new JButton(bundle.getString("OK"));
		okButton.addActionListener(e -> {
			if (selectionPanel.getSelectedCertificates().isEmpty()) {
				JOptionPane.showMessageDialog(this, bundle.getString("MultiCertificateSelectionDialog.noRecipients"), getTitle(), JOptionPane.WARNING_MESSAGE);
				return;
			}
			selectedCertificates = selectionPanel.getSelectedCertificates();
			dispose();
		});
		JButton cancelButton = new JButton(bundle.getString("Anuluj"));
		cancelButton.addActionListener(e -> SwingUtilities.fireWindowClosingEvent(this));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		pack();
	}

	public void setLDAPCertificateTabVisible(boolean visible) {
		selectionPanel.setLDAPCertificateTabVisible(visible);
	}

	public void addLDAPConfiguration(MultiCertificateSelectionPanel.LDAPConfiguration configuration) {
		selectionPanel.addLDAPConfiguration(configuration);
	}

	public void setFilterCertificatesByEncryptPurpose(boolean filter) {
		selectionPanel.setFilterCertificatesByEncryptPurpose(filter);
	}

	/** The recipients confirmed with OK (at least one), or null when the dialog was cancelled. */
	public Collection<CertificateEntry> getSelectedCertificates() {
		return selectedCertificates;
	}
}
