// Stands in for iaik.xml.crypto.utils.URI of the IAIK XML security library: a reference URI as used
// in ds:Reference, over java.net.URI (written from the project's callers).
package iaik.xml.crypto.utils;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class URI {

    private final String text;
    private final java.net.URI uri;

    public URI(String uri) throws URIException {
        this.text = uri == null ? "" : uri;
        try {
            this.uri = new java.net.URI(this.text);
        } catch (URISyntaxException e) {
            throw new URIException(e.getMessage());
        }
    }

    /** True for a same-document reference to an element ("#id"). */
    public boolean isReference() {
        return text.startsWith("#") && text.length() > 1;
    }

    /** True for the empty reference (the whole document). */
    public boolean isEmpty() {
        return text.isEmpty();
    }

    /** The fragment (element id) of the reference. */
    public String getReference() {
        return uri.getFragment();
    }

    public String toUnescapedString() {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return text;
    }
}
