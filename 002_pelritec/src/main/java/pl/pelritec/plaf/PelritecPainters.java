package pl.pelritec.plaf;

import java.awt.Graphics;

import javax.swing.UIManager;

/**
 * Backgrounds the delegates share.
 */
public final class PelritecPainters {

    private PelritecPainters() {
    }

    /**
     * One table header cell: the header background with a grid line at the bottom and at the right
     * edge as the column separator.
     */
    public static void paintTableHeader(Graphics g, int x, int y, int w, int h) {
        g.setColor(UIManager.getColor("TableHeader.background"));
        g.fillRect(x, y, w, h);
        g.setColor(UIManager.getColor("Table.gridColor"));
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }
}
