package pl.pelritec.procertum.util.certpolicies;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Domyślny zbiór akceptowanych polityk certyfikacji (OID), wspólny dla całej aplikacji;
 * ustawia go lista zaufanych dostawców usług (TSL), a uzupełniają pobierane certyfikaty (XKMS).
 */
public final class CertPoliciesProcessor {

    private static volatile Set<String> defaultPolicySet = Collections.synchronizedSet(new HashSet<>());

    private CertPoliciesProcessor() {
    }

    /** Bieżący zbiór (ten sam obiekt, nie kopia: dodane do niego OID pozostają w ustawieniu). */
    public static Set<String> getDefaultPolicySet() {
        return defaultPolicySet;
    }

    /** Zastępuje zbiór kopią podanego. */
    public static void setDefaultPolicySet(Set<String> policies) {
        Set<String> copy = Collections.synchronizedSet(new HashSet<>());
        if (policies != null) {
            copy.addAll(policies);
        }
        defaultPolicySet = copy;
    }
}
