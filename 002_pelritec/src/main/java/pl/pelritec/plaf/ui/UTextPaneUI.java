package pl.pelritec.plaf.ui;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextPaneUI;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.FontFallbackHelper;

/**
 * Klasa dostarcza informacji o grafice ui pola tekstowego
 * z dokumentem formatowanym.
 *
 * @see javax.swing.JTextPane
 * @see javax.swing.plaf.basic.BasicTextPaneUI
 * 
 */
public class UTextPaneUI extends BasicTextPaneUI
{
	/**
	 * Tworzy instancjê klasy UI.
	 * @return instancja klasy UTextPaneUI 
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return new UTextPaneUI();
	}

	/**
	 * Rysuje t³o dla obszaru tekstu.
	 */
	@Override
	protected void paintBackground(Graphics g)
	{
		// The parent may be null. The instanceof test is then false, so the background is painted.
		Container c = getComponent().getParent();
		
        if( ! (c instanceof JComboBox) ){
		  paintTextFieldBackground(g);
        }
	}
	
    /**
     * Rysuje t³o pola tekstowego.
     * @param g
     */
    protected void paintTextFieldBackground(Graphics g) {
		g.setColor(getComponent().getBackground());
		g.fillRect(0, 0, getComponent().getWidth(), getComponent().getHeight());
    }

    /**
    * Tworzy graficzny kontekst elementu i rysuje go.
    */
    @Override
    protected void paintSafely(Graphics g)
	{
		
		Graphics2D g2D = (Graphics2D) g;
		// Only the Graphics font changes here; the component font stays. The base is the font
		// already set on the Graphics.
		if (getComponent().getText() != null && !getComponent().getText().isEmpty()) {
			Font baseFont = g.getFont();
			Font fallbackFont = FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, getComponent().getText());
			g.setFont(fallbackFont);
		}

		Object savedRenderingHint = null;

		// The previous hint is saved only when the theme enables antialiasing, and it is restored
		// under the same check.
		if(PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) { 
			
			// save previous rendering hint
			savedRenderingHint = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
			
			// turn antialiasing on
			g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
								 PelritecLookAndFeel.getTheme().getTextAntiAliasingHint());
		}
		
		super.paintSafely(g);
		
		if(PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) { 
			// restore previous rendering hint 
			g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedRenderingHint);
		}
	}
}
