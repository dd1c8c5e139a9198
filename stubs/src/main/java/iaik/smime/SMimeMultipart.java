// Stands in for iaik.smime.SMimeMultipart of the IAIK S/MIME library (written from the project's
// callers).
package iaik.smime;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * A multipart (multipart/mixed unless read from a data source) of an S/MIME message.
 */
public class SMimeMultipart extends MimeMultipart {

    public SMimeMultipart() {
    }

    public SMimeMultipart(DataSource ds) throws MessagingException {
        super(ds);
    }
}
