// Stand-in for the Windows CryptoAPI bridge provider (the Windows certificate store), which no
// registry serves. The program installs it only on Windows; here it is an empty provider under the
// name the code asks for, so the code compiles and runs without that host.
package be.cardon.cryptoapi.provider;

import java.security.Provider;

public class CryptoAPIProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public CryptoAPIProvider() {
		super("MicrosoftCryptoAPIBridge", "1.0", "Stand-in for the Windows CryptoAPI bridge (no services)");
	}
}
