package pl.pelritec.plaf.util;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.plaf.PelritecLookAndFeel;

/**
 * Paints a bitmap of the look and feel into a rectangle, either stretched in nine slices (draw) or
 * tiled (drawTexture). The image path is a UIManager value such as "images/toolbarBgd.png",
 * relative to the package of PelritecLookAndFeel like ImagePathToIcon. A missing image, or a null
 * path, paints nothing; a missing image is logged once.
 */
public class ImagePainter {

    private static final Logger log = LogManager.getLogger(ImagePainter.class);

    /**
     * Loaded images by path; a path that could not be loaded maps to null so it is not retried.
     */
    private static final Map<String, BufferedImage> images = new HashMap<>();

    private final Graphics g;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final String imagePath;
    private final Insets sourceInsets;
    private final Insets destinationInsets;
    private final int sourceX;
    private final int sourceY;

    /**
     * @param g graphics to paint on
     * @param x left edge of the target rectangle
     * @param y top edge of the target rectangle
     * @param w target width
     * @param h target height
     * @param imagePath image path relative to pl/pelritec/plaf/
     * @param src slice insets in the image: the corners of this size are not stretched
     * @param dst size of the same corners in the target
     * @param sourceX left edge of the used part of the image
     * @param sourceY top edge of the used part of the image
     */
    public ImagePainter(Graphics g, int x, int y, int w, int h, String imagePath, Insets src, Insets dst, int sourceX,
            int sourceY) {
        this.g = g;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.imagePath = imagePath;
        this.sourceInsets = src == null ? new Insets(0, 0, 0, 0) : src;
        this.destinationInsets = dst == null ? this.sourceInsets : dst;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
    }

    /**
     * Nine-slice painting: the corners keep their size (scaled from the source to the target
     * insets), the edges stretch along one axis and the middle along both.
     */
    public void draw() {
        BufferedImage image = loadImage(imagePath);
        if (image == null || width <= 0 || height <= 0) {
            return;
        }
        Insets s = sourceInsets;
        Insets d = destinationInsets;
        int[] sx = { sourceX, sourceX + s.left, image.getWidth() - s.right, image.getWidth() };
        int[] sy = { sourceY, sourceY + s.top, image.getHeight() - s.bottom, image.getHeight() };
        int[] dx = { x, x + d.left, x + width - d.right, x + width };
        int[] dy = { y, y + d.top, y + height - d.bottom, y + height };
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (dx[col + 1] > dx[col] && dy[row + 1] > dy[row] && sx[col + 1] > sx[col] && sy[row + 1] > sy[row]) {
                    g.drawImage(image, dx[col], dy[row], dx[col + 1], dy[row + 1], sx[col], sy[row], sx[col + 1],
                            sy[row + 1], null);
                }
            }
        }
    }

    /**
     * Tiles the image, unscaled, over the target rectangle less the target insets. The tiles start
     * offset pixels left of and above that area, so neighbouring areas can continue one pattern.
     */
    public void drawTexture(int offset) {
        BufferedImage image = loadImage(imagePath);
        if (image == null) {
            return;
        }
        Insets d = destinationInsets;
        int left = x + d.left;
        int top = y + d.top;
        int right = x + width - d.right;
        int bottom = y + height - d.bottom;
        int tileWidth = image.getWidth() - sourceX;
        int tileHeight = image.getHeight() - sourceY;
        if (right <= left || bottom <= top || tileWidth <= 0 || tileHeight <= 0) {
            return;
        }
        Graphics clipped = g.create();
        try {
            clipped.clipRect(left, top, right - left, bottom - top);
            for (int ty = top - offset; ty < bottom; ty += tileHeight) {
                for (int tx = left - offset; tx < right; tx += tileWidth) {
                    clipped.drawImage(image, tx, ty, tx + tileWidth, ty + tileHeight, sourceX, sourceY,
                            image.getWidth(), image.getHeight(), null);
                }
            }
        } finally {
            clipped.dispose();
        }
    }

    private static synchronized BufferedImage loadImage(String path) {
        if (path == null) {
            return null;
        }
        if (images.containsKey(path)) {
            return images.get(path);
        }
        BufferedImage image = null;
        URL url = PelritecLookAndFeel.class.getResource(path);
        try {
            if (url != null) {
                image = ImageIO.read(url);
            }
        } catch (IOException e) {
            log.error("Wystąpił błąd podczas ładowania obrazka ze ścieżki: " + path, e);
        }
        if (image == null) {
            log.warn("Brak obrazka wyglądu: {}", path);
        }
        images.put(path, image);
        return image;
    }
}
