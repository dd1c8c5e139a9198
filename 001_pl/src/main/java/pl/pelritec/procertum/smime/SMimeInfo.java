/*
 * A mutable bean that is filled with the From and recipient addresses, the subject and the signer
 * certificates of a signed message. The address arrays and the subject start as null. The signer
 * list starts empty and is final, so it is filled in place.
 */
package pl.pelritec.procertum.smime;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;

/** Informacje o podpisanej wiadomości S/MIME. */
public class SMimeInfo {

    private Address[] from;
    private Address[] recipients;
    private String subject;
    private final List<X509Certificate> signers = new ArrayList<>();

    public Address[] getFrom() {
        return from;
    }

    /**
     * Stores the array reference as given; null is accepted and is also the initial value.
     */
    public void setFrom(Address[] from) {
        this.from = from;
    }

    public Address[] getRecipients() {
        return recipients;
    }

    public void setRecipients(Address[] recipients) {
        this.recipients = recipients;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** Certyfikaty podpisujących (lista modyfikowalna). */
    public List<X509Certificate> getSigners() {
        return signers;
    }
}
