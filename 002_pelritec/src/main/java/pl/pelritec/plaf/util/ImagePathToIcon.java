/*
 * An Icon that loads an image resource, resolved against the look-and-feel class, the first time
 * its size or painting is needed. Until that load succeeds, each call tries again, and the icon
 * reports 16x16 and paints a white square with a red cross.
 */
package pl.pelritec.plaf.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.plaf.PelritecLookAndFeel;

public class ImagePathToIcon implements Icon {

    private final Logger log = LogManager.getLogger(ImagePathToIcon.class);
    private String path = null;
    private Icon icon = null;

    public ImagePathToIcon(String path) {
        this.path = path;
    }

    /**
     * The loaded icon is cached once created; an empty path returns null without trying, and a
     * failed load leaves the cache null, so the next call tries again.
     */
    private Icon getIcon() {
        if (this.icon == null) {
            if (this.path.isEmpty()) {
                return null;
            }

            try {
                this.icon = new ImageIcon(PelritecLookAndFeel.class.getResource(this.path));
            } catch (Exception e) {
                log.error("Wystąpił błąd podczas ładowania obrazka ze ścieżki: " + this.path, e);
            }
        }

        return this.icon;
    }

    @Override
    public int getIconHeight() {
        Icon ico = this.getIcon();
        if (ico != null) {
            return ico.getIconHeight();
        }
        
        // 16 matches the size of the placeholder drawn in paintIcon, so layout stays consistent
        // when no image loads.
        return 16;
    }

    @Override
    public int getIconWidth() {
        Icon ico = this.getIcon();
        if (ico != null) {
            return ico.getIconWidth();
        }
        
        return 16;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {

        Icon icon = this.getIcon();
        if (icon != null) {
            icon.paintIcon(c, g, x, y);
        } else {
            // The placeholder is a 16x16 white square with a red X whose lines run corner to
            // corner, from x to x+15.
            g.setColor(Color.WHITE);
            g.fillRect(x, y, 16, 16);
            g.setColor(Color.RED);
            g.drawLine(x, y, x+15, y+15);
            g.drawLine(x+15, y, x, y+15);
        }
    }
}
