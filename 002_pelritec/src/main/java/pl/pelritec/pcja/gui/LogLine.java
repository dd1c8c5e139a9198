/*
 * Holds one history entry of five values (date, signature type, file, certificate name, status)
 * fixed at construction. Each getter returns its stored reference as is, with no null checks and
 * no copy of the mutable Date.
 */
package pl.pelritec.pcja.gui;

import java.io.File;
import java.util.Date;

/**
 * Jeden wpis historii użycia certyfikatów: data, rodzaj podpisu, plik, certyfikat i status.
 */
public class LogLine {
	private final Date date;
	private final String signType;
	private final File fileName;
	private final String certName;
	private final String status;

	public LogLine(Date date, String signType, File fileName, String certName, String status) {
		this.date = date;
		this.signType = signType;
		this.fileName = fileName;
		this.certName = certName;
		this.status = status;
	}

	public Date getDate() {
		return date;
	}

	public String getSignType() {
		return signType;
	}

	public File getFileName() {
		return fileName;
	}

	public String getCertName() {
		return certName;
	}

	public String getStatus() {
		return status;
	}
}
