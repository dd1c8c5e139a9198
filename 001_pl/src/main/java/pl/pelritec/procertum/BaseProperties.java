package pl.pelritec.procertum;

import java.util.Properties;

import pl.pelritec.procertum.internal.CommonProperties;

/**
 * Wspólna baza ustawień operacji (podpisu, weryfikacji). Oprócz tekstów przechowuje też obiekty
 * (certyfikaty, klucze, obrazy), odczytywane przez {@link #get(Object)}. Gdy ustawienie nie
 * zostało podane, {@link #getProperty(String)} sięga do ustawień biblioteki ({@link CommonProperties}).
 */
public class BaseProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** Zapisuje dowolny obiekt pod kluczem (np. certyfikat lub klucz prywatny). */
    public void set(String key, Object value) {
        put(key, value);
    }

    @Override
    public String getProperty(String key) {
        String value = super.getProperty(key);
        return value != null ? value : CommonProperties.getInstance().getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }
}
