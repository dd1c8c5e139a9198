package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang3.ArrayUtils;

import pl.pelritec.procertum.util.SignatureUtils;

public class SignsFileFilter extends ExtensionFileFilter {
	
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Built once at class load: XAdES signature extensions first, then ETSI.
	 */
	private final static String[] EXTENSIONS = (String[]) ArrayUtils.addAll(SignatureUtils.XADES_SIG_EXTS, SignatureUtils.ETSI_SIG_EXTS);
	
	/**
	 * Konstruktor domyślny dziedziczący po {@link ExtensionFileFilter}.
	 * Automatycznie okresla domyślny opis filtru.
	 */
	public SignsFileFilter() {
		// The default description comes from the bundle; a missing key throws
		// MissingResourceException.
		super(bundle.getString("SignsFileFilter.description"), true, EXTENSIONS);
	}
	
	/**
	 * Konstruktor z niestandardowym opisem.
	 * @param description opis filtru ({@link FileFilter#getDescription()})
	 */
	public SignsFileFilter(String description) {
		super(description, true, EXTENSIONS);
	}
	
	/**
	 * Konstruktor ze wskazaniem: czy rozszerzenia widoczne.
	 * @param description  opis filtru ({@link FileFilter#getDescription()})
	 * @param extensionsInDescription czy rozszerzenia plików są pokazywane obok opisu.
	 */
	public SignsFileFilter(String description, boolean extensionsInDescription) {
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
