/*
 * Paints radio buttons, and check boxes through UCheckBoxUI, with Metal's radio button painting.
 * The button gets a transparent background and the theme's 14-point regular font, and the theme's
 * text antialiasing is set for the length of each paint.
 */
package pl.pelritec.plaf.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRadioButtonUI;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.PelritecTheme;

/**
 * Radio button delegate: transparent, so the panel's background or texture shows through, in the
 * theme font and with the theme's text antialiasing.
 */
public class URadioButtonUI extends MetalRadioButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return new URadioButtonUI();
    }

    @Override
    public void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        // Set after super.installDefaults, so these override the opacity and font it installed
        // from the defaults.
        b.setOpaque(false);
        b.setFont(PelritecLookAndFeel.getTheme().getGeomanistRegularFont(14));
    }

    @Override
    public synchronized void paint(Graphics g, JComponent c) {
        PelritecTheme theme = PelritecLookAndFeel.getTheme();
        Graphics2D g2D = (Graphics2D) g;
        // Saved so the hint can be put back after painting, leaving the caller's setting on the
        // shared Graphics.
        Object savedRenderingHint = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
        if (theme.isTextAntiAliasingOn()) {
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, theme.getTextAntiAliasingHint());
        }
        super.paint(g, c);
        if (savedRenderingHint != null) {
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedRenderingHint);
        }
    }
}
