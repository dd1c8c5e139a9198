// Stand-in for the error type of the commercial IAIK PKCS#11 JCA provider, which no registry
// serves. The message carries the PKCS#11 return value name (CKR_...) when the token gave one.
package iaik.pkcs.pkcs11.provider;

import java.security.ProviderException;

public class IAIKPkcs11Exception extends ProviderException {
	private static final long serialVersionUID = 1L;

	public IAIKPkcs11Exception() {
	}

	public IAIKPkcs11Exception(String message) {
		super(message);
	}
}
