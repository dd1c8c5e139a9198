/*
 * Builds a panel that shows one certificate as a table of properties from a CertificateModel, with
 * the extended value of the selected row in a read-only text area below. A custom renderer bolds
 * rows whose property type is a critical extension. A selection listener refills the text area
 * each time the selection changes. Extra height is split between the table and the text area.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Details of one certificate: the rows of a CertificateModel (fields, extensions, fingerprint) in a
 * table, and the extended value of the selected row in a text area below. Critical extensions are
 * shown in bold.
 */
public class CertificatePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final CertificateModel model;
	private final JTable table;
	private final JTextArea valueArea;

	/**
	 * @throws CertificateException when the certificate cannot be decoded
	 */
	public CertificatePanel(X509Certificate certificate) throws CertificateException {
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		// Conversion is the only call here that can raise the declared CertificateException, so a
		// certificate that cannot be converted leaves no panel.
		model = new CertificateModel(CertificateUtils.convert(certificate));
		table = new JTable(model);
		// With single selection, showSelectedValue always has at most one row to show.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowGrid(false);
		table.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
				super.getTableCellRendererComponent(t, value, selected, focus, row, column);
				// The view row index is used directly as the model index to look up the property
				// type.
				boolean critical = model.getPropertyAt(row).getType() == Property.CRITICAL_EXTENSION;
				setFont(critical ? getFont().deriveFont(Font.BOLD) : getFont());
				// The tooltip carries the full cell text for values cut off by the column width; a
				// null value clears any tooltip.
				setToolTipText(value == null ? null : value.toString());
				return this;
			}
		});
		valueArea = new JTextArea(6, 30);
		valueArea.setEditable(false);
		valueArea.setLineWrap(true);
		valueArea.setWrapStyleWord(true);
		table.getSelectionModel().addListSelectionListener(e -> showSelectedValue());

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// With gridx fixed at 0 and gridy left RELATIVE, each add goes into the next row of one
		// column: table, label, then text area.
		c.gridx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		// Together with the 0.35 below, spare height goes 65:35 to the table and the value area,
		// and none to the label.
		c.weighty = 0.65;
		add(new JScrollPane(table), c);
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(8, 0, 2, 0);
		add(new JLabel(bundle.getString("Wartość:")), c);
		c.weighty = 0.35;
		c.fill = GridBagConstraints.BOTH;
		// The constraints object is reused, so the label's insets must be reset before adding the
		// text area.
		c.insets = new Insets(0, 0, 0, 0);
		add(new JScrollPane(valueArea), c);
	}

	private void showSelectedValue() {
		int row = table.getSelectedRow();
		// getSelectedRow gives -1 when nothing is selected, for example after the selection is
		// cleared, so the area is emptied rather than indexed.
		if (row == -1) {
			valueArea.setText("");
			return;
		}
		String text = model.getPropertyAt(row).getExtendedPropValue();
		valueArea.setText(text == null ? "" : text);
		// Moving the caret to the start keeps a long value scrolled to its first line instead of
		// its end.
		valueArea.setCaretPosition(0);
	}
}
