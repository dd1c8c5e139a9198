package pl.pelritec.procertum;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/** Opis jednego podpisu (lub kontrasygnaty) pokazywany w interfejsie użytkownika. */
public interface SignatureInfo {

    String getId();

    X509Certificate getCertificate();

    Date getSigningTime();

    String getSignatureAlgorithm();

    String getContentFileName();

    List<SignatureInfo> getCounterSignatures();

    List<SignedDataReference> getSignedDataReferences();

    /** Pierwszy znacznik czasu podpisu (zakodowany) albo null. */
    byte[] getFirstTimeStamp();

    List<byte[]> getSignatureTimeStamps();

    List<byte[]> getArchiveTimeStamps();

    List<byte[]> getOCSPValues();

    List<Integer> getAnnotations();
}
