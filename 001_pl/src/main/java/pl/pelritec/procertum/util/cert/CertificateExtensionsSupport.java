package pl.pelritec.procertum.util.cert;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Set;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/** Sprawdzanie, czy biblioteka obsługuje rozszerzenia krytyczne certyfikatów. */
public final class CertificateExtensionsSupport {

    /** Rozszerzenia, które mogą być oznaczone jako krytyczne. */
    private static final Set<String> SUPPORTED_CRITICAL = Set.of(
            "2.5.29.9",   // subjectDirectoryAttributes
            "2.5.29.14",  // subjectKeyIdentifier
            "2.5.29.15",  // keyUsage
            "2.5.29.17",  // subjectAltName
            "2.5.29.18",  // issuerAltName
            "2.5.29.19",  // basicConstraints
            "2.5.29.30",  // nameConstraints
            "2.5.29.31",  // cRLDistributionPoints
            "2.5.29.32",  // certificatePolicies
            "2.5.29.33",  // policyMappings
            "2.5.29.35",  // authorityKeyIdentifier
            "2.5.29.36",  // policyConstraints
            "2.5.29.37",  // extKeyUsage
            "2.5.29.54",  // inhibitAnyPolicy
            "1.3.6.1.5.5.7.1.1",   // authorityInfoAccess
            "1.3.6.1.5.5.7.1.3",   // qcStatements
            "1.3.6.1.5.5.7.48.1.5", // id-pkix-ocsp-nocheck
            "1.3.6.1.4.1.311.21.7",  // certificateTemplate (Microsoft)
            "1.3.6.1.4.1.311.21.10"); // applicationPolicies (Microsoft)

    private CertificateExtensionsSupport() {
    }

    /**
     * @throws PKIException {@link PKIErrorCode#CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION},
     *         gdy certyfikat ma rozszerzenie krytyczne spoza obsługiwanych
     */
    public static void checkUnsupportedCriticalExceptions(X509Certificate cert) throws PKIException {
        Set<String> critical = cert.getCriticalExtensionOIDs();
        if (critical == null) {
            return;
        }
        for (String oid : critical) {
            if (!SUPPORTED_CRITICAL.contains(oid)) {
                throw new PKIException(PKIErrorCode.CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert), oid);
            }
        }
    }

    /** Sprawdza każdy certyfikat ścieżki certyfikacji. */
    public static void checkUnsupportedCriticalExtensions(Collection<?> path) throws PKIException {
        for (Object cert : path) {
            checkUnsupportedCriticalExceptions((X509Certificate) cert);
        }
    }
}
