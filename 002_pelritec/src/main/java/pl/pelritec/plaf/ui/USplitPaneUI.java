package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import pl.pelritec.plaf.PelritecLookAndFeel;

/**
 * Klasa dostarcza informacji o grafice ui panela dzielonego {@link JSplitPane}.
 * 
 * Ustawia tło panelu dzielonego w kolorze tła motywu.
 * 
 * Przesłania metodę, która zwraca separator panelu.
 * Korzysta z {@link USplitPaneDivider} 
 * 
 * @see javax.swing.JSplitPane
 * @see javax.swing.plaf.basic.BasicSplitPaneUI 
 */

public class USplitPaneUI extends BasicSplitPaneUI
{

    /**
     * Tworzy instancję klasy UI dla panelu dzielonego
     */
	public static ComponentUI createUI(JComponent c)
	{
		// Each split pane gets its own UI instance, so no state is shared between panes.
		return new USplitPaneUI();
	}

	/**
	 * Tworzy separator panelu dzielonego.
	 *  
	 * @return pl.pelritec.plaf.ui.USplitPaneDivider
	 */
	
	@Override
	public BasicSplitPaneDivider createDefaultDivider()
	{
		// Each call creates a new divider bound to this UI instance.
		return new USplitPaneDivider(this);
	}


	/**
	 * Ustawia tło panelu dzielonego w kolorze tła motywu
	 * (dla panelu "splitPaneAbout" w kolorze białym).
	 */
	@Override
	public void paint(Graphics g, JComponent jc) {
		String name = jc.getName();
		// getName() may be null, so the check guards before comparing. Only this exact,
		// case-sensitive name gets white.
		if ( name != null && name.equals("splitPaneAbout") ) {
			g.setColor(Color.white);
		}
		else {
			g.setColor(PelritecLookAndFeel.getTheme().getBackgroundColor());
		}
	    // This fills the whole pane, including the area under the divider. The divider then paints
	    // over that strip itself.
	    g.fillRect(0, 0, jc.getWidth(), jc.getHeight());
	  }

}
