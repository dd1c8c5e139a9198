package pl.pelritec.plaf.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Table delegate: Swing's table with horizontal grid lines only.
 */
public class UTableUI extends BasicTableUI {

    public static ComponentUI createUI(JComponent c) {
        return new UTableUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        table.setShowVerticalLines(false);
    }

    /**
     * ULabelUI draws the text of a table cell inside a titled frame in the colour the graphics
     * holds. An opaque renderer label (SwingX renderers are) would leave its background colour
     * there and its text would not show, so the pane fills the background itself and paints
     * the label transparent.
     */
    @Override
    public void installUI(JComponent c) {
        super.installUI(c);
        table.remove(rendererPane);
        rendererPane = new CellRendererPane() {
            private static final long serialVersionUID = 1L;

            @Override
            public void paintComponent(Graphics g, Component r, Container p, int x, int y, int w, int h, boolean validate) {
                if (!(r instanceof JLabel) || !r.isOpaque()) {
                    super.paintComponent(g, r, p, x, y, w, h, validate);
                    return;
                }
                g.setColor(r.getBackground());
                g.fillRect(x, y, w, h);
                ((JLabel) r).setOpaque(false);
                try {
                    super.paintComponent(g, r, p, x, y, w, h, validate);
                } finally {
                    ((JLabel) r).setOpaque(true);
                }
            }
        };
        table.add(rendererPane);
    }
}
