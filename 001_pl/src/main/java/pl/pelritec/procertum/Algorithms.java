/*
 * Decides whether an algorithm identifier is accepted. checkSupportedAlgorithm trims the input and
 * returns if either fixed set holds it. Otherwise it throws a PKIException, choosing the code from
 * the fragment after '#': names mentioning rsa, dsa or hmac get the signature code, and everything
 * else gets the digest code.
 */
package pl.pelritec.procertum;

import java.util.Set;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Lista algorytmów akceptowanych przy weryfikacji podpisów: algorytmy skrótu (OID dla CMS,
 * URI dla XML-DSig) oraz algorytmy podpisu (URI dla XML-DSig). Słabe algorytmy (MD2, MD5)
 * i algorytmy nieznane są odrzucane.
 */
public final class Algorithms {

    /**
     * One set holds both the dotted OIDs used by CMS and the URIs used by XML-DSig, so one lookup
     * serves both formats; an identifier must match exactly.
     */
    private static final Set<String> DIGEST_ALGORITHMS = Set.of(
            // OID
            "1.3.14.3.2.26",            // SHA-1
            "2.16.840.1.101.3.4.2.4",   // SHA-224
            "2.16.840.1.101.3.4.2.1",   // SHA-256
            "2.16.840.1.101.3.4.2.2",   // SHA-384
            "2.16.840.1.101.3.4.2.3",   // SHA-512
            "2.16.840.1.101.3.4.2.8",   // SHA3-256
            "2.16.840.1.101.3.4.2.9",   // SHA3-384
            "2.16.840.1.101.3.4.2.10",  // SHA3-512
            // URI
            "http://www.w3.org/2000/09/xmldsig#sha1",
            "http://www.w3.org/2001/04/xmldsig-more#sha224",
            "http://www.w3.org/2001/04/xmlenc#sha256",
            "http://www.w3.org/2001/04/xmldsig-more#sha384",
            "http://www.w3.org/2001/04/xmlenc#sha512",
            "http://www.w3.org/2007/05/xmldsig-more#sha3-256",
            "http://www.w3.org/2007/05/xmldsig-more#sha3-384",
            "http://www.w3.org/2007/05/xmldsig-more#sha3-512");

    /**
     * Only URIs appear here, so a signature algorithm given as an OID is not accepted through this
     * set.
     */
    private static final Set<String> SIGNATURE_ALGORITHMS = Set.of(
            "http://www.w3.org/2000/09/xmldsig#rsa-sha1",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
            "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1",
            "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1",
            "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");

    private Algorithms() {
    }

    /**
     * Sprawdza, czy algorytm (OID lub URI) jest obsługiwany.
     *
     * @throws PKIException {@link PKIErrorCode#UNSUPPORTED_SIGNATURE_ALGORITHM} dla nieobsługiwanego
     *         URI algorytmu podpisu, {@link PKIErrorCode#UNSUPPORTED_DIGEST_ALGORITHM} w pozostałych przypadkach
     */
    public static void checkSupportedAlgorithm(String algorithm) throws PKIException {
        // Null is reported with the digest error code and the message "null" instead of failing
        // later with a NullPointerException.
        if (algorithm == null) {
            throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, "null");
        }
        // Trimming lets an identifier with surrounding whitespace still match, and the trimmed
        // form is what appears in error messages.
        String alg = algorithm.trim();
        if (DIGEST_ALGORITHMS.contains(alg) || SIGNATURE_ALGORITHMS.contains(alg)) {
            return;
        }
        // For a URI this is the part after '#', e.g. "...#ecdsa-ripemd160" gives
        // "ecdsa-ripemd160". An OID has no '#', so indexOf returns -1 and the whole string is
        // kept.
        String name = alg.substring(alg.indexOf('#') + 1).toLowerCase();
        // "ecdsa" contains "dsa", so ECDSA names land here too: "ecdsa-ripemd160" raises
        // UNSUPPORTED_SIGNATURE_ALGORITHM, while "md5" falls through to the digest code.
        if (name.contains("rsa") || name.contains("dsa") || name.contains("hmac")) {
            throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, alg);
        }
        throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, alg);
    }
}
