/*
 * A mutable bean that carries the sender, recipient, subject, body text, body content type and
 * attachments of a message to be built. Every field starts as null except the attachment list,
 * which starts empty.
 */
package pl.pelritec.procertum.smime;

import java.util.ArrayList;
import java.util.List;

/** Parametry tworzonej wiadomości S/MIME. */
public class SMimeGenerationParams {

    private String sender;
    private String recipient;
    private String subject;
    private String text;
    /** Typ treści tekstu; null oznacza text/plain. */
    private String contentType;
    /**
     * There is no setter, so this list is never replaced. Callers add attachments by changing the
     * list that getAttachments returns.
     */
    private List<Attachment> attachments = new ArrayList<>();

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }
}
