package pl.pelritec.procertum.util.cert;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.exception.PKIException;

/** Przeznaczenie certyfikatu odczytane z jego rozszerzeń. */
public final class CertificateUsage {

    /** Polityki certyfikatów kwalifikowanych (ETSI EN 319 411-2, ETSI TS 101 456). */
    private static final Set<String> QUALIFIED_POLICIES = Set.of(
            "0.4.0.194112.1.0", // QCP-n
            "0.4.0.194112.1.1", // QCP-l
            "0.4.0.194112.1.2", // QCP-n-qscd
            "0.4.0.194112.1.3", // QCP-l-qscd
            "0.4.0.1456.1.1",   // QCP+
            "0.4.0.1456.1.2");  // QCP

    private static final int KU_DIGITAL_SIGNATURE = 0;
    private static final int KU_NON_REPUDIATION = 1;

    private CertificateUsage() {
    }

    /**
     * Certyfikat kwalifikowany: deklaracja QcCompliance w rozszerzeniu qcStatements albo
     * polityka certyfikatu kwalifikowanego.
     *
     * @throws CertificateException gdy rozszerzenie qcStatements jest niepoprawnie zakodowane
     */
    public static boolean isQualified(X509Certificate cert) throws CertificateException {
        byte[] ext = cert.getExtensionValue(Extension.qCStatements.getId());
        if (ext != null) {
            try {
                ASN1Sequence statements = ASN1Sequence.getInstance(ASN1OctetString.getInstance(ext).getOctets());
                for (int i = 0; i < statements.size(); i++) {
                    QCStatement st = QCStatement.getInstance(statements.getObjectAt(i));
                    if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.equals(st.getStatementId())) {
                        return true;
                    }
                }
            } catch (IllegalArgumentException e) {
                throw new CertificateParsingException("qcStatements", e);
            }
        }
        List<String> policies;
        try {
            policies = Certs.getPoliciesOID(cert);
        } catch (IllegalArgumentException e) {
            throw new CertificateParsingException("certificatePolicies", e);
        }
        return policies != null && policies.stream().anyMatch(QUALIFIED_POLICIES::contains);
    }

    /**
     * Certyfikat do podpisu: bez rozszerzenia keyUsage albo z bitem digitalSignature lub
     * nonRepudiation.
     *
     * @throws PKIException gdy certyfikat ma nieobsługiwane rozszerzenie krytyczne
     */
    public static boolean isForDigitalSignature(X509Certificate cert) throws CertificateException, PKIException {
        CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage == null || keyUsage[KU_DIGITAL_SIGNATURE] || keyUsage[KU_NON_REPUDIATION];
    }

    /** Certyfikat urzędu znacznika czasu (rozszerzone użycie klucza id-kp-timeStamping). */
    public static boolean isForTimeStamping(X509Certificate cert) {
        return hasExtendedKeyUsage(cert, KeyPurposeId.id_kp_timeStamping.getId());
    }

    /** Certyfikat serwera OCSP (rozszerzone użycie klucza id-kp-OCSPSigning). */
    public static boolean isOCSP(X509Certificate cert) {
        return hasExtendedKeyUsage(cert, KeyPurposeId.id_kp_OCSPSigning.getId());
    }

    private static boolean hasExtendedKeyUsage(X509Certificate cert, String oid) {
        try {
            List<String> eku = cert.getExtendedKeyUsage();
            return eku != null && eku.contains(oid);
        } catch (CertificateParsingException e) {
            return false;
        }
    }
}
