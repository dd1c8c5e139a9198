/*
 * Provides the look and feel's Swing borders as static instances shared by every component that
 * asks for them. initDefaults builds the whole set from the current PelritecTheme colours,
 * UIManager image keys and fixed pixel insets. Every getter first calls ensureDefaults, which runs
 * initDefaults once if nothing is built yet. Several getters return the same object; lineBorder,
 * for example, serves scroll panes, popups, progress bars and desktop icons. Every border built
 * here is a UIResource, so Swing replaces it when the look and feel changes but keeps borders an
 * application sets itself. The nested classes paint an image frame through ImagePainter, clipped
 * to the ring of the border insets.
 */
package pl.pelritec.plaf;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicBorders;

import pl.pelritec.plaf.util.ImagePainter;

/**
 * The borders of the look and feel. initDefaults builds them from the current theme; every getter
 * returns one shared instance, building the set first if initDefaults has not run yet.
 */
public final class PelritecBorders {

    /**
     * Also serves as the "already built" flag tested by ensureDefaults, so initDefaults must keep
     * assigning it.
     */
    private static Border titledBorder;
    private static Border emptyBorder;
    private static Border lineBorder;
    private static Border focusFrameBorder;
    private static Border buttonBorder;
    private static Border textBorder;
    private static Border spinnerBorder;
    private static Border textFieldBorder;
    private static Border comboBoxBorder;
    private static Border tableHeaderBorder;
    private static Border menuBarBorder;
    private static Border menuItemBorder;
    private static Border windowBorder;
    private static Border paletteBorder;
    private static Border toolBarBorder;
    private static Border toolTipBorder;
    private static Border rolloverToolButtonBorder;
    private static Border toolButtonBorder;

    private PelritecBorders() {
    }

    /**
     * (Re)builds every border from the theme of PelritecLookAndFeel, or from a default theme when
     * none is set yet.
     */
    public static synchronized void initDefaults() {
        // The fallback theme is used only for this build and is not stored back into
        // PelritecLookAndFeel.
        PelritecTheme theme = PelritecLookAndFeel.getTheme() != null ? PelritecLookAndFeel.getTheme() : new PelritecTheme();
        titledBorder = new TitledBorder();
        emptyBorder = new BorderUIResource.EmptyBorderUIResource(0, 0, 0, 0);
        lineBorder = new BorderUIResource.LineBorderUIResource(theme.getFrameColor());
        focusFrameBorder = new BorderUIResource.LineBorderUIResource(theme.getButtonForegroundColor());
        // MarginBorder adds the button's own margin to the 3-pixel padding; a margin of 2,14,2,14
        // gives insets of 5,17,5,17.
        buttonBorder = new BorderUIResource.CompoundBorderUIResource(
                new BorderUIResource.EmptyBorderUIResource(3, 3, 3, 3), new BasicBorders.MarginBorder());
        // The 1-pixel line plus 2,4 padding gives text insets of 3,5,3,5.
        textBorder = new BorderUIResource.CompoundBorderUIResource(lineBorder,
                new BorderUIResource.EmptyBorderUIResource(2, 4, 2, 4));
        // Same instance as lineBorder, not a copy.
        spinnerBorder = lineBorder;
        // These insets are both the painted ring and the text padding of the field.
        textFieldBorder = new ImageBorder("pelritec.textField.borderIcon", "pelritec.textField.borderDisabledIcon",
                "pelritec.textField.borderInsets", new Insets(4, 8, 4, 8));
        comboBoxBorder = new BorderUIResource.EmptyBorderUIResource(2, 6, 2, 2);
        tableHeaderBorder = new BorderUIResource.EmptyBorderUIResource(4, 6, 4, 6);
        // Draws only a 1-pixel line under the menu bar.
        menuBarBorder = new BorderUIResource.MatteBorderUIResource(0, 0, 1, 0, theme.getFrameColor());
        menuItemBorder = new BorderUIResource.EmptyBorderUIResource(4, 6, 4, 6);
        windowBorder = new BorderUIResource.LineBorderUIResource(theme.getWindowBorderColor(), 2);
        paletteBorder = new BorderUIResource.LineBorderUIResource(theme.getWindowBorderColor());
        toolBarBorder = new BorderUIResource.EmptyBorderUIResource(2, 2, 2, 2);
        // room for the tooltip image's frame; the text baseline lies at the top inset
        toolTipBorder = new BorderUIResource.EmptyBorderUIResource(20, 12, 10, 12);
        // The 1-pixel line plus 2 pixels of padding equals toolButtonBorder's 3 pixels, so a tool
        // button's content does not shift on rollover.
        rolloverToolButtonBorder = new BorderUIResource.CompoundBorderUIResource(
                new BorderUIResource.LineBorderUIResource(theme.getRolloverColor()),
                new BorderUIResource.EmptyBorderUIResource(2, 2, 2, 2));
        toolButtonBorder = new BorderUIResource.EmptyBorderUIResource(3, 3, 3, 3);
    }

    /**
     * Synchronized together with initDefaults so that two threads cannot interleave the null check
     * and the build; a getter called afterwards sees the built fields.
     */
    private static synchronized void ensureDefaults() {
        if (titledBorder == null) {
            initDefaults();
        }
    }

