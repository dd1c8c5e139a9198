package pl.pelritec.plaf;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * An icon made from another one, scaled to a given size and painted with a given opacity.
 */
public class AlphaImageIcon extends ImageIcon {

    private static final long serialVersionUID = 1L;

    private AlphaImageIcon(Image image) {
        super(image);
    }

    /**
     * A copy of src scaled to width by height whose pixels are multiplied by alpha (1 keeps them,
     * 0 makes them invisible). A null or unloaded src gives a fully transparent image of that
     * size.
     */
    public static ImageIcon createAlphaImageIcon(ImageIcon src, float alpha, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (src != null && src.getIconWidth() > 0 && src.getIconHeight() > 0) {
            Graphics2D g = image.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
                g.drawImage(src.getImage(), 0, 0, width, height, null);
            } finally {
                g.dispose();
            }
        }
        return new AlphaImageIcon(image);
    }
}
