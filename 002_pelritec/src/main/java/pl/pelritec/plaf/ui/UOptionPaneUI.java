/*
 * Option pane delegate that adds no behaviour to BasicOptionPaneUI.
 */
package pl.pelritec.plaf.ui;

import javax.swing.plaf.basic.BasicOptionPaneUI;

/**
 * Customowa opcja paneluUI.
 */
public class UOptionPaneUI extends BasicOptionPaneUI
{
	
	
	public UOptionPaneUI() 
	{
		
	}
	
}
