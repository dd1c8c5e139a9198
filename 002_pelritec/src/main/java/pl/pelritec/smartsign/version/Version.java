package pl.pelritec.smartsign.version;

import java.io.InputStream;
import java.io.Serializable;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Informacje o wersji
 */
public class Version implements Comparable<Version>, Serializable {
    private static final String EXTRACT_VERSION_PATTERN = "^(\\d+\\.\\d+\\.\\d+(-SNAPSHOT)?).*$";
    /**
     * Captures the three numeric parts separately for compareTo.
     */
    private static final String RELEASE_VERSION_PATTERN = "^(\\d+)\\.(\\d+)\\.(\\d+).*$";
    
    private static final int VERSION_NUMBER_PARTS = 3;
    
    private static final int LESS_THAN = -1;
    private static final int EQUALS = 0;
    private static final int GREATER_THAN = 1;
    
    private static final long serialVersionUID = 5736133520330472862L;
    
    private static final Logger log = LogManager.getLogger(Version.class);
    
    /**
     * A field initializer, so it is ready before the public constructor validates.
     */
    private final VersionValidator versionValidator = new VersionValidator();
    
    /** Wersja w postaci X.Y.Z z opcjonalnym przyrostkiem -SNAPSHOT */
    private String versionString;
    
    /** Wersja z dodatkowymi informacjami */
    private String fullVersionString;
    
    /** Bieżąca wersja */
    private static Version currentVersion;
    
    /**
     * Tworzy obiekt z aktualną wersją pakietu
     */
    private Version() {
        // Skips the validator and relies only on the extraction pattern. A non-matching value
        // throws IllegalArgumentException.
        this.versionString = getImplementationVersion();
        log.debug("Utworzono nowy obiekt wersji: {}", versionString);
    }
    
    /**
     * Tworzy obiekt z custom wersją.
     * @param versionString Wersja
     */
    public Version(String versionString) {
        // Validates first, so null and blank strings are rejected before extraction.
        if (!versionValidator.validate(versionString)) {
            throw new IllegalArgumentException("Nieprawidłowy format numeru wersji: " + versionString);
        }
        
        this.versionString = extractVersionNumber(versionString);
        log.debug("Utworzono nowy obiekt wersji: {}", this.versionString);
    }

    /**
     * Odczytuje informacje o wersji z pakietu lub z pliku manifest
     * @return wersja
     */
    private String getImplementationVersion() {
        // Prefers the package's Implementation-Version and falls back to the META-INF/MANIFEST.MF
        // beside this class (its jar or class folder), not the first one on the class path.
        Package pkg = Version.class.getPackage();
        if (pkg != null && !StringUtils.isBlank(pkg.getImplementationVersion())) {
            return extractVersionNumber(pkg.getImplementationVersion());
        } else {
            return getVersionFromStream();
        }
    }
    
    /**
     * Odczytuje manifest i wyciąga numer wersji
     * @return wersja
     */
    private String getVersionFromStream() {
        // A missing manifest or attribute causes an exception that the catch turns into
        // IllegalArgumentException.
        try (InputStream resurceAsStream = new java.net.URL(Version.class.getResource("Version.class"), "../../../../META-INF/MANIFEST.MF").openStream()) {
            Manifest manifest = new Manifest(resurceAsStream);
            Attributes mainAttributes = manifest.getMainAttributes();
            Object implVersion = mainAttributes.getValue("Implementation-Version");
            return extractVersionNumber(implVersion.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException("Nie można odczytać informacji o wersji z pakietu.", e);
        }
    }

    /**
     * Zwraca wersję
     * @return wersja w postaci X.Y.Z gdzie X, Y i Z są liczbami, z opcjonalnym przyrostkiem -SNAPSHOT
     */
    public String getVersionString() {
        return versionString;
    }
    
    /**
     * Tworzy obiekt reprezentujący daną wersję
     * @param versionString Numer wersji
     * @return obiekt
     */
    public static Version valueOf(String versionString) {
        return new Version(versionString);
    }
    
    /**
     * Zwraca bieżącą wersję
     * @return wersja
     */
    public static Version currentVersion() {
        // Created on first call and reused afterwards.
        if (currentVersion == null) {
            currentVersion = new Version();
        }
        
        return currentVersion;
    }
    
    /**
     * Sprawdza, czy wersja jest SNAPSHOT-em
     * @return true, jeśli numer wersji zawiera SNAPSHOT
     */
    public boolean isSnapshot() {
        // A plain substring check on the extracted version.
        return versionString.contains("SNAPSHOT");
    }

    /**
     * Wyciąga numer wersji
     * @param fullVersionString pełna wersja
     * @return wyciągnięty numer wersji
     */
    private String extractVersionNumber(String fullVersionString){
        // Set before matching, so it holds the raw input even when extraction then throws.
        this.fullVersionString = fullVersionString;
        
        Pattern pattern = Pattern.compile(EXTRACT_VERSION_PATTERN); 
        Matcher matcher = pattern.matcher(fullVersionString);
        
        if (matcher.matches()) {
            return matcher.group(1);
        } else {
            throw new IllegalArgumentException("Nieoprawny numer wersji: " + fullVersionString);
        }
    }
    
    @Override
    public int compareTo(Version o) {
        // Both strings are X.Y.Z from construction, so matches() succeeds. Parts compare
        // numerically: 1.10.0 is greater than 1.9.0, which string comparison would reverse.
        Pattern pattern = Pattern.compile(RELEASE_VERSION_PATTERN);
        Matcher versionMacher = pattern.matcher(this.getVersionString());
        Matcher oldVersionMacher = pattern.matcher(o.getVersionString());
        
        versionMacher.matches();
        oldVersionMacher.matches();
        
        for(int i=0; i<VERSION_NUMBER_PARTS; i++){
            String versionPart = versionMacher.group(i+1);
            String oldVersionPart = oldVersionMacher.group(i+1);
            
            if(!versionPart.equals(oldVersionPart)){
                int diff = Integer.valueOf(versionPart).compareTo(Integer.valueOf(oldVersionPart));
                // signum keeps the result to -1, 0 or 1.
                return Integer.signum(diff);
            }
        }
        
        // With equal numbers a snapshot sorts first: 1.2.3-SNAPSHOT < 1.2.3.
        if (this.isSnapshot() && !o.isSnapshot()) {
            return LESS_THAN;
        } else if (!this.isSnapshot() && o.isSnapshot()) {
            return GREATER_THAN;
        } else {
            return EQUALS;
        }
    }
    
    @Override
    public String toString() {
        // The short form; the unprocessed input is in getFullVersionString().
        return versionString;
    }

    public String getFullVersionString() {
        return fullVersionString;
    }
}
