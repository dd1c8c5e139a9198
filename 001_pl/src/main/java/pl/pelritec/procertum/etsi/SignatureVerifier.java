/*
 * Verifies the cryptographic integrity of one CMS signer, which is either a SignerInfo of a parsed
 * SignedDataStream or a countersignature over a parent signer, using a certificate the caller
 * supplies. verify stores that certificate in the inherited signingCertificate field and checks
 * the signer's digest algorithm against the supported list. It then checks the signature value and
 * records INTEGRITY_VERIFICATION as succeeded in the check list inherited from
 * SignatureVerifierBase. The verifyCounterSignature overloads walk nested countersignatures
 * recursively, finding each countersigner's certificate in the SignedData and checking its key
 * usage according to verifyQualified. isVerifyIntegrityEnabled is the hook that decides whether
 * signature values are checked at all.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidSignatureValueException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.Algorithms;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * Klasa dokonuje weryfikacji podpisu
 * 
 *
 */
class SignatureVerifier extends SignatureVerifierBase {
	private static final Logger logger = LogManager.getLogger(SignatureVerifier.class);
	
	/**
	 * When true, each nested countersigner certificate must pass CertificateUsage.isQualified;
	 * when false, it must pass isForDigitalSignature. Only the constructor sets it, and the
	 * default is false.
	 */
	protected boolean verifyQualified = false;

	/**
	 * konstruktor
	 */
	public SignatureVerifier() {
		
	}
	
	/**
	 * konstruktor
	 * @param verifyQualified weryfikacja kwalifikowana
	 */
	public SignatureVerifier(boolean verifyQualified) {
		this.verifyQualified = verifyQualified;
	}
	
	/**
	 * Weryfikacja podpisu
	 * Udostępniona metoda pozwala na weryfikację wyłącznie podpisów (SignerInfo) oraz kontrasygnat (CounterSignature).
	 *
	 * @param signedData  dane podpisane
	 * @param signer      weryfikowany podpis lub kontrasygnata
	 * @param firstSigner podpis nadrzędny. Wymagany, jeśli signer jest kontrasygnatą.
	 * @param signerCert  certyfikat podpisującego
	 * @param dataDigest  skrót danych
	 */
	@Override
	public void verify(SignedDataStream signedData, Object signer, Object firstSigner,
			X509Certificate signerCert, MessageDigest dataDigest) throws CertificateException, CodingException,
			IOException, PKIException, CMSException, SignatureException {
		// Only the two IAIK signer types are accepted. A countersignature also needs its parent in
		// firstSigner, because its signature value is checked against that parent.
		if(false == signer instanceof SignerInfo && false == signer instanceof CounterSignature) {
			throw new IllegalArgumentException("signer must be instance of SignerInfo or CounterSignature");
		} else if(signer instanceof CounterSignature &&  null == firstSigner) {
			throw new IllegalArgumentException("parameter parent cannot be null if signer is instance of CounterSignature");
		}

		// Stored in the shared base field before any check runs, so it stays set even if a later
		// step throws.
		this.signingCertificate = signerCert;
		
		// Runs before the integrity check, so an unsupported digest algorithm fails before any
		// signature is checked. The type check above ensures one of the two branches inside
		// supplies the algorithm.
		checkDigestAlgorithm(signer);

		if(signer instanceof SignerInfo){
			if(isVerifyIntegrityEnabled()) {
				// IAIK verifies a SignerInfo by its position in the SignedData. The position is
				// found by equals, and -1 is passed when the signer is not in the table.
				signedData.verify(this.signingCertificate.getPublicKey(), getSignerInfoIndex((SignerInfo) signer, signedData));
			}
			// The task is recorded after the if statement, so it is marked succeeded even when
			// isVerifyIntegrityEnabled returns false.
			getCheckList().putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
		}else if(signer instanceof CounterSignature) {
			CounterSignature signerTmp = (CounterSignature) signer;
			
			if(isVerifyIntegrityEnabled()) {
				// The parent's type selects the IAIK verify overload. A false result becomes
				// InvalidSignatureValueException carrying the countersigner's identifier.
				if(firstSigner instanceof SignerInfo) {
					if(false == signerTmp.verify(this.signingCertificate.getPublicKey(), (SignerInfo) firstSigner)) {
						throw new InvalidSignatureValueException("Signature verification error: wrong signature value!", signerTmp.getSignerIdentifier());
					}
				} else if(firstSigner instanceof CounterSignature) {
					if(false == signerTmp.verify(this.signingCertificate.getPublicKey(), (CounterSignature) firstSigner)) {
						throw new InvalidSignatureValueException("Signature verification error: wrong signature value!", signerTmp.getSignerIdentifier());
					}
				}
			}
			getCheckList().putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
			logger.info("Weryfikacja integralności podpisu przeprowadzona pomyślnie");
		}
	}

