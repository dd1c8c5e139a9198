// Stand-in for the commercial IAIK PKCS#11 JCA provider, which no registry serves. It hands every
// operation on to the JDK's SunPKCS11 provider configured for the same module (PKCS11_NATIVE_MODULE)
// and slot (SLOT_ID), so keys on the token really sign and decrypt:
// - Signature and Cipher: the token's algorithms under their JDK names and aliases, plus RawRSA/PKCS1
//   (PKCS#1 v1.5 signature of the given bytes, through the token's RSA cipher), RawECDSA and SHAwithRSA;
// - KeyStore "PKCS11": load(null, pin) logs in (a PIN the token refuses gives
//   IAIKPkcs11AuthenticationException), getKey gives IAIKPKCS11PrivateKey.
// A slot whose token the module cannot use (such as the free slot SoftHSM2 always shows) gives a
// provider without services.
// The JVM needs --add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED only for
// the iaik.pkcs.pkcs11 wrapper library; this class uses public JDK API alone.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a SunPKCS11 configuration text from PKCS11_NATIVE_MODULE and an optional SLOT_ID, and
 * configures the JDK provider with it; if that fails, the provider is left empty. When a token is
 * present, the constructor collects the token's Alg.Alias entries and EXTRA_ALIASES into alias
 * lists keyed by type and standard name. It then registers a TokenService for each Signature and
 * Cipher service, a RawRSA/PKCS1 signature when the token has the RSA PKCS#1 cipher, and a PKCS11
 * key store. Each TokenService creates the matching token engine on demand and wraps it. The
 * wrappers hand an IAIKPKCS11Key on as its SunPKCS11 delegate, and the key store wraps the keys it
 * returns. Key store failures become the provider's unchecked exceptions, and CKR_PIN_INCORRECT
 * becomes an authentication failure.
 */
public class IAIKPkcs11 extends Provider {
	private static final long serialVersionUID = 1L;

	/** Names the code asks for that the JDK provider calls otherwise. */
	private static final String[][] EXTRA_ALIASES = {
		{ "Signature", "RawECDSA", "NONEwithECDSA" },
		{ "Signature", "SHAwithRSA", "SHA1withRSA" },
	};

	private static final Logger log = LogManager.getLogger(IAIKPkcs11.class);

	private final transient AuthProvider token;
	private final transient TokenManager tokenManager;
	private transient LoginManager loginManager;

	public IAIKPkcs11(Properties properties) {
		super("IAIKPkcs11" + suffix(properties.getProperty("SLOT_ID")), "1.0",
			"Stand-in for the IAIK PKCS#11 provider over SunPKCS11");
		String module = properties.getProperty("PKCS11_NATIVE_MODULE");
		if (module == null) {
			throw new InvalidParameterException("PKCS11_NATIVE_MODULE is not set");
		}
		String slot = properties.getProperty("SLOT_ID");
		String config = "--name = " + getName() + "\nlibrary = \"" + module + "\"\n"
			+ (slot == null ? "" : "slot = " + slot + "\n");
		AuthProvider configured = null;
		try {
			configured = (AuthProvider) Security.getProvider("SunPKCS11").configure(config);
		} catch (ProviderException e) {
			log.warn("Token w slocie " + slot + " jest niedost\u0119pny", e);
		}
		token = configured;
		tokenManager = new TokenManager(this, token);
		if (token == null) {
			return;
		}

		Map<String, List<String>> aliases = new HashMap<>();
		for (String name : token.stringPropertyNames()) {
			if (name.startsWith("Alg.Alias.")) {
				String type = name.substring(10, name.indexOf('.', 10));
				aliases.computeIfAbsent(type + "." + token.getProperty(name), k -> new ArrayList<>())
					.add(name.substring(11 + type.length()));
			}
		}
		for (String[] extra : EXTRA_ALIASES) {
			aliases.computeIfAbsent(extra[0] + "." + extra[2], k -> new ArrayList<>()).add(extra[1]);
		}
		for (Service service : token.getServices()) {
			String type = service.getType();
			if (type.equals("Signature") || type.equals("Cipher")) {
				putService(new TokenService(type, service.getAlgorithm(),
					aliases.getOrDefault(type + "." + service.getAlgorithm(), List.of())));
			}
		}
		if (token.getService("Cipher", "RSA/ECB/PKCS1Padding") != null) {
			putService(new TokenService("Signature", "RawRSA/PKCS1", List.of()));
		}
		putService(new TokenService("KeyStore", "PKCS11", List.of()));
	}

	private static String suffix(String slot) {
		return slot == null ? "" : "-" + slot;
	}

	public TokenManager getTokenManager() {
		return tokenManager;
	}

	/** Kept for the caller; logging in takes the PIN given to the key store. */
	public void setLoginManager(LoginManager loginManager) {
		this.loginManager = loginManager;
	}

	/** The SunPKCS11 key behind a key of this provider; other keys pass unchanged. */
	private static Key unwrap(Key key) {
		return key instanceof IAIKPKCS11Key ? ((IAIKPKCS11Key) key).getDelegate() : key;
	}

