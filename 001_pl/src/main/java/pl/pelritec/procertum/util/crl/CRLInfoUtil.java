/*
 * Builds a one-line log description of a CRL from its issuer name and its thisUpdate time.
 */
package pl.pelritec.procertum.util.crl;

import java.security.cert.X509CRL;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.time.DateFormatUtils;

/** Teksty opisujące listę CRL (do dzienników). */
public final class CRLInfoUtil {

    private CRLInfoUtil() {
    }

    /** Np. "CN=CA, C=PL (thisUpdate: 2024-01-31 12:00:00)". */
    public static String getIssuerAndThisUpdate(X509CRL crl) {
        // The issuer name is in RFC 2253 form; DateFormatUtils.format without a zone argument
        // renders the time in the default time zone.
        return crl.getIssuerX500Principal().getName(X500Principal.RFC2253)
                + " (thisUpdate: " + DateFormatUtils.format(crl.getThisUpdate(), "yyyy-MM-dd HH:mm:ss") + ")";
    }
}
