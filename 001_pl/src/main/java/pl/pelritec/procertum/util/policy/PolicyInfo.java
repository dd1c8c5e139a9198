package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;
import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SigningPeriod;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CMSAttrs;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;

/**
 * Wspólny widok polityki podpisu dla CAdES ({@link ETSIPolicyInfo}, polityka ASN.1) i XAdES
 * ({@link pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy}, polityka XML). Obie
 * postacie mają ten sam model reguł (RFC 3125); brak sekcji polityki oznacza brak wymagań.
 */
public abstract class PolicyInfo {

    /** Treść polityki. */
    public abstract SignPolicyInfo getSignPolicyInfo();

    /** Identyfikator polityki. */
    public ObjectID getSignPolicyIdentifier() {
        return getSignPolicyInfo().getSignPolicyIdentifier();
    }

    public SigningPeriod getSigningPeriod() {
        SignatureValidationPolicy svp = getSignPolicyInfo().getSignatureValidationPolicy();
        return svp == null ? null : svp.getSigningPeriod();
    }

    public CommonRules getCommonRules() {
        SignatureValidationPolicy svp = getSignPolicyInfo().getSignatureValidationPolicy();
        return svp == null ? null : svp.getCommonRules();
    }

    private SignerRules getSignerRules() {
        CommonRules rules = getCommonRules();
        SignerAndVerifierRules svr = rules == null ? null : rules.getSignerAndVerifierRules();
        return svr == null ? null : svr.getSignerRules();
    }

    /** Atrybuty (właściwości) podpisane wymagane przez politykę; pusta tablica, gdy brak wymagań. */
    public ObjectID[] getMandatedSignedAttr() {
        SignerRules sr = getSignerRules();
        return toArray(sr == null ? null : sr.getMandatedSignedAttr());
    }

    /** Atrybuty niepodpisane wymagane od podpisującego; pusta tablica, gdy brak wymagań. */
    public ObjectID[] getMandatedUnsignedAttr() {
        SignerRules sr = getSignerRules();
        return toArray(sr == null ? null : sr.getMandatedUnsignedAttr());
    }

    private static ObjectID[] toArray(CMSAttrs attrs) {
        return attrs == null ? new ObjectID[0] : attrs.getObjectsIDs().toArray(new ObjectID[0]);
    }

    /** Czy polityka wymaga atrybutu (właściwości) podpisanego o podanym identyfikatorze. */
    public boolean isSignedPropertyRequired(ObjectID oid) {
        for (ObjectID required : getMandatedSignedAttr()) {
            if (required.equals(oid)) {
                return true;
            }
        }
        return false;
    }

    /** Czy polityka wymaga od podpisującego atrybutu niepodpisanego (np. znacznika czasu podpisu). */
    public boolean isUnsignedPropertyRequired(ObjectID oid) {
        for (ObjectID required : getMandatedUnsignedAttr()) {
            if (required.equals(oid)) {
                return true;
            }
        }
        return false;
    }

    public AlgorithmConstraintSet getAlgorithmConstraintSet() {
        CommonRules rules = getCommonRules();
        return rules == null ? null : rules.getAlgorithmConstraintSet();
    }

    public TimestampTrustCondition getTimestampTrustCondition() {
        CommonRules rules = getCommonRules();
        return rules == null ? null : rules.getTimestampTrustCondition();
    }

    public SigningCertTrustCondition getSigningCertTrustCondition() {
        CommonRules rules = getCommonRules();
        return rules == null ? null : rules.getSigningCertTrustCondition();
    }

    /** Okres karencji dla danych o unieważnieniach; null, gdy polityka go nie określa. */
    public DeltaTime getCautionPeriodTTS() {
        TimestampTrustCondition ttc = getTimestampTrustCondition();
        return ttc == null ? null : ttc.getCautionPeriod();
    }

    /** Punkty zaufania dla urzędów znacznika czasu; null, gdy polityka ich nie określa. */
    public CertificateTrustTrees getTtsCertificateTrustTrees() {
        TimestampTrustCondition ttc = getTimestampTrustCondition();
        return ttc == null ? null : ttc.getTTSCertifcateTrustTrees();
    }

    /** Punkty zaufania dla podpisującego; null, gdy polityka ich nie określa. */
    public CertificateTrustTrees getSignerCertificateTrustTrees() {
        SigningCertTrustCondition sctc = getSigningCertTrustCondition();
        return sctc == null ? null : sctc.getSignerTrustTrees();
    }

    public CertRevReq getSignerRevReq() {
        SigningCertTrustCondition sctc = getSigningCertTrustCondition();
        return sctc == null ? null : sctc.getSignerRevReq();
    }

    public CertRevReq getTtsRevReq() {
        TimestampTrustCondition ttc = getTimestampTrustCondition();
        return ttc == null ? null : ttc.getTTSRevReq();
    }
}
