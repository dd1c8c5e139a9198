/*
 * Checks whether an issuer name recorded in a XAdES reference (a CertID for a certificate, a
 * CRLRef for a CRL) differs from the issuer of the actual certificate or CRL. Each method first
 * compares X500Principal objects. If the recorded name cannot be parsed as a distinguished name,
 * it compares strings instead, after passing the actual issuer's RFC 2253 name through the parser.
 * Both methods are static and share only the logger.
 */
package pl.fenteto.procertum.util;

import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.util.RFC2253NameParserUtil;

/**
 * Klasa do porównywania wystawców certyfikatów i list CRL.
 *
 */
public class IssuerComparator {
    protected static final Logger log = LogManager.getLogger(IssuerComparator.class);

    /**
     * Returns true only when the names are found to differ. A match by principal equality, or by
     * the string fallback, returns false.
     */
    public static boolean issuerIsDifferent(CertID certId, X509Certificate certificate) throws RFC2253NameParserException {
        String certIdIssuerName = certId.getIssuerSerial().getIssuerName();
        try {
            // X500Principal.equals compares canonical forms, so differences in case or spacing
            // that canonicalization removes do not count as a mismatch.
            if (certificate.getIssuerX500Principal().equals(new X500Principal(certIdIssuerName))) {
                return false;
            }
            log.debug("Nazwa wystawcy certyfikatu zawarta w elemencie atrybutu CompleteCertificateRefs jest inna niż nazwa wystawcy certyfikatu ze ścieżki");
            return true;
        } catch (IllegalArgumentException e) {
            // Reached when the recorded name is not a valid DN string. The actual issuer's name is
            // re-parsed and compared with the recorded string exactly, and a parser failure
            // propagates as RFC2253NameParserException.
            RFC2253NameParserUtil parser = new RFC2253NameParserUtil(certificate.getIssuerX500Principal().getName());
            if (!parser.parse().getName().equals(certIdIssuerName)) {
                log.debug("Nazwa wystawcy certyfikatu zawarta w elemencie atrybutu CompleteCertificateRefs jest inna niż nazwa wystawcy certyfikatu ze ścieżki");
                return true;
            }
        }

        return false;
    }

    /**
     * Same two-step comparison as the CertID variant, applied to the issuer of the encapsulated
     * CRL.
     */
    public static boolean issuerIsDifferent(CRLRef crlRef, EncapsulatedCRLValue crlValue) throws RFC2253NameParserException {
        String crlRefIssuerName = crlRef.getCRLIdentifier().getIssuer();
        try {
            if (crlValue.getCRL().getIssuerX500Principal().equals(new X500Principal(crlRefIssuerName))) {
                return false;
            }
            log.debug("Nazwa wystawcy certyfikatu zawarta w elemencie atrybutu CompleteCertificateRefs jest inna niż nazwa wystawcy certyfikatu ze ścieżki");
            return true;
        } catch (IllegalArgumentException e) {
            RFC2253NameParserUtil parser = new RFC2253NameParserUtil((crlValue.getCRL().getIssuerX500Principal().getName()));
            if (!parser.parse().getName().equals(crlRefIssuerName)) {
                log.debug("Nazwa wystawcy certyfikatu zawarta w elemencie atrybutu CompleteCertificateRefs jest inna niż nazwa wystawcy certyfikatu ze ścieżki");
                return true;
            }
        }

        return false;
    }
}
