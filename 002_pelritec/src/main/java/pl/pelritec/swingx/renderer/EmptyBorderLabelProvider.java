/*
 * Renders SwingX cells as plain labels and, after the inherited state is set, gives each one an
 * empty 3-pixel margin on every side.
 */
package pl.pelritec.swingx.renderer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.LabelProvider;

public class EmptyBorderLabelProvider extends LabelProvider {


	@Override
	protected void configureState(CellContext context) {
		super.configureState(context);
		((JLabel)rendererComponent).setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}

	
}
