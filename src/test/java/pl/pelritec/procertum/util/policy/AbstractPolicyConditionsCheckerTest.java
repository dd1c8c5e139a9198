/*
 * Checks AbstractPolicyConditionsChecker against a signature policy loaded from the
 * policy/cades.spol resource, and PolicyInfoUtil's revocation-requirement rules against an
 * XMLSignaturePolicy built from an inline document. Every test makes its own checker or policy, so
 * nothing carries over between tests. Failed checks surface as SignaturePolicyConditionsException,
 * and the tests compare its error code.
 */
package pl.pelritec.procertum.util.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.Test;

import iaik.asn1.ObjectID;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.x509.EnuRevReq;

class AbstractPolicyConditionsCheckerTest {

    private static final ObjectID SHA256 = new ObjectID("2.16.840.1.101.3.4.2.1");
    private static final ObjectID SHA1 = new ObjectID("1.3.14.3.2.26");
    private static final ObjectID SHA256_WITH_RSA = new ObjectID("1.2.840.113549.1.1.11");

    /**
     * The policy is parsed from the stream before try-with-resources closes it; a missing resource
     * means getResourceAsStream returns null and SignaturePolicy receives no data.
     */
    private static AbstractPolicyConditionsChecker checker() throws Exception {
        try (InputStream in = AbstractPolicyConditionsCheckerTest.class.getClassLoader().getResourceAsStream("policy/cades.spol")) {
            return new AbstractPolicyConditionsChecker(new ETSIPolicyInfo(new SignaturePolicy(in)), false);
        }
    }

    /**
     * A fresh key of the requested size; only the public half is returned because the checker is
     * given just a public key to judge.
     */
    private static PublicKey rsa(int bits) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(bits);
        return kpg.generateKeyPair().getPublic();
    }

    /** The policy admits SHA-256 with RSA from 2048 bits: a 1024-bit key or a SHA-1 digest breaks it. */
    @Test
    void algorithmAndKeyLength() throws Exception {
        AbstractPolicyConditionsChecker checker = checker();
        // A passing check returns normally; only a violation throws.
        checker.checkSignerAlgorithms(SHA256, SHA256_WITH_RSA, rsa(2048));

        SignaturePolicyConditionsException shortKey = assertThrows(SignaturePolicyConditionsException.class,
                () -> checker.checkSignerAlgorithms(SHA256, SHA256_WITH_RSA, rsa(1024)));
        assertEquals(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, shortKey.getErrorCode());
        SignaturePolicyConditionsException sha1 = assertThrows(SignaturePolicyConditionsException.class,
                () -> checker.checkSignerAlgorithms(SHA1, SHA256_WITH_RSA, null));
        assertEquals(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, sha1.getErrorCode());
    }

    /** The policy applies from 2025-01-01: a signature made before that breaks it. */
    @Test
    void signingPeriod() throws Exception {
        AbstractPolicyConditionsChecker checker = checker();
        // The current time falls inside the signing period, so this returns normally; one second
        // before the start of the period fails.
        checker.checkSigningPeriod(new Date());
        SignaturePolicyConditionsException e = assertThrows(SignaturePolicyConditionsException.class,
                () -> checker.checkSigningPeriod(Date.from(Instant.parse("2024-12-31T23:59:59Z"))));
        assertEquals(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_SIGNING_PERIOD_VIOLATED, e.getErrorCode());
    }

    /** Revocation requirements: the policy's value, except strict checking raises noCheck and other, and fills gaps. */
    @Test
    void applicableRevocationRequirements() throws Exception {
        // Minimal policy: the only revocation values are in the time-stamp trust condition,
        // noCheck for the end certificate and other for CA certificates, while CommitmentRules is
        // empty and no signer requirements are given.
        String xml = "<SignaturePolicy><SignPolicyInfo><SignPolicyIdentifier>1.2.3</SignPolicyIdentifier>"
                + "<DateOfIssue>2025-01-01T00:00:00Z</DateOfIssue><PolicyIssuerName>CN=T</PolicyIssuerName>"
                + "<FieldOfApplication>T</FieldOfApplication><SignatureValidationPolicy>"
                + "<SigningPeriod><NotBefore>2025-01-01T00:00:00Z</NotBefore></SigningPeriod><CommonRules>"
                + "<TimestampTrustCondition><TTSRevReq><EndCertRevReq>noCheck</EndCertRevReq><CACerts>other</CACerts></TTSRevReq>"
                + "</TimestampTrustCondition></CommonRules><CommitmentRules/></SignatureValidationPolicy></SignPolicyInfo></SignaturePolicy>";
        PolicyInfo info = new XMLSignaturePolicy(xml.getBytes(StandardCharsets.UTF_8));

        // The boolean selects strict checking: without it the TSA end certificate keeps noCheck,
        // with it that rises to eitherCheck.
        assertEquals(EnuRevReq.noCheck, PolicyInfoUtil.getApplicableEndEnuRevReqTTS(info, false));
        assertEquals(EnuRevReq.eitherCheck, PolicyInfoUtil.getApplicableEndEnuRevReqTTS(info, true));
        // For CA certificates, other becomes eitherCheck even without strict checking.
        assertEquals(EnuRevReq.eitherCheck, PolicyInfoUtil.getApplicableCAEnuRevReqTTS(info, false));
        // The signer requirements are absent from the document, so both values are filled in:
        // noCheck for the end certificate without strict checking, eitherCheck for CA certificates
        // with it.
        assertEquals(EnuRevReq.noCheck, PolicyInfoUtil.getApplicableEndEnuRevReqSigner(info, false));
        assertEquals(EnuRevReq.eitherCheck, PolicyInfoUtil.getApplicableCAEnuRevReqSigner(info, true));
    }
}
