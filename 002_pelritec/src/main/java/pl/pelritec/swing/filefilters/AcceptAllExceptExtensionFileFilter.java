package pl.pelritec.swing.filefilters;

import java.io.File;

/**
 * Odwrotność {@link ExtensionFileFilter}: akceptuje katalogi i wszystkie pliki oprócz plików o
 * podanych rozszerzeniach. {@link #getExtensions()} zwraca rozszerzenia wykluczone.
 */
public class AcceptAllExceptExtensionFileFilter extends ExtensionFileFilter {

    /**
     * @param description opis filtru
     * @param extensionsInDescription czy wykluczone rozszerzenia są pokazywane obok opisu
     * @param extensions wykluczone rozszerzenia plików
     */
    public AcceptAllExceptExtensionFileFilter(String description, boolean extensionsInDescription, String[] extensions) {
        super(description, extensionsInDescription, extensions);
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || !hasExtension(f);
    }
}
