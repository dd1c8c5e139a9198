package pl.pelritec.swing;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import org.jdesktop.swingx.JXPanel;

/**
 * Panel rysujący obraz pod swoją zawartością. Publiczny odpowiednik JXImagePanel ze SwingX, który
 * w wersji 1.6.5 nie jest publiczny.
 */
public class JXImagePanel extends JXPanel {

    private static final long serialVersionUID = 1L;

    /** Sposób rysowania obrazu w panelu. */
    public enum Style {
        /** Obraz w naturalnym rozmiarze, na środku panelu. */
        CENTERED,
        /** Obraz przeskalowany tak, by zmieścił się w panelu z zachowaniem proporcji, na środku. */
        SCALED_KEEP_ASPECT_RATIO
    }

    private Image image;
    private Style style = Style.CENTERED;

    public void setImage(Image image) {
        Image old = this.image;
        this.image = image;
        firePropertyChange("image", old, image);
        repaint();
    }

    public void setStyle(Style style) {
        Style old = this.style;
        this.style = style;
        firePropertyChange("style", old, style);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (image == null) {
            return;
        }
        int iw = image.getWidth(this);
        int ih = image.getHeight(this);
        if (iw <= 0 || ih <= 0) {
            return;
        }
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right;
        int h = getHeight() - in.top - in.bottom;
        if (style == Style.SCALED_KEEP_ASPECT_RATIO) {
            double scale = Math.min((double) w / iw, (double) h / ih);
            iw = (int) Math.round(iw * scale);
            ih = (int) Math.round(ih * scale);
        }
        g.drawImage(image, in.left + (w - iw) / 2, in.top + (h - ih) / 2, iw, ih, this);
    }
}
