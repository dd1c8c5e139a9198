package pl.pelritec.swing.filefilters;

import java.util.ResourceBundle;

import org.apache.commons.lang3.ArrayUtils;

import pl.pelritec.procertum.util.EnvelopeUtils;

/**
 * Every constructor passes the same EXTENSIONS list; only the description and whether the
 * extensions are shown beside it vary.
 */
public class AcceptAllExceptCipherFileFilter extends AcceptAllExceptExtensionFileFilter {
	
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Built once at class load: envelope extensions first, then cryptogram extensions.
	 */
	private static final String[]       EXTENSIONS = (String[]) ArrayUtils.addAll(EnvelopeUtils.getEnvelopeFileExtenstions(), EnvelopeUtils.getCryptogramFileExtenstions());
	
	/**
	 * Konstruktor domyślny dziedziczący po {@link AcceptAllExceptExtensionFileFilter}.
	 * Automatycznie okresla domyślny opis filtru.
	 */
	public AcceptAllExceptCipherFileFilter() {
		// If the bundle lacks this key, getString throws MissingResourceException and construction
		// fails.
		super(bundle.getString("AcceptAllExceptCipherFileFilter.description"), true, EXTENSIONS);
	}
	
	/**
	 * Konstruktor z niestandardowym opisem.
	 * @param description opis filtru ({@link FileFilter#getDescription()})
	 */
	public AcceptAllExceptCipherFileFilter(String description) {
		super(description, true, EXTENSIONS);
	}
	
	/**
	 * Konstruktor ze wskazaniem: czy rozszerzenia widoczne.
	 * @param description opis filtru ({@link FileFilter#getDescription()})
	 * @param extensionsInDescription czy rozszerzenia plików są pokazywane obok opisu.
	 */
	public AcceptAllExceptCipherFileFilter(String description, boolean extensionsInDescription) {
		super(description, extensionsInDescription, EXTENSIONS);
	}
}
