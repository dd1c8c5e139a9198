/*
 * Intercepts XPath filter transforms whose expression is exactly one of two signature-exclusion
 * forms. These are handled with EnhancedEnvelopedFilter instead of XPath evaluation, and every
 * other expression goes to the inherited transform. parseSpec turns the expression into a
 * TransformSpec carrying the optional signature Id, or null when neither form matches. install()
 * maps the XPath transform URI to this class in the registered XSecProvider, which must already be
 * added to Security.
 */
package pl.pelritec.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.XPathTransformService;
import iaik.xml.crypto.dom.DOMNodeSetData;

import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.xml.filter.EnhancedEnvelopedFilter;

/**
 * Enhanced wrapper for XPath transform. Supports additional XPath options not avaliable in the default Xec implementation
 * ({@link XPathTransformService}) such as not()
 */
public class UniXPathTransformService extends XPathTransformService {

    private final static Logger logger = LogManager.getLogger(UniXPathTransformService.class);

    /**
     * Compared by exact string equality, so any extra whitespace or different prefix falls through
     * to the regex and then to ordinary XPath evaluation.
     */
    public final static String ENHANCED_ENVELOPED_TRANSFORM_1 = "not(ancestor-or-self::ds:Signature)";
    public final static String ENHANCED_ENVELOPED_TRANSFORM_2_REGEX = "not\\(ancestor-or-self::ds:Signature\\[@Id=\\'(.*?)\\'\\]\\)";

    @Override
    public Data transform(Data data, XMLCryptoContext context) throws TransformException {

        // The cast assumes the transform was initialised with an XPathFilterParameterSpec.
        XPathFilterParameterSpec spec = (XPathFilterParameterSpec) getParameterSpec();
        String xpath = spec.getXPath();

        TransformSpec transformSpec = parseSpec(xpath);

        if (transformSpec != null) {
            logger.debug("Enhanced enveloped transform detected. XPath: {}, Id: {}", transformSpec.getXPath2(),
                    transformSpec.getElementId());
            // enhanced enveloped transform
            Iterator iterator = null;
            if (data instanceof OctetStreamData) {
                iterator = super.parse((OctetStreamData) data);
            } else if (data instanceof NodeSetData) {
                iterator = ((NodeSetData) data).iterator();
            } else {
                throw new ClassCastException("NodeSetData or OctetStreamData type expected");
            }
            // Form 1 yields a null Id, so all signatures are removed; form 2 removes only the
            // Signature whose Id attribute equals the captured value, together with its content.
            EnhancedEnvelopedFilter filter = new EnhancedEnvelopedFilter(iterator, transformSpec.getElementId());
            return new DOMNodeSetData(filter);
        }
        return super.transform(data, context);
    }

    private TransformSpec parseSpec(String xpath2) {
        if (ENHANCED_ENVELOPED_TRANSFORM_1.equals(xpath2)) {
            return new TransformSpec(xpath2, null);
        }
        // The second form is case-insensitive, and matches() requires it to be the whole expression,
        // so an expression with further conditions goes to the inherited evaluation.
        Pattern pattern = Pattern.compile(ENHANCED_ENVELOPED_TRANSFORM_2_REGEX, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(xpath2);
        String elementId = null;
        if (matcher.matches()) {
            elementId = matcher.group(1);
        }
        // An empty Id, as in [@Id=''], is non-null and still returns a spec; the filter treats a
        // blank Id like none and removes every signature.
        if (elementId != null) {
            return new TransformSpec(xpath2, elementId);
        } else {
            return null;
        }
    }

    /**
     * Installs this transform under created XSecProvider
     */
    public static void install() {
        String name = (new XSecProvider()).getName();
        Provider xsecProvider = Security.getProvider(name);
        if (xsecProvider == null) {
            throw new IllegalStateException("Provider " + name + " not installed");
        }

        xsecProvider.put("TransformService." + Transform.XPATH,
                "pl.pelritec.xml.crypto.alg.transform.UniXPathTransformService");
    }

    /**
     * Holds the matched expression, which is used only for logging, and the captured Id, which may
     * be null.
     */
    private static class TransformSpec {

        private String elementId = null;
        private String xpath = null;

        public TransformSpec(String xpath2, String elementId) {
            this.elementId = elementId;
            this.xpath = xpath2;
        }

        public String getXPath2() {
            return xpath;
        }

        public String getElementId() {
            return elementId;
        }
    }
}
