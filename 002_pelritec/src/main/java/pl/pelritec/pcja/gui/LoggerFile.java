/*
 * Writes one certificate-usage entry as pipe-separated text to the log4j logger at debug level.
 */
package pl.pelritec.pcja.gui;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggerFile {
	private final static Logger logger = LogManager.getLogger(LoggerFile.class);

	public void writeToFile(String signatureType, String fileName, String certName,
			String status) throws ConfigurationException {
		// Line breaks in the status become "; " so each entry stays on one line, and "ETSI" is
		// recorded as "CADES".
		status = status.replaceAll("\\r\\n|[\\r\\n]", "; ");
		if (signatureType.equals("ETSI"))
			signatureType = "CADES";
		logger.debug("| " + signatureType + " | " + fileName + " | " + certName
				+ " | " + status);
	}
}
