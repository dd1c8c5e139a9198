package pl.pelritec.procertum.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for placing windows and loading images from the classpath.
 */
public final class JFCUtils {
	private static final Logger logger = LogManager.getLogger(JFCUtils.class);

	private JFCUtils() {
	}

	/**
	 * Centres child over parent. A null or hidden parent centres child on the screen instead.
	 * The result is kept inside the screen.
	 */
	public static void centerOnParent(Component parent, Component child) {
		if (parent == null || !parent.isShowing()) {
			centerOnScreen(child);
			return;
		}
		Point p = parent.getLocationOnScreen();
		Dimension ps = parent.getSize();
		Dimension cs = child.getSize();
		child.setLocation(fitOnScreen(new Point(p.x + (ps.width - cs.width) / 2, p.y + (ps.height - cs.height) / 2), cs));
	}

	/** Centres the component on the screen's usable area. */
	public static void centerOnScreen(Component child) {
		Rectangle screen = screenBounds();
		Dimension cs = child.getSize();
		child.setLocation(screen.x + (screen.width - cs.width) / 2, screen.y + (screen.height - cs.height) / 2);
	}

	/**
	 * Screen location shifted by (dx, dy) from the top-left corner of the window that holds the
	 * component, for opening a child window in cascade. A component outside any shown window
	 * gives (dx, dy) from the screen's corner.
	 */
	public static Point getCascadeLocation(Component component, int dx, int dy) {
		Window window = component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
		Point origin = window != null && window.isShowing() ? window.getLocationOnScreen() : screenBounds().getLocation();
		return new Point(origin.x + dx, origin.y + dy);
	}

	/** Sets both the minimum and the preferred size. */
	public static void setMinPrefSize(Component component, Dimension size) {
		component.setMinimumSize(size);
		component.setPreferredSize(size);
	}

	/**
	 * Loads an image from the classpath, e.g. "resources/splash.png".
	 *
	 * @return the icon, or null when the resource does not exist
	 */
	public static ImageIcon loadImageIcon(String path) {
		URL url = JFCUtils.class.getClassLoader().getResource(path);
		if (url == null) {
			logger.error("Brak zasobu graficznego: {}", path);
			return null;
		}
		return new ImageIcon(url);
	}

	/** As {@link #loadImageIcon(String)}, but returns the image; null when the resource does not exist. */
	public static Image loadImage(String path) {
		ImageIcon icon = loadImageIcon(path);
		return icon == null ? null : icon.getImage();
	}

	private static Rectangle screenBounds() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	private static Point fitOnScreen(Point p, Dimension size) {
		Rectangle screen = screenBounds();
		int x = Math.max(screen.x, Math.min(p.x, screen.x + screen.width - size.width));
		int y = Math.max(screen.y, Math.min(p.y, screen.y + screen.height - size.height));
		return new Point(x, y);
	}
}
