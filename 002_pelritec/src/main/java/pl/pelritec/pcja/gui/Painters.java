/*
 * Builds SwingX painters that fade white in from full transparency, for panel backgrounds.
 */
package pl.pelritec.pcja.gui;

import java.awt.Color;
import java.awt.GradientPaint;

import org.jdesktop.swingx.painter.CompoundPainter;
import org.jdesktop.swingx.painter.Painter;
import org.jdesktop.swingx.painter.RectanglePainter;

public class Painters {

	public static Painter getGradientPanelPainterLeft() {
		Color c1 = Color.white;
		Color c2 = Color.white;
		c1 = new Color(c1.getRed(), c1.getGreen(), c1.getBlue(), 0);
		// The horizontal fade is transparent up to x = 260 and opaque white from x = 600 on.
		// gradient2 adds an opaque white top band that fades out by y = 20.
		GradientPaint gradient1 = new GradientPaint(260, 0, c1, 600, 0, c2, false);
		GradientPaint gradient2 = new GradientPaint(0, 0, c2, 0, 20, c1, false);
		RectanglePainter p1 = new RectanglePainter();
		p1.setFillPaint(gradient1);
		p1.setAntialiasing(true);
		p1.setBorderPaint(null);

		RectanglePainter p2 = new RectanglePainter();
		p2.setFillPaint(gradient2);
		p2.setAntialiasing(true);
		p2.setBorderPaint(null);

		// p2 paints first and p1 paints over it.
		Painter pp = new CompoundPainter(new Painter[]{p2, p1});
		return pp;
	}

	public static Painter getGradientPanelPainterTop() {
		return getGradientPanelPainterTop(Color.white,Color.white);
	}

	public static Painter getGradientPanelPainterTop(Color c1,Color c2) {
		// the bottom color fades out to full transparency
		c2 = new Color(c2.getRed(), c2.getGreen(), c2.getBlue(), 0);
		// The coordinates are fixed, so the fade covers only the top 20 px: on a 100 px tall
		// panel, the lower 80 px get the fully transparent color.
		GradientPaint gradient = new GradientPaint(0, 0, c1, 0, 20, c2, false);
		RectanglePainter p = new RectanglePainter();
		p.setFillPaint(gradient);
		p.setAntialiasing(true);
		p.setBorderPaint(null);
		return p;
	}
}
