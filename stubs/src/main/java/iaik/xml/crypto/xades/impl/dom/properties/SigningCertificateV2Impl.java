// Stands in for iaik.xml.crypto.xades.impl.dom.properties.SigningCertificateV2Impl of the IAIK XAdES
// library: the xades:SigningCertificateV2 property (written from the project's callers).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.SigningCertificateV2;

import java.util.List;

import org.w3c.dom.Element;

public class SigningCertificateV2Impl extends XAdESStructure implements SigningCertificateV2 {

    public SigningCertificateV2Impl(Element e, DOMXAdESSignature s) {
        super(e, s);
    }

    /** The xades:Cert entries as CertIDV2Impl objects. */
    @Override
    public List getCertIDs() {
        return XAdESTypes.wrapAll(children(element, "Cert"), e -> new CertIDV2Impl(e, signature));
    }
}
