/*
 * Scroll bar delegate that takes its width from UIManager, uses it to size the arrow buttons and
 * the minimum thumb, paints the track according to titled-border ancestry, and draws the thumb as
 * a rounded bar. installDefaults runs before the superclass creates the arrow buttons, so the
 * factories below see the width read from UIManager.
 */
package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import pl.pelritec.plaf.PelritecLookAndFeel;

public class UScrollBarUI extends BasicScrollBarUI {

    /**
     * Holds 17 until installDefaults runs. UIManager.getInt yields 0 when the key is absent, which
     * would shrink the buttons and the minimum thumb to zero.
     */
    protected int scrollBarWidth = 17;
    protected boolean isRollover = false;


    public static ComponentUI createUI(JComponent c) {
        // Creates a new instance per scroll bar, because the width field belongs to each delegate.
        return new UScrollBarUI();
    }


    @Override
    protected void installDefaults() {

        scrollBarWidth = UIManager.getInt("ScrollBar.width");

        super.installDefaults();

    }

    protected JButton createDecreaseButton(int orientation) {
        return new UScrollButton(orientation, scrollBarWidth);
    }

    protected JButton createIncreaseButton(int orientation) {
        return new UScrollButton(orientation, scrollBarWidth);
    }

    protected Dimension getMinimumThumbSize() {
        // A square minimum thumb, one scroll bar width on each side.
        return new Dimension(scrollBarWidth, scrollBarWidth);
    }


    /**
     * Fills the whole component rather than only trackBounds. Inside a titled border it draws the
     * texture image, inside a titled scroll pane it uses the transparent theme colour, and
     * elsewhere the theme background.
     */
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        int w = c.getWidth();
        int h = c.getHeight();
        if (pl.pelritec.plaf.util.ComponentsHelper.isParentTitledBorder(c)) {
            String imagePath = "pelritec.titledBorder.textureIcon";
            imagePath = (String) UIManager.get(imagePath);

            Insets sInsets = new Insets(0, 0, 0, 0);
            pl.pelritec.plaf.util.ImagePainter imagePainter =
                    new pl.pelritec.plaf.util.ImagePainter(g, 0, 0, c.getWidth(), c.getHeight(), imagePath, sInsets,
                            sInsets, 0, 0);
            imagePainter.drawTexture(0);
        } else if (pl.pelritec.plaf.util.ComponentsHelper.isParentScrollPaneTitledBorder(c)) {
            g.setColor(PelritecLookAndFeel.getTheme().getTransparent());
            g.fillRect(0, 0, w, h);
        } else {
            g.setColor(PelritecLookAndFeel.getTheme().getBackgroundColor());
            g.fillRect(0, 0, w, h);
        }
    }


    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
        // A disabled bar shows no thumb, only the track.
        if (!c.isEnabled()) {
            return;
        }

        Graphics2D g2D = (Graphics2D) g;

        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int x = thumbBounds.x;
        int y = thumbBounds.y;

        int width = thumbBounds.width;
        int height = thumbBounds.height;

        // Translating makes the rounded rectangle relative to the thumb's corner, and the matching
        // translate back restores g for later painting.
        g.translate(x, y);


        g2D.setColor(new Color(188, 194, 201));
        if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
            // The thumb is inset 4 px on both sides across its narrow axis; for example, a
            // vertical thumb 17 wide is drawn 9 wide at x=4, with 5-pixel corner arcs.
            g2D.fillRoundRect(4, 0, width - 8, height, 5, 5);
        } else {
            g2D.fillRoundRect(0, 4, width, height - 8, 5, 5);
        }

        // Turns antialiasing off again afterwards, so later painting on this Graphics is not
        // affected.
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);


        g.translate(-x, -y);
    }

}
