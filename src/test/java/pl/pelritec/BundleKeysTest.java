package pl.pelritec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class BundleKeysTest {

    /**
     * Every key the code reads is in its bundle (bundle-keys.txt lists them under each bundle's name),
     * read as the code reads it: ResourceBundle.getBundle, UTF-8 text.
     */
    @Test
    void everyBundleHoldsEveryKeyTheCodeReads() throws Exception {
        List<String> missing = new ArrayList<>();
        ResourceBundle bundle = null;
        try (InputStream in = getClass().getResourceAsStream("/bundle-keys.txt")) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.startsWith("[")) {
                    bundle = ResourceBundle.getBundle(line.substring(1, line.length() - 1));
                } else if (bundle != null && !line.isEmpty() && !bundle.containsKey(line)) {
                    missing.add(bundle.getBaseBundleName() + ": " + line);
                }
            }
        }
        assertEquals(List.of(), missing);
        ResourceBundle pcja = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        assertEquals("Ostrzeżenie", pcja.getString("Ostrzeżenie"));
        // the mnemonic keys are read with charAt(0)
        assertTrue(pcja.keySet().stream().filter(k -> k.endsWith(".mnemonic")).allMatch(k -> pcja.getString(k).length() == 1));
    }
}
