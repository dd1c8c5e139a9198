package pl.pelritec.procertum.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.util.Date;

import javax.swing.JTable;

import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;

/**
 * Renderer of a CertificateStoreTableModel table: rows of certificates that are no longer valid
 * (shown when the expired filter is off) are greyed out.
 */
public class CertificateTableCellRenderer extends EmptyBorderTableCellRenderer {
	private static final long serialVersionUID = 1L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!isSelected && table.getModel() instanceof CertificateStoreTableModel) {
			CertificateStoreTableModel model = (CertificateStoreTableModel) table.getModel();
			boolean expired = model.getCertificateAt(table.convertRowIndexToModel(row)).getNotAfter().before(new Date());
			setForeground(expired ? Color.GRAY : table.getForeground());
		}
		return this;
	}
}