	/**
	 * Weryfikacja algorytmów
	 * @param signer weryfikowany podpis
	 * @throws PKIException w przypadku nieobsługiwanego algorytmu skrótu
	 */
	private void checkDigestAlgorithm(Object signer) throws PKIException {
		AlgorithmID algorithmID = null;
		if(signer instanceof SignerInfo) {
			SignerInfo signerInfo = (SignerInfo) signer;
			algorithmID = signerInfo.getDigestAlgorithm();
		} else if(signer instanceof CounterSignature) {
			CounterSignature counterSig = (CounterSignature) signer;
			algorithmID = counterSig.getDigestAlgorithm();
		}
		// The algorithm's dotted OID string is what Algorithms.checkSupportedAlgorithm is given. A
		// PKIException from it ends verify before any integrity step.
		String algOID = algorithmID.getAlgorithm().getID();
		Algorithms.checkSupportedAlgorithm(algOID);
	}

	/**
	 * Verifies cs against the SignerInfo it countersigns, then recurses into the countersignatures
	 * nested in cs's unsigned attributes. For a chain SignerInfo, cs, A, B, the order is cs over
	 * the SignerInfo, then A over cs, then B over A.
	 */
	protected void verifyCounterSignature(SignedDataStream sds,	CounterSignature cs, java.security.cert.X509Certificate csCert, SignerInfo si) 
		throws SignatureException, CodingException, CMSException, CertificateException,
			   IOException, InvalidKeyException, NoSuchProviderException,
			   KeyStoreException, NoSuchAlgorithmException, PKIException {
		
		CertificateIdentifier issuerAndSn = null;
		// A false verify result stops the walk with
		// UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, with the signer identifier as its
		// parameter.
		if(false == cs.verify(csCert.getPublicKey(), si)) {
			logger.error("Błąd podczas weryfikacji kontrasygnaty: {}", cs.getSignerIdentifier());
			
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, cs.getSignerIdentifier().toString());
		}

		
		if (logger.isDebugEnabled()) {
			logger.debug("Poprawnie zweryfikowano kontrasygnatę: {}", cs.getSignerIdentifier());
		}

		//get all unsigned attributes of the countersignature and select countersignatures from them
		Attribute[] unsignedAttributes = cs.getUnsignedAttributes();
		// A null array means there are no unsigned attributes. Attributes whose type is not the
		// countersignature OID are skipped.
		if (unsignedAttributes != null) {
			for (int i = 0; i < unsignedAttributes.length; i++) { // search for a countersignature
				if (unsignedAttributes[i].getType().equals(ObjectID.countersignature)) {
					CounterSignature nextCS = (CounterSignature)unsignedAttributes[i].getAttributeValue();
					
					issuerAndSn = nextCS.getSignerIdentifier();
					// The nested countersigner's certificate must be among the SignedData's
					// certificates. If it is missing, the walk stops with CERTIFICATE_NOT_FOUND
					// and that identifier.
					X509Certificate issuerCert = UniETSIUtils.getCertificate(sds, issuerAndSn);
					if(null == issuerCert) {
						throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, issuerAndSn.toString());
					}
					
					// The certificate's key usage is checked before its signature, with a stricter
					// test when verifyQualified is set.
					if(verifyQualified) {
						if(false == CertificateUsage.isQualified(issuerCert)) {
							throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
									CertificateInfoUtil.getSubjectAndSerialNumberString(issuerCert));
						}
					} else {
						if(false == CertificateUsage.isForDigitalSignature(issuerCert)) {
							throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
									CertificateInfoUtil.getSubjectAndSerialNumberString(issuerCert));
						}
					}
					
