/*
 * Base for queued files. It extends File, so an entry is its own path, and it adds mutable
 * processing state: the processing, ready and ok flags, a status text and number, and an error
 * message. A ResourceBundle shared with subclasses supplies the status texts.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import pl.pelritec.procertum.exception.PKIException;

/**
 * Equality comes from File and depends on the path only, so two entries for one path are equal
 * whatever their state. The unique lists in the table models depend on this.
 */
public class FileToProcess extends File {

	private boolean												processing		= false;
	private boolean												readyToProcess	= false;
	private boolean												ok;
	private String												status			= "";
	private int													statusNr;
	private String												errorMessage	= "";

	protected static final ResourceBundle	bundle			= ResourceBundle
																		.getBundle("pl/pelritec/swing/Bundle");

	public FileToProcess(File f) throws IOException, PKIException {
		this(f.getPath());
	}

	public FileToProcess(String file) throws IOException, PKIException {
		super(file);
	}

	public boolean isProcessing() {
		return processing;
	}

	public void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public boolean isReadyToProcess() {
		return readyToProcess;
	}

	public void setReadyToProcess(boolean ready) {
		readyToProcess = ready;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getStatusNr() {
		return statusNr;
	}

	public void setStatusNr(int statusNr) {
		this.statusNr = statusNr;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
