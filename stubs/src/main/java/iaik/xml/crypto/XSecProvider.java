// Stands in for iaik.xml.crypto.XSecProvider of the IAIK XML security library: a JSR 105 provider
// whose XML signature factory hands the signature work on to the JDK's implementation (provider
// "XMLDSig") and returns XAdES-aware signatures. Its TransformService entries are plain legacy
// entries, so the program can replace them at run time with Provider.put (written from the
// project's callers).
package iaik.xml.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.xml.crypto.dsig.Transform;

public class XSecProvider extends Provider {

    public XSecProvider() {
        super("IAIK XML Signature", "1.0", "JSR 105 XML signatures with XAdES over the JDK's XMLDSig provider");
        put("XMLSignatureFactory.DOM", "iaik.xml.crypto.dsig.XSecSignatureFactory");
        put("QualifyingPropertiesFactory.DOM", "iaik.xml.crypto.xades.impl.dom.properties.DOMQualifyingPropertiesFactory");
        put("TransformService." + Transform.ENVELOPED, "iaik.xml.crypto.alg.transform.EnvelopedSignatureTransformService");
        put("TransformService." + Transform.XPATH, "iaik.xml.crypto.alg.transform.XPathTransformService");
        putService(new JdkService(this, "KeyInfoFactory"));
    }

    /** A service of the JDK's XMLDSig provider, offered under this provider. */
    private static final class JdkService extends Service {

        JdkService(Provider provider, String type) {
            super(provider, type, "DOM", "javax.xml.crypto." + (type.startsWith("KeyInfo") ? "dsig.keyinfo." : "dsig.") + type,
                    null, null);
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            Provider jdk = Security.getProvider("XMLDSig");
            if (jdk == null || jdk.getService(getType(), "DOM") == null) {
                throw new NoSuchAlgorithmException("The JDK's XMLDSig provider is missing");
            }
            return jdk.getService(getType(), "DOM").newInstance(constructorParameter);
        }
    }
}