					try {
						// Recursing with cs as the parent selects the CounterSignature overload. A
						// SignatureException from that call is rewrapped with the nested signer's
						// identifier.
						verifyCounterSignature(sds, nextCS, issuerCert, cs);
					} catch (SignatureException e) {
						logger.error("Błąd podczas weryfikacji kontrasygnaty: " + issuerAndSn.toString());
						
						throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, issuerAndSn.toString());
					}		
				}
			}
		}
	}
	
	/**
	 * Weryfikacja kontrasygnatury
	 * @param sds SignedDataStream
	 * @param cs  weryfikowana kontrasygnatura
	 * @param csCert certyfikat osoby, która podpisała kontrasygnaturę
	 * @param parentCS kontrasygnatura nadrzędna
	 * @throws SignatureException błąd podczas przeprowadzania weryfikacji podpisu
	 * @throws NoSuchAlgorithmException brak algorytmu
	 * @throws CodingException błąd podczas wyłuskiwanie certyfikatu
	 * @throws CMSException błąd podczas wyłuskiwanie certyfikatów
	 * @throws CertificateException błąd podczas weryfikacji certyfikatu osoby, która podpisała kontrasygnaturę
	 * @throws IOException błąd podczas operacji wejścia/wyjścia 
	 */
	protected void verifyCounterSignature(SignedDataStream sds,	CounterSignature cs, java.security.cert.X509Certificate csCert, CounterSignature parentCS) 
		throws SignatureException, CodingException, CMSException, CertificateException,
			   IOException, InvalidKeyException, NoSuchProviderException,
			   KeyStoreException, NoSuchAlgorithmException, PKIException {
		
		// Same steps as the SignerInfo overload, except that cs is checked against a parent
		// countersignature. The loop below recurses into this same overload, so the depth of
		// recursion follows the nesting of countersignature attributes.
		CertificateIdentifier issuerAndSn = null;
		if(false == cs.verify(csCert.getPublicKey(), parentCS)) {
			logger.error("Błąd podczas weryfikacji kontrasygnaty: {}", cs.getSignerIdentifier());
			
			throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, cs.getSignerIdentifier().toString());
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Poprawnie zweryfikowano kontrasygnatę: {}", cs.getSignerIdentifier());
		}

		//get all unsigned attributes of the countersignature and select countersignatures from them
		Attribute[] unsignedAttributes = cs.getUnsignedAttributes();
		if (unsignedAttributes != null) {
			for (int i = 0; i < unsignedAttributes.length; i++) { // search for a countersignature
				if (unsignedAttributes[i].getType().equals(ObjectID.countersignature)) {
					CounterSignature nextCS = (CounterSignature)unsignedAttributes[i].getAttributeValue();
					
					issuerAndSn = nextCS.getSignerIdentifier();
					X509Certificate issuerCert = UniETSIUtils.getCertificate(sds, issuerAndSn);
					// A certificate missing from the SignedData stops verification at this level
					// with CERTIFICATE_NOT_FOUND.
					if(null == issuerCert) {
						throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, issuerAndSn.toString());
					}
					
					if(verifyQualified) {
						if(false == CertificateUsage.isQualified(issuerCert)) {
							throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION,
									CertificateInfoUtil.getSubjectAndSerialNumberString(issuerCert));
						}
					} else {
						if(false == CertificateUsage.isForDigitalSignature(issuerCert)) {
							throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE,
									CertificateInfoUtil.getSubjectAndSerialNumberString(issuerCert));
						}
					}
					
					try {
						// Each sibling countersignature is verified fully, including its own
						// nested ones, before the loop moves on to the next attribute.
						verifyCounterSignature(sds, nextCS, issuerCert, cs);
					} catch (SignatureException e) {
						logger.error("Błąd podczas weryfikacji kontrasygnaty: {}", issuerAndSn.toString());
						
						throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER, issuerAndSn.toString());
					}		
				}
			}
		}
	}
	
	/**
	 * Pobiera indeks podpisu SignerInfo
	 * @param si podpis, dla którego CMS dokonuje weryfikacji
	 * @return indeks podpisu lub -1, jeśli go nie znaleziono
	 */
	protected int getSignerInfoIndex(SignerInfo si, SignedDataStream signedData) {
		// Linear search by equals. For example, the second of three SignerInfos gives 1, while a
		// missing signer or a null table gives -1.
		SignerInfo[] signerInfoTable = signedData.getSignerInfos();
		if (signerInfoTable != null) {
			for (int i = 0; i < signerInfoTable.length; i++) {
				if (si.equals(signerInfoTable[i])) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Określa, czy weryfikować integralność podpisu
	 * @return true
	 */
	protected boolean isVerifyIntegrityEnabled(){
		// Fixed to true here. An override returning false makes verify skip the signature-value
		// checks but still record INTEGRITY_VERIFICATION as succeeded.
		return true;
	}
}
