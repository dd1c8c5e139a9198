/*
 * Paints text pane backgrounds as a solid fill unless the pane sits directly in a JComboBox, and
 * paints its text with the theme's anti-aliasing hint.
 */
package pl.pelritec.plaf.ui;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextPaneUI;

import pl.pelritec.plaf.PelritecLookAndFeel;

public class UTextPaneUI extends BasicTextPaneUI {
    public static ComponentUI createUI(JComponent c) {
        return new UTextPaneUI();
    }
    
    protected void paintBackground(Graphics g) {
        // A pane with no parent is not a JComboBox, so it is still filled.
        Container c = getComponent().getParent();
        if (!(c instanceof JComboBox)) {
            paintTextFieldBackground(g);
        }
        
    }

    protected void paintTextFieldBackground(Graphics g) {
        // Fills the full bounds with the pane's own background color; being protected, a subclass
        // can replace just this fill.
        g.setColor(getComponent().getBackground());
        g.fillRect(0, 0, getComponent().getWidth(), getComponent().getHeight());
    }


    protected void paintSafely(Graphics g) {
        // apply the theme's text anti-aliasing hint while painting, then restore the previous one
        Graphics2D g2D = (Graphics2D) g;
        // Stays null unless the theme hint was applied; the restore below runs under the same
        // test.
        Object savedRenderingHint = null;
        
        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {
            savedRenderingHint = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, PelritecLookAndFeel.getTheme().getTextAntiAliasingHint());
        }

        super.paintSafely(g);

        
        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedRenderingHint);
        }

    }
}
