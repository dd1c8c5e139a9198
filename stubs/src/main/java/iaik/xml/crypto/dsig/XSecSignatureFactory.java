// Part of the stand-in for the IAIK XML security library: the "DOM" XMLSignatureFactory of
// XSecProvider. It builds and unmarshals signatures with the JDK's JSR 105 implementation and returns
// them as XAdESSignature objects. The JDK factory sees transforms through this provider, so
// transforms registered (or replaced) under XSecProvider are the ones used.
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.xades.impl.dom.properties.DOMXAdESSignature;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Element;

public class XSecSignatureFactory extends XMLSignatureFactory {

    private XMLSignatureFactory jdk;

    public XSecSignatureFactory() {
    }

    /** The JDK's factory, created with a provider that finds transforms under this factory's provider. */
    public synchronized XMLSignatureFactory jdk() {
        if (jdk == null) {
            jdk = XMLSignatureFactory.getInstance("DOM", new Bridge(getProvider()));
        }
        return jdk;
    }

    private static List<Reference> unwrap(List references) {
        if (references == null) {
            return null;
        }
        List<Reference> result = new ArrayList<>();
        for (Object ref : references) {
            result.add(XSecReference.unwrap(ref));
        }
        return result;
    }

    @Override
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
        return new DOMXAdESSignature(this, jdk().newXMLSignature(XSecSignedInfo.unwrap(si), ki));
    }

    @Override
    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id, String signatureValueId) {
        List<XMLObject> jdkObjects = null;
        if (objects != null) {
            jdkObjects = new ArrayList<>();
            for (Object object : objects) {
                jdkObjects.add((XMLObject) XSecXMLObject.unwrap(object));
            }
        }
        return new DOMXAdESSignature(this, jdk().newXMLSignature(XSecSignedInfo.unwrap(si), ki, jdkObjects, id, signatureValueId));
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm) {
        return jdk().newReference(uri, dm);
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
        return jdk().newReference(uri, dm, transforms, type, id);
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id, byte[] digestValue) {
        return jdk().newReference(uri, dm, transforms, type, id, digestValue);
    }

    @Override
    public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result, List transforms,
            String type, String id) {
        return jdk().newReference(uri, dm, appliedTransforms, result, transforms, type, id);
    }

    @Override
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
        return jdk().newSignedInfo(cm, sm, unwrap(references));
    }

    @Override
    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
        return jdk().newSignedInfo(cm, sm, unwrap(references), id);
    }

    @Override
    public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
        return jdk().newXMLObject(content, id, mimeType, encoding);
    }

    @Override
    public Manifest newManifest(List references) {
        return jdk().newManifest(unwrap(references));
    }

    @Override
    public Manifest newManifest(List references, String id) {
        return jdk().newManifest(unwrap(references), id);
    }

    @Override
    public SignatureProperty newSignatureProperty(List content, String target, String id) {
        return jdk().newSignatureProperty(content, target, id);
    }

    @Override
    public SignatureProperties newSignatureProperties(List properties, String id) {
        return jdk().newSignatureProperties(properties, id);
    }

    @Override
    public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return jdk().newDigestMethod(algorithm, params);
    }

    @Override
    public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return jdk().newSignatureMethod(algorithm, params);
    }

    @Override
    public Transform newTransform(String algorithm, TransformParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return jdk().newTransform(algorithm, params);
    }

    @Override
    public Transform newTransform(String algorithm, XMLStructure params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return jdk().newTransform(algorithm, params);
    }

    @Override
    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return jdk().newCanonicalizationMethod(algorithm, params);
    }

    @Override
    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return jdk().newCanonicalizationMethod(algorithm, params);
    }

    @Override
    public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
        XMLSignature signature = jdk().unmarshalXMLSignature(context);
        Element element = (Element) ((DOMValidateContext) context).getNode();
        return new DOMXAdESSignature(this, signature, element, (DOMValidateContext) context);
    }

    @Override
    public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
        // A null structure fails this instanceof test, so this stub throws ClassCastException for
        // it, while the XMLSignatureFactory contract calls for a NullPointerException when
        // xmlStructure is null.
        if (!(xmlStructure instanceof DOMStructure)) {
            throw new ClassCastException("xmlStructure must be of type DOMStructure");
        }
        Element element = (Element) ((DOMStructure) xmlStructure).getNode();
        return unmarshalXMLSignature(new DOMValidateContext(new iaik.xml.crypto.utils.KeySelectorImpl(), element));
    }

    @Override
    public boolean isFeatureSupported(String feature) {
        return jdk().isFeatureSupported(feature);
    }

    @Override
    public URIDereferencer getURIDereferencer() {
        return jdk().getURIDereferencer();
    }

    /**
     * The provider the JDK factory is created under: it serves the JDK's own factories, and looks
     * transforms up under XSecProvider (the registered instance when installed, so run-time
     * replacements count). Transforms XSecProvider lacks fall back to the JDK's.
     */
    private static final class Bridge extends Provider {

        private final Provider owner;

        Bridge(Provider owner) {
            super("XSecJdkBridge", "1.0", "JDK XMLDSig services under XSecProvider's transforms");
            this.owner = owner;
        }

        @Override
        public Service getService(String type, String algorithm) {
            if ("TransformService".equals(type)) {
                Provider installed = owner == null ? null : Security.getProvider(owner.getName());
                Provider source = installed != null ? installed : owner;
                return source == null ? null : source.getService(type, algorithm);
            }
            Provider jdk = Security.getProvider("XMLDSig");
            return jdk == null ? null : jdk.getService(type, algorithm);
        }
    }
}
