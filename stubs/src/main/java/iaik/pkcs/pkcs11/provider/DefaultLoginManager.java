// Stand-in for the default login manager of the commercial IAIK PKCS#11 JCA provider, which no
// registry serves. The prompt settings it is given are not used: the stand-in provider logs in
// with the PIN given to its key store.
package iaik.pkcs.pkcs11.provider;

import java.util.Properties;

public class DefaultLoginManager extends LoginManager {
	public DefaultLoginManager(Properties properties) {
	}
}
