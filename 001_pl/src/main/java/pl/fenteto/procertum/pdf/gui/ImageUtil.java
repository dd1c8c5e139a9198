package pl.fenteto.procertum.pdf.gui;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Obsluga mechanizmów związanych bitmapami
 *
 */
public class ImageUtil {

	/**
	 * @param sourceImage
	 *            bitmapa bedaca obrazkiem dokumentu
	 * @param size
	 *            wymiar docelowego obrazka
	 * @param maintainAspectRato
	 *            czy zachowac proporcje obrazka
	 * @return skalowana bitmapę
	 */
	public static Image scaleImage(BufferedImage sourceImage, Dimension size, boolean maintainAspectRato) {
		int w = sourceImage.getWidth();
		int h = sourceImage.getHeight();

		// wymiary docelowej bitmapy
		int ow = size.width;
		int oh = size.height;

		int tw = size.width;
		int th = size.height;

		if (maintainAspectRato) {

			float nw, nh;

			// Fits the image inside the box while keeping its proportions. Example: source 200x100
			// into 80x60 gives r=0.5 and 80x40. Source 100x200 gives a height of 160, which is too
			// tall, so it is refitted by height to 30x60.
			float r = (float) h / w;

			nw = 1 * tw;
			nh = r * nw;
			if (nw <= tw && nh <= th) {

				ow = Math.max(1, (int) nw);
				oh = Math.max(1, (int) nh);
			} else {

				r = (float) w / h;
				nh = 1 * th;
				nw = r * nh;
				ow = Math.max(1, (int) nw);
				oh = Math.max(1, (int) nh);
			}

		}
		// Shrinks by 2 to leave a one-pixel margin, but never below 1. With the examples above
		// this gives 78x38 and 28x58.
		ow = ow - 2;
		if (ow <= 0) {
			ow = 1;
		}
		oh = oh - 2;
		if (oh <= 0) {
			oh = 1;
		}
		return sourceImage.getScaledInstance(ow, oh, Image.SCALE_FAST);

	}

	/**
	 * @param image
	 *            bitmapa
	 * @return typu BufferedImage
	 */
	public static BufferedImage convertToBufferedImage(Image image) {

		BufferedImage bufferedImage = null;

		// stworzenie tymczasowego obrazka typu BufferedImage
		bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = bufferedImage.createGraphics();
		g2.drawImage(image, 0, 0, null);
		g2.dispose();

		return bufferedImage;
	}
}
