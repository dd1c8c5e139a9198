package pl.pelritec.procertum.dialogs.swing.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that never draws the focus frame around the focused cell, so a selected row
 * reads as one band.
 */
public class EmptyBorderTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;
	private static final Border EMPTY = new EmptyBorder(1, 1, 1, 1);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setBorder(EMPTY);
		return this;
	}
}
