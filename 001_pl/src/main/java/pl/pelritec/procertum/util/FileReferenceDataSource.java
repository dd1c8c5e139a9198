/*
 * Reads a reference's external data from a file, opening a fresh stream on every getInputStream
 * call.
 */
package pl.pelritec.procertum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Dane referencji odczytywane z pliku. */
public class FileReferenceDataSource extends ReferenceDataSource {

    private final File file;

    public FileReferenceDataSource(String reference, File file) {
        super(reference);
        this.file = file;
    }

    public FileReferenceDataSource(File file, String reference) {
        this(reference, file);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // A missing or unreadable file fails here with FileNotFoundException, not at construction.
        return new FileInputStream(file);
    }
}
