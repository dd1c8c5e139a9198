// Stand-in for the login manager type of the commercial IAIK PKCS#11 JCA provider, which no
// registry serves. The stand-in provider logs in with the PIN given to its key store.
package iaik.pkcs.pkcs11.provider;

public abstract class LoginManager {
}
