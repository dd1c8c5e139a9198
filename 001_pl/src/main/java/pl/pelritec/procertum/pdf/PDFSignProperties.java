/*
 * PAdES signing settings; adds nothing to SignProperties beyond a serial version.
 */
package pl.pelritec.procertum.pdf;

import pl.pelritec.procertum.SignProperties;

/** Ustawienia składania podpisu PAdES. */
public class PDFSignProperties extends SignProperties {

	private static final long serialVersionUID = 1L;
}
