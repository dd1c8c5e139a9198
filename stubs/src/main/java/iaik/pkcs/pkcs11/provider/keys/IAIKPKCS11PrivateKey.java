// Stand-in for a private key of the commercial IAIK PKCS#11 JCA provider, which no registry
// serves: a private key object on the token.
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.PrivateKey;

public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements PrivateKey {
	private static final long serialVersionUID = 1L;

	public IAIKPKCS11PrivateKey(TokenManager tokenManager, PrivateKey delegate) {
		super(tokenManager, delegate);
	}
}
