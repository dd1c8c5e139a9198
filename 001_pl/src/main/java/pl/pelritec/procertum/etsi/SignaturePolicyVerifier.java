/*
 * Checks a CMS signer info or counter-signature, its signing certificate and related timestamp,
 * path and revocation data against an ETSI-style electronic signature policy. The entry point
 * checkSignatureAgainstPolicy first rejects any policy that contains fields this code cannot
 * enforce. It then runs the individual checks in a fixed sequence, and each check throws on the
 * first violation it finds. Other static entry points, called separately, check a timestamp's TSA
 * certificate, verify revocation data along a certification path, and compare digest and key
 * algorithms and RSA key lengths with the policy's algorithm constraint sets. Certification paths
 * come from the UniCertificateStoreManager returned by its factory, and path verification is
 * delegated to UniX509Factory. Apart from the logger, the only state is three constant OID tables
 * used by the unsupported-field check.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.smime.ess.SigningCertificate;
import iaik.smime.ess.SigningCertificateV2;
import iaik.smime.ess.utils.ESSUtil;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SigningPeriod;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgAndLength;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.AcceptablePolicySet;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRule;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.SelectedCommitmentTypes;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertRefReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.VerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.pki.util.Certs;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.AbstractPolicyConditionsChecker;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.policy.SignaturePolicyConditionsException;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Exception;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Narzadzie do sprawdzania zgodnosci dokumentu podpisanego z polityka podpisu.
 */
class SignaturePolicyVerifier {
	private static final Logger logger = LogManager.getLogger(SignaturePolicyVerifier.class);
	
	/**
	 * Signed attribute OIDs this code can enforce; a policy whose MandatedSignedAttr names
	 * anything outside this table is rejected as unsupported. Because the test uses sub-collection
	 * cardinality, a policy that lists the same OID twice is also rejected, since each OID appears
	 * here only once.
	 */
	private static final ObjectID[] mandatedSignedAttrOids = {
		ObjectID.contentType,
		ObjectID.cms_data,
		pl.pelritec.procertum.ObjectID.id_aa_CMSAlgorithmProtect,
		ObjectID.messageDigest,
		ObjectID.signingTime,
		ObjectID.signingCertificate,
		SigningCertificateV2.oid,
		ObjectID.contentHint,
		pl.pelritec.procertum.ObjectID.policyId
	};
	
	/**
	 * The only unsigned attribute a policy may make mandatory for the signer is the signature
	 * timestamp token.
	 */
	private static final ObjectID[] signerUnsignedAttrOids = {
		ObjectID.timeStampToken
	};
	
	/**
	 * The only unsigned attribute a policy may make mandatory for the verifier is the timestamp
	 * token; any other OID in the verifier rules is rejected as unsupported.
	 */
	private static final ObjectID[] verifierUnsignedAttrOids = {
		ObjectID.timeStampToken
	};

	
	/**
	 * signerInfo is either an IAIK SignerInfo or a CounterSignature, which is why it is typed
	 * Object; every check branches on these two types, and any other object finds no attributes
	 * and no certificate. explicitOrImplicitSignature is 1 for an implicit signature and 2 for an
	 * explicit one, and signedAttributesFromVerifySignManager may supply a signing time the signer
	 * info lacks. The order of the checks matters: the unsupported-field check runs first so that
	 * the later checks can assume the policy holds only fields they understand.
	 */
	static void checkSignatureAgainstPolicy(SignaturePolicy sigPolicy, SignedDataStream signedDataStream, Object signerInfo, X509Certificate signingCertificate, 
			int explicitOrImplicitSignature, SignProperties signProperties, VerifyProperties verifyProperties, Map<ObjectID, Object> signedAttributesFromVerifySignManager) throws CertificateException, IOException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException, CMSException {
		 
		logger.info("Sprawdzenie zgodno\u015bci podpisu z polityk\u0105 podpisu");
		
		// Any other exception raised while walking the policy, for example a NullPointerException
		// from an absent nested element such as the mandated attribute lists, is wrapped so the
		// caller always sees a policy-conditions failure. SignaturePolicyConditionsException is
		// rethrown unchanged so that its error code and field name are kept.
		try {
			checkUnsupportedPolicyFields(sigPolicy);
		} catch (SignaturePolicyConditionsException e) {
			throw e;
		} catch (Exception e) {
			throw new SignaturePolicyConditionsException(e);
		}
		
		checkSigningPeriod(sigPolicy);
				
		// This check runs outside the guard above, so it needs the whole chain from policy info
		// down to the signer rules to be present.
		checkExternalSignedData(sigPolicy, explicitOrImplicitSignature);
		
		// Runs before the signing-certificate checks; it checks that every signed attribute the
		// policy mandates is present on the signer info.
		checkMandatedSignedAttributes(sigPolicy, signerInfo, signProperties, verifyProperties, signedAttributesFromVerifySignManager);
		
		checkNoOp(sigPolicy, signerInfo);
		
		// Checks the SigningCertificate or SigningCertificateV2 attribute and the number of
		// certificate IDs it holds.
		checkSigningCertificateRef(sigPolicy, signedDataStream, signerInfo, signProperties, verifyProperties);
		
		// Checks whether the SignedData carries the signer's certificate, or a full path, as the
		// policy requires.
		checkSignerCertificateRequirement(sigPolicy, signedDataStream, signerInfo);
		
		// Checks the signing certificate's certification path against the trust points of the
		// policy.
		checkSigningCertificate(sigPolicy, signingCertificate);
		
		logger.info("Sprawdzenie zgodno\u015bci podpisu z polityk\u0105 podpisu zako\u0144czone");
	}
	
	private static void checkSigningPeriod(SignaturePolicy sigPolicy) {
		SignPolicyInfo signPolicyInfo = sigPolicy.getSignPolicyInfo();
		if (signPolicyInfo == null) return;
		
		SignatureValidationPolicy validationPolicy = signPolicyInfo.getSignatureValidationPolicy();
		if (validationPolicy == null) return;
		
		SigningPeriod signingPeriod = validationPolicy.getSigningPeriod();
		if (signingPeriod == null) return;
		
		signingPeriod.getNotBefore();
		signingPeriod.getNotAfter();
	}
	
