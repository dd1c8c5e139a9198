// Stands in for iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService of the IAIK XML security
// library: the enveloped-signature transform, handed on to the JDK's JSR 105 implementation (written from the project's callers).
package iaik.xml.crypto.alg.transform;

import javax.xml.crypto.dsig.Transform;

public class EnvelopedSignatureTransformService extends DelegatingTransformService {

    public EnvelopedSignatureTransformService() {
        super(Transform.ENVELOPED);
    }
}
