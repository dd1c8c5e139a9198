// Stands in for iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl of the IAIK XAdES library:
// a xades:OCSPIdentifier naming an OCSP response by its responder and production time (written from
// the project's callers).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.OCSPIdentifier;

import java.util.Base64;
import java.util.Date;

import org.w3c.dom.Element;

public class OCSPIdentifierImpl extends XAdESStructure implements OCSPIdentifier {

    /** Responder named by its distinguished name. */
    public OCSPIdentifierImpl(String responderName, Date producedAt, String uri) {
        this(build(uri, "ByName", responderName, producedAt));
    }

    /** Responder named by the SHA-1 hash of its public key. */
    public OCSPIdentifierImpl(byte[] responderKeyHash, Date producedAt, String uri) {
        this(build(uri, "ByKey", Base64.getEncoder().encodeToString(responderKeyHash), producedAt));
    }

    private OCSPIdentifierImpl(Element e) {
        super(e, null);
    }

    private static Element build(String uri, String kind, String responder, Date producedAt) {
        Element e = create(newDocument(), XADES, "OCSPIdentifier");
        setAttribute(e, "URI", uri);
        add(add(e, "ResponderID", null), kind, responder);
        add(e, "ProducedAt", formatDate(producedAt));
        return e;
    }
}
