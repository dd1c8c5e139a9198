package pl.pelritec.plaf.ui;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tabs: each tab is filled with "tab_sel_fill" or "tab_unsel_fill" and the selected one is
 * marked by a line in "pelritec.border.color" on the side facing the content. No 3D edges, no
 * content frame, no focus frame.
 */
public class UTabbedPaneUI extends BasicTabbedPaneUI {

    /** Thickness of the selected tab's line. */
    private static final int MARK = 3;

    public static ComponentUI createUI(JComponent c) {
        return new UTabbedPaneUI();
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
        g.setColor(UIManager.getColor(isSelected ? "tab_sel_fill" : "tab_unsel_fill"));
        g.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
            boolean isSelected) {
        if (!isSelected) {
            return;
        }
        g.setColor(UIManager.getColor("pelritec.border.color"));
        switch (tabPlacement) {
        case SwingConstants.BOTTOM:
            g.fillRect(x, y, w, MARK);
            break;
        case SwingConstants.LEFT:
            g.fillRect(x + w - MARK, y, MARK, h);
            break;
        case SwingConstants.RIGHT:
            g.fillRect(x, y, MARK, h);
            break;
        default:
            g.fillRect(x, y + h - MARK, w, MARK);
            break;
        }
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        // the content has no frame
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex,
            Rectangle iconRect, Rectangle textRect, boolean isSelected) {
        // no focus frame in this look and feel
    }
}
