package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang3.ArrayUtils;

import pl.pelritec.procertum.util.SignatureUtils;

public class AcceptAllExceptSignaturesFileFilter extends AcceptAllExceptExtensionFileFilter {
	
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Built once at class load: ETSI signature extensions first, then XAdES.
	 */
	private static final String[]       EXTENSIONS = (String[]) ArrayUtils.addAll(SignatureUtils.ETSI_SIG_EXTS, SignatureUtils.XADES_SIG_EXTS);
	
	/**
	 * Konstruktor domyślny dziedziczący po {@link AcceptAllExceptExtensionFileFilter}.
	 * Automatycznie okresla domyślny opis filtru.
	 */
	public AcceptAllExceptSignaturesFileFilter() {
		// The key must match the bundle entry exactly as spelled, or getString throws
		// MissingResourceException.
		super(bundle.getString("AcceptAllExceptSiganturesFileFilter.description"), true, EXTENSIONS);
	}
	
	/**
	 * Konstruktor z niestandardowym opisem.
	 * @param description opis filtru ({@link FileFilter#getDescription()})
	 */
	public AcceptAllExceptSignaturesFileFilter(String description) {
		super(description, true, EXTENSIONS);
	}
	
	/**
	 * Konstruktor ze wskazaniem: czy rozszerzenia widoczne.
	 * @param description opis filtru ({@link FileFilter#getDescription()})
	 * @param extensionsInDescription czy rozszerzenia plików są pokazywane obok opisu.
	 */
	public AcceptAllExceptSignaturesFileFilter(String description, boolean extensionsInDescription) {
		// Same extension list as the other constructors; only the description and its display
		// change.
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
