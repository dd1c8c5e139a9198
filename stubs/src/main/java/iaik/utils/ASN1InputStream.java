// Stands in for iaik.utils.ASN1InputStream of the IAIK utility library (written from the project's callers).
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream of ASN.1 encoded data; the reader that gets it parses the bytes itself.
 */
public class ASN1InputStream extends FilterInputStream {

    public ASN1InputStream(InputStream in) {
        super(in);
    }
}
