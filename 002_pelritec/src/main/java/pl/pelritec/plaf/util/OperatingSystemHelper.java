package pl.pelritec.plaf.util;

/**
 * Facts about the running platform that the look and feel asks for.
 */
public final class OperatingSystemHelper {

    private OperatingSystemHelper() {
    }

    /**
     * The Java specification version as a number: "1.8" gives 1.8, "17" gives 17.0. An unreadable
     * version counts as 0.
     */
    public static double getJavaVersion() {
        String version = System.getProperty("java.specification.version", "0");
        try {
            return Double.parseDouble(version);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True when the operating system name starts with "Mac" (macOS, Mac OS X).
     */
    public static boolean isMac() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
