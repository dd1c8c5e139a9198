package pl.fenteto.procertum.pdf.gui;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;

/**
 * Klasa definiująca renderowanie obrazu, korzystająca z własnego obiektu
 * PageDraw do rysowania stron dokumentu
 * 
 * 
 */
public class PDFRender extends PDFRenderer {

	/**
	 * Konstruktor. Rejesteruje nowy dokument
	 * 
	 * @param document
	 *            dokument PDF do renderowania
	 */
	PDFRender(PDDocument document) {
		super(document);
	}

	/**
	 * Tworzy nowy obiekt PageDraw na podstawie podanych parametrów.
	 * 
	 * @param parameters
	 *            parametry rysowania strony
	 * @return utworzony obiekt PageDraw na podstawie podanych parametrów
	 */
	@Override
	protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
		// Every page this renderer draws goes through PageDraw instead of the default PDFBox
		// drawer.
		return new PageDraw(parameters);
	}
}
