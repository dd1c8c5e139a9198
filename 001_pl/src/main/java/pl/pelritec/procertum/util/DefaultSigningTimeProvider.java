package pl.pelritec.procertum.util;

import java.util.Date;

/**
 * Domyślne źródło czasu podpisu XAdES (zegar systemowy). Klasę wskazuje ustawienie
 * {@code pl.pelritec.procertum.xades.signingTimeProviderClass}; musi ona mieć publiczną
 * metodę statyczną {@code Date getTime()}.
 */
public final class DefaultSigningTimeProvider {

    private DefaultSigningTimeProvider() {
    }

    public static Date getTime() {
        return new Date();
    }
}
