/*
 * Produces CMS SignedData output in three ways: a new signature over a content stream, a further
 * parallel signature added to an existing SignedData, or a countersignature on an existing one.
 * Each method checks the signer certificate, converts it to the IAIK type, and builds or parses a
 * SignedDataStream. It then registers a signer object as that stream's encode listener and writes
 * a ContentInfoStream to the output, so the signing work runs inside that final write. A failed
 * write is reported as the exception the listener recorded, when it has one of the handled types.
 * Otherwise the caught exception is rethrown if it is a PKIException, or wrapped as
 * UNEXPECTED_EXCEPTION.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;

/**
 * 
 * Klasa tworzy/dodaje podpis/kontrasygnaturę 
 * 
 */
class EtsiSigner {
	private static final Logger logger = LogManager.getLogger(EtsiSigner.class);
	
	/**
	 * Exposed only through getEnabled and setEnabled, and starts as true.
	 */
	private boolean enabled = true;
	/**
	 * Passed to every SignedDataStream before writing, so the content octet string is encoded in
	 * pieces of this many bytes rather than as one value.
	 */
	private final int blockSize = 2048;
	
	/**
	 * Tworzenie podpisu
	 * @param input 		strumień wejściowy
	 * @param signCert 		certyfikat podpisujący
	 * @param privateKey	klucz prywatny podpisującego
	 * @param signMode		tryb podpisywania wiadomości
	 * @param policy		polityka podpisywania wiadomości
	 * @param qualified		podpis kwalifikowany
	 * @param etsiProperties	rozszerzone właściwości pl.pelritec.procertum.etsi.*
	 * @param output		strumień wyjściowy
	 */
	void createSignature(InputStream input,
					X509Certificate signCert,
					PrivateKey privateKey,
					int signMode,
					SignaturePolicy policy,
					boolean qualified,
					SignProperties etsiProperties,
					OutputStream output) throws CMSException, IOException, CertificateException, PKIException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, KeyStoreException, CodingException {

		// A missing policy is rejected before the certificate is checked or the input is wrapped,
		// so nothing has been read from input when this throws.
		if(null == policy){
			throw new IllegalArgumentException("signaturePolicy"); 
		}

		// The certificate check comes first. The JCA certificate is then re-parsed from its DER
		// encoding because the IAIK CMS classes need their own X509Certificate type.
		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(signCert);
		// make IAIK certificate
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(signCert.getEncoded());
		
		// signMode selects whether the content is embedded in the output (IMPLICIT) or left out
		// (EXPLICIT). Input is not read here; it is read either by the explicit read-through below
		// or by the final write.
		SignedDataStream signedData = new SignedDataStream(input, signMode);
		// The digest algorithm name comes from the properties and defaults to SHA256, so with no
		// such key set SHA256 is used. The same AlgorithmID is given to the signer and set as the
		// signer's digest algorithm list.
		String digestAlgorithm = etsiProperties.getProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256");
		AlgorithmID digestAlgorithmID = AlgorithmID.getAlgorithmID(digestAlgorithm);

		AbstractCmsSigner etsiSigner = new CadesSigner(
								iaikCert,
								privateKey,
								signMode,
								policy,
								qualified, digestAlgorithmID);
		etsiSigner.setDigestAlgorithms(new AlgorithmID[] {digestAlgorithmID});
		etsiSigner.setSignProperties(etsiProperties);

		// Registering the signer as encode listener is what lets it take part in encoding during
		// writeTo. It must be registered before the ContentInfoStream is written.
		signedData.setSDSEncodeListener(etsiSigner);

		/*
		 * jesli podpis typu explicit, to wczesniej odczytywany jest strumien tresci
		 */
		if (signMode == SignedDataStream.EXPLICIT){
			// In explicit mode the content is not written to the output, so it is read through
			// here and discarded to let the stream compute the content digest before encoding.
			IOUtils.copy(signedData.getInputStream(), new NullOutputStream());
		}
		signedData.setBlockSize(blockSize);		
		ContentInfoStream output2 = new ContentInfoStream(signedData);
		// The writeTo call is where the signature is actually produced, so every failure of the
		// signer surfaces inside this try block.
		try {
			logger.info("Rozpoczęcie procesu podpisu");
			output2.writeTo(output);
			logger.info("Zakończenie procesu podpisu");
		} catch(Exception e) {
			// The listener may hold the real cause of a failed write. If that cause is one of the
			// five listed types it is rethrown unchanged, so a time-stamp error, for example,
			// reaches the caller as UniTSTException. A recorded cause of any other type falls
			// through to the handling below.
			if(etsiSigner.getException() != null) {
				
				logger.error("Błąd podczas generowania podpisu", etsiSigner.getException());
				if(etsiSigner.getException() instanceof UniTSTException){
					throw (UniTSTException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof UniETSIException) {
					throw (UniETSIException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof UniCertificateStoreManagerException) {
					throw (UniCertificateStoreManagerException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof PKIException) {
					throw (PKIException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof IOException){
					throw (IOException) etsiSigner.getException();
				}
			}
			
			logger.error("Błąd podczas generowania podpisu", e);
			
			// The caught exception is rethrown as is when it is already a PKIException. Anything
			// else is wrapped with its simple class name and message. For example, a
			// NullPointerException with no message becomes UNEXPECTED_EXCEPTION with the
			// parameters "NullPointerException" and null.
			if(e instanceof PKIException){
				throw (PKIException) e;
			}
			throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
		}
	}	
	
	/**
	 * Dodaje podpis CAdES do istniejącego podpisu. W odróżnieniu od kontrasygnatury 
	 * podpisuje oryginalne dane a nie wartość podpisu CMS.
	 * Wynik zapisywany jest do strumienia wyjściowego.
	 * 
	 * @param input						obiekt ContentInfo podpisu
	 * @param explicitData				podpisane dane
	 * @param multiSignCert				certyfikat podpisującego
	 * @param multiSignPrivateKey		klucz podpisującego
	 * @param signaturePolicy			podpisywana polityka
	 * @param qualified					podpis kwalifikowany
	 * @param etsiProperties			właściwości podpisu pl.pelritec.procertum.etsi.*
	 * @param output					strumień wyjściowy
	 */
	void addSignature(InputStream input,
			InputStream explicitData,
			X509Certificate multiSignCert,
			PrivateKey multiSignPrivateKey,
			SignaturePolicy signaturePolicy,
			boolean qualified,
			SignProperties etsiProperties,
			OutputStream output) 
			throws CMSException, IOException, CertificateException, NoSuchAlgorithmException, PKIException{
		
		// As in createSignature, the policy is required and is checked before any input is parsed.
		if(null == signaturePolicy){
			throw new IllegalArgumentException("signaturePolicy"); 
		}

		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(multiSignCert);
		// make IAIK certificate
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(multiSignCert.getEncoded());
		
		SignedDataStream signedData = null;
		try {
			// The existing signature is parsed from input. Input that is not CMS or not valid DER
			// is reported as UNI_ETSI_SIGNATURE_NOT_SIGNED instead of as a raw parsing error.
			signedData = new SignedDataStream(new ASN1InputStream(input));
		} catch (CMSParsingException e) {
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		} catch (DerInputException e) {
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		// uzyskiwanie algorytmu skrótu z oryginalnego podpisu
		AlgorithmID digestAlgorithmID = signedData.getDigestAlgorithms()[0];

		AbstractCmsSigner etsiSigner;
		// The new signer reuses the mode and the first digest algorithm of the parsed SignedData,
		// so the added SignerInfo matches the existing content handling. Any further algorithms
		// listed in the input are not used for it.
		etsiSigner = new MultiSigner(
				iaikCert,
				multiSignPrivateKey, 
				signedData.getMode(), 
				signaturePolicy, 
				qualified, digestAlgorithmID); // true -> podpis kwalifikowany
		
		// The listener is registered before the digest is computed and before writeTo, so it is in
		// place when the stream is encoded.
		signedData.setSDSEncodeListener(etsiSigner);
		
		// atrybut messagedigest ma mieć wartość digestu z rzeczywistych danych
		etsiSigner.setSignProperties(etsiProperties);
		
		// The value for the messageDigest attribute is computed from the actual data below and
		// handed to the signer before the write.
		byte[] messageDigest = null;
		// Detached signature case: the caller's data is attached as the content stream and read
		// through a DigestOutputStream. The MessageDigest is looked up by the AlgorithmID name, so
		// that name must be known to a JCA provider.
		if(SignedDataStream.EXPLICIT == signedData.getMode()){
			if (null == explicitData) {
				throw new IllegalArgumentException("explicitData can't be null in explicit signature");
			}
			
			signedData.setInputStream(explicitData);
			
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithmID.getName());
			DigestOutputStream digestOutputStream = new DigestOutputStream(new NullOutputStream(), digest);
					
			IOUtils.copy(signedData.getInputStream(), digestOutputStream);

			messageDigest = digest.digest();
		} else {
			// Embedded-content case: explicitData is still required, and the digest is computed
			// from it with Digest.digest rather than from the content inside the parsed input.
			if (null == explicitData) {
				throw new IllegalArgumentException("explicitData can't be null when adding another signature");
			}
			
			messageDigest = Digest.digest(explicitData, digestAlgorithmID);
		}
		
		etsiSigner.setMessageDigest(messageDigest);
		
		signedData.setBlockSize(blockSize);
		ContentInfoStream output2 = new ContentInfoStream(signedData);
		try {
			logger.info("Rozpoczęcie procesu podpisu");
			output2.writeTo(output);
			logger.info("Zakończenie procesu podpisu");
		} catch(Exception e) {
			// Same error mapping as in createSignature: the cause recorded by the listener comes
			// first, then the caught exception itself.
			if(etsiSigner.getException() != null) {
				
				logger.error("Błąd podczas dodawania podpisu", etsiSigner.getException());
				if(etsiSigner.getException() instanceof UniTSTException){
					throw (UniTSTException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof UniETSIException) {
					throw (UniETSIException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof UniCertificateStoreManagerException) {
					throw (UniCertificateStoreManagerException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof PKIException) {
					throw (PKIException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof IOException){
					throw (IOException) etsiSigner.getException();
				}
			}
			
			logger.error("Błąd podczas generowania podpisu", e);
			
			if(e instanceof PKIException){
				throw (PKIException) e;
			}
			throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
		}
	}
	
	/**
	 * Tworzenie kontrasygnaty
	 * @param input				strumień wejściowy z podpisem
	 * @param signCert 			certyfikat podpisujacego
	 * @param privateKey		klucz prywatny podpisujacego
	 * @param signaturePolicy	polityka podpisywania
	 * @param qualified			okresla czy podpis ma byc kwalifikowany
	 * @param signMode			tryb podpisywania wiadomości
	 * @param etsiProperties	rozszerzone właściwości pl.pelritec.procertum.etsi.*
	 * @param output 			strumien wyjsciowy
	 */
	void createCountersignature(InputStream input, X509Certificate signCert,	PrivateKey privateKey, 
			SignaturePolicy signaturePolicy, boolean qualified,	int signMode, SignProperties etsiProperties, 
			OutputStream output) throws 
				CMSException, IOException, CertificateException, NoSuchAlgorithmException, PKIException {
		
		CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(signCert);
		
		// make IAIK certificate
		iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(signCert.getEncoded());
		SignedDataStream signedData = null;
		try {
			// Only DerInputException is mapped to UNI_ETSI_SIGNATURE_NOT_SIGNED here. Any other
			// exception from parsing propagates as the constructor throws it.
			signedData = new SignedDataStream(new ASN1InputStream(input));
		} catch (DerInputException e) {
			throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
		}
		// Unlike addSignature, the digest algorithm comes from the properties (default SHA256) and
		// not from the existing signature. signMode goes only to the countersignature signer,
		// while the parsed SignedData keeps the mode read from input.
		String digestAlgorithm = etsiProperties.getProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256");
		AlgorithmID digestAlgorithmID = AlgorithmID.getAlgorithmID(digestAlgorithm);
		AbstractCmsSigner etsiSigner = new CounterSignatureSigner(iaikCert, privateKey, signaturePolicy, qualified, digestAlgorithmID, signMode);
		etsiSigner.setSignProperties(etsiProperties);

		// No content digest is supplied here. The parsed structure is re-encoded to the output
		// with the countersigner as its listener.
		signedData.setSDSEncodeListener(etsiSigner);
			
		signedData.setBlockSize(blockSize);
		ContentInfoStream output2 = new ContentInfoStream(signedData);
		try {
			logger.info("Rozpoczęcie procesu podpisu");
			output2.writeTo(output);
			logger.info("Zakończenie procesu podpisu");
		} catch(Exception e) {
			// Same error mapping as the other two methods, with countersignature-specific log
			// messages.
			if(etsiSigner.getException() != null) {
				
				logger.error("Błąd podczas generowania kontrasygnaty", etsiSigner.getException());
				if(etsiSigner.getException() instanceof UniTSTException){
					throw (UniTSTException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof UniETSIException) {
					throw (UniETSIException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof UniCertificateStoreManagerException) {
					throw (UniCertificateStoreManagerException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof PKIException) {
					throw (PKIException) etsiSigner.getException();
				} else if(etsiSigner.getException() instanceof IOException){
					throw (IOException) etsiSigner.getException();
				}
			}
			
			logger.error("Błąd podczas generowania kontrasygnaty", e);
			
			if(e instanceof PKIException){
				throw (PKIException) e;
			}
			throw new PKIException(e, PKIErrorCode.UNEXPECTED_EXCEPTION, e.getClass().getSimpleName(), e.getMessage());
		}
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
}
