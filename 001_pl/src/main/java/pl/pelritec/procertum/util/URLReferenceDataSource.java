/*
 * Reads a reference's external data from a URL, opening a new stream on each getInputStream call,
 * which the caller must close.
 */
package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Dane referencji pobierane spod adresu URL. */
public class URLReferenceDataSource extends ReferenceDataSource {

    private final URL url;

    public URLReferenceDataSource(String reference, URL url) {
        super(reference);
        this.url = url;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return url.openStream();
    }
}
