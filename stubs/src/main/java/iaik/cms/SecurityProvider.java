// Stands in for iaik.cms.SecurityProvider of the IAIK CMS library: the one place through which the
// CMS classes here compute and verify signatures and unwrap keys (written from the project's callers).
package iaik.cms;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;

/**
 * Crypto operations of the CMS engine. The installed instance (get/setSecurityProvider) is used for
 * every signature, verification and key unwrap, so a subclass can send card keys to their device.
 * The defaults work with JCA: signatures are computed from a hash with the raw algorithms ("RawRSA"
 * over a PKCS#1 DigestInfo, "RawDSA", "RawECDSA"), looked up under their standard JCA names so that
 * the provider of the key is chosen, else from the IAIK stand-in provider.
 */
public class SecurityProvider {

    /** Signature mode of getSignature: initialised for signing. */
    static final int SIGNATURE_SIGN = 1;
    /** Signature mode of getSignature: initialised for verifying. */
    static final int SIGNATURE_VERIFY = 2;

    /** IAIK JCE names and their standard JCA names. */
    private static final Map<String, String> JCA_NAMES = Map.of(
            "RAWRSA", "NONEwithRSA", "RAWRSA/PKCS1", "NONEwithRSA", "RAWDSA", "NONEwithDSA",
            "RAWECDSA", "NONEwithECDSA", "SHAWITHRSA", "SHA1withRSA");

    private static volatile SecurityProvider securityProvider = new IaikProvider();
    private static Provider fallbackProvider;

    public static SecurityProvider getSecurityProvider() {
        return securityProvider;
    }

    /** Installs the provider the CMS engine uses; null restores the default. */
    public static void setSecurityProvider(SecurityProvider p) {
        securityProvider = p != null ? p : new IaikProvider();
    }

    private static synchronized Provider fallbackProvider() {
        if (fallbackProvider == null) {
            fallbackProvider = new IAIK();
        }
        return fallbackProvider;
    }

    /**
     * A Signature for the algorithm name, initialised with the key: mode 1 signs, 2 verifies.
     */
    public Signature getSignature(String algorithm, int mode, Key key) throws InvalidKeyException, NoSuchAlgorithmException {
        String jcaName = JCA_NAMES.getOrDefault(algorithm.toUpperCase(Locale.ROOT), algorithm);
        Signature signature;
        try {
            signature = Signature.getInstance(jcaName);
            init(signature, mode, key);
            return signature;
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // no installed provider takes the name or the key: the IAIK stand-in (BouncyCastle)
            signature = Signature.getInstance(algorithm, fallbackProvider());
        }
        init(signature, mode, key);
        return signature;
    }

    private static void init(Signature signature, int mode, Key key) throws InvalidKeyException {
        if (mode == SIGNATURE_SIGN) {
            signature.initSign((PrivateKey) key);
        } else if (mode == SIGNATURE_VERIFY) {
            signature.initVerify((PublicKey) key);
        } else {
            throw new IllegalArgumentException("Unknown signature mode " + mode);
        }
    }

    /**
     * "RSA", "DSA" or "ECDSA": the key algorithm of a signature algorithm given as a key algorithm
     * ("RSA") or as a hash-and-sign algorithm ("SHA256withRSA").
     */
    static String keyAlgorithm(AlgorithmID signatureAlgorithm) throws NoSuchAlgorithmException {
        String name = signatureAlgorithm.getImplementationName().toUpperCase(Locale.ROOT);
        for (String key : new String[] { "ECDSA", "DSA", "RSA" }) {
            if (name.equals(key) || name.endsWith("WITH" + key) || name.endsWith("/" + key)) {
                return key;
            }
        }
        throw new NoSuchAlgorithmException("Unsupported signature algorithm: " + signatureAlgorithm.getName());
    }

    /** The digest of the data with the algorithm (by JCA name, else by OID, else from BouncyCastle). */
    static byte[] digest(AlgorithmID digestAlgorithm, byte[] data) throws NoSuchAlgorithmException {
        return messageDigest(digestAlgorithm).digest(data);
    }

