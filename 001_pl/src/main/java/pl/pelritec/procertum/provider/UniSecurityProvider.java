package pl.pelritec.procertum.provider;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.cms.IaikProvider;
import iaik.cms.InvalidSignatureValueException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is an implementation of the CMSSecurityProvider class in order to
 * access PKCS#11 compliant shared objects/dlls.
 * This class implements also some not supported IAIK abstract
 * methods.  
 *
 */
public class UniSecurityProvider extends IaikProvider {
	private static final Logger logger = LogManager.getLogger(UniSecurityProvider.class);
	private static final String providerName = "Acme CMS Security Provider"; 
	private static final String bridgeProviderName = "MicrosoftCryptoAPIBridge"; 

	public String getProviderName() {
		return providerName;
	}
	
	/**
	 * Calculates a signatureValue based on a hash.
	 * This is an implementation using raw RSA, DSA or ECDSA for a PKCS#11 key.
	 *
	 * @param signatureAlgorithm The signature algorithm to be used.
	 * @param digestAlgorithm The digest algorithm that leads to the given
	 *                        hash is made explicit here.
	 * @param signerKey  The private key to be used for signing.
	 * @param hash       The hash to be signed.
	 * @exception NoSuchAlgorithmException The algorithm is not supported.
	 * @exception SignatureException The exception occurred during this operation.
	 * @exception InvalidKeyException The wrong key is given.
	 * @return The cleartext signatureValue.
	 */
	@Override
	public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, 
		PrivateKey signerKey, byte[] hash)
		throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		byte[] result;
		if (signerKey instanceof IAIKPKCS11PrivateKey) {
			// The provider comes from the key's token manager, so the signature is computed by the
			// same device that holds the key.
			IAIKPkcs11 iaikPKCS11 = ((IAIKPKCS11PrivateKey)signerKey).getTokenManager().getProvider();

			byte[] inData;
			Signature rawSignature;
			String signatureAlgorithmName = signatureAlgorithm.getImplementationName();
			try {
				if (signatureAlgorithmName.equals("RSA")) {
					// Raw PKCS#1 RSA signs exactly the bytes it is given. The DER DigestInfo,
					// holding the digest algorithm ID and the hash, is therefore built here. DSA
					// and ECDSA sign the bare hash.
					DigestInfo digestInfo = new DigestInfo(digestAlgorithm, hash);
					inData = digestInfo.toByteArray();
					rawSignature = Signature.getInstance("RawRSA/PKCS1", iaikPKCS11.getName());
				}
				else if (signatureAlgorithmName.equals("DSA")) {
					inData = hash;
					rawSignature = Signature.getInstance("RawDSA", iaikPKCS11.getName());
				}
				else if (signatureAlgorithmName.equals("ECDSA")) {
					inData = hash;
					rawSignature = Signature.getInstance("RawECDSA", iaikPKCS11.getName());
				}
				else {
					throw new NoSuchAlgorithmException("Unable to calculate signature with signature algorithm: " +
						signatureAlgorithmName);
				}
			} catch(NoSuchProviderException e) {
				throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed corerctly: " + e);
			}

			// initSign must come before update. Otherwise Signature throws SignatureException.
			rawSignature.initSign(signerKey);
			rawSignature.update(inData);
			result = rawSignature.sign();
		}
		else {
			result = super.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, signerKey, hash);
		}
		return result;
	}
	
	/**
	 * Calculates a clear text signature based on the signed 
	 * attributes for a CryptoAPI key.
	 * @param signatureAlgorithm The signature algorithm to be used.
	 * @param digestAlgorithm The digest algorithm that leads to the given
	 *                        hash is made explicit here.
	 * @param signedAttributes  The signed attributes (in DER encoding).
	 * @param signerKey The private key to be used for signing.
	 * @exception NoSuchAlgorithmException The algorithm is not supported.
	 * @exception SignatureException The exception occurred during this operation.
	 * @exception InvalidKeyException The given key is not valid.
	 * @return The cleartext signature.
	 */
	 @Override
	 public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
		 PrivateKey signerKey, byte[] signedAttributes)
			throws SignatureException, InvalidKeyException, NoSuchAlgorithmException
		{
			byte[] result;
			byte[] inData;
			Signature rawSignature;
			// Matched by name along the superclass chain, so subclasses of the CryptoAPI key class
			// also take this branch.
			if (isSubclassOf(signerKey.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
				String signatureAlgorithmName = signatureAlgorithm.getImplementationName();
				String digestAlgorithmName = digestAlgorithm.getImplementationName();
				try {
					if (signatureAlgorithmName.equals("RSA")) {
						if (digestAlgorithmName.equals("SHA") || digestAlgorithmName.equals("SHA1")) {
							// The whole signed attributes are passed in, and the bridge provider
							// hashes them with the named digest. Both "SHA" and "SHA1" select
							// SHA-1.
							inData = signedAttributes;
							rawSignature = Signature.getInstance("SHA1withRSA", bridgeProviderName);
						} else if (digestAlgorithmName.equals("SHA256")) {
							inData = signedAttributes;
							rawSignature = Signature.getInstance("SHA256withRSA", bridgeProviderName);
						} else if (digestAlgorithmName.equals("SHA384")) {
							inData = signedAttributes;
							rawSignature = Signature.getInstance("SHA384withRSA", bridgeProviderName);
						} else if (digestAlgorithmName.equals("SHA512")) {
							inData = signedAttributes;
							rawSignature = Signature.getInstance("SHA512withRSA", bridgeProviderName);
						} else if (digestAlgorithmName.equals("MD5")) {
							inData = signedAttributes;
							rawSignature = Signature.getInstance("MD5withRSA", bridgeProviderName);
						} else if (digestAlgorithmName.equals("MD2")) {
							inData = signedAttributes;
							rawSignature = Signature.getInstance("MD2withRSA", bridgeProviderName);
						}
						else {
							throw new NoSuchAlgorithmException("Unable to calculate RSA signature with signature algorithm: " +
								signatureAlgorithmName + ", digest algorithm: " + digestAlgorithmName + "and key: " +
									signerKey.getClass());
						}
					}
					else if (signatureAlgorithmName.equals("DSA")) {
						// For DSA only "SHA" is accepted here. "SHA1" falls to the error branch.
						if (digestAlgorithmName.equals("SHA")) {
							rawSignature = Signature.getInstance("SHA1withDSA", bridgeProviderName);
							inData = signedAttributes;
						} else if (digestAlgorithmName.equals("MD5")) {
							rawSignature = Signature.getInstance("MD5withDSA", bridgeProviderName);
							inData = signedAttributes;	
						} else if (digestAlgorithmName.equals("MD2")) {
							rawSignature = Signature.getInstance("MD2withDSA", bridgeProviderName);
							inData = signedAttributes;
						} 
						else {
							throw new NoSuchAlgorithmException("Unable to calculate DSA signature with signature algorithm: " +
								signatureAlgorithmName + ", digest algorithm: " + digestAlgorithmName + "and key: " +
									signerKey.getClass());
						}
					}
					else {
						throw new NoSuchAlgorithmException("Unable to calculate signature with signature algorithm: " +
							signatureAlgorithmName + " and diggest algorithm: " + digestAlgorithmName + "and key: " +
								signerKey.getClass());
					}
				} catch(NoSuchProviderException e) {
					throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed correctly",e);
				}
	
				rawSignature.initSign(signerKey);
				rawSignature.update(inData);
				
				result = rawSignature.sign();
			}
			else {
				result = super.calculateSignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, signerKey,
					signedAttributes);
			}
			return result;
		}
	 
	 /**
	  * This is reimplemented generalizing
	  * PKCS11 SecurityProvider
	  */
	 @Override
	 public Signature getSignature(String signatureAlgorithm, int mode, Key key)
			throws InvalidKeyException, NoSuchAlgorithmException{		
		 Signature signature;
		 // Branch order: a PKCS#11 key is tested by type first, then the SunMSCAPI key by exact
		 // class name, then the CryptoAPI key by superclass chain. Anything else goes to the IAIK
		 // default.
		 if (key instanceof IAIKPKCS11Key) {
			 	IAIKPkcs11 iaikPKCS11= ((IAIKPKCS11Key)key).getTokenManager().getProvider();
				try {
					// The name goes to the token provider as given, without the "SHAwithRSA"
					// renaming applied in the other branches.
					signature = Signature.getInstance(signatureAlgorithm, iaikPKCS11.getName());
				} catch (java.security.NoSuchProviderException nspe) {
					throw new java.security.NoSuchAlgorithmException("PKCS#11 Provider has not been installed correctly " + nspe.toString());
				}
				
				// 1 = sign, 2 = verify
				if (mode == 1) {
					signature.initSign((java.security.PrivateKey)key);
				}
				else if (mode == 2) {
					signature.initVerify((java.security.PublicKey)key);
				}
			} 
		 else if ((key.getClass().getName()).equals("sun.security.mscapi.RSAPrivateKey"))
			{
				try {
					if (signatureAlgorithm.equalsIgnoreCase("SHAwithRSA")){
						signature = Signature.getInstance("SHA1withRSA", "SunMSCAPI");
					}else {
						signature = Signature.getInstance(signatureAlgorithm, "SunMSCAPI");
					}						
				} catch (java.security.NoSuchProviderException nspe) {
					throw new java.security.NoSuchAlgorithmException(nspe);
				}
				if (mode == 1) {
					signature.initSign((java.security.PrivateKey)key);
				}
				else if (mode == 2) {
					signature.initVerify((java.security.PublicKey)key);
				}
			
			}
		 else if (isSubclassOf(key.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey"))
			{
				try {
					if (signatureAlgorithm.equalsIgnoreCase("SHAwithRSA")){
						signature = Signature.getInstance("SHA1withRSA", bridgeProviderName);
					}else {
						signature = Signature.getInstance(signatureAlgorithm, bridgeProviderName);
					}						
				} catch (java.security.NoSuchProviderException nspe) {
					throw new java.security.NoSuchAlgorithmException(nspe);
				}
				if (mode == 1) {
					signature.initSign((java.security.PrivateKey)key);
				}
				else if (mode == 2) {
					signature.initVerify((java.security.PublicKey)key);
				}
			
			}
		 else{
			 signature = super.getSignature(signatureAlgorithm, mode, key);
		 }
		return signature;
			}
	 
	 /**
	  * Funkcja pomocnicza ktora sprawdza czy dana klasa lub jakikolwiek z jej rodzicow 
	  * ma podana nazwe
	  * 
	  * @param classObject
	  * @param className
	  * @return <code>false</code> w przypadku gdy rodzic nie istnieje lub nie jest shoda<br>
	  * 		 <code>true</code> w przypadku gdy klasa lub rodzic jest shodny z podanym parametrem
	  */
	 private boolean isSubclassOf(Class classObject, String className)
	 {
		 //shoda
		 if (classObject.getName().equals(className))
			 return true;
		 
		 //rodzic
		 Class parentClassObject = classObject.getSuperclass();
		 //rodzic istnieje
		 if (parentClassObject != null)
			 return isSubclassOf(parentClassObject, className);
		 
		 //rodzic nie istnieje i nie ma shody
		 return false;
	 }

	/**
	 * return a signature instance for the given signature algorithm, sign or
	 * verify mode and key.
	 * @param signatureAlgorithm signatureAlgorithm the signature algorithm to be used.
	 * @param mode The signature mode (1 = sign, 2 = verify)
	 * @param key The key for sign/verify
	 */
	public Signature getSignature(AlgorithmID signatureAlgorithm, int mode, Key key)
			throws NoSuchAlgorithmException, InvalidKeyException
	{		
		// Delegates by implementation name, so the String overload decides the provider.
		return getSignature(signatureAlgorithm.getImplementationName(), mode, key);
	}

	/**
	 * Decrypts a content encryption key.
	 * If the asymmetric key is of type IAIKPKCS11PrivateKey
	 * the decryption is done on the proper device using the given
	 * asymmetric algorithm; for a CryptoAPI key RSA of the CryptoAPI
	 * bridge provider is used.
	 * @param encryptedKey The encrypted (wrapped) content encryption key.
	 * @param asymmetricAlgorithm The asymmetric algorithm to be used for key decryption.
	 * @param asymmetricKey The private key used for key decryption.
	 * @param symmetricAlgorithm The symmetric algorithm for which this key is intended.
	 * @exception InvalidKeyException The wrong key is given.
	 * @exception NoSuchPaddingException The requested padding is not supported.
	 * @exception BadPaddingException The padding of the decrypted key is invalid.
	 * @exception NoSuchAlgorithmException The algorithm is not supported.
	 * @return The decrypted key.
	 */
	@Override
	public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID asymmetricAlgorithm,
		PrivateKey asymmetricKey, String symmetricAlgorithm)
		throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException
	{
		SecretKey result;
		String asymmetricImplementationName = asymmetricAlgorithm.getImplementationName();
		// Decryption of a PKCS#11 key runs on the device holding it, using the algorithm taken
		// from asymmetricAlgorithm.
		if (asymmetricKey instanceof IAIKPKCS11PrivateKey) {
			IAIKPkcs11 iaikPKCS11 = ((IAIKPKCS11PrivateKey)asymmetricKey).getTokenManager().getProvider();
			try {
				Cipher cipher = Cipher.getInstance(asymmetricImplementationName, iaikPKCS11.getName());
				// No parameter spec or random source is passed, so the provider's own defaults
				// apply.
				cipher.init(Cipher.DECRYPT_MODE, asymmetricKey, (AlgorithmParameterSpec)null,
					(SecureRandom)null);

				// The decrypted bytes are wrapped as a key labelled with symmetricAlgorithm. Their
				// length is not checked against that algorithm.
				byte[] keyBytes = cipher.doFinal(encryptedKey);

	      		// finally encapsulate the key bytes
		  		result = new iaik.security.cipher.SecretKey(keyBytes, symmetricAlgorithm);
			} catch(NoSuchProviderException e) {
				throw new NoSuchAlgorithmException("The PKCS#11 provider has not been installed correctly: " + e);
			} catch (InvalidAlgorithmParameterException e) {
				// Parameter and block-size errors are rethrown as NoSuchAlgorithmException to fit
				// the declared exceptions.
				throw new NoSuchAlgorithmException("Error initializing the cipher: " + e);
			} catch (IllegalBlockSizeException e) {
				throw new NoSuchAlgorithmException("Error during cipher operation: " + e);
			}
		}
		else if (isSubclassOf(asymmetricKey.getClass(), "be.cardon.cryptoapi.provider.CryptoAPIPrivateKey")) {
			try {
				// A CryptoAPI key always uses "RSA" from the bridge provider, whatever
				// asymmetricAlgorithm names.
				Cipher cipher = Cipher.getInstance("RSA", bridgeProviderName);
				cipher.init(Cipher.DECRYPT_MODE, asymmetricKey, (AlgorithmParameterSpec)null,
					(SecureRandom)null);

				byte[] keyBytes = cipher.doFinal(encryptedKey);

	      		// finally encapsulate the key bytes
		  		result = new iaik.security.cipher.SecretKey(keyBytes, symmetricAlgorithm);
			} catch(NoSuchProviderException e) {
				throw new NoSuchAlgorithmException("The CryptoAPI provider has not been installed correctly: " + e);
			} catch (InvalidAlgorithmParameterException e) {
				throw new NoSuchAlgorithmException("Error initializing the cipher: " + e);
			} catch (IllegalBlockSizeException e) {
				throw new NoSuchAlgorithmException("Error during cipher operation: " + e);
			}
		}
		else {
			result = super.decryptKey(encryptedKey, asymmetricAlgorithm, asymmetricKey, symmetricAlgorithm); 
		}
		return result;
	}
	
	/**
	 * Verifies a signatureValue against a hash.
	 * @param signatureAlgorithm The signature algorithm to be used for verification.
	 * @param digestAlgorithm The digest algorithm that leads to the given
	 *                        hash is made explicit here.
	 * @param verificationKey The public key to be used for verification.
	 * @param hash The hash to be verified.
	 * @param signatureValue The cleartext signatureValue.
	 * @exception NoSuchAlgorithmException The algorithm is not supported.
	 * @exception SignatureException The exception occurred during this operation.
	 * @exception InvalidKeyException The wrong key is given.
	 * @return True if the signatureValue value is OK, false otherwise.
	 */
	 @Override
	 public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
		 PublicKey verificationKey, byte[] hash, byte[] signatureValue)
		throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		boolean ret = false;
		try {
			// An InvalidSignatureValueException from the default check is logged and counted as
			// false, so the raw RSA retries below still run. Any other exception propagates at
			// once.
			ret = super.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, verificationKey, hash, signatureValue);
		} catch (InvalidSignatureValueException e) {
			logger.error("Błąd podczas weryfikacji integralności podpisu", e);
		}
		
		// jesli weryfikacja nie powiodla sie: proba z surowym RSA
		if(!ret){
			String signatureAlgorithmName = signatureAlgorithm.getImplementationName();

			// The retries apply only to RSA, named either "RSA" or any name ending in "/RSA".
			// Every other algorithm keeps the first result.
			if ("RSA".equals(signatureAlgorithmName) || signatureAlgorithmName.endsWith("/RSA")) {
				AlgorithmID digestAlgorithmCopy = (AlgorithmID)digestAlgorithm.clone();
				// First retry: the DigestInfo is rebuilt with absent digest parameters encoded as
				// an explicit NULL. This happens only when the digest ID carries no parameters.
				// Raw RSA verification compares the recovered bytes exactly, so this encoding
				// choice decides the outcome.
				digestAlgorithmCopy.encodeAbsentParametersAsNull(
					digestAlgorithm.getParameter() == null);
				byte[] digestInfoValue = (new DigestInfo(digestAlgorithmCopy,
					hash)).toByteArray();
				// Mode 2 means verify. The call goes through this class's getSignature, so a
				// PKCS#11 public key is verified on its own token.
				Signature iaikSignature = getSignature("RawRSA", 2,
					verificationKey);
				iaikSignature.update(digestInfoValue);
				try {
					ret = iaikSignature.verify(signatureValue);
				} catch (SignatureException e) {
					// Unlike the first attempt, a SignatureException from a raw check is rethrown
					// as InvalidSignatureValueException and ends the method without further
					// retries.
					throw new InvalidSignatureValueException(e.getMessage());
				}
			}
		}
		
		// jesli weryfikacja nadal nie powiodla sie: druga proba bez parametrow algorytmu skrotu
		if(!ret){
			String signatureAlgorithmName = signatureAlgorithm.getImplementationName();

			if ("RSA".equals(signatureAlgorithmName) || signatureAlgorithmName.endsWith("/RSA")) {
				AlgorithmID digestAlgorithmCopy = (AlgorithmID)digestAlgorithm.clone();
				// Second retry: parameters are dropped and not encoded as NULL, so the DigestInfo
				// has no parameters field at all.
				digestAlgorithmCopy.setAlgorithmParameters(null);
				digestAlgorithmCopy.encodeAbsentParametersAsNull(false);
				byte[] digestInfoValue = (new DigestInfo(digestAlgorithmCopy,
					hash)).toByteArray();
				Signature iaikSignature = getSignature("RawRSA", 2,
					verificationKey);
				iaikSignature.update(digestInfoValue);
				try {
					ret = iaikSignature.verify(signatureValue);
				} catch (SignatureException e) {
					throw new InvalidSignatureValueException(e.getMessage());
				}
			}
		}
		// True if any of the up to three attempts succeeded.
		return ret;
	}


	

} // class UniSecurityProvider