    /** The frame around titled panels ("TitledBorder.border"). */
    public static Border getTitledBorder() { ensureDefaults(); return titledBorder; }
    public static Border getEmptyBorder() { ensureDefaults(); return emptyBorder; }
    public static Border getLineBorder() { ensureDefaults(); return lineBorder; }
    public static Border getFocusFrameBorder() { ensureDefaults(); return focusFrameBorder; }
    public static Border getButtonBorder() { ensureDefaults(); return buttonBorder; }
    /**
     * Toggle buttons share the push-button border.
     */
    public static Border getToggleButtonBorder() { ensureDefaults(); return buttonBorder; }
    public static Border getTextBorder() { ensureDefaults(); return textBorder; }
    public static Border getSpinnerBorder() { ensureDefaults(); return spinnerBorder; }
    public static Border getTextFieldBorder() { ensureDefaults(); return textFieldBorder; }
    /** Only the padding: UComboBoxUI paints the combo box frame image itself. */
    public static Border getComboBoxBorder() { ensureDefaults(); return comboBoxBorder; }
    public static Border getTableHeaderBorder() { ensureDefaults(); return tableHeaderBorder; }
    /**
     * Table and plain scroll panes both get the 1-pixel theme frame.
     */
    public static Border getTableScrollPaneBorder() { ensureDefaults(); return lineBorder; }
    public static Border getScrollPaneBorder() { ensureDefaults(); return lineBorder; }
    public static Border getTabbedPaneBorder() { ensureDefaults(); return emptyBorder; }
    public static Border getMenuBarBorder() { ensureDefaults(); return menuBarBorder; }
    public static Border getMenuItemBorder() { ensureDefaults(); return menuItemBorder; }
    public static Border getPopupMenuBorder() { ensureDefaults(); return lineBorder; }
    public static Border getInternalFrameBorder() { ensureDefaults(); return windowBorder; }
    public static Border getPaletteBorder() { ensureDefaults(); return paletteBorder; }
    public static Border getToolBarBorder() { ensureDefaults(); return toolBarBorder; }
    public static Border getProgressBarBorder() { ensureDefaults(); return lineBorder; }
    public static Border getDesktopIconBorder() { ensureDefaults(); return lineBorder; }
    public static Border getToolTipBorder() { ensureDefaults(); return toolTipBorder; }
    public static Border getTableBorder() { ensureDefaults(); return emptyBorder; }
    public static Border getRolloverToolButtonBorder() { ensureDefaults(); return rolloverToolButtonBorder; }
    public static Border getToolButtonBorder() { ensureDefaults(); return toolButtonBorder; }

    /**
     * A frame painted from a look-and-feel image in nine slices. Only the ring of the border
     * insets is painted, so the component's content stays visible. The UIManager keys name the
     * image, its variant for disabled components and the slice insets.
     */
    static class ImageBorder extends AbstractBorder implements UIResource {

        private final String imageKey;
        private final String disabledImageKey;
        private final String sliceInsetsKey;
        private final Insets insets;

        ImageBorder(String imageKey, String disabledImageKey, String sliceInsetsKey, Insets insets) {
            this.imageKey = imageKey;
            this.disabledImageKey = disabledImageKey;
            this.sliceInsetsKey = sliceInsetsKey;
            this.insets = insets;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Falls back to the normal image when there is no disabled variant; TitledBorder
            // passes null, so it always uses the same image.
            String key = (c.isEnabled() || disabledImageKey == null) ? imageKey : disabledImageKey;
            // Read at every paint, so slice insets changed in UIManager apply without rebuilding
            // the border.
            Insets slices = (Insets) UIManager.get(sliceInsetsKey);
            // Outer rectangle minus the content rectangle: for a 100x30 field with insets 4,8,4,8,
            // the hole is 84x22 at offset (8,4).
            Area ring = new Area(new Rectangle(x, y, width, height));
            ring.subtract(new Area(new Rectangle(x + insets.left, y + insets.top, width - insets.left - insets.right,
                    height - insets.top - insets.bottom)));
            // A private copy of the Graphics, so the clip does not leak to the caller; it is
            // disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.clip(ring);
                // The image is laid out over the full bounds; the clip keeps its middle from
                // covering the content.
                new ImagePainter(g2, x, y, width, height, UIManager.getString(key), slices, slices, 0, 0).draw();
            } finally {
                g2.dispose();
            }
        }

        @Override
        public Insets getBorderInsets(Component c, Insets i) {
            // Fills the Insets the caller passed instead of allocating one, as AbstractBorder's
            // two-argument form expects.
            i.set(insets.top, insets.left, insets.bottom, insets.right);
            return i;
        }
    }

    /**
     * The frame of titled panels, from the image "pelritec.titledBorder". ComponentsHelper
     * recognises it, as it does Swing's TitledBorder, to paint the inside of such panels.
     */
    public static class TitledBorder extends ImageBorder {

        TitledBorder() {
            // 9 pixels of inset on the top and sides and 11 at the bottom, with no disabled image.
            super("pelritec.titledBorder", null, "pelritec.titledBorder.insetsBorder", new Insets(9, 9, 11, 9));
        }
    }
}
