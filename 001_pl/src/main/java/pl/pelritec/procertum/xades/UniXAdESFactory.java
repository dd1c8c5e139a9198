/*
 * Hands out UniXAdES objects by building a fresh UniXAdESImpl on every getInstance call.
 */
package pl.pelritec.procertum.xades;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UniXAdESFactory {

	private static final Logger logger = LogManager.getLogger(UniXAdESFactory.class);

	public static UniXAdES getInstance() {
		return new UniXAdESImpl();
	}
	
}
