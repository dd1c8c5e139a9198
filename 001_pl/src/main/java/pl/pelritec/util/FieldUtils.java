package pl.pelritec.util;

import java.lang.reflect.Field;

/** Dostęp do pól obiektów przez refleksję (przekazuje do commons-lang3). */
public final class FieldUtils {

    private FieldUtils() {
    }

    /** Pole zadeklarowane w klasie (bez nadklas) albo null; {@code forceAccess} znosi ograniczenia dostępu. */
    public static Field getDeclaredField(Class<?> cls, String fieldName, boolean forceAccess) {
        return org.apache.commons.lang3.reflect.FieldUtils.getDeclaredField(cls, fieldName, forceAccess);
    }

    /** Zapisuje wartość pola obiektu (pole szukane także w nadklasach). */
    public static void writeField(Object target, String fieldName, Object value, boolean forceAccess)
            throws IllegalAccessException {
        org.apache.commons.lang3.reflect.FieldUtils.writeField(target, fieldName, value, forceAccess);
    }
}
