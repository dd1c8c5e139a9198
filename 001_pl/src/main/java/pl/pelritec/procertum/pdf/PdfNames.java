package pl.pelritec.procertum.pdf;

import com.lowagie.text.pdf.PdfName;

/**
 * Nazwy PDF z ETSI TS 102 778 (PAdES), których brak w bibliotece iText.
 */
public final class PdfNames {

	/** SubFilter podpisu CAdES (PAdES Enhanced). */
	public static final PdfName ETSI_CADES_DETACHED = new PdfName("ETSI.CAdES.detached");

	/** SubFilter znacznika czasu dokumentu (RFC 3161). */
	public static final PdfName ETSI_RFC3161 = new PdfName("ETSI.RFC3161");

	/** Typ słownika znacznika czasu dokumentu. */
	public static final PdfName DOCUMENT_TIMESTAMP = new PdfName("DocTimeStamp");

	private PdfNames() {
	}
}
