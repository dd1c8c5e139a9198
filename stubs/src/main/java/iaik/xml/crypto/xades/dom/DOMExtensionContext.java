// Stands in for iaik.xml.crypto.xades.dom.DOMExtensionContext of the IAIK XAdES library: the DOM
// crypto context handed to the XAdESSignature append*TimeStamp methods. It carries the project's
// time-stamp processor under the key "iaik.xml.crypto.xades.timestamp.TimeStampProcessor" (written
// from the project's callers).
package iaik.xml.crypto.xades.dom;

import javax.xml.crypto.dom.DOMCryptoContext;

public class DOMExtensionContext extends DOMCryptoContext {

    public DOMExtensionContext() {
    }
}
