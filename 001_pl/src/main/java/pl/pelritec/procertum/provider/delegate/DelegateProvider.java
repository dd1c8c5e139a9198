/*
 * Registers a JCA provider whose Signature and Cipher services accept only PKCS#11 token keys and
 * forward each operation to the provider that owns the key. The constructor puts one
 * DelegateService per algorithm name, and each service creates a DelegateSignature or
 * DelegateCipher that holds no engine until it is initialised. At init the key's token manager
 * yields the owning provider, and an object of the same algorithm name is taken from it and
 * initialised. Every later update, sign, verify or doFinal call goes to that object, while a key
 * not from a token fails init with InvalidKeyException.
 */
package pl.pelritec.procertum.provider.delegate;

import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Dostawca stawiany na początku listy (macOS, gdzie dostawcy PKCS#11 trafiają na jej koniec):
 * podpisy i szyfry wybrane bez nazwy dostawcy, wywołane z kluczem z tokenu PKCS#11, przekazuje
 * dostawcy tego tokenu. Jego usługi deklarują wyłącznie klucze tokenów, więc każdy inny klucz
 * obsługują dalsi dostawcy.
 */
public class DelegateProvider extends Provider {
	private static final long serialVersionUID = 1L;

	/**
	 * Algorithm names offered as Signature services; init looks each one up by this exact string
	 * in the token provider, so a name that provider lacks fails at init.
	 */
	private static final String[] SIGNATURES = { "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA",
		"SHA512withRSA", "SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA" };

	/**
	 * The only transformation offered as a Cipher; mode and padding are fixed by this name, which
	 * is why engineSetMode and engineSetPadding refuse changes.
	 */
	private static final String[] CIPHERS = { "RSA/ECB/PKCS1Padding" };

	public DelegateProvider() {
		super("DelegateProvider", "1.0", "Klucze token\u00f3w PKCS#11 u dostawcy tokenu");
		// With SupportedKeyClasses set, JCA skips this provider for any key that is not an
		// IAIKPKCS11Key when a Signature or Cipher is chosen without a provider name, so ordinary
		// keys fall through to later providers.
		Map<String, String> attributes = Collections.singletonMap("SupportedKeyClasses", IAIKPKCS11Key.class.getName());
		for (String algorithm : SIGNATURES) {
			putService(new DelegateService("Signature", algorithm, attributes));
		}
		for (String algorithm : CIPHERS) {
			putService(new DelegateService("Cipher", algorithm, attributes));
		}
	}

	/** Dostawca tokenu, na którym jest klucz. */
	private static Provider tokenProvider(Key key) throws InvalidKeyException {
		if (key instanceof IAIKPKCS11Key) {
			return ((IAIKPKCS11Key) key).getTokenManager().getProvider();
		}
		// A null key or any non-token key ends here; the message carries the key's class name, or
		// null for a null key.
		throw new InvalidKeyException("Klucz spoza tokenu PKCS#11: " + (key == null ? null : key.getClass().getName()));
	}

	private final class DelegateService extends Service {
		DelegateService(String type, String algorithm, Map<String, String> attributes) {
			// The class name passed here is never used to build instances, because newInstance
			// below is overridden; aliases are null.
			super(DelegateProvider.this, type, algorithm, DelegateProvider.class.getName(), null, attributes);
		}

		@Override
		public Object newInstance(Object parameter) {
			// The parameter is ignored; any type other than Signature yields a cipher, which
			// matches the two types registered in the constructor.
			return getType().equals("Signature") ? new DelegateSignature(getAlgorithm()) : new DelegateCipher(getAlgorithm());
		}
	}

	/** Podpis dostawcy tokenu, wybrany przy inicjacji kluczem. */
	private static final class DelegateSignature extends SignatureSpi {
		private final String algorithm;
		/**
		 * Null until an init method runs, and replaced on every init, so re-initialising with a
		 * key from another token switches providers.
		 */
		private Signature signature;

		DelegateSignature(String algorithm) {
			this.algorithm = algorithm;
		}

		private Signature of(Key key) throws InvalidKeyException {
			try {
				// Takes the same algorithm name from the key's token provider, e.g. SHA256withRSA
				// for a token RSA key.
				return Signature.getInstance(algorithm, tokenProvider(key));
			} catch (NoSuchAlgorithmException e) {
				// A token provider lacking the algorithm surfaces as InvalidKeyException, the only
				// checked type init may throw.
				throw new InvalidKeyException(e);
			}
		}

		@Override
		protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
			signature = of(key);
			signature.initSign(key);
		}

		@Override
		protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
			signature = of(key);
			signature.initVerify(key);
		}

		@Override
		protected void engineUpdate(byte b) throws SignatureException {
			signature.update(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
			signature.update(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			return signature.sign();
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			return signature.verify(sigBytes);
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			// Legacy string parameters are not forwarded to the token signature; both accessors
			// reject them.
			throw new InvalidParameterException("not supported");
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException("not supported");
		}
	}

	/** Szyfr dostawcy tokenu, wybrany przy inicjacji kluczem. */
	private static final class DelegateCipher extends CipherSpi {
		private final String transformation;
		private Cipher cipher;

		DelegateCipher(String transformation) {
			this.transformation = transformation;
		}

		private Cipher of(Key key) throws InvalidKeyException {
			try {
				return Cipher.getInstance(transformation, tokenProvider(key));
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				throw new InvalidKeyException(e);
			}
		}

		@Override
		protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
			throw new NoSuchAlgorithmException("mode is fixed by the algorithm name");
		}

		@Override
		protected void engineSetPadding(String padding) throws NoSuchPaddingException {
			throw new NoSuchPaddingException("padding is fixed by the algorithm name");
		}

		@Override
		protected int engineGetBlockSize() {
			// Before init there is no cipher to ask, so block size is reported as 0, and IV and
			// parameters below as null.
			return cipher == null ? 0 : cipher.getBlockSize();
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			return cipher.getOutputSize(inputLen);
		}

		@Override
		protected byte[] engineGetIV() {
			return cipher == null ? null : cipher.getIV();
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			return cipher == null ? null : cipher.getParameters();
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			// Each init overload picks the token cipher anew from the key, then initialises it
			// with the same arguments.
			cipher = of(key);
			cipher.init(opmode, key, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher = of(key);
			cipher.init(opmode, key, params, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher = of(key);
			cipher.init(opmode, key, params, random);
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int offset, int len) {
			return cipher.update(input, offset, len);
		}

		@Override
		protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
				throws ShortBufferException {
			return cipher.update(input, offset, len, output, outputOffset);
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int offset, int len)
				throws IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, len);
		}

		@Override
		protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
				throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, len, output, outputOffset);
		}
	}
}
