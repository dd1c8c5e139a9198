package pl.pelritec.procertum.util.policy;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import iaik.asn1.ObjectID;
import pl.pelritec.pki.electronicsignaturepolicies.SigningPeriod;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgAndLength;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * Sprawdza warunki polityki podpisu wspólne dla CAdES i XAdES: okres stosowania polityki,
 * ograniczenia algorytmów i długości kluczy, wymagane atrybuty podpisane oraz punkty zaufania
 * dla podpisującego i urzędu znacznika czasu. Każde naruszenie kończy się
 * {@link SignaturePolicyConditionsException}; sekcja, której polityka nie zawiera, nie stawia
 * wymagań.
 */
public class AbstractPolicyConditionsChecker {

    private static final Logger logger = LogManager.getLogger(AbstractPolicyConditionsChecker.class);

    private final PolicyInfo policyInfo;
    private final boolean calculatePath;

    /**
     * @param policyInfo polityka podpisu
     * @param isCalculatePath true - ścieżka certyfikacji sprawdzanego certyfikatu jest budowana
     *        z magazynu certyfikatów i jej korzeń porównywany z punktami zaufania; false -
     *        certyfikat musi być punktem zaufania lub być przez niego bezpośrednio wystawiony
     */
    public AbstractPolicyConditionsChecker(PolicyInfo policyInfo, boolean isCalculatePath) {
        if (policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' mustn't be null");
        }
        this.policyInfo = policyInfo;
        this.calculatePath = isCalculatePath;
    }

    /** Czas podpisu musi mieścić się w okresie stosowania polityki (SigningPeriod). */
    public void checkSigningPeriod(Date signingTime) throws SignaturePolicyConditionsException {
        SigningPeriod period = policyInfo.getSigningPeriod();
        if (period == null || period.contains(signingTime)) {
            return;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_SIGNING_PERIOD_VIOLATED,
                f.format(signingTime), f.format(period.getNotBefore()),
                period.getNotAfter() == null ? "-" : f.format(period.getNotAfter()));
    }

    /**
     * Algorytmy podpisującego: skrót i algorytm podpisu muszą być wymienione w
     * SignerAlgorithmConstraints, a klucz mieć co najmniej minimalną długość podaną dla
     * algorytmu podpisu.
     */
    public void checkSignerAlgorithms(ObjectID digestAlgorithm, ObjectID signatureAlgorithm, PublicKey key)
            throws SignaturePolicyConditionsException {
        AlgorithmConstraintSet set = policyInfo.getAlgorithmConstraintSet();
        if (set != null) {
            checkAlgorithms(set.getSignerAlgorithmConstraints(), digestAlgorithm, signatureAlgorithm, key);
        }
    }

    /** Jak {@link #checkSignerAlgorithms}, dla ograniczeń urzędu znacznika czasu (TSACertAlgorithmConstraints). */
    public void checkTsaAlgorithms(ObjectID digestAlgorithm, ObjectID signatureAlgorithm, PublicKey key)
            throws SignaturePolicyConditionsException {
        AlgorithmConstraintSet set = policyInfo.getAlgorithmConstraintSet();
        if (set != null) {
            checkAlgorithms(set.getTSACertAlgorithmConstraints(), digestAlgorithm, signatureAlgorithm, key);
        }
    }

    private static void checkAlgorithms(AlgorithmConstraints constraints, ObjectID digestAlgorithm,
            ObjectID signatureAlgorithm, PublicKey key) throws SignaturePolicyConditionsException {
        if (constraints == null) {
            return;
        }
        if (digestAlgorithm != null && constraints.find(digestAlgorithm) == null) {
            throw new SignaturePolicyConditionsException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, digestAlgorithm.toString());
        }
        if (signatureAlgorithm == null) {
            return;
        }
        AlgAndLength algAndLength = constraints.find(signatureAlgorithm);
        if (algAndLength == null) {
            throw new SignaturePolicyConditionsException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, signatureAlgorithm.toString());
        }
        if (algAndLength.getMinKeyLength() != null && key != null) {
            int length = keyLength(key);
            if (length < algAndLength.getMinKeyLength().intValue()) {
                throw new SignaturePolicyConditionsException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM,
                        key.getAlgorithm() + " " + length + "b");
            }
        }
    }

    /** Długość klucza w bitach: moduł RSA, rozmiar ciała krzywej EC, parametr p DSA. */
    static int keyLength(PublicKey key) throws SignaturePolicyConditionsException {
        if (key instanceof RSAPublicKey) {
            return ((RSAPublicKey) key).getModulus().bitLength();
        } else if (key instanceof ECPublicKey) {
            return ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize();
        } else if (key instanceof DSAPublicKey) {
            return ((DSAPublicKey) key).getParams().getP().bitLength();
        }
        throw new SignaturePolicyConditionsException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, key.getAlgorithm());
    }

    /** Każdy atrybut podpisany wymagany przez politykę musi być wśród obecnych w podpisie. */
    public void checkMandatedSignedAttributes(Collection<ObjectID> presentAttributes)
            throws SignaturePolicyConditionsException {
        for (ObjectID required : policyInfo.getMandatedSignedAttr()) {
            if (!presentAttributes.contains(required)) {
                throw new SignaturePolicyConditionsException(
                        PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, required.toString());
            }
        }
    }

    /** Certyfikat urzędu znacznika czasu musi prowadzić do jednego z punktów zaufania TTS polityki. */
    public void checkTtsCertificateTrustTrees(X509Certificate tsaCertificate) throws SignaturePolicyConditionsException {
        if (!isTrusted(policyInfo.getTtsCertificateTrustTrees(), tsaCertificate)) {
            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_IS_NOT_TRUSTED,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(tsaCertificate));
        }
    }

    /** Certyfikat podpisującego musi prowadzić do jednego z punktów zaufania podpisującego. */
    public void checkSignerCertificateTrustTrees(X509Certificate signerCertificate) throws SignaturePolicyConditionsException {
        if (!isTrusted(policyInfo.getSignerCertificateTrustTrees(), signerCertificate)) {
            throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(signerCertificate));
        }
    }

    private boolean isTrusted(CertificateTrustTrees trees, X509Certificate cert) {
        if (trees == null || trees.getCertificateTrustPoints().isEmpty()) {
            return true;
        }
        List<? extends X509Certificate> path = calculatePath ? buildPath(cert) : List.of(cert);
        X509Certificate last = path.get(path.size() - 1);
        for (CertificateTrustPoint point : trees.getCertificateTrustPoints()) {
            X509Certificate anchor = point.getTrustPoint();
            if (path.contains(anchor) || isIssuedBy(last, anchor)) {
                return true;
            }
        }
        logger.debug("Certyfikat {} nie prowadzi do punktu zaufania polityki", cert.getSubjectX500Principal());
        return false;
    }

    private static boolean isIssuedBy(X509Certificate cert, X509Certificate issuer) {
        if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Ścieżka certyfikacji od certyfikatu do korzenia, z magazynu certyfikatów; gdy nie da się
     * jej zbudować - sam certyfikat (musi wtedy być punktem zaufania lub przez niego wystawiony).
     */
    private static List<? extends X509Certificate> buildPath(X509Certificate cert) {
        try {
            return UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert).getPath();
        } catch (PKIException e) {
            logger.debug("Nie zbudowano ścieżki certyfikacji dla {}: {}", cert.getSubjectX500Principal(), e.getMessage());
            return List.of(cert);
        }
    }
}
