/*
 * Serves one fixed public key for every key selection request and ignores KeyInfo, purpose,
 * algorithm and context. A null key makes each selection fail.
 */
package pl.pelritec.procertum.xades;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

/**
 * Wybiera zawsze ten sam klucz publiczny (certyfikatu podpisującego), niezależnie od zawartości
 * KeyInfo.
 */
class PublicKeyKeySelector extends KeySelector {

	private final PublicKey publicKey;

	public PublicKeyKeySelector(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	@Override
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
			throws KeySelectorException {
		// The check runs on each select call, not in the constructor, so a null key fails only at
		// validation.
		if (publicKey == null) {
			throw new KeySelectorException("Brak klucza publicznego");
		}
		return new KeySelectorResult() {
			@Override
			public Key getKey() {
				return publicKey;
			}
		};
	}
}