	/**
	 * Walks every level of the policy and throws as soon as it finds a field that this class does
	 * not enforce, naming that field in the error. signPolicyInfo is dereferenced without a null
	 * test, so the policy must carry it.
	 */
	private static void checkUnsupportedPolicyFields(SignaturePolicy sigPolicy) throws SignaturePolicyConditionsException {
		SignPolicyInfo signPolicyInfo = sigPolicy.getSignPolicyInfo();
		if (signPolicyInfo.getSignPolExtensions() != null)
			throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
		
		// Below this point every level is optional: a null validation policy, common rules, signer
		// rules, verifier rules or trust condition simply skips the checks for that level.
		SignatureValidationPolicy validationPolicy = signPolicyInfo.getSignatureValidationPolicy();
		if (validationPolicy != null) {
			validationPolicy.getSigningPeriod();
			if (validationPolicy.getSignPolExtensions() != null)
				throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
			
			CommitmentRules commitmentRules = validationPolicy.getCommitmentRules();
			// Commitment rules are accepted only in one degenerate form: a single rule whose
			// selected commitment types hold exactly one element, and that element is the
			// SelectedCommitmentTypes.EMPTY instance. The element is compared with ==, so it must
			// be that shared instance and not an equal copy. An empty or absent rule list passes
			// without any check.
			if (commitmentRules != null && commitmentRules.getCommitmentRules() != null && !commitmentRules.getCommitmentRules().isEmpty()) {
				Vector rules = commitmentRules.getCommitmentRules();
				// dopuszczalna jest tylko jedna regula z pustym typem zobowiazania
				if (!(rules.size() == 1 && ((CommitmentRule)rules.get(0)).getSelCommitmentTypes().getSelectedCommitmentTypes().size() == 1 && ((CommitmentRule)rules.get(0)).getSelCommitmentTypes().getSelectedCommitmentTypes().get(0) == SelectedCommitmentTypes.EMPTY))
					throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "CommitmentRules");
			}
				
			CommonRules commonRules = validationPolicy.getCommonRules();
			if (commonRules != null) {
				commonRules.getAlgorithmConstraintSet();
				if (commonRules.getAttributeTrustCondition() != null)
					throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "AttributeTrustCondition");
				if (commonRules.getSignPolExtensions() != null)
					throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
				
				SignerAndVerifierRules signerAndVerifierRules = commonRules.getSignerAndVerifierRules();
				if (signerAndVerifierRules != null) {
					SignerRules signerRules = signerAndVerifierRules.getSignerRules();	
					if (signerRules != null) {
						if (signerRules.getSignPolExtensions() != null)
							throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
						signerRules.getMandatedCertificateInfo();
						signerRules.getMandatedCertificateRef();
						
						signerRules.getExternalSignedData();
						
						// isSubCollection(a, b) is true when every OID in a occurs in b at least
						// as many times as it occurs in a. For example, a policy mandating
						// messageDigest and signingTime passes, while one mandating an OID missing
						// from the table fails. A null MandatedSignedAttr or MandatedUnsignedAttr
						// throws a NullPointerException, which the caller wraps.
						if (!CollectionUtils.isSubCollection(signerRules.getMandatedSignedAttr().getObjectsIDs(), Arrays.asList(mandatedSignedAttrOids)))
							throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "MandatedSignedAttr");
						if (!CollectionUtils.isSubCollection(signerRules.getMandatedUnsignedAttr().getObjectsIDs(), Arrays.asList(signerUnsignedAttrOids)))
							throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignerMandatedUnsignedAttr");	
					}
					
					VerifierRules verifierRules = signerAndVerifierRules.getVerifierRules();
					if (verifierRules != null) {
						if (verifierRules.getSignPolExtensions() != null)
							throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignPolExtensions");
						// The verifier rules get the same subset test against their own table of
						// supported unsigned attributes.
						if (!CollectionUtils.isSubCollection(verifierRules.getMandatedUnsignedAttr().getObjectsIDs(), Arrays.asList(verifierUnsignedAttrOids)))
							throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "VerifierMandatedUnsignedAttr");
					}
				}
				
				SigningCertTrustCondition signingCertTrustCondition = commonRules.getSigningCertTrustCondition();
				if (signingCertTrustCondition != null) {
					signingCertTrustCondition.getSignerRevReq(); 
					
					// For the signer's trust points, an acceptable policy set is allowed because
					// checkSigningCertTrustTrees enforces it, but name constraints and path length
					// constraints are refused. SignerTrustTrees must be present when the trust
					// condition exists.
					Vector certTrustPoints = signingCertTrustCondition.getSignerTrustTrees().getCertificateTrustPoints();
					for (Iterator iterator = certTrustPoints.iterator(); iterator.hasNext();) {
						CertificateTrustPoint certTrustPoint = (CertificateTrustPoint) iterator.next();
						certTrustPoint.getAcceptablePolicySet();
						if (certTrustPoint.getNameConstraints() != null)
							throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "NameConstraints");
						if (certTrustPoint.getPathLenConstraint() != null)
							throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "PathLenConstraint");
						
						certTrustPoint.getTrustPoint();
					}
				}
				
				TimestampTrustCondition timestampTrustCondition = commonRules.getTimestampTrustCondition();
				if (timestampTrustCondition != null) {
					timestampTrustCondition.getCautionPeriod(); 
					// For timestamps, a signature timestamp delay, acceptable policy sets, name
					// constraints on TSA trust points and TTS name constraints are all refused.
					// TSA trust trees themselves are optional here.
					if (timestampTrustCondition.getSignatureTimestampDelay() != null)
						throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "SignatureTimestampDelay");
					
					CertificateTrustTrees tstCertifcateTrustTrees = timestampTrustCondition.getTTSCertifcateTrustTrees();
					if (tstCertifcateTrustTrees != null) {
						Vector certTrustPoints = tstCertifcateTrustTrees.getCertificateTrustPoints();
						for (Iterator iterator = certTrustPoints.iterator(); iterator.hasNext();) {
							CertificateTrustPoint certTrustPoint = (CertificateTrustPoint) iterator.next();
							// Unlike the signer trust points above, a TSA trust point may not
							// restrict certificate policies.
							if (certTrustPoint.getAcceptablePolicySet() != null)
								throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "AcceptablePolicySet");
							if (certTrustPoint.getNameConstraints() != null)
								throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "NameConstraints");
							if (certTrustPoint.getPathLenConstraint() != null)
								throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "PathLenConstraint");
							
							certTrustPoint.getTrustPoint();
						}
					}
					if (timestampTrustCondition.getTTSNameConstraints() != null)
						throw new SignaturePolicyConditionsException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, "TTSNameConstraints");
						
					timestampTrustCondition.getTTSRevReq();
				}
			}
		}
	}

	/**
	 * Applies the mandated certificate info requirement of the signer rules. A value of 0 means
	 * the SignedData must not contain the signer's certificate, and 1 means it must. Any other
	 * value means the certificate must be present and a certification path must be buildable from
	 * the certificates carried in the SignedData.
	 */
	private static void checkSignerCertificateRequirement(SignaturePolicy sigPolicy, SignedDataStream signedDataStream, Object signerInfo) throws CMSException, InvalidKeyException, NoSuchProviderException, CertificateException, KeyStoreException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
		CertInfoReq certInfoReq;
		try {
			// When any link up to the signer rules is null, the resulting NullPointerException
			// ends the method with no requirement applied.
			certInfoReq = sigPolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateInfo();
		} catch(NullPointerException e) {
			return;
		}
		
		// The certificate is located through the signer identifier of either the SignerInfo or the
		// CounterSignature; finding it is treated as a violation.
		if (certInfoReq.getCertInfoReq() == 0) {
			X509Certificate signingCertificate = null;
			if (signerInfo instanceof SignerInfo)
				signingCertificate = UniETSIUtils.getCertificate(signedDataStream, ((SignerInfo)signerInfo).getSignerIdentifier());
			else if (signerInfo instanceof CounterSignature)
				signingCertificate = UniETSIUtils.getCertificate(signedDataStream, ((CounterSignature)signerInfo).getSignerIdentifier());
			
			if (signingCertificate != null)
				throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_001);
		} else if (certInfoReq.getCertInfoReq() == 1) {
			// The same lookup is repeated here, and this time a missing certificate is the
			// failure.
			X509Certificate signingCertificate = null;
			if (signerInfo instanceof SignerInfo)
				signingCertificate = UniETSIUtils.getCertificate(signedDataStream, ((SignerInfo)signerInfo).getSignerIdentifier());
			else if (signerInfo instanceof CounterSignature)
				signingCertificate = UniETSIUtils.getCertificate(signedDataStream, ((CounterSignature)signerInfo).getSignerIdentifier());
			
			if (null == signingCertificate)
				throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_002);
		} else {
			// For all other requirement values the certificate is looked up directly in the
			// SignedData. A CMSException from that lookup is swallowed, so a failed lookup is
			// reported the same way as an absent certificate, with SIGNED_DATA_EXCEPTION_002.
			Collection certs = null;
			X509Certificate signingCertificate = null;
			try {
				if (signerInfo instanceof SignerInfo)
					signingCertificate = signedDataStream.getCertificate(((SignerInfo)signerInfo).getSignerIdentifier());
				else if (signerInfo instanceof CounterSignature)
					signingCertificate = signedDataStream.getCertificate(((CounterSignature)signerInfo).getSignerIdentifier());
			} catch (CMSException e) {}
			
			if (null == signingCertificate)
				throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_002);
			
			// Only the certificates embedded in the SignedData are offered as path candidates.
			certs = Arrays.asList(signedDataStream.getX509Certificates());
			
			UniCertificateStoreManager uniCertStoreMgr = UniCertificateStoreManagerFactory.getInstance();
			try {
				// The returned path itself is not used; only the failure to build one matters, and
				// it is reported as SIGNED_DATA_EXCEPTION_003.
				uniCertStoreMgr.getCertificationPath(certs, signingCertificate);
			} catch (UniCertificateStoreManagerException e) {
				//sciezka nie znaleziona
				throw new UniETSIException(PKIErrorCode.SIGNED_DATA_EXCEPTION_003);
			}
		}
	}

	/**
	 * Checks the signing-certificate reference attribute. A mandated certificate ref value of 1
	 * requires the attribute with at least one ESSCertID; any other value requires at least two.
	 * In both branches a missing attribute is tolerated only when the verify property
	 * pl.pelritec.procertum.etsi.compatibilityMode is true, and that property defaults to false. A
	 * null link in the policy chain skips the check entirely.
	 */
	private static void checkSigningCertificateRef(SignaturePolicy sigPolicy, SignedDataStream signedDataStream, Object signerInfo, SignProperties signProperties, VerifyProperties verifyProperties) throws CodingException, UniETSIException {
		CertRefReq certRefReq;
		try {
			certRefReq = sigPolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getMandatedCertificateRef();
		} catch(NullPointerException e) {
			return;
		}
		
		if (certRefReq.getCertRefReq() == 1) {
			SigningCertificate signingCertificatAttribute = getSigningCertificateAttribute(signerInfo);
			
			//atrybut jest wymagany, wiec sprawdz czy jest
			if (null == signingCertificatAttribute) {
				//w trybie kompatybilnosci brak atrybutu jest dopuszczalny
				if ( verifyProperties != null && BooleanUtils.toBoolean(verifyProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false"))) {
					return;
				}
				throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_001);
			}
			
			// With value 1 an attribute holding no certificate IDs fails, for example an attribute
			// with 0 ESSCertIDs.
			if (signingCertificatAttribute.getESSCertIDs().length < 1)
				throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_002);
		}
		else {
			SigningCertificate signingCertificatAttribute = getSigningCertificateAttribute(signerInfo);
			
			if (null == signingCertificatAttribute) {
				if ( verifyProperties != null && BooleanUtils.toBoolean(verifyProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false"))) {
					return;
				}
				throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_001);
			}
			
			// In this branch at least two ESSCertIDs are needed, so an attribute listing only the
			// signer's own certificate ID fails with SIGNER_INFO_EXCEPTION_003.
			if (signingCertificatAttribute.getESSCertIDs().length < 2)
				throw new UniETSIException(PKIErrorCode.SIGNER_INFO_EXCEPTION_003);
		}
	}
	
	/**
	 * Returns the signer's signing-certificate attribute parsed from its first value, or null when
	 * neither form is present. The version 1 attribute is preferred; the version 2 attribute is
	 * read only when version 1 is absent, and the flag records which parser to use.
	 * SigningCertificateV2 is used through its SigningCertificate supertype, so callers see the
	 * same ESSCertID accessor for both forms.
	 */
	private static SigningCertificate getSigningCertificateAttribute(Object signerInfo) throws UniETSIException, CodingException {
		boolean sha256 = false;
		Attribute sigCertAttr = null;
		if (signerInfo instanceof SignerInfo)
			sigCertAttr = ((SignerInfo)signerInfo).getSignedAttribute(ObjectID.signingCertificate);
		else if (signerInfo instanceof CounterSignature)
			sigCertAttr = ((CounterSignature)signerInfo).getSignedAttribute(ObjectID.signingCertificate);
			
		if (sigCertAttr == null) {
			//brak SigningCertificate - szukamy SigningCertificateV2
			if (signerInfo instanceof SignerInfo)
				sigCertAttr = ((SignerInfo)signerInfo).getSignedAttribute(SigningCertificateV2.oid);
			else if (signerInfo instanceof CounterSignature)
				sigCertAttr = ((CounterSignature)signerInfo).getSignedAttribute(SigningCertificateV2.oid);
			if (sigCertAttr!=null)
				sha256 = true;
		}
		
		if (sigCertAttr == null)
			return null;
		
		SigningCertificate signingCertificatAttribute;
		if (sha256)
			signingCertificatAttribute = new SigningCertificateV2(sigCertAttr.getValue()[0]);  
		else
			signingCertificatAttribute = new SigningCertificate(sigCertAttr.getValue()[0]);
		
		return signingCertificatAttribute;
	}
	
	
	private static void checkNoOp(SignaturePolicy sigPolicy, Object signerInfo) {
	}
	
	
	/**
	 * For each signed attribute OID the policy mandates, it looks the attribute up on the signer
	 * info and tries several fallbacks before failing. The local array shadows the static field of
	 * the same name, so here the OIDs come from the policy rather than from the supported table.
	 */
	private static void checkMandatedSignedAttributes(SignaturePolicy sigPolicy, Object signerInfo, SignProperties signProperties, VerifyProperties verifyProperties, Map<ObjectID, Object> signedAttributesFromVerifySignManager) throws PKIException {
		ObjectID[] mandatedSignedAttrOids = new ETSIPolicyInfo(sigPolicy).getMandatedSignedAttr();
		for (int i = 0; i < mandatedSignedAttrOids.length; i++) {
			
			// Counter-signatures skip contentType; in compatibility mode they also skip
			// signingCertificate.
			ObjectID mandatedAttrOid = mandatedSignedAttrOids[i];
			
			//atrybuty pomijane dla kontrasygnaty
			if ( (signerInfo instanceof CounterSignature && mandatedAttrOid.equals(ObjectID.contentType)) ||
					( verifyProperties != null && signerInfo instanceof CounterSignature && verifyProperties.getProperty("pl.pelritec.procertum.etsi.compatibilityMode", "false").equalsIgnoreCase("true") && mandatedAttrOid.equals(ObjectID.signingCertificate))) {
				continue;
			}
				
			Object property = null;
			if (signerInfo instanceof SignerInfo)
				property = ((SignerInfo)signerInfo).getSignedAttribute(mandatedAttrOid);
			else if (signerInfo instanceof CounterSignature)
				property = ((CounterSignature)signerInfo).getSignedAttribute(mandatedAttrOid);

			// When the direct lookup fails, signingCertificate may instead be satisfied by the
			// experimentalIssuerAndSerialNumber attribute, then by SigningCertificateV2, then by
			// SigningCertificate.oid, in that order.
			if (null == property) {
				//obsluga experimentalIssuerAndSerialNumber
				if ( mandatedAttrOid.equals(ObjectID.signingCertificate)) {
					
					if (signerInfo instanceof SignerInfo) {
						property = ((SignerInfo)signerInfo).getSignedAttribute(pl.pelritec.procertum.ObjectID.experimentalIssuerAndSerialNumber);
					} else if (signerInfo instanceof CounterSignature) {
						property = ((CounterSignature)signerInfo).getSignedAttribute(pl.pelritec.procertum.ObjectID.experimentalIssuerAndSerialNumber);
					}
						
					if (property == null) {
						// obsluga SigningCertificate i SigningCertificateV2
						if (signerInfo instanceof SignerInfo) {
							property = ((SignerInfo)signerInfo).getSignedAttribute(SigningCertificateV2.oid);
							if (null == property)
							property = ((SignerInfo)signerInfo).getSignedAttribute(SigningCertificate.oid);

						} else if (signerInfo instanceof CounterSignature) {
							property = ((CounterSignature)signerInfo).getSignedAttribute(SigningCertificateV2.oid);
							if (null == property)
								property = ((CounterSignature)signerInfo).getSignedAttribute(SigningCertificate.oid);
						}
					}
				}
				
				//czas podpisu moze pochodzic z atrybutow przekazanych z weryfikacji
				if (mandatedAttrOid.equals(ObjectID.signingTime)) {
					// A signing time that the signer info lacks can come from the map filled
					// during signature verification, but only if the stored value is a Date; any
					// other type leaves the attribute missing.
					if ( signedAttributesFromVerifySignManager!=null) {
						Object signingTimeFromVerifySignManager = signedAttributesFromVerifySignManager.get(ObjectID.signingTime);
						if (signingTimeFromVerifySignManager!=null) {
							if (signingTimeFromVerifySignManager instanceof Date) {
								property = signingTimeFromVerifySignManager;
							} 
						}
					}
				}
			}
			
			// Throws only when all of these hold: the signer has at least one signed attribute,
			// the attribute is still missing, the OID is neither signingCertificate nor
			// signingCertificateV2, and the signer info has no pkcs7_data signed attribute.
			// signingTime and contentHint count as required only while the sign property
			// addContentHintIfContentFilenameProvided is true, and it defaults to true. For
			// example, a missing contentHint throws by default but passes when that property is
			// "false". A signer with no signed attributes never fails here.
			if ( (((signerInfo instanceof CounterSignature && ((CounterSignature)signerInfo).getSignedAttributes().length > 0) ||
					(signerInfo instanceof SignerInfo && ((SignerInfo)signerInfo).getSignedAttributes().length > 0) )) &&
					null == property && ((!mandatedAttrOid.equals(ObjectID.signingTime) && !mandatedAttrOid.equals(ObjectID.contentHint)) ||
					BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided", "true")))
					&& !ObjectID.signingCertificate.equals(mandatedAttrOid) && !ObjectID.signingCertificateV2.equals(mandatedAttrOid) && !(signerInfo instanceof SignerInfo && ((SignerInfo)signerInfo).getSignedAttribute(ObjectID.pkcs7_data) != null))
			{
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY, mandatedAttrOid.toString());
			}
		}
	}
	
	/**
	 * Checks a timestamp token against the policy: the TSA certificate must satisfy the TTS
	 * certificate trust trees, and the token's digest and signature algorithms must satisfy the
	 * TSA algorithm constraints. isCalculatePath is passed to the conditions checker.
	 */
	static void checkTimestampCertificate(SignaturePolicy sigPolicy, boolean isCalculatePath, TimeStampToken tst) throws KeyStoreException, InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException {
		
		AbstractPolicyConditionsChecker checker = new AbstractPolicyConditionsChecker(new ETSIPolicyInfo(sigPolicy), isCalculatePath);		
		
		// Tokens without an embedded TSA certificate are refused as unimplemented, because both
		// later checks need that certificate.
		java.security.cert.X509Certificate tstCertificate = UniTSTUtils.getSigningCertificate(tst);
		if (null == tstCertificate) {
			throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "Odpowiedzi TSA bez certyfikatu TSA nie s\u0105 obs\u0142ugiwane");
		}
		
		// A trust-tree violation is rethrown as a verification exception rather than a
		// policy-conditions one.
		try {
			checker.checkTtsCertificateTrustTrees(tstCertificate);
		}
		catch (SignaturePolicyConditionsException e) {
			throw new UniETSIVerifyException(e);
		}
		
		// The digest and signature algorithms are taken from the token's own signer info, and the
		// certificate is converted to the IAIK type that the constraint check expects.
		checkTsaAlgorithms(sigPolicy, tst.getSignerInfo().getDigestAlgorithm(), tst.getSignerInfo().getSignatureAlgorithm(), ESSUtil.convertCertificate(tstCertificate));		
	}
	
	/**
	 * Compares the policy's ExternalSignedData flag with how the data was signed. Every link up to
	 * the signer rules must be present.
	 */
	static void checkExternalSignedData(SignaturePolicy sigPolicy, int explicitOrImplicitSignature) throws UniETSIException {
		Boolean externalSignedData = sigPolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSignerAndVerifierRules().getSignerRules().getExternalSignedData();

		// A null flag means the policy allows both forms; values of explicitOrImplicitSignature
		// other than 1 and 2 also pass.
		if (null == externalSignedData)
			return;
		
		// 1 - podpis wewnetrzny (implicit), 2 - podpis zewnetrzny (explicit)
		if (externalSignedData.booleanValue()) {
			//dane mialy byc podpisane zewnetrznie
			if (1 == explicitOrImplicitSignature)
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_IMPLICIT_SIGNATURE);
		} else {
			//dane mialy byc podpisane wewnetrznie
			if (2 == explicitOrImplicitSignature)
				throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_EXPLICIT_SIGNATURE);
		}
	}

	/**
	 * Wraps the trust-tree check of the signing certificate with debug logging.
	 */
	static void checkSigningCertificate(SignaturePolicy sigPolicy, X509Certificate signingCertificate) throws CertificateException, IOException, PKIException, InvalidKeyException, KeyStoreException, SignatureException, NoSuchProviderException, NoSuchAlgorithmException, CodingException {		
		
		logger.debug("Sprawdzenie zgodno\u015bci certyfikatu podpisuj\u0105cego z polityk\u0105 podpisu");
		
		checkSigningCertTrustTrees(sigPolicy, signingCertificate);
		
        logger.debug("Sprawdzenie zgodno\u015bci certyfikatu podpisuj\u0105cego z polityk\u0105 podpisu zako\u0144czone");
	}
	
	/**
	 * The signing certificate passes when its certification path ends at a root equal to one of
	 * the signer trust points, and that trust point either has no acceptable policy set or accepts
	 * every certificate policy OID of the certificate. Only the first trust point with a matching
	 * root is evaluated, because both the accepting and the throwing paths leave the loop.
	 */
	private static void checkSigningCertTrustTrees(SignaturePolicy sigPolicy, X509Certificate signingCertificate) throws CertificateException, UniCertificateStoreManagerException, IOException, PKIException, InvalidKeyException, NoSuchProviderException, KeyStoreException, NoSuchAlgorithmException {

	    logger.debug("Weryfikacja zgodno\u015bci CertificateTrustTrees w SigningCertTrustCondition z polityk\u0105 podpisu");
		
		// Only the trust condition itself may be null; the validation policy and common rules
		// above it must be present.
		SigningCertTrustCondition signingCertTrustCondition = sigPolicy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules().getSigningCertTrustCondition();
		
		if (signingCertTrustCondition == null) {
			logger.debug("W polityce brak informacji o certificateTrustPoint");
			return;
		}
		
		Vector certTrustPoints = signingCertTrustCondition.getSignerTrustTrees().getCertificateTrustPoints();
		Iterator iterator = certTrustPoints.iterator();
		
	    UniCertificateStoreManager uniCertStoreMgr = UniCertificateStoreManagerFactory.getInstance();
	    // The path is built from the certificate store manager, not from the SignedData, and its
	    // critical extensions are checked before any trust point is examined.
	    CertificationPath certificationPath = uniCertStoreMgr.getCertificationPath(signingCertificate);
	    
	    CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certificationPath.getPath());
		
		boolean trustPointFound = false;
		// A trust condition with an empty list of trust points imposes nothing and returns without
		// error.
		if (iterator.hasNext()) {
			while (iterator.hasNext()) {
				// Trust points are matched by equality of the trust point certificate with the
				// root certificate of the path; non-matching points are skipped.
				CertificateTrustPoint certificateTrustPoint = (CertificateTrustPoint) iterator.next();
				
		    	//punkt zaufania musi odpowiadac certyfikatowi glownemu sciezki
		    	if (!((java.security.cert.X509Certificate)certificateTrustPoint.getTrustPoint()).equals(certificationPath.getRootCertificate())) {
		    		continue;
		    	}
				
				AcceptablePolicySet acceptablePolicSet = certificateTrustPoint.getAcceptablePolicySet();
				
			    // A matching trust point with no acceptable policy set accepts the certificate
			    // straight away.
			    if (null == acceptablePolicSet) {
			    	logger.debug("Polityka podpisu nie zawiera AcceptablePolicySet");
			    	trustPointFound = true;
			    	break;
			    }
			    
			    logger.debug("Polityka podpisu zawiera AcceptablePolicySet");
			    // A certificate without a certificate policies list cannot meet an acceptable
			    // policy set, so it fails with a missing certificationPolicyID error.
			    Vector certificateCertificationPolicyOids = Certs.getPoliciesOID(signingCertificate);
			    if (null == certificateCertificationPolicyOids) {
			    	throw new UniETSIException(PKIErrorCode.CERTIFICATE_DOES_NOT_HAVE_REQUIRED_ATTRIBUTE, CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate), "certificationPolicyID");
			    }
			    
			    // Every policy OID of the certificate must appear in the acceptable set, not just
			    // one. For example, certificate policies {A, B} against an acceptable set {A} fail
			    // on B.
			    for (Iterator iter = certificateCertificationPolicyOids.iterator(); iter.hasNext();) {
			    	ObjectID certificateCertificationPolicyOid = new ObjectID((String)iter.next());
			    	boolean policyMatch = false;
			    	for (Iterator iterator2 = acceptablePolicSet.getCertPolicyIds().iterator(); iterator2.hasNext();) {
			    		ObjectID acceptablePolicyOid = (ObjectID) iterator2.next();
			    		
			    		if (certificateCertificationPolicyOid.equals(acceptablePolicyOid)) {
			    			policyMatch = true;
			    			break;
			    		}
			    	}
			    	if (!policyMatch) {
				    	logger.error("Polityka certyfikacji certyfikatu podpisuj\u0105cego  nie jest zgodna z AcceptablePolicySet polityki podpisu");
				    	throw new UniETSIException(PKIErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH);		
			    	} else {
				    	logger.info("Polityka certyfikacji certyfikatu podpisuj\u0105cego jest zgodna z AcceptablePolicySet polityki podpisu");
			    	}
			    }
			    
		    	// Reached only when all of the certificate's policies matched; later trust points
		    	// are not examined.
		    	trustPointFound = true;
			    
				break;
			}
			
			// No trust point matched the path's root, so the certificate is outside every
			// permitted trust tree.
			if (trustPointFound)
			    logger.debug("Certyfikat podpisuj\u0105cego jest zgodny z SigningCertTrustCondition polityki podpisu");
			else {
		    	logger.error("Certyfikat podpisuj\u0105cego nie jest zgodny z SigningCertTrustCondition polityki podpisu");
		    	throw new UniETSIException(PKIErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH);		    		
			}
		}
		else {
			logger.debug("W polityce brak informacji o certificateTrustPoint");
			return;
		}
	}
				
	/**
	 * Verifies the certification path at the given date, with revocation requirements for end
	 * entity and CA certificates taken from the policy. The CRLs and OCSP responses gathered
	 * during verification are written back into crlStore and ocspStore.
	 */
	static void checkRevocationData(SignaturePolicy sigPolicy, CertificationPath certPath, Date date, List<java.security.cert.X509Certificate> certificateStore, List<Collection<X509CRL>> crlStore, List<Collection<OCSPResponse>> ocspStore, boolean isCalculatePath) throws IOException, UniX509Exception, PKIException {		
		
		ETSIPolicyInfo info = new ETSIPolicyInfo(sigPolicy);
		EnuRevReq endEnuRevReq = PolicyInfoUtil.getApplicableEndEnuRevReqSigner(info, isCalculatePath);
		EnuRevReq caEnuRevReq = PolicyInfoUtil.getApplicableCAEnuRevReqSigner(info, isCalculatePath);
		
		
		try {
			// Both output lists are cleared first, so after a successful call they hold only this
			// call's data. If decoding fails part way, they are left partly filled.
			crlStore.clear();
			ocspStore.clear();
			List bOcspStore = new ArrayList();
			List jX509CrlStore = new ArrayList(); 
			
			// verifyCertificationPath fills the two raw lists with one collection per entry;
			// entries hold encoded OCSP byte arrays and JCA X509CRL objects respectively.
			UniX509Factory.getInstance().verifyCertificationPath(certPath, endEnuRevReq, caEnuRevReq, date, null, certificateStore, jX509CrlStore, bOcspStore);
			
			// kazdy element to kolekcja zakodowanych odpowiedzi OCSP
			for (Iterator iter = bOcspStore.iterator(); iter.hasNext();) {
				// Each collection is converted element by element into IAIK OCSPResponse objects,
				// keeping the grouping and order, so that output entry n corresponds to raw entry
				// n.
				Collection ocspBytes = (Collection) iter.next();
				Collection newValue = new Vector();
				for (Iterator iter2 = ocspBytes.iterator(); iter2.hasNext();) {
					try {
						newValue.add(new OCSPResponse((byte[]) iter2.next()));
					} catch (UnknownResponseException e) {
						logger.error("B\u0142\u0105d dekodowania odpowiedzi OCSP (OCSPResponse)", e);
						throw new UniOCSPException(PKIErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);
					} catch (CodingException e) {
						logger.error("B\u0142\u0105d dekodowania odpowiedzi OCSP (OCSPResponse)", e);
						throw new UniOCSPException(PKIErrorCode.UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE);
					}
				}
				ocspStore.add(newValue);
			}
			
			// kazdy element to kolekcja list CRL
			for (Iterator iter = jX509CrlStore.iterator(); iter.hasNext();) {
				// JCA CRLs are re-parsed from their encoding into IAIK X509CRL objects in the same
				// per-entry grouping.
				Collection javaCrls = (Collection) iter.next();
				Collection newValue = new Vector();
				for (Iterator iter2 = javaCrls.iterator(); iter2.hasNext();) {
					try {
						newValue.add(new X509CRL(((java.security.cert.X509CRL) iter2.next()).getEncoded()));
					} catch (CRLException e) {
						logger.error("B\u0142\u0105d dekodowania listy CRL", e);
						throw new UniCRLException(PKIErrorCode.UNI_CRL_DECODE_ERROR);			
					}
				}
				crlStore.add(newValue);
			}
			
			
		} catch (NoSuchProviderException e) {
			// Provider, algorithm, key and certificate errors become EXTERNAL_EXCEPTION with the
			// exception class name, while status failures keep their own error code and parameters
			// as verification exceptions.
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (UniX509StatusException e) {
			throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		}
	}
	
	/**
	 * Verifies a certification path using only the caller's certificates, CRLs and encoded OCSP
	 * responses, at signingTime and trustDate.
	 */
	public static void checkCertificationPathOnGivenData(SignaturePolicy sigPolicy, CertificationPath certificationPath, Date signingTime, Date trustDate, List<java.security.cert.X509Certificate> certificates, List<java.security.cert.X509CRL> crls, List<byte[]> ocsps, boolean isCalculatePath) throws PKIException, IOException {		
		
		ETSIPolicyInfo info = new ETSIPolicyInfo(sigPolicy);
		// Both revocation requirements are fixed to eitherCheck here, instead of being taken from
		// the policy as in checkRevocationData.
		EnuRevReq endEnuRevReq = EnuRevReq.eitherCheck;
		EnuRevReq caEnuRevReq = EnuRevReq.eitherCheck;
		
		try {
			UniX509Factory.getInstance().verifyCertificationPathOnGivenData(certificationPath, endEnuRevReq, caEnuRevReq, signingTime, trustDate, (Date) null, (Collection) certificates, (Collection) crls, (Collection) ocsps);
			
		} catch (NoSuchProviderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (InvalidKeyException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (UniX509StatusException e) {
			throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		} catch (SignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		}
	}
	
	
	/**
	 * Does nothing when the constraints are null. A non-null digest must be listed; a non-null key
	 * algorithm must be listed too. If its entry sets a minimum key length, the certificate's
	 * public key must be RSA with a modulus at least that many bits long. For example, a minimum
	 * of 2048 with a 1024-bit modulus throws with the parameter "RSA 1024b".
	 */
	private static void checkAlgorithmConstraints(AlgorithmConstraints algorithmConstraints, AlgorithmID digest, AlgorithmID keyAlgorithmID, X509Certificate certificate) throws PKIException {
		if (algorithmConstraints == null) return;
		
		if (digest != null) {
			// Matching is by algorithm OID only, so parameters of the algorithm identifier play no
			// part.
			if (findAlgorithmLength(algorithmConstraints, digest) == null) {
				throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, digest.toString());
			}
		}
		
		if (keyAlgorithmID != null) {
			AlgAndLength algAndLen = findAlgorithmLength(algorithmConstraints, keyAlgorithmID);
			if (algAndLen == null) {
				throw new PKIException(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, keyAlgorithmID.toString());
			}
			
			BigInteger length = algAndLen.getMinKeyLength();
			if (length != null) {
				PublicKey publicKey = certificate.getPublicKey();
				
				// A minimum length is enforced only for RSA keys; any other key type is rejected
				// outright whenever its entry sets a minimum length.
				if (publicKey instanceof RSAPublicKey) {
					BigInteger keyLen = ((RSAPublicKey)publicKey).getModulus();
					if (keyLen.bitLength() < length.intValue()) {
						throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, (publicKey.getAlgorithm() + " " + keyLen.bitLength() + "b"));
					}
				} else {
					//Not supported
					throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, publicKey.getAlgorithm());
				}
			}
		}
	}

	/**
	 * Null-safe walk to the common rules; a null at any level yields null, and every caller then
	 * skips its algorithm check.
	 */
	private static AlgorithmConstraintSet getAlgorithmConstraintSet(SignaturePolicy sigPolicy) {
		SignPolicyInfo signPolicyInfo = sigPolicy.getSignPolicyInfo();
		if (signPolicyInfo == null) return null;
		
		SignatureValidationPolicy validationPolicy = signPolicyInfo.getSignatureValidationPolicy();
		if (validationPolicy == null) return null;
		
		CommonRules commonRules = validationPolicy.getCommonRules();
		if (commonRules == null) return null;
		
		AlgorithmConstraintSet signerAlgorithmConstraintSet = commonRules.getAlgorithmConstraintSet();
		
		return signerAlgorithmConstraintSet;
	}
	
	/**
	 * Applies the TSA certificate constraints to a timestamp's digest and signature algorithms and
	 * the TSA certificate's key.
	 */
	public static void checkTsaAlgorithms(SignaturePolicy sigPolicy, AlgorithmID digest, AlgorithmID keyAlgorithmID, X509Certificate certificate) throws PKIException {
		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(sigPolicy);
		if (algorithmConstraintSet == null) return;
		
		checkAlgorithmConstraints(algorithmConstraintSet.getTSACertAlgorithmConstraints(), digest, keyAlgorithmID, certificate);
	}
	
	/**
	 * Applies the signer constraints to the signature's digest and signature algorithms and the
	 * signer certificate's key.
	 */
	public static void checkSignerAlgorithms(SignaturePolicy sigPolicy, AlgorithmID digest, AlgorithmID keyAlgorithmID, X509Certificate certificate) throws PKIException {
		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(sigPolicy);
		if (algorithmConstraintSet == null) return;
		
		checkAlgorithmConstraints(algorithmConstraintSet.getSignerAlgorithmConstraints(), digest, keyAlgorithmID, certificate);
	}
	
	/**
	 * Checks the signer's own algorithms, then every link of the signing certificate's path. The
	 * path must hold at least two certificates, because index 1 is read without a size test. Each
	 * certificate's signature algorithm is checked against the key of the next certificate in the
	 * path. For example, with path [E, I, R], E's signature algorithm is checked with I's key
	 * under the end-entity constraints, and then I's signature algorithm with R's key under the CA
	 * constraints.
	 */
	public static void checkCertificationPathAlgorithms(SignaturePolicy sigPolicy, AlgorithmID digest, AlgorithmID keyAlgorithmID, X509Certificate certificate) throws PKIException, CertificateException {
		checkSignerAlgorithms(sigPolicy, digest, keyAlgorithmID, certificate);
		
		UniCertificateStoreManager uniCertStoreMgr = UniCertificateStoreManagerFactory.getInstance();
	    CertificationPath certificationPath = uniCertStoreMgr.getCertificationPath(certificate);
	    
	    // The path comes from the certificate store manager and is shortened in place by the two
	    // removals below.
	    Vector certPathX509Certs = certificationPath.getPath();
	    
	    //ominiecie pierwszego certyfikatu w liscie, gdyz jest to podmiot.
	    java.security.cert.X509Certificate javaEntityCert = (java.security.cert.X509Certificate) (certPathX509Certs.get(1));
	    // The end-entity check pairs the given certificate's signature algorithm with the key of
	    // the path certificate at index 1.
	    checkEeCertAlgorithms(sigPolicy, (AlgorithmID)certificate.getSignatureAlgorithm(), ESSUtil.convertCertificate(javaEntityCert));
		
	    //usuniecie elementu listy poz. 0 -> podmiot
	    certPathX509Certs.remove(0);
	    //usuniecie certyfikatu z poz. 0 -> on juz byl sprawdzany
	    certPathX509Certs.remove(0);
	    
	    // After both removals index 0 is the third certificate of the path, and its predecessor
	    // for i == 0 is the certificate checked above.
	    for (int i = 0; i < certPathX509Certs.size(); i++) {
	    	java.security.cert.X509Certificate javaCertPathX509Cert = (java.security.cert.X509Certificate) certPathX509Certs.get(i);

	    	java.security.cert.X509Certificate javaPrevCertPathX509Cert;
	    	// algorytm podpisu poprzedniego certyfikatu sprawdzany z kluczem biezacego
	    	if (i > 0)
	    		 javaPrevCertPathX509Cert = (java.security.cert.X509Certificate) certPathX509Certs.get(i - 1);
	    	else
	    		 javaPrevCertPathX509Cert = javaEntityCert;
	    	
		    // The CA check pairs the previous certificate's signature algorithm with the current
		    // certificate's key.
		    checkCaCertAlgorithms(sigPolicy, ESSUtil.convertCertificate(javaPrevCertPathX509Cert).getSignatureAlgorithm(), ESSUtil.convertCertificate(javaCertPathX509Cert));
	    }
	    
		// Repeats the signer-constraint check made at the start of the method, with the same
		// arguments.
		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(sigPolicy);
		if (algorithmConstraintSet == null) return;
		checkAlgorithmConstraints(algorithmConstraintSet.getSignerAlgorithmConstraints(), digest, keyAlgorithmID, certificate);
	}
	
	/**
	 * The algorithm passed as digest goes into the key-algorithm slot, so it must be listed in the
	 * end-entity constraints, and any minimum key length is checked against the given
	 * certificate's public key.
	 */
	public static void checkEeCertAlgorithms(SignaturePolicy sigPolicy, AlgorithmID digest, X509Certificate certificate) throws PKIException {
		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(sigPolicy);
		if (algorithmConstraintSet == null) return;
		
		checkAlgorithmConstraints(algorithmConstraintSet.getEECertAlgorithmConstraints(), null, digest, certificate);
	}
	
	/**
	 * Same slot use as the end-entity check, but against the CA certificate constraints.
	 */
	public static void checkCaCertAlgorithms(SignaturePolicy sigPolicy, AlgorithmID digest, X509Certificate certificate) throws PKIException {
		AlgorithmConstraintSet algorithmConstraintSet = getAlgorithmConstraintSet(sigPolicy);
		if (algorithmConstraintSet == null) return;
		
		checkAlgorithmConstraints(algorithmConstraintSet.getCACertAlgorithmConstraints(), null, digest, certificate);
	}
		
	
	/**
	 * Linear scan that returns the first entry whose OID equals the algorithm's OID, or null when
	 * none matches; the caller turns null into an unsupported-algorithm error.
	 */
	private static AlgAndLength findAlgorithmLength(AlgorithmConstraints algorithmConstraints, AlgorithmID algorithm) {
		for (Iterator iterator = algorithmConstraints.getAlgorithmConstraints().iterator(); iterator.hasNext();) {
			AlgAndLength algAndLength = (AlgAndLength) iterator.next();
			ObjectID algorithmID = algAndLength.getAlgID();
			if (algorithm.getAlgorithm().equals(algorithmID)) {
				return algAndLength;
			}
		}
		
		return null;
	}
}
