// Stands in for iaik.xml.crypto.xades.impl.dom.properties.X509AttributeCertificateImpl of the IAIK
// XAdES library: an attribute certificate encapsulated in a xades:X509AttributeCertificate element
// (written from the project's callers).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.x509.attr.AttributeCertificate;
import iaik.xml.crypto.xades.X509AttributeCertificate;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import org.w3c.dom.Element;

/**
 * Builds a detached xades:X509AttributeCertificate element holding the base64 certificate
 * encoding, with Id and Encoding only when non-null.
 */
public class X509AttributeCertificateImpl extends XAdESStructure implements X509AttributeCertificate {

    public X509AttributeCertificateImpl(AttributeCertificate ac, String id, String encoding) {
        super(build(ac, id, encoding), null);
    }

    private static Element build(AttributeCertificate ac, String id, String encoding) {
        Element e = create(newDocument(), XADES, "X509AttributeCertificate");
        setAttribute(e, "Id", id);
        setAttribute(e, "Encoding", encoding);
        try {
            e.setTextContent(Base64.getEncoder().encodeToString(ac.getEncoded()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return e;
    }
}
