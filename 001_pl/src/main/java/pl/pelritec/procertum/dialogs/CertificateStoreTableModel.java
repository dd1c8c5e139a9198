/*
 * Keeps every certificate entry it is given and a filtered list of the rows the table shows.
 * setCertificates and each filter setter rebuild the rows through refilter and fire a full table
 * change. By default expired and non-qualified entries are hidden, and the purpose and text
 * filters are off. Row indexes taken by the getters refer to the filtered rows, so the same index
 * can name a different certificate after any refilter.
 */
package pl.pelritec.procertum.dialogs;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.security.auth.x500.X500Principal;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Certificates as table rows: subject, issuer, end of validity and serial number. The rows shown
 * are those of the set certificates that pass every active filter. As in the chooser's check boxes,
 * expired and non-qualified certificates are hidden until the matching filter is switched off.
 */
public class CertificateStoreTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(CertificateStoreTableModel.class);
	/**
	 * Bundle keys for the headers; their order is the column order that getValueAt switches on.
	 */
	private static final String[] COLUMN_KEYS = { "issuedFor", "issuedBy", "certPropNotAfter", "certPropSerial" };
	/**
	 * Key usage bit positions as defined for X.509 (RFC 5280): keyEncipherment 2, dataEncipherment
	 * 3, keyAgreement 4.
	 */
	private static final int KU_KEY_ENCIPHERMENT = 2;
	private static final int KU_DATA_ENCIPHERMENT = 3;
	private static final int KU_KEY_AGREEMENT = 4;

	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	/**
	 * certificates is the full source list; rows is the subset that passed the filters, in source
	 * order.
	 */
	private final List<CertificateEntry> certificates = new ArrayList<>();
	private final List<CertificateEntry> rows = new ArrayList<>();
	/**
	 * Stored trimmed and never null, so an empty string alone means the text filter is off.
	 */
	private String filterText = "";
	private boolean showExpired = false;
	private boolean showOnlyQualified = true;
	private boolean filterBySignPurpose = false;
	private boolean filterByEncryptPurpose = false;

	public CertificateStoreTableModel() {
	}

	public CertificateStoreTableModel(Collection<CertificateEntry> certificates) {
		setCertificates(certificates);
	}

	/** Replaces the list; null empties it. */
	public void setCertificates(Collection<CertificateEntry> certificates) {
		// Entries are copied into this model's own list, so later changes to the caller's
		// collection do not alter the rows.
		this.certificates.clear();
		if (certificates != null) {
			this.certificates.addAll(certificates);
		}
		refilter();
	}

	public X509Certificate getCertificateAt(int row) {
		// Indexes the filtered rows; an index at or past getRowCount throws
		// IndexOutOfBoundsException.
		return rows.get(row).getCertificate();
	}

	public CertificateEntry getCertificateEntryAt(int row) {
		return rows.get(row);
	}

	/** Shows only certificates whose subject name contains the text, ignoring case; blank shows all. */
	public void setFilterCertificatesByTextInSubjectData(String text) {
		// Trimming makes a blank text such as "   " switch the filter off.
		filterText = text == null ? "" : text.trim();
		refilter();
	}

	public void setShowExpiredCertificates(boolean show) {
		showExpired = show;
		refilter();
	}

	public void setShowOnlyQualifiedCertificates(boolean onlyQualified) {
		showOnlyQualified = onlyQualified;
		refilter();
	}

	public boolean isFilterCertificatesBySignPurpose() {
		return filterBySignPurpose;
	}

	public void setFilterCertificatesBySignPurpose(boolean filter) {
		filterBySignPurpose = filter;
		refilter();
	}

	public boolean isFilterCertificatesByEncryptPurpose() {
		return filterByEncryptPurpose;
	}

	public void setFilterCertificatesByEncryptPurpose(boolean filter) {
		filterByEncryptPurpose = filter;
		refilter();
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_KEYS.length;
	}

	@Override
	public String getColumnName(int column) {
		return bundle.getString(COLUMN_KEYS[column]);
	}

	@Override
	public Object getValueAt(int row, int column) {
		X509Certificate cert = getCertificateAt(row);
		switch (column) {
		case 0:
			return CertificateInfoUtil.getSubjectFriendlyName(cert);
		case 1:
			return CertificateInfoUtil.getIssuerFriendlyName(cert);
		case 2:
			// Only the date part is shown, formatted in the default time zone.
			return DateFormatUtils.format(cert.getNotAfter(), "yyyy-MM-dd");
		default:
			// The default branch serves column 3, the serial number.
			return CertificateInfoUtil.getSerialNumberString(cert);
		}
	}

	private void refilter() {
		rows.clear();
		// One instant is taken for the whole pass, so every entry is judged against the same
		// moment.
		Date now = new Date();
		for (CertificateEntry entry : certificates) {
			X509Certificate cert = entry.getCertificate();
			// before is strict, so a certificate whose notAfter equals now still passes.
			if (!showExpired && cert.getNotAfter().before(now)) {
				continue;
			}
			if (showOnlyQualified && !entry.isCertificateQualified()) {
				continue;
			}
			// The filters are ANDed: an entry must pass every active one, and the first failing
			// check skips it.
			if (filterBySignPurpose && !isForSigning(cert)) {
				continue;
			}
			if (filterByEncryptPurpose && !isForEncryption(cert)) {
				continue;
			}
			// Matches inside the RFC 2253 subject name, ignoring case; for example "CN=Test
			// User,O=Example" passes the filter "test user".
			if (!filterText.isEmpty() && !StringUtils.containsIgnoreCase(cert.getSubjectX500Principal().getName(X500Principal.RFC2253), filterText)) {
				continue;
			}
			rows.add(entry);
		}
		// A full data change is fired because the row count may have changed.
		fireTableDataChanged();
	}

	private static boolean isForSigning(X509Certificate cert) {
		try {
			return CertificateUsage.isForDigitalSignature(cert);
		} catch (Exception e) {
			logger.debug("Certyfikat nie nadaje się do podpisu", e);
			return false;
		}
	}

	/** Without a key usage extension any use is allowed. */
	static boolean isForEncryption(X509Certificate cert) {
		boolean[] keyUsage = cert.getKeyUsage();
		// For example, a certificate whose key usage sets only bit 0 (digitalSignature) fails,
		// while one with keyAgreement set passes.
		return keyUsage == null || keyUsage[KU_KEY_ENCIPHERMENT] || keyUsage[KU_DATA_ENCIPHERMENT] || keyUsage[KU_KEY_AGREEMENT];
	}
}
