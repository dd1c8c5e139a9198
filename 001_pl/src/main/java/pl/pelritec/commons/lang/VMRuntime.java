/*
 * On a JVM whose SystemUtils.IS_JAVA_VENDOR_IBM flag is set, defines
 * org.apache.xerces.impl.Version in the system class loader from class bytes held as Base64 in
 * this class. It reaches the non-public ClassLoader methods getDefaultProtectionDomain and
 * defineClass by reflection, makes them accessible and invokes them on the system loader.
 * installAllFixes is the entry point; for other vendors the call does nothing. Any failure along
 * the way surfaces as a single RuntimeException.
 */
package pl.pelritec.commons.lang;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.ProtectionDomain;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.util.Base64;

/**
 * Klasa służy do podmiany w JVM firmy IBM klasy org.apache.xerces.impl.Version
 * na potrzeby biblioteki IAIK.
 */
public class VMRuntime {
    /** Logger */
    private static final Logger logger = LogManager.getLogger(VMRuntime.class);

    /**
     * Class-file bytes in Base64, decoded at call time and given to defineClass as the body of
     * org.apache.xerces.impl.Version.
     */
    private static String encodedClassData = "yv66vgAAADEAFAcAAgEAHm9yZy9hcGFjaGUveGVyY2VzL2ltcGwvVmVyc2lvbgcABAEAEGphdmEvbGFuZy9PYmplY3QBAAY8aW5pdD4BAAMoKVYBAARDb2RlCgADAAkMAAUABgEAD0xpbmVOdW1iZXJUYWJsZQEAEkxvY2FsVmFyaWFibGVUYWJsZQEABHRoaXMBACBMb3JnL2FwYWNoZS94ZXJjZXMvaW1wbC9WZXJzaW9uOwEACmdldFZlcnNpb24BABQoKUxqYXZhL2xhbmcvU3RyaW5nOwgAEQEADlhlcmNlcy1KIDIuNy4wAQAKU291cmNlRmlsZQEADFZlcnNpb24uamF2YQAhAAEAAwAAAAAAAgABAAUABgABAAcAAAAvAAEAAQAAAAUqtwAIsQAAAAIACgAAAAYAAQAAAAYACwAAAAwAAQAAAAUADAANAAAACQAOAA8AAQAHAAAAIwABAAAAAAADEhCwAAAAAgAKAAAABgABAAAADwALAAAAAgAAAAEAEgAAAAIAEw==";


    /**
     * Metoda podmienia klasę org.apache.xerces.impl.Version, jeśli JVM jest zbudowane przez IBM.
     */
    public static void fixIBMRuntimeForIAIK() throws RuntimeException {
        // Every failure in the block, including the explicit null checks, is rewrapped by the
        // catch below into one RuntimeException with the original as its cause.
        if (SystemUtils.IS_JAVA_VENDOR_IBM) {
            try {
                logger.debug("Pobieranie SystemClassLoader'a");
                ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();

                if (systemClassLoader == null) {
                    throw new RuntimeException("systemClassLoader is null");
                }

                logger.debug("Pobieranie klasy ClassLoader");
                // Walks exactly three levels up from the loader's runtime class to reach
                // ClassLoader, so this depends on the class hierarchy of the running JVM's system
                // loader; a different depth makes the method lookups below fail.
                Class<?> classLoaderClass = systemClassLoader.getClass().getSuperclass().getSuperclass().getSuperclass();

                if (classLoaderClass == null) {
                    throw new RuntimeException("classLoaderClass is null");
                }

                logger.debug("Pobieranie metody ClassLoader.getDefaultProtectionDomain()");
                // getDeclaredMethod only finds methods declared on that exact class, which is why
                // the walk above must land on ClassLoader itself.
                Method getDefaultProtectionDomainMethod = classLoaderClass.getDeclaredMethod("getDefaultProtectionDomain", (Class[]) null);
                // Needed because the method is not public; without it, invoke throws
                // IllegalAccessException.
                getDefaultProtectionDomainMethod.setAccessible(true);

                logger.debug("Pobieranie obiektu ProtectionDomain");
                ProtectionDomain protectionDomain = (ProtectionDomain) getDefaultProtectionDomainMethod.invoke(systemClassLoader, (Object[]) null);

                if (protectionDomain == null) {
                    throw new RuntimeException("protectionDomain is null");
                }

                logger.debug("Pobieranie metody defineClass");
                // Selects the ByteBuffer overload of defineClass, which is why the decoded array
                // is wrapped in a buffer below rather than passed with an offset and length.
                Method defineClassMethod = classLoaderClass.getDeclaredMethod("defineClass", String.class, ByteBuffer.class, ProtectionDomain.class);
                if (defineClassMethod == null) {
                    throw new RuntimeException("defineClassMethod is null");
                }

                defineClassMethod.setAccessible(true);


                byte[] decodedClassData = Base64.decode(encodedClassData);
                ByteBuffer classData = ByteBuffer.wrap(decodedClassData);

                logger.debug("Podmienianie klasy org.apache.xerces.impl.Version");
                // Invoked on the system loader, so the new class belongs to it and carries that
                // loader's default protection domain.
                defineClassMethod.invoke(systemClassLoader, "org.apache.xerces.impl.Version", classData, protectionDomain);
            } catch (Exception ex) {
                throw new RuntimeException("Nie udało się zamienić implementacji klasy org.apache.xerces.impl.Version", ex);
            }
        }
    }

    /**
     * Delegates to fixIBMRuntimeForIAIK, so it throws the same RuntimeException on failure.
     */
    public static void installAllFixes() {
        VMRuntime.fixIBMRuntimeForIAIK();
    }

}
