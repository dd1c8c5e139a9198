// Stands in for iaik.apps.util.passphrase.Util of the IAIK demo utilities (written from the project's callers).
package iaik.apps.util.passphrase;

/**
 * Text helpers for messages.
 */
public class Util {

    private Util() {
    }

    /** Puts a multi-line string on one line: line breaks and runs of white space become one space. */
    public static String fixString(String s) {
        return s == null ? null : s.replaceAll("\\s+", " ").trim();
    }
}
