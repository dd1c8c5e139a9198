/*
 * Carries an optional selected rectangle with the event source; the area stays null until
 * setSelectedArea is called.
 */
package pl.fenteto.procertum.pdf.gui;

import java.awt.Rectangle;
import java.util.EventObject;

public class SelectionEvent extends EventObject {

	private Rectangle selectedArea;

	public SelectionEvent(Object source) {
		super(source);
	}

	public void setSelectedArea(Rectangle selectedArea) {
		this.selectedArea = selectedArea;
	}

	public Rectangle getSelectedArea() {
		return selectedArea;
	}
}
