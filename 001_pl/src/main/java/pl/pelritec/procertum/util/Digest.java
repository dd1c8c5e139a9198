package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import iaik.asn1.structures.AlgorithmID;

/** Liczenie skrótu z danych strumienia (strumień nie jest zamykany). */
public final class Digest {

    private static final int BUFFER_SIZE = 8192;

    private Digest() {
    }

    /**
     * @param algorithm nazwa algorytmu skrótu, np. "SHA1", "SHA256" lub "SHA-256"
     */
    public static byte[] digest(InputStream in, String algorithm) throws NoSuchAlgorithmException, IOException {
        return digest(in, MessageDigest.getInstance(algorithm.toUpperCase().replaceFirst("^SHA(\\d)", "SHA-$1")));
    }

    /** Skrót algorytmem o podanym identyfikatorze (np. {@code AlgorithmID.sha256}). */
    public static byte[] digest(InputStream in, AlgorithmID algorithm) throws NoSuchAlgorithmException, IOException {
        return digest(in, MessageDigest.getInstance(algorithm.getImplementationName()));
    }

    private static byte[] digest(InputStream in, MessageDigest md) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            md.update(buffer, 0, read);
        }
        return md.digest();
    }
}
