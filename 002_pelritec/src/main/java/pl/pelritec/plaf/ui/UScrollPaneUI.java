/*
 * Scroll pane delegate that sets the font and a transparent viewport at install time; on each
 * paint it only chooses the pane's background from its titled-border ancestry and draws nothing.
 */
package pl.pelritec.plaf.ui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

import pl.pelritec.plaf.PelritecLookAndFeel;

public class UScrollPaneUI extends BasicScrollPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new UScrollPaneUI();
    }

    @Override
    public void installDefaults(JScrollPane scrollPane) {
        super.installDefaults(scrollPane);

        scrollPane.setFont(PelritecLookAndFeel.getTheme().getGeomanistRegularFont(14));

        scrollPane.getViewport().setBackground(PelritecLookAndFeel.getTheme().getTransparent());
        // Simple scroll mode repaints the whole viewport on every scroll instead of copying
        // pixels, so transparent or textured backgrounds behind the view are redrawn correctly.
        scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

    }


    /**
     * Paints nothing itself. It only sets the background colour, which Swing uses for later
     * repaints: transparent when the pane sits in a titled border or titled scroll pane, and the
     * theme background otherwise.
     */
    public void paint(Graphics g, JComponent c) {
        if (!pl.pelritec.plaf.util.ComponentsHelper.isParentTitledBorder(c) &&
                !pl.pelritec.plaf.util.ComponentsHelper.isParentScrollPaneTitledBorder(c))
            c.setBackground(PelritecLookAndFeel.getTheme().getBackgroundColor());
        else c.setBackground(PelritecLookAndFeel.getTheme().getTransparent());
    }
}
