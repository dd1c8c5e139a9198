package pl.pelritec.pki.electronicsignaturepolicies;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.junit.jupiter.api.Test;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRule;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.SelectedCommitmentTypes;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerRules;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;

class SignaturePolicyTest {

    private static final ObjectID SHA256_WITH_RSA = new ObjectID("1.2.840.113549.1.1.11");

    private static InputStream resource(String name) {
        return SignaturePolicyTest.class.getClassLoader().getResourceAsStream(name);
    }

    /** The shipped CAdES policy decodes from DER and its rules read back as written. */
    @Test
    void shippedDerPolicyReadsItsRules() throws Exception {
        SignaturePolicy policy;
        try (InputStream in = resource("policy/cades_t.spol")) {
            policy = new SignaturePolicy(in);
        }
        assertArrayEquals(ASN1OctetString.getInstance(ASN1Sequence.getInstance(policy.getEncoded()).getObjectAt(2)).getOctets(),
                policy.calculateSignPolicyHash("SHA-256"));

        CommonRules rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules();
        SignerRules signer = rules.getSignerAndVerifierRules().getSignerRules();
        assertNull(signer.getExternalSignedData());
        assertTrue(signer.getMandatedSignedAttr().getObjectsIDs().contains(ObjectID.signingTime));
        assertEquals(ObjectID.timeStampToken, signer.getMandatedUnsignedAttr().getObjectsIDs().get(0));
        assertEquals(1, signer.getMandatedCertificateRef().getCertRefReq()); // DEFAULT signerOnly
        assertEquals(1, signer.getMandatedCertificateInfo().getCertInfoReq());
        assertEquals(3, rules.getTimestampTrustCondition().getTTSRevReq().getCaCerts().getEnuRevReq());
        AlgorithmConstraints signerAlgs = rules.getAlgorithmConstraintSet().getSignerAlgorithmConstraints();
        assertEquals(2048, signerAlgs.find(SHA256_WITH_RSA).getMinKeyLength().intValue());

        CommitmentRule commitment = (CommitmentRule) policy.getSignPolicyInfo().getSignatureValidationPolicy()
                .getCommitmentRules().getCommitmentRules().get(0);
        assertSame(SelectedCommitmentTypes.EMPTY, commitment.getSelCommitmentTypes().getSelectedCommitmentTypes().get(0));
    }

    /** The shipped XAdES policy: signingTime and SigningCertificateV2 (not V1) required, a time-stamp mandated. */
    @Test
    void shippedXmlPolicyReadsItsRules() throws Exception {
        XMLSignaturePolicy policy;
        try (InputStream in = resource("policy/xades_t.xml")) {
            policy = new XMLSignaturePolicy(in);
        }
        assertTrue(policy.isSignedPropertyRequired(ObjectID.signingTime));
        assertFalse(policy.isSignedPropertyRequired(ObjectID.signingCertificate));
        assertTrue(policy.isUnsignedPropertyRequired(ObjectID.timeStampToken));
        assertEquals(2048, policy.getAlgorithmConstraintSet().getSignerAlgorithmConstraints()
                .find(SHA256_WITH_RSA).getMinKeyLength().intValue());
    }

    @Test
    void garbageIsNoPolicy() {
        assertThrows(CodingException.class, () -> new SignaturePolicy(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }));
    }
}
