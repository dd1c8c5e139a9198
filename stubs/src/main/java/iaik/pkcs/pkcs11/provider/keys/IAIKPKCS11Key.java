// Stand-in for a key object of the commercial IAIK PKCS#11 JCA provider, which no registry serves:
// wraps the JDK SunPKCS11 key that refers to the object on the token.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.Key;

public class IAIKPKCS11Key implements Key {
	private static final long serialVersionUID = 1L;

	private final transient TokenManager tokenManager;
	private final Key delegate;

	public IAIKPKCS11Key(TokenManager tokenManager, Key delegate) {
		this.tokenManager = tokenManager;
		this.delegate = delegate;
	}

	public TokenManager getTokenManager() {
		return tokenManager;
	}

	/** The SunPKCS11 key the operations of the provider are handed on with. */
	public Key getDelegate() {
		return delegate;
	}

	@Override
	public String getAlgorithm() {
		return delegate.getAlgorithm();
	}

	/** Null for keys that do not leave the token. */
	@Override
	public String getFormat() {
		return delegate.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return delegate.getEncoded();
	}

	@Override
	public String toString() {
		return delegate.toString();
	}
}
