/*
 * Renders SignatureUtils.VerifyType values in a Swing list as localized labels from a resource
 * bundle. Any other value keeps the text that DefaultListCellRenderer derives from it. Colors,
 * selection and focus handling all come from the superclass.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import pl.pelritec.procertum.util.SignatureUtils;

public class VerifyTypeListCellRenderer extends DefaultListCellRenderer {
	/**
	 * Loaded once when the class initializes and shared by every renderer instance. A missing
	 * bundle fails class loading with MissingResourceException.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

	@Override
	public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
		// Sets colors, border and the default toString text first, so the switch below only
		// replaces the text.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if (value instanceof SignatureUtils.VerifyType) {
			SignatureUtils.VerifyType type = (SignatureUtils.VerifyType) value;
			
			// Each listed constant maps to its own bundle key. A key absent from the bundle makes
			// getString throw MissingResourceException while the cell is painted.
			switch (type) {
			case BES:
				setText(bundle.getString("VerifyTypeListCellRenderer.bes.text"));
				break;
				
			case X_Type_1:
				setText(bundle.getString("VerifyTypeListCellRenderer.x_type_1.text"));
				break;
				
			case X_Type_2:
				setText(bundle.getString("VerifyTypeListCellRenderer.x_type_2.text"));
				break;
				
			case T:
				setText(bundle.getString("VerifyTypeListCellRenderer.t.text"));
				break;
				
			case XL:
		            setText(bundle.getString("VerifyTypeListCellRenderer.xl.text"));
		            break;
			case XL_Type_1:
				setText(bundle.getString("VerifyTypeListCellRenderer.xl_type_1.text"));
				break;
			case XL_Type_2:
			    setText(bundle.getString("VerifyTypeListCellRenderer.xl_type_2.text"));    
			    break;
			case A:
			    setText(bundle.getString("VerifyTypeListCellRenderer.a.text"));   
			    break;
			// Constants not listed keep the text set by the superclass call.
			default:
				break;
			}
		}
		// The same component instance is reused for every cell.
		return this;
	}
}
