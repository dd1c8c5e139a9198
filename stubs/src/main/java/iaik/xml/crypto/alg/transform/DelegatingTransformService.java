// Part of the stand-in for the IAIK XML security library's transforms: hands the work on to the
// JDK's own JSR 105 transform of the same algorithm (provider "XMLDSig").
package iaik.xml.crypto.alg.transform;

import iaik.xml.filter.impl.dsig.Traverser;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;

import iaik.xml.crypto.utils.DOMUtils;

abstract class DelegatingTransformService extends TransformService {

    private final TransformService delegate;

    DelegatingTransformService(String algorithm) {
        Provider jdk = Security.getProvider("XMLDSig");
        try {
            delegate = jdk != null ? TransformService.getInstance(algorithm, "DOM", jdk)
                    : TransformService.getInstance(algorithm, "DOM");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses an octet stream into the node-set of its document (comments and attributes included). */
    protected Iterator parse(OctetStreamData data) throws TransformException {
        try {
            Document document = DOMUtils.parse(data.getOctetStream());
            return new Traverser(document, true, true);
        } catch (RuntimeException e) {
            throw new TransformException(e);
        }
    }

    @Override
    public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
        delegate.init(params);
    }

    @Override
    public void marshalParams(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
        delegate.marshalParams(parent, context);
    }

    @Override
    public void init(XMLStructure parent, XMLCryptoContext context) throws InvalidAlgorithmParameterException {
        delegate.init(parent, context);
    }

    @Override
    public AlgorithmParameterSpec getParameterSpec() {
        return delegate.getParameterSpec();
    }

    @Override
    public Data transform(Data data, XMLCryptoContext context) throws TransformException {
        return delegate.transform(data, context);
    }

    /**
     * Goes through {@link #transform(Data, XMLCryptoContext)}, so a subclass's override also serves
     * as the last transform of a reference; the result is handed back for the caller to write.
     */
    @Override
    public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
        return transform(data, context);
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return delegate.isFeatureSupported(feature);
    }
}
