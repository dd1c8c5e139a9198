/*
 * Hands out the icons of check boxes, radio buttons, internal frame buttons, menu items, option
 * panes and trees through one shared instance. Most getters pass straight through to
 * MetalIconFactory, so those icons follow the current Metal theme. The palette close icon and the
 * four option pane icons are built anew on each call, the option pane ones as MessageIcon discs in
 * fixed colours with a one-character sign.
 */
package pl.pelritec.plaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalIconFactory;

/**
 * Instance front for the icons of check boxes, radio buttons, window frames, menus, option panes
 * and trees, the counterpart of PelritecBordersWrapper. Check marks, frames and trees use Metal's
 * drawn icons in the theme's colours; the option pane icons are drawn here.
 */
public class PelritecIconsWrapper {

    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static PelritecIconsWrapper instance = null;

    private PelritecIconsWrapper() {
    }

    /**
     * Synchronized so that two threads making the first call at the same time still get one shared
     * instance.
     */
    public static synchronized PelritecIconsWrapper getInstance() {
        if (instance == null) {
            instance = new PelritecIconsWrapper();
        }
        return instance;
    }

    public Icon getCheckBoxIcon() { return MetalIconFactory.getCheckBoxIcon(); }
    public Icon getRadioButtonIcon() { return MetalIconFactory.getRadioButtonIcon(); }
    public Icon getPaletteCloseIcon() { return new MetalIconFactory.PaletteCloseIcon(); }
    public Icon getMenuIcon() { return MetalIconFactory.getInternalFrameDefaultMenuIcon(); }
    /** Iconify. */
    public Icon getIconIcon() { return MetalIconFactory.getInternalFrameMinimizeIcon(16); }
    /**
     * The 16 passed to Metal is the icon size in pixels, the same for all four frame buttons.
     */
    public Icon getMaxIcon() { return MetalIconFactory.getInternalFrameMaximizeIcon(16); }
    /** Restore from maximized. */
    public Icon getMinIcon() { return MetalIconFactory.getInternalFrameAltMaximizeIcon(16); }
    public Icon getCloseIcon() { return MetalIconFactory.getInternalFrameCloseIcon(16); }
    public Icon getMenuCheckBoxIcon() { return MetalIconFactory.getCheckBoxMenuItemIcon(); }
    public Icon getMenuRadioButtonIcon() { return MetalIconFactory.getRadioButtonMenuItemIcon(); }
    /**
     * Each call makes a new MessageIcon; the four option pane icons differ only in colour and
     * sign, and information and question share the same blue.
     */
    public Icon getOptionPaneErrorIcon() { return new MessageIcon(new Color(220, 53, 69), "\u00d7"); }
    public Icon getOptionPaneInformationIcon() { return new MessageIcon(new Color(0, 163, 224), "i"); }
    public Icon getOptionPaneWarningIcon() { return new MessageIcon(new Color(255, 152, 0), "!"); }
    public Icon getOptionPaneQuestionIcon() { return new MessageIcon(new Color(0, 163, 224), "?"); }
    public Icon getTreeFolderIcon() { return MetalIconFactory.getTreeFolderIcon(); }
    /**
     * Metal's DARK and LIGHT boolean constants pick which of the two forms of the same tree
     * control icon is drawn, one for expanded and one for collapsed nodes.
     */
    public Icon getTreeExpandedIcon() { return MetalIconFactory.getTreeControlIcon(MetalIconFactory.DARK); }
    public Icon getTreeCollapsedIcon() { return MetalIconFactory.getTreeControlIcon(MetalIconFactory.LIGHT); }

    /**
     * A 32 by 32 disc in one colour with a white sign in the middle.
     */
    private static class MessageIcon implements Icon, UIResource {

        private static final int SIZE = 32;
        private final Color color;
        private final String sign;

        MessageIcon(Color color, String sign) {
            this.color = color;
            this.sign = sign;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the Graphics so the hints, colour and font set below do not leak
            // to the caller; the finally block disposes of the copy even if painting throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setColor(color);
                // The disc's diameter is SIZE - 1, 31 pixels, so it stays inside the 32 by 32 area
                // that getIconWidth and getIconHeight report.
                g2.fillOval(x, y, SIZE - 1, SIZE - 1);
                g2.setColor(Color.WHITE);
                g2.setFont(g2.getFont().deriveFont(java.awt.Font.BOLD, 20f));
                FontMetrics fm = g2.getFontMetrics();
                // Centres the sign horizontally by its advance width, e.g. a sign 8 pixels wide
                // starts at x + 12. Vertically it centres the font's line height and adds the
                // ascent to reach the baseline, e.g. height 24 and ascent 19 give y + 4 + 19 = y +
                // 23.
                g2.drawString(sign, x + (SIZE - fm.stringWidth(sign)) / 2,
                        y + (SIZE - fm.getHeight()) / 2 + fm.getAscent());
            } finally {
                g2.dispose();
            }
        }

        @Override
        public int getIconWidth() {
            return SIZE;
        }

        @Override
        public int getIconHeight() {
            return SIZE;
        }
    }
}
