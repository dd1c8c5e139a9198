// Stand-in for a private key held in the Windows certificate store (CryptoAPI bridge), which no
// registry serves. Nothing outside Windows makes one; the type exists so the code compiles.
package be.cardon.cryptoapi.provider;

import be.cardon.nativecall.cryptoapi.CryptoAPIException;

import java.security.PrivateKey;

public class CryptoAPIPrivateKey implements PrivateKey {
	private static final long serialVersionUID = 1L;

	/** Forgets the PIN the store remembers for this key; the stand-in holds none. */
	public void flushPinCache() throws CryptoAPIException {
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	/** The key does not leave the store. */
	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
