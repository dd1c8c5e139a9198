package pl.pelritec.procertum.dialogs;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * One-column table of an envelope's recipients: the subject of each recipient's certificate, or a
 * placeholder when the envelope names the recipient without its certificate.
 */
public class EnvelopedDataRecipientsInfoTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	private final List<EncryptedDataRecipientInfo> recipients = new ArrayList<>();

	/** Replaces the rows; null empties the table. */
	public void setRecipientsInfo(Collection<EncryptedDataRecipientInfo> recipientsInfo) {
		recipients.clear();
		if (recipientsInfo != null) {
			recipients.addAll(recipientsInfo);
		}
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return recipients.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public String getColumnName(int column) {
		return bundle.getString("recipient");
	}

	@Override
	public Object getValueAt(int row, int column) {
		X509Certificate cert = recipients.get(row).getX509Certificate();
		return cert == null ? bundle.getString("unknownRecipient") : CertificateInfoUtil.getSubjectAndSerialNumberString(cert);
	}
}
