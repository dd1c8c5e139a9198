package pl.fenteto.procertum.pdf.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

/**
 * Rysowanie strony do podglądu położenia podpisu: strona jak w PDFBox, a pola istniejących
 * podpisów dodatkowo w ramce, aby nowy podpis można było umieścić obok nich.
 */
public class PageDraw extends PageDrawer {

	private static final Color SIGNATURE_FIELD_COLOR = new Color(0, 90, 200);

	PageDraw(PageDrawerParameters parameters) throws IOException {
		super(parameters);
	}

	@Override
	public void showAnnotation(PDAnnotation annotation) throws IOException {
		Graphics2D g = getGraphics();
		// przekształcenie przestrzeni strony, w której leżą prostokąty adnotacji
		AffineTransform pageTransform = g.getTransform();
		Shape pageClip = g.getClip();
		super.showAnnotation(annotation);
		PDRectangle r = annotation.getRectangle();
		if (!(annotation instanceof PDAnnotationWidget) || !isSignatureField(annotation.getCOSObject()) || r == null) {
			return;
		}
		AffineTransform transform = g.getTransform();
		Shape clip = g.getClip();
		Paint paint = g.getPaint();
		Stroke stroke = g.getStroke();
		g.setTransform(pageTransform);
		g.setClip(pageClip);
		g.setPaint(SIGNATURE_FIELD_COLOR);
		g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 3f, 3f }, 0f));
		g.draw(new Rectangle2D.Float(r.getLowerLeftX(), r.getLowerLeftY(), r.getWidth(), r.getHeight()));
		g.setTransform(transform);
		g.setClip(clip);
		g.setPaint(paint);
		g.setStroke(stroke);
	}

	/** Widget pola podpisu: typ pola /Sig w samym widgecie albo w polu nadrzędnym. */
	private static boolean isSignatureField(COSDictionary widget) {
		COSName type = widget.getCOSName(COSName.FT);
		COSDictionary parent = widget.getCOSDictionary(COSName.PARENT);
		if (type == null && parent != null) {
			type = parent.getCOSName(COSName.FT);
		}
		return COSName.SIG.equals(type);
	}
}
