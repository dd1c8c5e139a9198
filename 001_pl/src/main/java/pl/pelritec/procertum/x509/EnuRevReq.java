package pl.pelritec.procertum.x509;

/**
 * Wymagania sprawdzania odwołania certyfikatu (RFC 3125, ETSI TR 102 272):
 * {@code EnuRevReq ::= ENUMERATED {clrCheck(0), ocspCheck(1), bothCheck(2), eitherCheck(3), noCheck(4), other(5)}}.
 */
public enum EnuRevReq {
    /** Sprawdzenie na liście CRL. */
    clrCheck,
    /** Sprawdzenie w usłudze OCSP. */
    ocspCheck,
    /** Sprawdzenie na liście CRL i w usłudze OCSP. */
    bothCheck,
    /** Sprawdzenie na liście CRL lub w usłudze OCSP. */
    eitherCheck,
    /** Bez sprawdzania odwołania. */
    noCheck,
    /** Inny sposób, określony poza polityką. */
    other;

    /** Wartość ASN.1 ENUMERATED. */
    public int getValue() {
        return ordinal();
    }
}
