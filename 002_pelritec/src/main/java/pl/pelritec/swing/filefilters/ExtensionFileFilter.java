package pl.pelritec.swing.filefilters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Filtr plików akceptujący katalogi i pliki o podanych rozszerzeniach. Wielkość liter nie ma
 * znaczenia, a rozszerzenie podane z kropką (".pdf") znaczy to samo co bez niej.
 */
public class ExtensionFileFilter extends FileFilter {

    private final String description;
    private final String[] extensions;

    /**
     * Rozszerzenia są pokazywane obok opisu.
     * @param description opis filtru
     * @param extensions rozszerzenia plików, np. {"xml", "pdf"}
     */
    public ExtensionFileFilter(String description, String[] extensions) {
        this(description, true, extensions);
    }

    /**
     * @param description opis filtru ({@link FileFilter#getDescription()})
     * @param extensionsInDescription czy rozszerzenia plików są pokazywane obok opisu, np.
     *            "Pliki XML (*.xml)"
     * @param extensions rozszerzenia plików
     */
    public ExtensionFileFilter(String description, boolean extensionsInDescription, String... extensions) {
        this.extensions = extensions.clone();
        if (extensionsInDescription) {
            StringBuilder sb = new StringBuilder(StringUtils.defaultString(description)).append(" (");
            for (int i = 0; i < extensions.length; i++) {
                sb.append(i == 0 ? "*." : ", *.").append(StringUtils.removeStart(extensions[i], "."));
            }
            this.description = sb.append(')').toString().trim();
        } else {
            this.description = description;
        }
    }

    /**
     * Katalogi są zawsze akceptowane, żeby dało się po nich przechodzić w oknie wyboru pliku.
     */
    @Override
    public boolean accept(File f) {
        return f.isDirectory() || hasExtension(f);
    }

    /**
     * Sprawdza, czy plik ma jedno z rozszerzeń filtru (tylko ostatnie rozszerzenie nazwy).
     */
    protected boolean hasExtension(File f) {
        String ext = FilenameUtils.getExtension(f.getName());
        for (String e : extensions) {
            if (StringUtils.removeStart(e, ".").equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @return kopia rozszerzeń filtru, w kolejności podanej w konstruktorze
     */
    public String[] getExtensions() {
        return extensions.clone();
    }
}
