package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import pl.pelritec.plaf.PelritecLookAndFeel;

/**
 * Klasa UI separatora panela dzielonego.
 * 
 * @see javax.swing.plaf.basic.BasicSplitPaneDivider
 */
public class USplitPaneDivider extends BasicSplitPaneDivider
{

    protected boolean centerOneTouchButtons = true;      // true - place buttons in the center of divider

    /**
     * Konstruktor
     */

    public USplitPaneDivider (BasicSplitPaneUI ui)
    {
        super (ui);
    }

    /**
     * Zwraca obramowanie.
     * @return null, poniewa¿ obramowanie nie jest wykorzystywane
     */
    @Override
    public Border getBorder()
    {
        // Returning null also keeps BasicSplitPaneDivider.paint from drawing any border.
        return null;
    }

    /**
     * Rysuje separator.
     * @param g
     */

    @Override
    public void paint(Graphics g)
    {

        // set background color
        g.setColor(PelritecLookAndFeel.getTheme().getBackgroundColor());
        // The whole divider is filled with the theme background first, so the buttons painted next
        // and the lines after them sit on top of it.
        g.fillRect(0, 0, getSize().width , getSize().height);

          // paint components (eg. bottons on the divider)
          paintComponents (g);

        // get color of dividers
        g.setColor(UIManager.getColor("pelritec.button.color.inactive"));

        // draw vertical divider
        g.fillRect (getSize().width / 2 - 1, 0, 1, getSize().height);

        // draw vertical divider
        g.setColor(new Color(255, 255, 255));
        // The two fills form a two-pixel line around the middle: dark at width/2 - 1, white at
        // width/2. For a width of 10 that is x = 4 and x = 5.
        g.fillRect (getSize().width / 2, 0, 1, getSize().height);

        // With getBorder() returning null, the base paint adds no border here.
        super.paint(g);
    }
}
