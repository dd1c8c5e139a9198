/*
 * Shows a file's signatures in a three-column table (check box, signer, signing time) and keeps
 * one check flag per row in the inner model. Loading a file or stream reads it whole, parses it as
 * XAdES or else CAdES, and hands the list to the model, which resets the checks so that only the
 * first row is checked. Every change to the checks goes through the model's changed(): a table
 * edit, the select-all box, loading, or a switch of selection mode. changed() refreshes the table
 * and then calls fireSignatureSelectionChanged, which updates the select-all box and notifies
 * listeners.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * Lists the signatures of a XAdES or CAdES file (the top-level ones, not countersignatures) with a
 * check box each. The first signature starts checked. Unless several may be chosen, checking one
 * unchecks the rest. Listeners hear of every change of the checked set.
 */
public class SignatureSelectionPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Declared before the select-all box because field initializers run in order and the box's
	 * label is read from this bundle.
	 */
	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	private final SignaturesModel model = new SignaturesModel();
	private final JCheckBox selectAllCheckBox = new JCheckBox(bundle.getString("SignatureSelectionPanel.selectAll"));
	private final JLabel fileNameLabel = new JLabel();
	/**
	 * Read by the model's setValueAt: when false, checking a row first clears all the others.
	 */
	private boolean multipleSelectionAllowed;
	/**
	 * Once set, fireSignatureSelectionChanged keeps the select-all box disabled even when rows
	 * exist.
	 */
	private boolean selectAllDisabled;

	public SignatureSelectionPanel() {
		super(new BorderLayout(0, 5));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
		fileNameLabel.setVisible(false);
		add(fileNameLabel, BorderLayout.NORTH);
		JTable table = new JTable(model);
		table.getColumnModel().getColumn(0).setMaxWidth(30);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(450, 150));
		add(scrollPane, BorderLayout.CENTER);
		// Checking the box checks every row and unchecking it clears every row; either way
		// listeners are told.
		selectAllCheckBox.addActionListener(e -> model.checkAll(selectAllCheckBox.isSelected()));
		add(selectAllCheckBox, BorderLayout.SOUTH);
		// Runs after every field is set. On the still empty model it hides the select-all box and,
		// through keepFirstChecked, leaves it unchecked and disabled before any listener can be
		// registered.
		setMultipleSelectionAllowed(false);
	}

	/** Reads the signatures of a XAdES or CAdES signature file. */
	public void setSignatureFile(File signatureFile) throws FileNotFoundException, IOException, PKIException {
		InputStream in = new FileInputStream(signatureFile);
		try {
			setSignatureStream(in, signatureFile.getName());
		} finally {
			// Closed here even when parsing fails, since setSignatureStream leaves its stream
			// open.
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Reads the signatures of a XAdES or CAdES signature; the stream is read to its end but not
	 * closed.
	 *
	 * @param signatureFileName name shown above the list
	 * @throws PKIException when the data are neither a XAdES nor a CAdES signature
	 */
	public void setSignatureStream(InputStream signatureStream, String signatureFileName) throws IOException, PKIException {
		// Reads the whole stream into memory so that each format test and the parse can run on a
		// fresh ByteArrayInputStream; a stream consumed by one test could not be read again.
		byte[] signature = IOUtils.toByteArray(signatureStream);
		List<SignatureInfo> signatures;
		// XAdES is tested first. Data passing neither test ends in the exception below, which
		// leaves the label and the previous list untouched.
		if (SignatureUtils.isXAdESSignature(new ByteArrayInputStream(signature))) {
			signatures = UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(signature));
		} else if (SignatureUtils.isETSISignature(new ByteArrayInputStream(signature))) {
			signatures = UniETSIFactory.getInstance().getSignatures(new ByteArrayInputStream(signature));
		} else {
			throw new IllegalArgumentException("Przekazany plik nie jest prawidłowym plikiem podpisu: " + signatureFileName);
		}
		fileNameLabel.setText(bundle.getString("SignatureSelectionPanel.file") + " " + signatureFileName);
		// Replaces the rows, resets the checks to the first row only in either selection mode,
		// then notifies listeners.
		model.setSignatures(signatures);
	}

	/** The checked signatures in list order; empty, never null, when none is checked. */
	public List<SignatureInfo> getSelectedSignatures() {
		return model.getChecked();
	}

	public void setMultipleSelectionAllowed(boolean multipleSelectionAllowed) {
		this.multipleSelectionAllowed = multipleSelectionAllowed;
		selectAllCheckBox.setVisible(multipleSelectionAllowed);
		// Switching to single selection trims the checks to the first checked row; switching to
		// multiple keeps the current checks.
		if (!multipleSelectionAllowed) {
			model.keepFirstChecked();
		}
	}

	public boolean isMultipleSelectionAllowed() {
		return multipleSelectionAllowed;
	}

	/** Takes the "select all" check box away for good. */
	public void disableSelectAllCheckbox() {
		selectAllDisabled = true;
		selectAllCheckBox.setEnabled(false);
	}

	public boolean isSignatureFileNameVisible() {
		return fileNameLabel.isVisible();
	}

	public void setSignatureFileNameVisible(boolean visible) {
		fileNameLabel.setVisible(visible);
	}

	public void addSignatureSelectionListener(SignatureSelectionListener listener) {
		// Kept in the panel's inherited EventListenerList, so the same listener added twice is
		// called twice.
		listenerList.add(SignatureSelectionListener.class, listener);
	}

	protected void fireSignatureSelectionChanged() {
		// The select-all box mirrors the rows: with 3 rows it shows checked only when all 3 are
		// checked, and with no rows it is unchecked.
		selectAllCheckBox.setSelected(model.getRowCount() > 0 && model.getChecked().size() == model.getRowCount());
		selectAllCheckBox.setEnabled(!selectAllDisabled && model.getRowCount() > 0);
		// getSelectedSignatures builds a new list per call, so each event carries its own snapshot
		// of the checked rows.
		SignatureSelectionEvent event = new SignatureSelectionEvent(this, getSelectedSignatures());
		for (SignatureSelectionListener listener : listenerList.getListeners(SignatureSelectionListener.class)) {
			listener.signatureSelectionActionPerformed(event);
		}
	}

	/** Columns: check box, signer, signing time. */
	private class SignaturesModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private List<SignatureInfo> signatures = Collections.emptyList();
		/**
		 * Parallel to signatures: entry i is the check of row i, and setSignatures keeps both
		 * lists the same size.
		 */
		private final List<Boolean> checked = new ArrayList<>();

		void setSignatures(List<SignatureInfo> signatures) {
			// A null list is shown as no rows.
			this.signatures = signatures == null ? Collections.<SignatureInfo>emptyList() : signatures;
			checked.clear();
			for (int i = 0; i < this.signatures.size(); i++) {
				// Only index 0 starts checked; an empty list leaves nothing checked.
				checked.add(i == 0);
			}
			changed();
		}

		List<SignatureInfo> getChecked() {
			List<SignatureInfo> result = new ArrayList<>();
			for (int i = 0; i < signatures.size(); i++) {
				if (checked.get(i)) {
					result.add(signatures.get(i));
				}
			}
			return result;
		}

		void checkAll(boolean check) {
			for (int i = 0; i < checked.size(); i++) {
				checked.set(i, check);
			}
			changed();
		}

		void keepFirstChecked() {
			boolean found = false;
			for (int i = 0; i < checked.size(); i++) {
				// Keeps a check only until one has been kept, so [false, true, true] becomes
				// [false, true, false] and an all-unchecked list stays that way.
				boolean check = checked.get(i) && !found;
				checked.set(i, check);
				found |= check;
			}
			changed();
		}

		private void changed() {
			// The table is refreshed before listeners run, so a listener reading the table sees
			// the new checks.
			fireTableDataChanged();
			fireSignatureSelectionChanged();
		}

		@Override
		public int getRowCount() {
			return signatures.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public String getColumnName(int column) {
			// Column 0, the check boxes, has an empty header.
			return column == 1 ? bundle.getString("SignatureSelectionPanel.signer") : column == 2 ? bundle.getString("Czas") : "";
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the check column can be edited, so setValueAt is reached for column 0 alone.
			return column == 0;
		}

		@Override
		public Object getValueAt(int row, int column) {
			SignatureInfo signature = signatures.get(row);
			switch (column) {
			case 0:
				return checked.get(row);
			case 1:
				// A signature without a certificate reads as the bundle's unknown-signer text.
				return signature.getCertificate() == null ? bundle.getString("unknownSigner") : CertificateInfoUtil.getSubjectFriendlyName(signature.getCertificate());
			default:
				// A missing signing time shows as an empty cell.
				return signature.getSigningTime() == null ? "" : DateFormatUtils.format(signature.getSigningTime(), "yyyy-MM-dd HH:mm:ss");
			}
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Any value other than Boolean.TRUE counts as unchecking.
			boolean check = Boolean.TRUE.equals(value);
			if (check && !multipleSelectionAllowed) {
				// In single mode, checking a row first clears every check, so at most one stays
				// checked; unchecking the only checked row leaves none.
				Collections.fill(checked, Boolean.FALSE);
			}
			checked.set(row, check);
			changed();
		}
	}
}
