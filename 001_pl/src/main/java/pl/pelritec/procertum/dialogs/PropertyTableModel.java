/*
 * Read-only two-column table model over a list of Property rows. Column 0 shows each name, column
 * 1 its value, and the headers come from the dialogs Messages bundle. Subclasses fill the
 * protected properties list, as TimeStampTokenProperties does in its constructor.
 */
package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

class PropertyTableModel extends DefaultTableModel {
	private static final long serialVersionUID = -8690861108443531128L;	
	protected List < Property > properties = new ArrayList < Property >();
	protected ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	public String getColumnName(int columnIndex) {
		return columnIndex == 0 ? bundle.getString("propKey") : bundle.getString("propValue");
	}
	/**
	 * DefaultTableModel's constructor calls getRowCount before this class's field initializers
	 * run, so properties can still be null here.
	 */
	public int getRowCount() { return properties == null ? 0 : properties.size(); }
	public int getColumnCount() { return 2; }
	public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }
	public Object getValueAt(int rowIndex,int columnIndex) 
	{
		switch ( columnIndex ) 
		{
		case 0:
			return properties.get(rowIndex).getPropName();
		case 1:
			return properties.get(rowIndex).getPropValue();
		}
		// Any column index other than 0 or 1 yields null.
		return null;
	}
	
	public Property getPropertyAt(int rowIndex)
	{
		return properties.get(rowIndex);
	}
}
