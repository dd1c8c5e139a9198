/*
 * Gives callers one lazily created object through which they reach the border getters of
 * PelritecBorders as instance calls rather than static ones, so code can hold a single reference;
 * get it only through getInstance.
 */
package pl.pelritec.plaf;

import javax.swing.border.Border;

/**
 * Instance-method front for the static border getters in PelritecBorders. Every getter forwards
 * unchanged, so this class holds no state of its own.
 */
public class PelritecBordersWrapper {
	
	/**
	 * Stays null until the first getInstance call; after that it always refers to the same object.
	 */
	private static PelritecBordersWrapper instance = null;
	
	/**
	 * Private, so getInstance is the only way to create an instance.
	 */
	private PelritecBordersWrapper() {
		;
	}
	
	/**
	 * Synchronized so two threads making the first call at once cannot both see null and create
	 * two instances; every later call also takes the lock.
	 */
	public static synchronized PelritecBordersWrapper getInstance() {
		if(instance == null) {
			instance = new PelritecBordersWrapper();
		}
		return instance;
	}
	
	/**
	 * The name differs from the getTitledBorder it calls, so callers must use this longer name.
	 */
	public Border getTitledBorderBorder() {
		return PelritecBorders.getTitledBorder();
	}
	
	public Border getEmptyBorder() {
		return PelritecBorders.getEmptyBorder();
	}
	
	public Border getLineBorder() {
		return PelritecBorders.getLineBorder();
	}
	
	public Border getFocusFrameBorder() {
		return PelritecBorders.getFocusFrameBorder();
	}
	
	public Border getButtonBorder() {
		return PelritecBorders.getButtonBorder();
	}
	
	public Border getToggleButtonBorder() {
		return PelritecBorders.getToggleButtonBorder();
	}
	
	public Border getTextBorder() {
		return PelritecBorders.getTextBorder();
	}
	
	public Border getSpinnerBorder() {
		return PelritecBorders.getSpinnerBorder();
	}

	public Border getTextFieldBorder() {
		return PelritecBorders.getTextFieldBorder();
	}
	
	public Border getComboBoxBorder() {
		return PelritecBorders.getComboBoxBorder();
	}
	
	public Border getTableHeaderBorder() {
		return PelritecBorders.getTableHeaderBorder();
	}
	
	public Border getTableScrollPaneBorder() {
		return PelritecBorders.getTableScrollPaneBorder();
	}

	public Border getScrollPaneBorder() {
		return PelritecBorders.getScrollPaneBorder();
	}
	
	public Border getTabbedPaneBorder() {
		return PelritecBorders.getTabbedPaneBorder();
	}
	
	public Border getMenuBarBorder() {
		return PelritecBorders.getMenuBarBorder();
	}
	
	public Border getMenuItemBorder() {
		return PelritecBorders.getMenuItemBorder();
	}
	
	public Border getPopupMenuBorder() {
		return PelritecBorders.getPopupMenuBorder();
	}

	public Border getInternalFrameBorder() {
		return PelritecBorders.getInternalFrameBorder();
	}

	public Border getPaletteBorder() {
		return PelritecBorders.getPaletteBorder();
	}
	
	public Border getToolBarBorder() {
		return PelritecBorders.getToolBarBorder();
	}
	
	public Border getProgressBarBorder() {
		return PelritecBorders.getProgressBarBorder();
	}
	
	public Border getDesktopIconBorder() {
		return PelritecBorders.getDesktopIconBorder();
	}
	
	public Border getToolTipBorder() {
		return PelritecBorders.getToolTipBorder();
	}
	
	/**
	 * Like the other getters, this returns whatever PelritecBorders gives, with no caching in this
	 * class.
	 */
	public Border getTableBorder() {
		return PelritecBorders.getTableBorder();
	}
}
