/*
 * Password field delegate that fills the background 2 px in from each edge and wraps text painting
 * in the theme's text antialiasing hint.
 */
package pl.pelritec.plaf.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPasswordFieldUI;

import pl.pelritec.plaf.PelritecLookAndFeel;

public class UPasswordFieldUI extends BasicPasswordFieldUI {


    public static ComponentUI createUI(JComponent c) {
        // Creates a new instance for each field, since the basic text UI keeps per-component
        // state.
        return new UPasswordFieldUI();
    }

    @Override
    protected void paintBackground(Graphics g) {
        g.setColor(getComponent().getBackground());
        int width = getComponent().getWidth();
        int height = getComponent().getHeight();
        // Leaves the outer 2 pixels unpainted; for example, a 100x24 field gets a 96x20 fill at
        // (2,2).
        width -= 4;
        height -= 4;
        g.fillRect(2, 2, width, height);
    }

    @Override
    protected void paintSafely(Graphics g) {
        Graphics2D g2D = (Graphics2D) g;
        Object savedRenderingHint = null;
        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {

            // The previous hint is saved so it can be restored after super.paintSafely, which
            // keeps the shared Graphics unchanged for whatever is painted next.
            savedRenderingHint = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    PelritecLookAndFeel.getTheme().getTextAntiAliasingHint());
        }

        super.paintSafely(g);

        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedRenderingHint);
        }
    }
}
