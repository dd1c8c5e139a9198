/*
 * Pulls the first three-part numeric version out of a longer version string.
 */
package pl.pelritec.smartsign.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wyciąga skróconą wersję
 */
public class ShortVersionExtractor {   
    /**
     * Three dot-separated digit runs, matched anywhere in the input.
     */
    private static final String SHORT_VERSION_PATTER = "\\d+\\.\\d+\\.\\d+";
    
    private final Pattern shortVersionPattern;
    
    public ShortVersionExtractor() {
        shortVersionPattern = Pattern.compile(SHORT_VERSION_PATTER);
    }
    
    /**
     * Ekstaktuje krótką wersję
     * @param versionString pełna wersja
     * @return skrócona wersja
     */
    public String extract(String versionString) {
        Matcher matcher = shortVersionPattern.matcher(versionString);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Brak wersji w formacie x.y.z: " + versionString);
        }
        return matcher.group();
    }
}
