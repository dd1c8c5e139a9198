// Stands in for iaik.smime.SharedFileInputStream of the IAIK S/MIME library (written from the
// project's callers).
package iaik.smime;

import java.io.File;
import java.io.IOException;

/**
 * A file stream whose parts JavaMail can share when it parses a message from it.
 */
public class SharedFileInputStream extends javax.mail.util.SharedFileInputStream {

    public SharedFileInputStream(File f) throws IOException {
        super(f);
    }
}