	/** Turns a login failure of the token into the provider's errors, by its CKR_ name. */
	private static IOException loginFailure(IOException e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			String message = t.getMessage();
			if (message != null && message.startsWith("CKR_")) {
				if (message.startsWith("CKR_PIN_INCORRECT")) {
					throw new IAIKPkcs11AuthenticationException(message);
				}
				throw new IAIKPkcs11Exception(message);
			}
		}
		return e;
	}

	/** A service of this provider that makes its engine from the token provider's one. */
	private final class TokenService extends Service {
		TokenService(String type, String algorithm, List<String> aliases) {
			super(IAIKPkcs11.this, type, algorithm, IAIKPkcs11.class.getName(), aliases, null);
		}

		/**
		 * Only this token's keys: a signature or cipher asked for without a provider name goes to
		 * the software providers for any other key (public keys, content keys of envelopes).
		 */
		@Override
		public boolean supportsParameter(Object parameter) {
			return getType().equals("KeyStore") ? super.supportsParameter(parameter) : parameter instanceof IAIKPKCS11Key;
		}

		@Override
		public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
			try {
				switch (getType()) {
				case "Signature":
					if (getAlgorithm().equals("RawRSA/PKCS1")) {
						return new RawRsaSignature(Cipher.getInstance("RSA/ECB/PKCS1Padding", token));
					}
					return new TokenSignature(Signature.getInstance(getAlgorithm(), token));
				case "Cipher":
					return new TokenCipher(Cipher.getInstance(getAlgorithm(), token));
				default:
					return new TokenKeyStore(KeyStore.getInstance(getAlgorithm(), token));
				}
			} catch (NoSuchPaddingException | KeyStoreException e) {
				throw new NoSuchAlgorithmException(e);
			}
		}
	}

	private static final class TokenSignature extends SignatureSpi {
		private final Signature signature;

		TokenSignature(Signature signature) {
			this.signature = signature;
		}

		@Override
		protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
			signature.initSign((PrivateKey) unwrap(key));
		}

		@Override
		protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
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
		protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
			signature.setParameter(params);
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException("not supported");
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException("not supported");
		}
	}

	/** Signs the given bytes (a DigestInfo) with PKCS#1 v1.5 padding: the token's RSA cipher with the private key. */
	private static final class RawRsaSignature extends SignatureSpi {
		private final Cipher cipher;
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		RawRsaSignature(Cipher cipher) {
			this.cipher = cipher;
		}

		@Override
		protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
			cipher.init(Cipher.ENCRYPT_MODE, unwrap(key));
			data.reset();
		}

		@Override
		protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
			throw new InvalidKeyException("RawRSA/PKCS1 of the token only signs");
		}

		@Override
		protected void engineUpdate(byte b) {
			data.write(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			data.write(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			try {
				return cipher.doFinal(data.toByteArray());
			} catch (GeneralSecurityException e) {
				throw new SignatureException(e);
			} finally {
				data.reset();
			}
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("RawRSA/PKCS1 of the token only signs");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
			throw new InvalidParameterException("not supported");
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			throw new InvalidParameterException("not supported");
		}
	}

	private static final class TokenCipher extends CipherSpi {
		private final Cipher cipher;

		TokenCipher(Cipher cipher) {
			this.cipher = cipher;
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
			return cipher.getBlockSize();
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			return cipher.getOutputSize(inputLen);
		}

		@Override
		protected byte[] engineGetIV() {
			return cipher.getIV();
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			return cipher.getParameters();
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			cipher.init(opmode, unwrap(key), random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, unwrap(key), params, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
				throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, unwrap(key), params, random);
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

		/** Unwraps with the token key (an envelope's content key, RSA PKCS#1 v1.5). */
		@Override
		protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
				throws InvalidKeyException, NoSuchAlgorithmException {
			return cipher.unwrap(wrappedKey, algorithm, type);
		}
	}

	/** The token's objects; keys come back as keys of this provider. */
	private final class TokenKeyStore extends KeyStoreSpi {
		private final KeyStore store;

		TokenKeyStore(KeyStore store) {
			this.store = store;
		}

		@Override
		public void engineLoad(InputStream stream, char[] pin) throws IOException {
			try {
				store.load(stream, pin);
			} catch (IOException e) {
				throw loginFailure(e);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] password)
				throws NoSuchAlgorithmException, UnrecoverableKeyException {
			Key key;
			try {
				key = store.getKey(alias, password);
			} catch (KeyStoreException e) {
				throw new IAIKPkcs11Exception(e.getMessage());
			}
			if (key instanceof PrivateKey) {
				return new IAIKPKCS11PrivateKey(tokenManager, (PrivateKey) key);
			}
			return key == null ? null : new IAIKPKCS11Key(tokenManager, key);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return call(() -> store.getCertificateChain(alias));
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return call(() -> store.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return call(() -> store.getCreationDate(alias));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
				throws KeyStoreException {
			store.setKeyEntry(alias, unwrap(key), password, chain);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			store.setKeyEntry(alias, key, chain);
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			store.setCertificateEntry(alias, cert);
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			store.deleteEntry(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return call(store::aliases);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return call(() -> store.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return call(store::size);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return call(() -> store.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return call(() -> store.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return call(() -> store.getCertificateAlias(cert));
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws IOException {
			try {
				store.store(stream, password);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
	}

	private interface StoreCall<T> {
		T call() throws KeyStoreException;
	}

	/** The inner store is loaded whenever this one is, so its "not loaded" error cannot occur here. */
	private static <T> T call(StoreCall<T> c) {
		try {
			return c.call();
		} catch (KeyStoreException e) {
			throw new IAIKPkcs11Exception(e.getMessage());
		}
	}
}
