package pl.pelritec.procertum.ocsp;

/** Status certyfikatu według odpowiedzi OCSP. */
public enum CertStatus {
    /** Certyfikat poprawny. */
    GOOD,
    /** Certyfikat odwołany. */
    REVOKED,
    /** Serwer nie ma informacji o certyfikacie. */
    UNKNOWN
}
