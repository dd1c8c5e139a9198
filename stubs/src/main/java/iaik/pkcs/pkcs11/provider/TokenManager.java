// Stand-in for the token manager of the commercial IAIK PKCS#11 JCA provider, which no registry
// serves: ties a key to the provider of its token and logs the token out.
package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.TokenException;

import java.security.AuthProvider;

import javax.security.auth.login.LoginException;

public class TokenManager {
	private final IAIKPkcs11 provider;
	private final AuthProvider token;

	TokenManager(IAIKPkcs11 provider, AuthProvider token) {
		this.provider = provider;
		this.token = token;
	}

	public IAIKPkcs11 getProvider() {
		return provider;
	}

	/** Logs the user out of the token, if the provider has one; the argument is not used. */
	public void logout(Object passwordCallback) throws TokenException {
		try {
			if (token != null) {
				token.logout();
			}
		} catch (LoginException e) {
			throw new TokenException(e.getMessage(), e);
		}
	}
}
