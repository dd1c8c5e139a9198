/*
 * Opens the user's mail client through a native call, passing a subject, a body and file
 * attachments. The one-argument mail builds a default subject and body from bundle prefixes and
 * the attachment file names, then hands off to the three-argument mail. That overload turns nulls
 * into empty values, rejects relative paths, converts everything to wide strings and calls
 * NativeUtils. isSupported is true only on Windows, and mail does not check it itself.
 */
package pl.pelritec.swing.system;

import com.sun.jna.WString;

import java.io.File;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.swing.system.mappings.NativeUtils;

public class MailSender {

    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/system/Bundle");
    private static final Logger log = LogManager.getLogger(MailSender.class);

    /**
     * Metoda pozwala na sprawdzenie czy mechanizm jest wspierany w danym systemie
     * @return <code>true</code> jeśli system operacyjny jest wspierany
     **/
    public boolean isSupported() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return true;
        }
        return false;
    }

    /**
     * Uruchomienie klienta pocztowego z domyślnym tematem i treścią zawierającymi nazwy załączników
     * @param attachments ścieżki plików załączników
     */
    public void mail(String[] attachments) {
        // The subject is the bundle prefix, a space, then each bare file name followed by a space.
        // For {C:\d\a.pdf, C:\d\b.xml} this gives "<prefix> a.pdf b.xml ", and the overload's
        // trimming removes the trailing space. The array must be non-null here because it is
        // iterated directly.
        StringBuilder subject = new StringBuilder(bundle.getString("MailSender.subject"));
        subject.append(" ");
        for (String file : attachments) {
            subject.append(new File(file).getName()).append(" ");
        }

        // The body puts the prefix on its own line, then one file name per line, using the
        // platform line separator.
        StringBuilder note = new StringBuilder(bundle.getString("MailSender.note"));
        note.append(SystemUtils.LINE_SEPARATOR);
        for (String file : attachments) {
            note.append(new File(file).getName()).append(SystemUtils.LINE_SEPARATOR);
        }

        mail(subject.toString(), note.toString(), attachments);
    }

    /**
     * Uruchomienie klienta pocztowego
     *
     * @param subject     temat wiadomości
     * @param note        treść wiadomości
     * @param attachments ścieżki plików załączników
     */
    public void mail(String subject, String note, String[] attachments) {
        // A null array is treated as no attachments, so the native call still gets a zero-length
        // array and a count of 0.
        if (attachments == null) {
            attachments = new String[0];
        }
        subject = StringUtils.trimToEmpty(subject);
        note = StringUtils.trimToEmpty(note);

        // This runs before any native work, so a relative path fails with IllegalArgumentException
        // and no mail client opens.
        checkAttachments(attachments);

        WString[] wAttachments = new WString[attachments.length];
        for (int i = 0; i < wAttachments.length; i++) {
            wAttachments[i] = new WString(attachments[i]);
        }

        int result = NativeUtils.INSTANCE.SendEmail(new WString(subject), new WString(note), wAttachments,
                attachments.length);

        // A non-zero native result is only logged, and the caller gets no exception or return
        // value that signals the failure.
        if (result != 0) {
            log.warn("Wystąpił błąd podczas wysyłania e-mail. Kod błędu {}", result);
        }

    }

    private void checkAttachments(String[] attachments) throws IllegalArgumentException {
        for (String filename : attachments) {
            File file = new File(filename);
            if (!file.isAbsolute()) {
                throw new IllegalArgumentException("Attachment must be absolute paths");
            }
        }
    }
}
