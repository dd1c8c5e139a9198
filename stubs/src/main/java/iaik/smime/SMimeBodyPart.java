// Stands in for iaik.smime.SMimeBodyPart of the IAIK S/MIME library (written from the project's
// callers).
package iaik.smime;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * A MIME body part of an S/MIME message.
 */
public class SMimeBodyPart extends MimeBodyPart {

    /** Sets the Content-Type and transfer encoding headers from the content, as saving would. */
    void prepare() throws MessagingException {
        updateHeaders();
    }
}
