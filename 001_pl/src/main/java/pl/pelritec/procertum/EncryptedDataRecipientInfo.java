package pl.pelritec.procertum;

import java.security.cert.X509Certificate;

/** Jeden odbiorca zaszyfrowanej koperty. */
public class EncryptedDataRecipientInfo {

    private final X509Certificate certificate;

    /** @param certificate certyfikat odbiorcy albo null, gdy koperta podaje tylko wystawcę i numer seryjny */
    public EncryptedDataRecipientInfo(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getX509Certificate() {
        return certificate;
    }
}
