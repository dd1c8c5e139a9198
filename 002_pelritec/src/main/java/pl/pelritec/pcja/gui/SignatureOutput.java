package pl.pelritec.pcja.gui;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Informacje o pliku wynikowym podpisywania
 */
public class SignatureOutput {
	/** plik pierwotnie wskazany do podpisania */
    private File originalDestination;
	/** plik docelowy uzyty do podpisu [dla podpisan imprint, modyfikujacych oryginalna postac, jest to plik tymczasowy] */
    private File destination;
	/** plik tymczasowy dla podpisow imprint */
    private File destinationTmp;

    /**
     * Only stored here. This class never opens or closes the stream, so whoever sets it must close
     * it.
     */
    private FileOutputStream output;
    /** czy podpis modyfikuje oryginalna postac dokumentu */
    private boolean modifyingOriginalFile;

	public File getOriginalDestination() {
	    return originalDestination;
    }

	public void setOriginalDestination(File originalDestination) {
	    this.originalDestination = originalDestination;
    }

	public File getDestination() {
	    return destination;
    }

	public void setDestination(File destination) {
	    this.destination = destination;
    }

	public File getDestinationTmp() {
	    return destinationTmp;
    }

	public void setDestinationTmp(File destinationTmp) {
	    this.destinationTmp = destinationTmp;
    }

	public FileOutputStream getOutput() {
	    return output;
    }

	public void setOutput(FileOutputStream output) {
	    this.output = output;
    }

    public boolean isModifyingOriginalFile() {
	    return modifyingOriginalFile;
    }

    public void setModifyingOriginalFile(boolean modifingOriginalFile) {
	    this.modifyingOriginalFile = modifingOriginalFile;
    }
}
