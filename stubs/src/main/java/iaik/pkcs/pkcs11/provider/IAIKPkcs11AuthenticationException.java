// Stand-in for the wrong-PIN error of the commercial IAIK PKCS#11 JCA provider, which no registry
// serves: thrown when the token refuses the PIN (CKR_PIN_INCORRECT).
package iaik.pkcs.pkcs11.provider;

public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception {
	private static final long serialVersionUID = 1L;

	public IAIKPkcs11AuthenticationException() {
	}

	public IAIKPkcs11AuthenticationException(String message) {
		super(message);
	}
}
