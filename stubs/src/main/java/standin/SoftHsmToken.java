/*
 * Stand-in for the user's smart card: puts the test signer's key and certificate on the SoftHSM2
 * token "SmartSignTest" (made here with softhsm2-util when absent), through the JDK's SunPKCS11
 * KeyStore.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wczytanie klucza i certyfikatu podpisującego na token SoftHSM2.
 */
public class SoftHsmToken {

    private static final Logger log = LogManager.getLogger(SoftHsmToken.class);

    public static final String LABEL = "SmartSignTest";
    public static final String USER_PIN = "1234";
    public static final String SO_PIN = "12345678";
    public static final String DEFAULT_MODULE = "/usr/lib/softhsm/libsofthsm2.so";

    private SoftHsmToken() {
    }

    /**
     * Umieszcza klucz i certyfikat podpisującego (z certyfikatem głównym) na tokenie, o ile token
     * nie ma już tego certyfikatu. Zwraca false, gdy nie ma modułu PKCS#11.
     */
    public static boolean load(TestPki pki, String module) throws Exception {
        if (!Files.exists(Path.of(module))) {
            log.warn("Brak modułu PKCS#11 {}: klucz podpisującego nie trafi na token", module);
            return false;
        }
        String slot = findSlot();
        if (slot == null) {
            run("softhsm2-util", "--init-token", "--free", "--label", LABEL, "--pin", USER_PIN, "--so-pin", SO_PIN);
            slot = findSlot();
            if (slot == null) {
                throw new IllegalStateException("Nie utworzono tokenu " + LABEL);
            }
        }
        Provider p = Security.getProvider("SunPKCS11").configure(
                "--name=StandIn\nlibrary=" + module + "\nslot=" + slot + "\n");
        KeyStore ks = KeyStore.getInstance("PKCS11", p);
        ks.load(null, USER_PIN.toCharArray());
        X509Certificate signer = pki.certificate(TestPki.SIGNER);
        for (String alias : Collections.list(ks.aliases())) {
            if (signer.equals(ks.getCertificate(alias)) && ks.isKeyEntry(alias)) {
                log.info("Token {} ma już klucz podpisującego ({})", LABEL, alias);
                return true;
            }
        }
        ks.setKeyEntry("Jan Testowy", pki.key(TestPki.SIGNER), USER_PIN.toCharArray(),
                new Certificate[] {signer, pki.certificate(TestPki.ROOT)});
        log.info("Wczytano klucz i certyfikat podpisującego na token {}", LABEL);
        return true;
    }

    /** Numer gniazda z tokenem LABEL według softhsm2-util --show-slots, albo null. */
    private static String findSlot() throws IOException, InterruptedException {
        String slot = null;
        for (String line : run("softhsm2-util", "--show-slots").split("\n")) {
            String t = line.trim();
            if (line.startsWith("Slot ")) {
                slot = line.substring(5).trim();
            } else if (t.startsWith("Label:") && t.substring(6).trim().equals(LABEL)) {
                return slot;
            }
        }
        return null;
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process pr = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (pr.waitFor() != 0) {
            throw new IOException(String.join(" ", cmd) + ": " + out);
        }
        return out;
    }
}
