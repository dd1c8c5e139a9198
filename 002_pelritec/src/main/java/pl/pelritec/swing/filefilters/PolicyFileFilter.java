package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang3.ArrayUtils;

import pl.pelritec.procertum.util.SignatureUtils;

/**
 * Filtr plików aplikacji pokazujący tylko pliki polityk.
 */
public class PolicyFileFilter extends ExtensionFileFilter {
    
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    /**
     * Only the ETSI and XAdES policy signature extensions, combined once when the class loads.
     */
    private final static String[] EXTENSIONS = (String[]) ArrayUtils.addAll(SignatureUtils.ETSI_POLICY_SIG_EXT, SignatureUtils.XADES_POLICY_SIG_EXT);

    /**
     * Konstruktor domyślny dziedziczący po {@link ExtensionFileFilter}.
     * Automatycznie okresla domyślny opis filtru.
     */
    public PolicyFileFilter() {
        // The default description comes from the bundle, with the extensions shown beside it; a
        // missing key throws MissingResourceException.
        super(bundle.getString("PolicyFileFilter.description"), true, EXTENSIONS);
    }

    /**
     * Konstruktor z niestandardowym opisem.
     * @param description opis filtru ({@link FileFilter#getDescription()})
     */
    public PolicyFileFilter(String description) {
        super(description, true, EXTENSIONS);
    }

    /**
     * Konstruktor ze wskazaniem: czy rozszerzenia widoczne.
     * @param description opis filtru ({@link FileFilter#getDescription()})
     * @param extensionsInDescription czy rozszerzenia plików są pokazywane obok opisu.
     */
    public PolicyFileFilter(String description, boolean extensionsInDescription) {
        // Same extension list as the other constructors; only the description and its display
        // change.
        super(description, extensionsInDescription, EXTENSIONS);
    }
}
