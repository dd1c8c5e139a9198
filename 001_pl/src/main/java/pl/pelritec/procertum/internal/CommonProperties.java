/*
 * Holds library settings in one lazily created instance: defaults are read once from a properties
 * resource beside the class, and every lookup checks the JVM system properties first, falling back
 * to those defaults.
 */
package pl.pelritec.procertum.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ustawienia biblioteki wspólne dla wszystkich silników. Wartości domyślne pochodzą z zasobu
 * {@code CommonProperties.properties} obok tej klasy; właściwość systemowa o tej samej nazwie
 * (np. {@code -Dpl.pelritec.procertum.ocsp.clockDiffLimitMillis=30000}) ma pierwszeństwo.
 */
public final class CommonProperties {

    private static final Logger logger = LogManager.getLogger(CommonProperties.class);

    private static final String RESOURCE = "CommonProperties.properties";

    private static CommonProperties instance;

    private final Properties defaults = new Properties();

    private CommonProperties() {
        // A missing resource or a read error is only logged, which leaves defaults empty, so
        // lookups then see system properties alone.
        try (InputStream in = CommonProperties.class.getResourceAsStream(RESOURCE)) {
            if (in != null) {
                defaults.load(in);
            } else {
                logger.warn("Brak zasobu z ustawieniami biblioteki: " + RESOURCE);
            }
        } catch (IOException e) {
            logger.error("Błąd odczytu ustawień biblioteki: " + RESOURCE, e);
        }
    }

    public static synchronized CommonProperties getInstance() {
        if (instance == null) {
            instance = new CommonProperties();
        }
        return instance;
    }

    public String getProperty(String key) {
        // System properties are read on every call, so values set at runtime take effect, while
        // the defaults are never reloaded.
        String value = System.getProperty(key);
        return value != null ? value : defaults.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        // defaultValue applies only when neither source has the key.
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }
}
