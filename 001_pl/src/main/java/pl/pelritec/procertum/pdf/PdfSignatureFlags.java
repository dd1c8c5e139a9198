/*
 * Package-private int constants built by adding single-bit flags: VALUE_1 is 1, VALUE_3 is 1+2 and
 * VALUE_48 is 16+32.
 */
package pl.pelritec.procertum.pdf;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stałe z wartościami flag bitowych.
 */
class PdfSignatureFlags {

	private static Logger logger = LogManager.getLogger(PdfSignatureFlags.class);

	private static final int FLAG_1 = 1;
	private static final int FLAG_2 = 2;
	private static final int FLAG_16 = 16;
	private static final int FLAG_32 = 32;

	static final int VALUE_1 = FLAG_1;
	static final int VALUE_3 = FLAG_1 + FLAG_2;
	static final int VALUE_48 = FLAG_16 + FLAG_32;

}
