package pl.pelritec.procertum.provider;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IaikProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * 
 * This is an implementation
 * of the CMSSecurityProvider class in order to
 * access CryptoAPI.
 * This class implements also some not supported IAIK abstract
 * methods.  
 *
 * @deprecated
 * 
 */
@Deprecated
public class CAPISecurityProvider extends IaikProvider{

	 /**
	  * This is reimplemented generalizing
	  * PKCS11 SecurityProvider
	  */
	 @Override
	 public Signature getSignature(String signatureAlgorithm, int mode, Key key)
			throws java.security.NoSuchAlgorithmException, java.security.InvalidKeyException
			{		
		 // Keys are matched by exact class name, so this class compiles and loads without the
		 // SunMSCAPI classes. A subclass of that key class does not match here and falls through
		 // to the superclass.
		 if ((key.getClass().getName()).equals("sun.security.mscapi.RSAPrivateKey"))
			{
				Signature signature = null;
				try {
					if (signatureAlgorithm.equalsIgnoreCase("SHAwithRSA")){
						// "SHAwithRSA" is matched case-insensitively and renamed to "SHA1withRSA"
						// before the lookup. Every other name is passed to the provider unchanged.
						signature = Signature.getInstance("SHA1withRSA", "SunMSCAPI");
					}else {
						signature = Signature.getInstance(signatureAlgorithm, "SunMSCAPI");
					}						
				} catch (java.security.NoSuchProviderException nspe) {
					// A missing provider is reported as NoSuchAlgorithmException, because the
					// method declares only that and InvalidKeyException.
					throw new java.security.NoSuchAlgorithmException(nspe);
				}
				// 1 = sign, 2 = verify
				if (mode == 1) {
					// Any mode other than 1 or 2 returns the Signature without initialising it.
					signature.initSign((java.security.PrivateKey)key);
				}
				else if (mode == 2) {
					signature.initVerify((java.security.PublicKey)key);
				}
				return signature;
			
			}
		 else if ((key.getClass().getName()).equals("be.cardon.cryptoapi.provider.CryptoAPIPrivateKey"))
			{
				Signature signature = null;
				try {
					if (signatureAlgorithm.equalsIgnoreCase("SHAwithRSA")){
						signature = Signature.getInstance("SHA1withRSA", "MicrosoftCryptoAPIBridge");
					}else {
						signature = Signature.getInstance(signatureAlgorithm, "MicrosoftCryptoAPIBridge");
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
				return signature;
			}
		 else return super.getSignature(signatureAlgorithm, mode, key);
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
		// Delegates by IAIK implementation name, so the String overload alone chooses the
		// provider.
		return getSignature(signatureAlgorithm.getImplementationName(), mode, key);
	}

	
	
	

} // class CAPISecurityProvider
