package pl.pelritec.plaf.util;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Text drawing for the delegates, through Swing's own text painting so the component's text
 * rendering hints are honoured. Null or empty text draws nothing.
 */
public final class PaintersHelper {

    private PaintersHelper() {
    }

    /**
     * Draws s with its baseline at y.
     */
    public static void drawString(JComponent c, Graphics g, String s, int x, int y) {
        if (s != null && !s.isEmpty()) {
            BasicGraphicsUtils.drawString(c, (Graphics2D) g, s, x, y);
        }
    }

    /**
     * Draws s with its baseline at y and underlines the character at underlinedIndex (the
     * mnemonic); an index outside the text underlines nothing.
     */
    public static void drawStringUnderlineCharAt(JComponent c, Graphics g, String s, int underlinedIndex, int x, int y) {
        if (s != null && !s.isEmpty()) {
            BasicGraphicsUtils.drawStringUnderlineCharAt(c, (Graphics2D) g, s, underlinedIndex, x, y);
        }
    }
}
