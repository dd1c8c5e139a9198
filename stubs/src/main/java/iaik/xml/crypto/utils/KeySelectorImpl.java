// Stands in for iaik.xml.crypto.utils.KeySelectorImpl of the IAIK XML security library: the public
// key taken from a signature's KeyInfo (X509Data certificate or KeyValue) (written from the project's
// callers).
package iaik.xml.crypto.utils;

import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

public class KeySelectorImpl extends KeySelector {

    public KeySelectorImpl() {
    }

    @Override
    public KeySelectorResult select(KeyInfo ki, KeySelector.Purpose p, AlgorithmMethod m, XMLCryptoContext c)
            throws KeySelectorException {
        if (ki == null) {
            throw new KeySelectorException("No KeyInfo in the signature");
        }
        for (Object item : ki.getContent()) {
            PublicKey key = null;
            if (item instanceof X509Data) {
                for (Object data : ((X509Data) item).getContent()) {
                    if (data instanceof X509Certificate) {
                        key = ((X509Certificate) data).getPublicKey();
                        break;
                    }
                }
            } else if (item instanceof KeyValue) {
                try {
                    key = ((KeyValue) item).getPublicKey();
                } catch (KeyException e) {
                    throw new KeySelectorException(e);
                }
            }
            if (key != null) {
                final Key found = key;
                return () -> found;
            }
        }
        throw new KeySelectorException("No public key in KeyInfo");
    }
}
