// Stands in for iaik.security.provider.IAIK, the IAIK JCA/JCE provider: a provider named "IAIK" that
// hands every service on to BouncyCastle (written from the project's callers).
package iaik.security.provider;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A JCA provider named "IAIK". It offers every algorithm of the BouncyCastle provider under the same
 * names and aliases, and in addition the raw signature names the code asks for: "RawRSA" and
 * "RawRSA/PKCS1" (PKCS#1 v1.5 signature of data given as a DigestInfo), "RawDSA" and "RawECDSA"
 * (signature of a given hash), and "SHAwithRSA" (SHA-1 with RSA).
 */
public class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    /**
     * Version of the behaviour this stand-in follows: from 3.16 on, OCSP request nonces are handed
     * out as raw octets (the OCSP stand-ins do so).
     */
    public static double version = 3.16;

    /** The raw names, each with the BouncyCastle algorithm that does the work. */
    private static final String[][] EXTRA_ALIASES = {
        { "Signature", "NONEWITHRSA", "RawRSA" },
        { "Signature", "NONEWITHRSA", "RawRSA/PKCS1" },
        { "Signature", "NONEWITHDSA", "RawDSA" },
        { "Signature", "NONEWITHECDSA", "RawECDSA" },
        { "Signature", "SHA1WITHRSA", "SHAwithRSA" },
    };

    public IAIK() {
        super("IAIK", "" + version, "Stand-in for the IAIK provider, serving BouncyCastle's algorithms");
        Provider bc = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (bc == null) {
            bc = new BouncyCastleProvider();
        }
        Map<String, List<String>> aliases = new HashMap<>();
        for (Object key : bc.keySet()) {
            String k = key.toString();
            if (k.startsWith("Alg.Alias.")) {
                String rest = k.substring("Alg.Alias.".length());
                int dot = rest.indexOf('.');
                String target = bc.getProperty(k);
                if (dot > 0 && target != null) {
                    aliases.computeIfAbsent(key(rest.substring(0, dot), target), x -> new ArrayList<>()).add(rest.substring(dot + 1));
                }
            }
        }
        for (String[] extra : EXTRA_ALIASES) {
            aliases.computeIfAbsent(key(extra[0], extra[1]), x -> new ArrayList<>()).add(extra[2]);
        }
        for (Service s : bc.getServices()) {
            putService(new Delegate(this, s, aliases.get(key(s.getType(), s.getAlgorithm()))));
        }
    }

    private static String key(String type, String algorithm) {
        return type + "." + algorithm.toUpperCase(Locale.ROOT);
    }

    /** A service of this provider whose engine comes from a BouncyCastle service. */
    private static final class Delegate extends Service {
        private final Service target;

        Delegate(Provider provider, Service target, List<String> aliases) {
            super(provider, target.getType(), target.getAlgorithm(), target.getClassName(), aliases, null);
            this.target = target;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws java.security.NoSuchAlgorithmException {
            return target.newInstance(constructorParameter);
        }

        @Override
        public boolean supportsParameter(Object parameter) {
            return target.supportsParameter(parameter);
        }
    }
}