    static MessageDigest messageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException {
        try {
            return MessageDigest.getInstance(digestAlgorithm.getName());
        } catch (NoSuchAlgorithmException e) {
            try {
                return MessageDigest.getInstance(digestAlgorithm.getAlgorithm().getID());
            } catch (NoSuchAlgorithmException e2) {
                return MessageDigest.getInstance(digestAlgorithm.getAlgorithm().getID(), new BouncyCastleProvider());
            }
        }
    }

    /** The data a raw signature of the key algorithm covers: a DigestInfo for RSA, else the hash. */
    private static byte[] rawInput(String keyAlgorithm, AlgorithmID digestAlgorithm, byte[] hash) {
        return keyAlgorithm.equals("RSA") ? new DigestInfo(digestAlgorithm, hash).toByteArray() : hash;
    }

    private static String rawName(String keyAlgorithm) {
        return keyAlgorithm.equals("RSA") ? "RawRSA" : "Raw" + keyAlgorithm;
    }

    /** Signs a hash computed with digestAlgorithm. */
    public byte[] calculateSignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PrivateKey signerKey, byte[] hash)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        String keyAlgorithm = keyAlgorithm(signatureAlgorithm);
        Signature signature = getSignature(rawName(keyAlgorithm), SIGNATURE_SIGN, signerKey);
        signature.update(rawInput(keyAlgorithm, digestAlgorithm, hash));
        return signature.sign();
    }

    /**
     * Signs the DER encoded signed attributes: hashes them with digestAlgorithm and hands on to
     * calculateSignatureFromHash.
     */
    public byte[] calculateSignatureFromSignedAttributes(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PrivateKey signerKey,
            byte[] signedAttributes) throws SignatureException, InvalidKeyException, NoSuchAlgorithmException {
        return calculateSignatureFromHash(signatureAlgorithm, digestAlgorithm, signerKey, digest(digestAlgorithm, signedAttributes));
    }

    /**
     * Verifies a signature value over a hash. For RSA a DigestInfo written as digestAlgorithm says is
     * tried first, then one with the other form of absent parameters (NULL or left out).
     *
     * @throws InvalidSignatureValueException when the signature value cannot be processed at all
     */
    public boolean verifySignatureFromHash(AlgorithmID signatureAlgorithm, AlgorithmID digestAlgorithm, PublicKey publicKey, byte[] hash,
            byte[] signatureValue) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        String keyAlgorithm = keyAlgorithm(signatureAlgorithm);
        if (verifyRaw(keyAlgorithm, digestAlgorithm, publicKey, hash, signatureValue)) {
            return true;
        }
        boolean nullWritten = digestAlgorithm.toAlgorithmIdentifier().getParameters() instanceof ASN1Null;
        if (keyAlgorithm.equals("RSA") && (digestAlgorithm.getParameter() == null || nullWritten)) {
            AlgorithmID other = (AlgorithmID) digestAlgorithm.clone();
            other.setAlgorithmParameters(null);
            other.encodeAbsentParametersAsNull(!nullWritten);
            return verifyRaw(keyAlgorithm, other, publicKey, hash, signatureValue);
        }
        return false;
    }

    private boolean verifyRaw(String keyAlgorithm, AlgorithmID digestAlgorithm, PublicKey publicKey, byte[] hash, byte[] signatureValue)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidSignatureValueException {
        Signature signature = getSignature(rawName(keyAlgorithm), SIGNATURE_VERIFY, publicKey);
        try {
            signature.update(rawInput(keyAlgorithm, digestAlgorithm, hash));
            return signature.verify(signatureValue);
        } catch (SignatureException e) {
            throw new InvalidSignatureValueException(e.getMessage());
        }
    }

    /**
     * Decrypts an encrypted content-encryption key with the recipient's private key and returns it
     * as a key for cekAlgName.
     */
    public SecretKey decryptKey(byte[] encryptedKey, AlgorithmID kea, PrivateKey recipientKey, String cekAlgName)
            throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, BadPaddingException {
        String name = kea.getImplementationName();
        Cipher cipher = Cipher.getInstance(name.equals("RSA") ? "RSA/ECB/PKCS1Padding" : name);
        cipher.init(Cipher.DECRYPT_MODE, recipientKey);
        try {
            return new iaik.security.cipher.SecretKey(cipher.doFinal(encryptedKey), cekAlgName);
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw new BadPaddingException(e.getMessage());
        }
    }
}
