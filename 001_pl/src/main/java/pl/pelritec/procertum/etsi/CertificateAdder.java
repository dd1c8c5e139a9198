/*
 * Chooses which certificates go into a CMS SignedData, based on the signer rules of a signature
 * policy, and adds them. addCertificates reads the certInfoReq of the mandated certificate info
 * and falls back to the signer certificate alone when that requirement cannot be reached.
 * signerRules walks from the policy down to the signer rules and returns null as soon as any link
 * is missing. For a full path, the path is taken from the shared certificate store manager.
 */
package pl.pelritec.procertum.etsi;

import iaik.cms.SignedDataStream;
import iaik.x509.X509Certificate;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerRules;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;

/**
 * Dodaje do SignedData certyfikaty wymagane przez politykę podpisu (MandatedCertificateInfo):
 * none - żadnego, signerOnly (także przy braku wymagania) - certyfikat podpisującego, fullPath -
 * całą ścieżkę certyfikacji. Certyfikaty już obecne w SignedData pozostają.
 */
final class CertificateAdder {

    private static final Logger logger = LogManager.getLogger(CertificateAdder.class);

    private CertificateAdder() {
    }

    static void addCertificates(SignedDataStream sds, X509Certificate signer, SignaturePolicy policy) throws CertificateEncodingException, PKIException {
        // This default also applies when the policy is null, so a signature without a policy still
        // carries the signer certificate.
        int requirement = CertInfoReq.SIGNER_ONLY;
        SignerRules rules = signerRules(policy);
        if (rules != null && rules.getMandatedCertificateInfo() != null) {
            requirement = rules.getMandatedCertificateInfo().getCertInfoReq();
        }
        logger.debug("Wymaganie polityki co do certyfikatów w podpisie: {}", requirement);
        // NONE returns before sds is touched, so nothing is added.
        if (requirement == CertInfoReq.NONE) {
            return;
        }
        if (requirement == CertInfoReq.FULL_PATH) {
            // The path comes from the store manager singleton, and whatever that call throws
            // propagates to the caller.
            CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(signer);
            sds.addCertificates(path.toArray(new Certificate[0]));
        } else {
            // Any value other than NONE and FULL_PATH, including SIGNER_ONLY, ends here and adds
            // just the signer certificate.
            sds.addCertificates(new Certificate[] { signer });
        }
    }

    /** Reguły podpisującego z polityki lub null, gdy ich brak. */
    static SignerRules signerRules(SignaturePolicy policy) {
        // Each step yields null on a missing link, so the chain never dereferences null. A
        // non-null policy is wrapped in ETSIPolicyInfo to reach its common rules.
        CommonRules common = policy == null ? null : new ETSIPolicyInfo(policy).getCommonRules();
        SignerAndVerifierRules rules = common == null ? null : common.getSignerAndVerifierRules();
        return rules == null ? null : rules.getSignerRules();
    }
}
