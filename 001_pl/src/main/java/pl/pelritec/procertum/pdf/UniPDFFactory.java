package pl.pelritec.procertum.pdf;

/**
 * Fabryka usługi podpisu dokumentów PDF.
 */
public class UniPDFFactory {

	private UniPDFFactory() {
	}

	/**
	 * @return nowa instancja usługi podpisu PDF
	 */
	public static UniPDF getInstance() {
		return new PdfSignatureService();
	}
}
