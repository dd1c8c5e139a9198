package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.FontFallbackHelper;
import pl.pelritec.plaf.util.ImagePainter;
import pl.pelritec.plaf.util.PaintersHelper;

/**
 * Klasa dostarcza informacji o grafice ui dymku uzywanego przy showToolTip.
 *
 * @see javax.swing.JToolTip
 * @see javax.swing.plaf.basic.BasicToolTipUI
 */
public class UToolTipUI extends BasicToolTipUI
{
	private JToolTip tip;
	
	 /**
   	 * Tworzy instancjê klasy UToolTipUI.
   	 * @return instancja klasy UToolTipUI 
   	 */
	public static ComponentUI createUI(JComponent c)
		{
			return new UToolTipUI();
		}
	
	/**
     * Instaluje UI komponentu i zapamietuje c jako tip.
     * @param c
     */
	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		tip = (JToolTip)c;
	}

	 /**
	  * Ustawia komponent jako nieprzezroczysty i wywoluje installDefaults(JComponent c) klasy bazowej.
      * @param c
     */
	@Override
	protected void installDefaults(JComponent c) {
		// Opaque is set before the base defaults are installed.
		c.setOpaque(true);
		super.installDefaults(c);
	}

	/**
     * Rysuje tooltip: tlo z obrazka i tekst podpowiedzi.
     * @param g
     * @param c
     */
	@Override
	public void paint(Graphics g, JComponent c)
		{
			Dimension size = c.getSize();

		// Null or empty tip text paints nothing at all, not even the background image.
		String tipText = ((JToolTip) c).getTipText();

		// uniknij nulla i pustego panelu
		if( tipText != null && !tipText.isEmpty() )
		{

			// ustaw czcionke
			Font baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(14);
			// The tooltip always uses the theme font at size 14, with a fallback when the text
			// needs it. The component font is ignored.
			Font fontToUse = FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, tipText);
			g.setFont(fontToUse);
			
			// pobierz margines
			Insets insets = c.getInsets();
			
		// wyznaczenie obrazka obramowania
		String imagePath = "pelritec.toolTip.BorderImg";

		// pobranie z UIManager
		imagePath = (String) UIManager.get(imagePath);

		// These fixed insets are used for both source and destination of the border image.
		Insets sInsets =  new Insets(6, 63, 20,  8); 
		Insets dInsets = sInsets;

		// konstruktor, ktory rysuje
		ImagePainter imagePainter = new ImagePainter(g, 0, 0, size.width, size.height, imagePath, sInsets, dInsets, 0, 0);
		imagePainter.draw();
		
		// ustaw kolor tekstu
		g.setColor(Color.white);
		
		// The text is drawn in white, starting at the component's left and top insets.
		PaintersHelper.drawString(c, g, tipText, insets.left, insets.top);
	        }
	    }
}
