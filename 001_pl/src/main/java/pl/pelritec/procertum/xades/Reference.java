package pl.pelritec.procertum.xades;

import pl.pelritec.procertum.util.ReferenceDataSource;

/**
 * Referencja do podpisania przez {@link UniXAdES#sign}: URI danych i, opcjonalnie, źródło ich
 * treści (gdy dane nie są dostępne pod URI) oraz typ MIME zapisywany w DataObjectFormat.
 */
public class Reference {

	private final String uri;
	private final ReferenceDataSource dataSource;
	private final String mimeType;

	public Reference(String uri) {
		this(uri, null, null);
	}

	public Reference(String uri, ReferenceDataSource dataSource, String mimeType) {
		this.uri = uri;
		this.dataSource = dataSource;
		this.mimeType = mimeType;
	}

	public String getURI() {
		return uri;
	}

	public ReferenceDataSource getDataSource() {
		return dataSource;
	}

	public String getMimeType() {
		return mimeType;
	}
}
