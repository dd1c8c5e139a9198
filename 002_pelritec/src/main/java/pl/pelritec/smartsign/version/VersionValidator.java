package pl.pelritec.smartsign.version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Walidator numeru wersji
 */
public class VersionValidator {
    /**
     * Accepts X.Y.Z, an optional fourth part, optional -SNAPSHOT and an optional " (build: ...)"
     * of letters, digits, dots, $, { and }. So "1.2.3-SNAPSHOT (build: ${n})" passes.
     */
    public static final String VERSION_PATTERN = "^\\d+\\.\\d+\\.\\d+(\\.\\d+)?(-SNAPSHOT)?(\\s\\(build:\\s([\\$\\{\\}0-9a-zA-Z\\.])+\\))?$";
        
    /**
     * Sprawdza poprawność podanego numeru wersji
     * @param version numer wersji do walidacji
     * @return true jeśli wersja poprawna, w przeciwnym wypadku false
     */
    public boolean validate(String version) {
        // Null and blank input return false without reaching the pattern.
        if (StringUtils.isBlank(version)) {
            return false;
        }
        
        Pattern p = Pattern.compile(VERSION_PATTERN);
        Matcher m = p.matcher(version);
        return m.matches();
    }
}
