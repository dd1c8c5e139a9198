/*
 * Paints a window title bar: a top-to-bottom gradient from the theme's light to dark title colour
 * across the whole component, then the owning frame's or dialog's title in the theme's title font.
 * Whether the window ancestor is active picks the active or the inactive colour pair.
 */
package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.PelritecTheme;
import pl.pelritec.plaf.util.PaintersHelper;

/**
 * Delegate for a window title bar ("TitlePaneUI"): a vertical gradient in the theme's window title
 * colours, the inactive ones while the window is not active, with the window's title.
 */
public class UTitlePane extends ComponentUI {

    public static ComponentUI createUI(JComponent c) {
        return new UTitlePane();
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        PelritecTheme theme = PelritecLookAndFeel.getTheme();
        Window window = SwingUtilities.getWindowAncestor(c);
        // Without a window ancestor the bar is painted as active.
        boolean active = window == null || window.isActive();
        Color light = active ? theme.getWindowTitleColorLight() : theme.getWindowInactiveTitleColorLight();
        Color dark = active ? theme.getWindowTitleColorDark() : theme.getWindowInactiveTitleColorDark();
        Graphics2D g2D = (Graphics2D) g;
        g2D.setPaint(new GradientPaint(0, 0, light, 0, c.getHeight(), dark));
        g2D.fillRect(0, 0, c.getWidth(), c.getHeight());

        // Only frames and dialogs carry a title; any other window, or no window, leaves the bar
        // without text.
        String title = window instanceof Frame ? ((Frame) window).getTitle()
                : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
        if (title != null) {
            g.setFont(theme.getWindowTitleFont());
            g.setColor(active ? theme.getWindowTitleForegroundColor() : theme.getWindowInactiveTitleForegroundColor());
            // Centres the text vertically: height 24, ascent 12 and descent 4 give baseline 16, so
            // the glyphs span 4 to 20.
            int baseline = (c.getHeight() + g.getFontMetrics().getAscent() - g.getFontMetrics().getDescent()) / 2;
            PaintersHelper.drawString(c, g, title, 6, baseline);
        }
    }
}
