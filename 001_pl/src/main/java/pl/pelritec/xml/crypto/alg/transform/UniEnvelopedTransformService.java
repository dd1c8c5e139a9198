/*
 * Replaces the library's enveloped-signature transform. Input bytes are parsed into nodes, or an
 * existing node set is iterated, and those nodes are wrapped in an EnhancedEnvelopedFilter, which
 * drops signature nodes lazily as the result is iterated. install() maps the enveloped transform
 * URI to this class inside the registered XSecProvider, so it must run after that provider has
 * been added to Security.
 */
package pl.pelritec.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.xml.filter.EnhancedEnvelopedFilter;

/**
 * Enhanced wrapper for Enveloped transform. Improved support for multiple signatures.
 */
public class UniEnvelopedTransformService extends EnvelopedSignatureTransformService {

    private final static Logger logger = LogManager.getLogger(UniEnvelopedTransformService.class);

    @Override
    public Data transform(Data data, XMLCryptoContext context) throws TransformException {
        Iterator iterator = null;
        if (data instanceof OctetStreamData) {
            iterator = super.parse((OctetStreamData) data);
        }
        else if (data instanceof NodeSetData) {
            iterator = ((NodeSetData) data).iterator();
        }
        else {
            throw new ClassCastException("NodeSetData or OctetStreamData type expected");
        }
        // A null Id makes the filter skip every ds:Signature element and everything inside it,
        // whatever its Id, not just one chosen signature.
        EnhancedEnvelopedFilter filter = new EnhancedEnvelopedFilter(iterator, null);
        return new DOMNodeSetData(filter);
    }

    /**
     * Installs this transform under created XSecProvider
     */
    public static void install() {
        String name = ( new XSecProvider() ).getName();
        Provider xsecProvider = Security.getProvider(name);
        if (xsecProvider == null) {
            throw new IllegalStateException("Provider " + name + " not installed");
        }

        // The "TransformService.<URI>" key replaces any class the provider already mapped to this
        // transform.
        xsecProvider.put( "TransformService."+ Transform.ENVELOPED,
                "pl.pelritec.xml.crypto.alg.transform.UniEnvelopedTransformService");
    }
}
