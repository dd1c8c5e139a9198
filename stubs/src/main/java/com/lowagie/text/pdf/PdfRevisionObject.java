// Stands in for com.lowagie.text.pdf.PdfRevisionObject of the patched iText build the project used
// (no registry serves it). The project names the type only (a list of document revisions), so the
// stand-in has no members.
package com.lowagie.text.pdf;

/** One revision (incremental update) of a PDF document. */
public class PdfRevisionObject {
}
