package pl.pelritec.plaf.ui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableHeaderUI;

import pl.pelritec.plaf.PelritecPainters;

/**
 * Table header delegate: the header background of PelritecPainters across the whole header (also
 * behind the last column), then the column headers.
 */
public class UTableHeaderUI extends BasicTableHeaderUI {

    public static ComponentUI createUI(JComponent c) {
        return new UTableHeaderUI();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        PelritecPainters.paintTableHeader(g, 0, 0, c.getWidth(), c.getHeight());
        super.paint(g, c);
    }
}
