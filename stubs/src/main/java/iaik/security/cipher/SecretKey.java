// Stands in for iaik.security.cipher.SecretKey of the IAIK JCE provider (written from the project's callers).
package iaik.security.cipher;

import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric key made of raw key bytes and an algorithm name.
 */
public class SecretKey extends SecretKeySpec {

    private static final long serialVersionUID = 1L;

    public SecretKey(byte[] key, String algorithm) {
        super(key, algorithm);
    }
}
