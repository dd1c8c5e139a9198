// Stands in for iaik.xml.crypto.alg.transform.XPathTransformService of the IAIK XML security
// library: the XPath filtering transform, handed on to the JDK's JSR 105 implementation (written from the project's callers).
package iaik.xml.crypto.alg.transform;

import javax.xml.crypto.dsig.Transform;

public class XPathTransformService extends DelegatingTransformService {

    public XPathTransformService() {
        super(Transform.XPATH);
    }
}
