package pl.pelritec.plaf.ui;

import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.JTextComponent;

/**
 * Klasa dostarcza informacji o grafice ui tekstu.
 *
 * @see javax.swing.text.JTextComponent
 * @see javax.swing.plaf.basic.BasicTextUI
 */
public class UTextUI extends BasicTextUI
{
	/**
	 * Zwraca prefix symbolizuj¹cy w³aœciwoœæ komponentu.
	 */
	@Override
	protected String getPropertyPrefix()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void installUI(JComponent c) 
	{
		if (c instanceof JTextComponent) 
		{
		}
        
	}

	@Override
	public void uninstallUI(JComponent c) 
	{
	}

	@Override
	public String getToolTipText(JTextComponent t, Point pt) {
		return super.getToolTipText(t, pt);
	}

}
