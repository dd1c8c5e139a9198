package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.SignedDataStream;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.policy.ETSIPolicyInfo;
import pl.pelritec.procertum.util.policy.PolicyInfoUtil;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.x509.UniX509StatusException;

/**
 * Klasa bazowa dla klas wykonujących weryfikację podpisów, takich jak {@link SignatureVerifier}
 *
 */
abstract class SignatureVerifierBase {
	private static final Logger logger = LogManager.getLogger(SignatureVerifierBase.class);
	
	protected boolean timeStampAdded = false;
	protected X509Certificate signingCertificate;
	protected List<java.security.cert.X509Certificate> certVals = new ArrayList<java.security.cert.X509Certificate>();
	protected List<Collection<X509CRL>> crlVals = new ArrayList<Collection<X509CRL>>();
	protected List<Collection<OCSPResponse>> ocspVals = new ArrayList<Collection<OCSPResponse>>();

	protected ValidationDataFormat validationDataFormat = null;
	
	protected SignaturePolicy signaturePolicy = null;
	
	protected boolean signingCertificateVerified = false;
	
	/**
	 * One check list per instance. Subclasses record task results in it through getCheckList.
	 */
	private SigVerCheckList checkList = new SigVerCheckList();
	
	/**
	 * Dokonuje weryfikacji podpisu
	 * 
	 * @param sds         dane podpisane, które zawierają niezbędne informację do weryfikacji, np. podpis, certyfikaty, etc.
	 * @param signer      informacje o podpisującym, np. identyfikator certyfikatu weryfikacji podpisu
	 * @param firstSigner informacje o podpisie nadrzędnym. Dla podpisu może być null.
	 * @param signerCert certyfikat podpisującego
	 * @param dataDigest skrót danych
	 */
	public void verify(SignedDataStream sds,
			Object signer, Object firstSigner, X509Certificate signerCert, MessageDigest dataDigest) throws CodingException, IOException, CertificateException, PKIException, CMSException, SignatureException {
	}
	
	/**
	 * Dokonuje weryfikacji certyfikatu znacznika czasu
	 * 
	 * @param timeStampCert certyfikat znacznika czasu
	 * @param signaturePolicy polityka, na podstawie której dokonywana jest weryfikacja
	 * @param qualified czy weryfikacja podpisu ma być kwalifikowana
	 * @param verifyTime data, na jaką dokonywana jest weryfikacja
	 * @throws UniETSIVerifyException jeśli weryfikacja certyfikatu nie powiodła się
	 * @throws IOException błędy wejścia/wyjścia
	 */
	protected void verifyTimeStampCertificate(java.security.cert.X509Certificate timeStampCert, SignaturePolicy signaturePolicy, boolean qualified, Date verifyTime) throws UniETSIVerifyException, PKIException, IOException {
		// Both arguments are required; the policy supplies the revocation rules for the path
		// check.
		if(null == timeStampCert) {
			throw new IllegalArgumentException("'timeStampCert' mustn't be null");
		}
		if(null == signaturePolicy) {
			throw new IllegalArgumentException("'signaturePolicy' mustn't be null");
		}
		
		try {
			logger.debug("Weryfikacja certyfikatu znacznika czasu (cert: " + 
					CertificateInfoUtil.getSubjectAndSerialNumberString(timeStampCert) + 
					"; signaturePolicy: " + signaturePolicy + 
					"; qualified: " + qualified + 
					"; verifyTime: " + verifyTime);
			
			// The policy gives separate revocation requirements for the time-stamping certificate
			// itself and for its CA certificates, and both depend on qualified.
			ETSIPolicyInfo policyInfo = new ETSIPolicyInfo(signaturePolicy);
			EnuRevReq enuRevReqTTStst = PolicyInfoUtil.getApplicableEndEnuRevReqTTS(policyInfo, qualified);
			EnuRevReq enuRevReqCATTStst = PolicyInfoUtil.getApplicableCAEnuRevReqTTS(policyInfo, qualified);

			
			// verifyTime is passed as the date the path is validated for.
			UniX509Factory.getInstance().verifyCertificationPath(timeStampCert, 
					enuRevReqTTStst, enuRevReqCATTStst,
					verifyTime, null);
			
			
		} catch (UniX509StatusException e) {
			// Status failures keep their error code and parameters, so callers see the specific
			// reason. The other library exceptions become EXTERNAL_EXCEPTION carrying the
			// exception class name.
			throw new UniETSIVerifyException(e, e.getErrorCode(), e.getErrorCodeParams());
		} catch (InvalidKeyException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (KeyStoreException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (CertificateException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (SignatureException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchProviderException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
		} catch (NoSuchAlgorithmException e) {
			throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
	}
	
	/**
	 * @return checkList
	 */
	protected SigVerCheckList getCheckList() {
		return checkList;
	}
	
}
