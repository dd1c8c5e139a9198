package pl.pelritec.procertum.provider;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.DigestInfo;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Dostawca bezpieczeństwa CMS dla kluczy jednego tokenu PKCS#11: podpisy kluczami tego tokenu
 * wykonuje podany dostawca PKCS#11 (także gdy nie jest on zainstalowany na liście dostawców JCA),
 * wszystko inne tak jak {@link UniSecurityProvider}.
 */
public class PKCS11SecurityProvider extends UniSecurityProvider {
	private final IAIKPkcs11 pkcs11Provider;

	public PKCS11SecurityProvider(IAIKPkcs11 pkcs11Provider) {
		this.pkcs11Provider = pkcs11Provider;
	}

	/** Czy klucz leży na tokenie tego dostawcy. */
	private boolean isTokenKey(Key key) {
		return key instanceof IAIKPKCS11Key && ((IAIKPKCS11Key) key).getTokenManager().getProvider() == pkcs11Provider;
	}

	@Override
	public Signature getSignature(String signatureAlgorithm, int mode, Key key)
			throws InvalidKeyException, NoSuchAlgorithmException {
		if (!isTokenKey(key)) {
			return super.getSignature(signatureAlgorithm, mode, key);
		}
		Signature signature = Signature.getInstance(signatureAlgorithm, pkcs11Provider);
		// 1 = podpis; klucz tokenu jest zawsze prywatny
		if (mode == 1) {
			signature.initSign((PrivateKey) key);
		}
		return signature;
	}

	/** Podpis skrótu kluczem tokenu: RSA podpisuje DigestInfo (PKCS#1 v1.5), ECDSA i DSA sam skrót. */
	@Override
	public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm,
			PrivateKey signerKey, byte[] hash) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		if (!isTokenKey(signerKey)) {
			return super.calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, signerKey, hash);
		}
		String name = signatureAlgorithm.getImplementationName();
		byte[] data = hash;
		Signature raw;
		if (name.equals("RSA")) {
			data = new DigestInfo(digestAlgorithm, hash).toByteArray();
			raw = Signature.getInstance("RawRSA/PKCS1", pkcs11Provider);
		} else if (name.equals("ECDSA")) {
			raw = Signature.getInstance("RawECDSA", pkcs11Provider);
		} else if (name.equals("DSA")) {
			raw = Signature.getInstance("RawDSA", pkcs11Provider);
		} else {
			throw new NoSuchAlgorithmException("Unable to calculate signature with signature algorithm: " + name);
		}
		raw.initSign(signerKey);
		raw.update(data);
		return raw.sign();
	}
}
