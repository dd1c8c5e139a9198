/*
 * Builds, reads, searches and extends XML-DSig/XAdES signatures held as DOM documents, through the
 * standard javax.xml.crypto factories backed by the IAIK provider. Creation goes top-down:
 * createQualifyingProperties assembles the signed and unsigned property trees, and
 * createSignedInfo and createKeyInfo produce the DSig parts, with every Id formed by buildId so it
 * ends in a one-byte XOR checksum. Reading works on two layers: raw DOM walks that yield
 * SignatureRef elements with their nesting level, and unmarshalled XAdESSignature objects whose
 * property groups are read through null-guarded getter chains. The add*TimeStamp methods register
 * every Id attribute of the document, hand a TimeStampProcessor to the library and rethrow
 * whatever failure it recorded. The only mutable static state is lastNodeWasLeaf, shared by the
 * serializeNode pair.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.CodingException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CommitmentTypeIndication;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.EncapsulatedCRLValue;
import iaik.xml.crypto.xades.EncapsulatedOCSPValue;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.OCSPIdentifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.UnsignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.OCSPIdentifierImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.DateTimeUtil;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.RFC2253NameParserUtil;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.policy.PolicyInfo;
import pl.pelritec.procertum.util.principal.PrincipalUtils;
import pl.pelritec.procertum.xades.impl.dom.properties.SigningTimeUTC;

/**
 * Klasa narzędziowa zawierająca wyłącznie metody statyczne.
 */
abstract class SignatureUtil {

    private static final Logger logger = LogManager.getLogger(SignatureUtil.class);

    /**
     * XML-DSig namespace. Every DOM match in this class checks the namespace together with the
     * local name, so an element named Signature in another namespace, or one parsed without
     * namespace awareness (null namespace URI), is never matched.
     */
    private static final String DS_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * XAdES 1.3.2 namespace. The DOM walks look up QualifyingProperties and its children only
     * under this namespace, and parseSignatures maps it to no prefix when unmarshalling.
     */
    private static final String XADES_QUALIFYING_NAMESPACE = "http://uri.etsi.org/01903/v1.3.2#";
    /**
     * XPath transform algorithm; hasXPathTransform looks for it, and createTransformServices puts
     * it in place of the enveloped-signature transform.
     */
    private static final String XPATH_ALGORITHM = "http://www.w3.org/TR/1999/REC-xpath-19991116";
    /**
     * XPath Filter 2.0 algorithm. copyTransform and createTransformServices rebuild its XPathType
     * list to attach a namespace map, and dereferenceData returns null for an empty-URI reference
     * carrying it.
     */
    private static final String XPATH_FILTER2_ALGORITHM = "http://www.w3.org/2002/06/xmldsig-filter2";
    /**
     * Enveloped-signature URI, compared both with Reference Type attributes and with Transform
     * algorithms.
     */
    private static final String DSIG_ALGORITHM_ENVELOPED_SIGNATURE = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
    /**
     * Reference Type meaning the data sits in a ds:Object of the same signature.
     */
    private static final String DSIG_ALGORITHM_OBJECT = "http://www.w3.org/2000/09/xmldsig#Object";
    
    // wyk. przez serializeNode
    private static boolean lastNodeWasLeaf = false;
    
    /**
     * Wyszukanie wszystkich kontrasygnat (rekursywnie).
     *
     */
    private static List<XAdESSignature> collectCounterSignatures(XAdESSignature signature)
    {
        // Walks the chain QualifyingProperties, UnsignedProperties, UnsignedSignatureProperties,
        // CounterSignatures. A missing link at any level yields a new empty list, never null, so
        // callers can addAll the result without checks.
        QualifyingProperties qualifyProps = signature.getQualifyingProperties();
        if (null == qualifyProps) {
            return new ArrayList<XAdESSignature>();
        }
        UnsignedProperties unsignedProps = qualifyProps.getUnsignedProperties();
        if (null == unsignedProps) {
            return new ArrayList<XAdESSignature>();
        }
        UnsignedSignatureProperties unsignedSignProps = unsignedProps.getUnsignedSignatureProperties();
        if (null == unsignedSignProps) {
            return new ArrayList<XAdESSignature>();
        }
        List counterSignatures = unsignedSignProps.getCounterSignatures();
        if (null == counterSignatures) {
            return new ArrayList<XAdESSignature>();
        }
        List<XAdESSignature> result = new ArrayList<XAdESSignature>();
        // Pre-order depth-first: each countersignature is added, then its own subtree, before the
        // next sibling. For a signature countered by B (itself countered by C) and by D, the
        // result is [B, C, D].
        for (CounterSignature nextCounterSig : (List<CounterSignature>)counterSignatures) {
            // getSignature is cast to XAdESSignature, so the library must give XAdES objects for
            // nested signatures; otherwise a ClassCastException ends the walk.
            XAdESSignature nextSignature = (XAdESSignature)nextCounterSig.getSignature();
            result.add(nextSignature);
            result.addAll(collectCounterSignatures(nextSignature));
        }
        return result;
    }
    
    /**
     * Rekursywnie szuka sygnatury o podanym id po drzewie kontrasygnat.
     *
     */
    private static XAdESSignature findCounterSignatureById(XAdESSignature startSignature, String id)
    {
        // Same null-guarded chain as collectCounterSignatures, but a missing link returns null,
        // meaning nothing was found on this branch.
        QualifyingProperties qualifyProps = startSignature.getQualifyingProperties();
        if (null == qualifyProps) {
            return null;
        }
        UnsignedProperties unsignedProps = qualifyProps.getUnsignedProperties();
        if (null == unsignedProps) {
            return null;
        }
        UnsignedSignatureProperties unsignedSignProps = unsignedProps.getUnsignedSignatureProperties();
        if (null == unsignedSignProps) {
            return null;
        }
        List counterSignatures = unsignedSignProps.getCounterSignatures();
        if (null == counterSignatures) {
            return null;
        }
        // A countersignature's own Id is checked before its subtree is searched, and that subtree
        // is finished before the next sibling, so the first match in pre-order wins.
        // StringUtils.equals lets signatures without an Id be compared without a
        // NullPointerException.
        for (CounterSignature nextCounterSig : (List<CounterSignature>)counterSignatures) {
            XAdESSignature nextSignature = (XAdESSignature)nextCounterSig.getSignature();
            if (StringUtils.equals(nextSignature.getId(), id)) {
                return nextSignature;
            }
            // A null from the recursive call only means that subtree had no match; the loop goes
            // on with the next sibling.
            XAdESSignature counter = findCounterSignatureById(nextSignature, id);
            if (null != counter) {
                return counter;
            }
        }
        return null;
    }
    /**
     * Collects the outermost ds:Signature elements. When an element is a Signature it is returned
     * and its children are not searched, so countersignatures nested in it are left to
     * findCounterSignatureElements. Children are visited left to right, so document order is kept.
     */
    private static List<Element> findSignatureElements(Element rootElem) {
        List<Element> result = new ArrayList<Element>();
        if (DS_NAMESPACE.equals(rootElem.getNamespaceURI()) && "Signature".equals(rootElem.getLocalName())) {
            result.add(rootElem);
        } else {
            NodeList nodes = rootElem.getChildNodes();
            if (nodes != null) {
                for (int i = 0; i < nodes.getLength(); i++) {
                    // Only element children are descended into; text, comment and
                    // processing-instruction nodes cannot hold a Signature.
                    if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        result.addAll(findSignatureElements((Element)nodes.item(i)));
                    }
                }
            }
        }
        return result;
    }

    // Przetwarzany jest tylko pierwszy element Object zawierający QualifyingProperties
    private static List<Element> findCounterSignatureElements(Element parentSignElem) {
        // The result lists the ds:Signature inside each CounterSignature of the first Object that
        // has a QualifyingProperties, in document order.
        List<Element> result = new ArrayList<Element>();
        logger.debug("Szukanie elementów CounterSignature w elemencie Signature id: {}", parentSignElem.getAttribute("Id"));
        // For any element that is not a ds:Signature the list stays empty. This is what stops the
        // recursion of listSignatureRefs and findSignatureByIdAtLevel once the level is above
        // zero.
        if (DS_NAMESPACE.equals(parentSignElem.getNamespaceURI()) && "Signature".equals(parentSignElem.getLocalName())) {
            logger.debug("Szukanie elementów Object w elemencie Signature id: {}", parentSignElem.getAttribute("Id"));
            for (Element objectElem : DOMUtil.getChildElements(parentSignElem, DS_NAMESPACE, "Object")) {
                logger.debug("Szukanie elementów QualifyingProperties w elemencie Object id: {}", objectElem.getAttribute("Id"));
                List<Element> qpElems = DOMUtil.getChildElements(objectElem, XADES_QUALIFYING_NAMESPACE, "QualifyingProperties");
                // Objects without QualifyingProperties are skipped, so a data Object placed before
                // the properties Object does not end the search.
                if (qpElems.isEmpty()) {
                    continue;
                }
                logger.debug("Szukanie elementów UnsignedProperties w elemencie QualifyingProperties");
                List<Element> upElems = DOMUtil.getChildElements(qpElems.get(0), XADES_QUALIFYING_NAMESPACE, "UnsignedProperties");
                // From here on, each missing level ends the loop with break rather than continue.
                // Once a QualifyingProperties is found, no later Object is examined, even if it
                // also holds properties.
                if (upElems.isEmpty()) {
                    break;
                }
                logger.debug("Szukanie elementów UnsignedSignatureProperties w elemencie UnsignedProperties");
                List<Element> usElems = DOMUtil.getChildElements(upElems.get(0), XADES_QUALIFYING_NAMESPACE, "UnsignedSignatureProperties");
                if (usElems.isEmpty()) {
                    break;
                }
                logger.debug("Szukanie elementów CounterSignature w elemencie UnsignedSignatureProperties");
                // Only the first UnsignedProperties and the first UnsignedSignatureProperties are
                // used. Every CounterSignature child of the latter contributes its first
                // ds:Signature child.
                for (Element csElem : DOMUtil.getChildElements(usElems.get(0), XADES_QUALIFYING_NAMESPACE, "CounterSignature")) {
                    logger.debug("Pobieranie ze znalezionego elementu CounterSignature id: {} elementu Signature", csElem.getAttribute("Id"));
                    result.add(DOMUtil.getChildElement(csElem, DS_NAMESPACE, "Signature"));
                }
                break;
            }
        }
        return result;
    }

    /**
     * Depth-first search by Id attribute. Level 0 searches the outermost signatures under
     * rootElem; a higher level searches the countersignatures of rootElem, which is then a
     * Signature element. Each candidate is tested, then its countersignature tree is searched at
     * level + 1 before the next sibling. Example: S1 countered by C1, C1 countered by C2, plus S2.
     * Searching C2's Id tests S1, C1 and C2 in turn and returns a SignatureRef for C2 at level 2.
     */
    private static SignatureRef findSignatureByIdAtLevel(String id, Element rootElem, int level) {
        logger.debug("Szukanie w dokumencie sygnatury id: {}, poziom {}", id, level);
        
        List<Element> signElems = (0 == level) ? findSignatureElements(rootElem) : findCounterSignatureElements(rootElem);
        
        logger.debug("Znaleziono {} elementów Signature na poziomie {} ", signElems.size(), level);
        
        for (Element signElem : signElems) {            
            logger.debug("Testowanie sygnatury id: {}", signElem.getAttribute("Id"));
            // id is dereferenced here, so a null id throws NullPointerException as soon as any
            // signature element is found.
            if (id.equals(signElem.getAttribute("Id"))) {
                logger.debug("Testowana sygnatura posiada szukaną wartośc id");
                return new SignatureRef(signElem, level);
            }
            logger.debug("Testowana sygnatura nie posiada szukej wartości id");
            // The candidate Signature becomes the new root, so below level 0
            // findCounterSignatureElements is always applied to a Signature element.
            SignatureRef result = findSignatureByIdAtLevel(id, signElem, level + 1);
            if (null != result) {
                return result;
            }
        }
        return null;
    }

    /**
     * Wraps only the outermost signatures, all at level 0; countersignatures are not included.
     */
    private static List<SignatureRef> listTopLevelSignatures(Element rootElem) {
        List<SignatureRef> result = new ArrayList<SignatureRef>();
        List<Element> signElems = findSignatureElements(rootElem);
        for (Element signElem : signElems) {
            result.add(new SignatureRef(signElem, 0));
        }
        return result;
    
    }

    /**
     * Flattens the whole signature tree in pre-order, with nesting levels. For S1 countered by C1
     * (itself countered by C2) plus S2, the result is S1/0, C1/1, C2/2, S2/0, so each signature's
     * countersignatures follow it directly.
     */
    private static List<SignatureRef> listSignatureRefs(Element rootElem, int level) {
        List<SignatureRef> result = new ArrayList<SignatureRef>();
        List<Element> signElems = (0 == level) ? findSignatureElements(rootElem) : findCounterSignatureElements(rootElem);
        for (Element signElem : signElems) {
            result.add(new SignatureRef(signElem, level));
            result.addAll(listSignatureRefs(signElem, level + 1));
        }
        return result;
    }
    
    /**
     * Pobiera referencje typu Object, enveloped lub bez typu, porównywane przy
     * weryfikacji zgodności podpisów równoważnych XAdES. Referencje porównywane
     * są parami według kolejności w SignedInfo.
     */
    private static List<Element> getSignatureReferences(Element signElem) {
        // Type filter: the Object type, a missing Type attribute (getAttribute then returns an
        // empty string), or the enveloped type. SignedProperties and CountersignedSignature
        // references never pass, so compareSignatureReferences pairs data references only.
        List<Element> result = new ArrayList<Element>();
        if ("Signature".equals(signElem.getLocalName()) && DS_NAMESPACE.equals(signElem.getNamespaceURI())) {
            Element signedInfoElem = DOMUtil.getChildElement(signElem, DS_NAMESPACE, "SignedInfo");
            if (null != signedInfoElem) {
                List<Element> referenceElems = DOMUtil.getChildElements(signedInfoElem, DS_NAMESPACE, "Reference");
                for (Element referenceElem : referenceElems) {
                    if (referenceElem.getAttribute("Type").equals("http://www.w3.org/2000/09/xmldsig#Object") ||  // albo enveloping albo enveloped
                        "".equals(referenceElem.getAttribute("Type")) ||  
                        "http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(referenceElem.getAttribute("Type"))) {
                        
                        result.add(referenceElem);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Pobiera referencje (typu Object, enveloped lub bez typu) zawierające
     * transformatę o algorytmie:
     *   http://www.w3.org/TR/1999/REC-xpath-19991116 albo http://www.w3.org/2002/06/xmldsig-filter2
     */
    private static List<Element> getXPathFilteredReferences(Element signElem) {
        // Applies the same Type filter as getSignatureReferences, then keeps references whose
        // Transforms include an XPath or XPath Filter 2.0 transform. A reference is added once per
        // matching transform, so one with two such transforms appears twice. hasXPathTransform,
        // the only caller, looks only at whether the list is empty.
        List<Element> result = new ArrayList<Element>();
        if ("Signature".equals(signElem.getLocalName()) && DS_NAMESPACE.equals(signElem.getNamespaceURI())) {
            Element signedInfoElem = DOMUtil.getChildElement(signElem, DS_NAMESPACE, "SignedInfo");
            if (null != signedInfoElem) {
                List<Element> referenceElems = DOMUtil.getChildElements(signedInfoElem, DS_NAMESPACE, "Reference");
                for (Element referenceElem : referenceElems) {
                    if (referenceElem.getAttribute("Type").equals("http://www.w3.org/2000/09/xmldsig#Object") ||  // albo enveloping albo enveloped
                        "".equals(referenceElem.getAttribute("Type")) ||  
                        "http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(referenceElem.getAttribute("Type"))) {
                        
                        Element transformsElem = DOMUtil.getChildElement(referenceElem, DS_NAMESPACE, "Transforms");
                        if (null != transformsElem) {
                            List<Element> transformElems = DOMUtil.getChildElements(transformsElem, DS_NAMESPACE, "Transform");
                            for (Element transformElem : transformElems) {
                                String algo = transformElem.getAttribute("Algorithm");
                                if (XPATH_ALGORITHM.equals(algo) ||
                                    XPATH_FILTER2_ALGORITHM.equals(algo)) {
                                    result.add(referenceElem);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Pobiera wszystkie referencje
     */
    private static List<Element> getSignedInfoReferences(Element signElem) {
        // Every Reference of SignedInfo, whatever its Type. A non-Signature element, or one
        // without SignedInfo, gives an empty list.
        List<Element> result = new ArrayList<Element>();
        if ("Signature".equals(signElem.getLocalName()) && DS_NAMESPACE.equals(signElem.getNamespaceURI())) {
            Element signedInfoElem = DOMUtil.getChildElement(signElem, DS_NAMESPACE, "SignedInfo");
            if (null != signedInfoElem) {
                List<Element> referenceElems = DOMUtil.getChildElements(signedInfoElem, DS_NAMESPACE, "Reference");
                for (Element referenceElem : referenceElems) {
                    result.add(referenceElem);
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the first Reference whose Type attribute equals refType exactly. It returns null
     * when parentElem is not a ds:Signature, has no SignedInfo or has no such reference.
     * verifyCounterSignatureReferences uses it to find the CountersignedSignature and
     * SignedProperties references.
     */
    private static Element findReferenceByType(Element parentElem, String refType) {
        if ("Signature".equals(parentElem.getLocalName()) && DS_NAMESPACE.equals(parentElem.getNamespaceURI())) {
            Element signedInfoElem = DOMUtil.getChildElement(parentElem, DS_NAMESPACE, "SignedInfo");
            if (null != signedInfoElem) {
                List<Element> referenceElems = DOMUtil.getChildElements(signedInfoElem, DS_NAMESPACE, "Reference");
                for (Element referenceElem : referenceElems) {
                    if (referenceElem.getAttribute("Type").equals(refType)) {
                        return referenceElem;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * The SignatureValue child of a ds:Signature, or null for other elements or when it is absent.
     * Its Id is what a countersignature's CountersignedSignature reference must point to.
     */
    private static Element getSignatureValue(Element signElem) {
        if ("Signature".equals(signElem.getLocalName()) && DS_NAMESPACE.equals(signElem.getNamespaceURI())) {
            return DOMUtil.getChildElement(signElem, DS_NAMESPACE, "SignatureValue");
        }
        return null;
    }
    
    /**
     * The first Object holding a QualifyingProperties decides: its SignedProperties child is
     * returned, or null if it has none, and later Objects are not tried.
     */
    private static Element getSignedPropertiesElement(Element signElem) {
        if ("Signature".equals(signElem.getLocalName()) && DS_NAMESPACE.equals(signElem.getNamespaceURI())) {
            List<Element> objectElems = DOMUtil.getChildElements(signElem, DS_NAMESPACE, "Object");
            for (Element objectElem : objectElems) {
                Element qualsElem = DOMUtil.getChildElement(objectElem, XADES_QUALIFYING_NAMESPACE, "QualifyingProperties");
                if (null != qualsElem) {
                    return DOMUtil.getChildElement(qualsElem, XADES_QUALIFYING_NAMESPACE, "SignedProperties");
                }
            }
        }
        return null;
    }
        
    /**
     * Porównanie list referencji dwóch sygnatur
     */
    private static boolean compareSignatureReferences(Element sign1, Element sign2) {
        logger.debug("Weryfikacja zgodności referencji sygnatur: id = {}, id = {}", sign1.getAttribute("Id"), sign2.getAttribute("Id"));
        logger.debug("Pobieranie listy referencji sygnatur");
        // Both signatures are reduced to their data references, which are then paired by position
        // in SignedInfo. The same references listed in another order are compared crosswise and
        // can fail on type or digest algorithm.
        List<Element> refs1 = getSignatureReferences(sign1);
        List<Element> refs2 = getSignatureReferences(sign2);
        logger.debug("Pobrano referencji: {}, {}", refs1.size(), refs2.size());
        // A different number of data references fails at once, before any pair is looked at.
        if (refs1.size() != refs2.size()) {
            logger.debug("Niezgodna ilość referencji");
            return false;
        }
        logger.debug("Porównywanie kolejnych referencji z pobranych list");
        for (int i = 0; i < refs1.size(); i++) {
            Element ref1 = refs1.get(i), ref2 = refs2.get(i);
            logger.debug("Porównywanie referencji: {}, {}", "Id: " + ref1.getAttribute("Id") + " Type: " + ref1.getAttribute("Type") + " URI: " + ref1.getAttribute("URI"), 
                    "Id: " + ref2.getAttribute("Id") + " Type: " + ref2.getAttribute("Type") + " URI: " + ref2.getAttribute("URI"));
            // A type mismatch fails only when the first signature's reference is neither
            // Object-typed nor untyped. So an Object-typed or untyped reference in sign1 passes
            // against an enveloped one in sign2, but an enveloped one in sign1 against an
            // Object-typed one in sign2 fails. Swapping the arguments can therefore change the
            // result.
            if (!StringUtils.equals(refs1.get(i).getAttribute("Type"), refs2.get(i).getAttribute("Type"))) {
                if (!refs1.get(i).getAttribute("Type").equals("http://www.w3.org/2000/09/xmldsig#Object") &&  
                    !refs1.get(i).getAttribute("Type").equals(null) &&
                    !refs1.get(i).getAttribute("Type").equals("")) {
                    logger.debug("Niezgodne typy referencji");
                    return false;
                }
            }
            logger.debug("Pobieranie elementów DigestMethod referencji");
            Element digMetRef1 = DOMUtil.getChildElement(ref1, DS_NAMESPACE, "DigestMethod");
            Element digMetRef2 = DOMUtil.getChildElement(ref2, DS_NAMESPACE, "DigestMethod");
            // A reference without DigestMethod in either signature fails the whole comparison.
            if (null == digMetRef1 || null == digMetRef2) {
                logger.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestMethod = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                return false;
            }
            logger.debug("Porównanie elementów DigestMethod: {}, {}", "Algorithm: " + digMetRef1.getAttribute("Algorithm"), "Algorithm: " + digMetRef2.getAttribute("Algorithm"));
            //porównywanie DigestMethod
            if (!StringUtils.equals(digMetRef1.getAttribute("Algorithm"), digMetRef2.getAttribute("Algorithm"))) {
                logger.debug("Niezgodne algorytmy skrótu");
                return false;
            } 
            logger.debug("Pobieranie elementów DigestValue referencji");
            Element digValRef1 = DOMUtil.getChildElement(ref1, DS_NAMESPACE, "DigestValue");
            Element digValRef2 = DOMUtil.getChildElement(ref2, DS_NAMESPACE, "DigestValue");
            // DigestValue must be present on both sides, even though its content does not decide
            // the result.
            if (null == digValRef1 || null == digValRef2) {
                logger.debug("Nietypowa sytuacja: conajmniej jedna referancja posiada element DigestValue = null (przerywamy weryfikacje i uznajemy ją za nieudaną)");
                return false;
            }
            logger.debug("Porównanie elementów DigestValue: {}, {}", digValRef1.getTextContent(), digValRef2.getTextContent());
            // niezgodność wartości skrótu jest tylko logowana
            if (!StringUtils.equals(digValRef1.getTextContent(), digValRef2.getTextContent())) {
                logger.debug("Niezgodne wartości skrótu");
            }
            //porownywanie transform
            logger.debug("Pobieranie elementu Transforms referencji: {}", ref1.getAttribute("Id"));
            // The transform lists of both references are gathered, with a missing Transforms
            // element counting as an empty list; only their sizes are compared.
            Element transformsRef1 = DOMUtil.getChildElement(ref1, DS_NAMESPACE, "Transforms");
            List<Element> transformsElemsList1;
            if (null != transformsRef1) {
                logger.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", ref1.getAttribute("Id"));
                transformsElemsList1 = DOMUtil.getChildElements(transformsRef1, DS_NAMESPACE, "Transform");
                logger.debug("Pobrano {} elementów Transform", transformsElemsList1.size());
            } else {
                logger.debug("Referencja: {} nie posiada elementu transforms", ref1.getAttribute("Id"));
                transformsElemsList1 = new ArrayList<Element>();
            }
            logger.debug("Pobieranie elementu Transforms referencji");
            Element transformsRef2 = DOMUtil.getChildElement(ref2, DS_NAMESPACE, "Transforms");
            List<Element> transformsElemsList2;
            if (null != transformsRef2) {
                logger.debug("Pobrano element Transform referencji: {}, pobieranie list transformat", ref2.getAttribute("Id"));
                transformsElemsList2 = DOMUtil.getChildElements(transformsRef2, DS_NAMESPACE, "Transform");
                logger.debug("Pobrano {} elementów Transform",transformsElemsList2.size());
            } else {
                logger.debug("Referencja: {} nie posiada elementu transforms", ref2.getAttribute("Id"));
                transformsElemsList2 = new ArrayList<Element>();
            }
            logger.debug("Porównywanie list transformat");
            // A different transform count is only logged; the loop continues and the pair counts
            // as matching.
            if (transformsElemsList1.size() != transformsElemsList2.size()) {
                logger.debug("Niezgodna ilość elementów list");
            }
        }
        // Reached only when every pair passed the count, type and digest-algorithm checks.
        return true;
    }

    /**
     * True for the enveloped-signature algorithm. Also true for an XPath transform with exactly
     * one child element whose whole text is the expression excluding ds:Signature ancestors. The
     * text must match exactly, so another prefix, extra whitespace or a second child element gives
     * false.
     */
    private static boolean isEnvelopedTransform(Element transformElem) {
        String algorithm = transformElem.getAttribute("Algorithm");
        if ("http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(algorithm)) {
            return true;
        }
        if (XPATH_ALGORITHM.equals(algorithm)) {
            List<Element> xpathExpElems = DOMUtil.getChildElements(transformElem);
            if (xpathExpElems.size() == 1) {
                return "not(ancestor-or-self::ds:Signature)".equals(DOMUtils.getAllTextFromChildren(xpathExpElems.get(0)));
            }
        }
        return false;
    }
    
    /**
     * Budowa identyfikatora z prefiksu, id i sumy kontrolnej.
     *
     */
    public static String buildId(String prefix, String id) {
        // The checksum covers prefix and id together. Take prefix "n" and id
        // "_11111111-2222-3333-4444-555555555555": the repeated digits and the four dashes cancel
        // in pairs under XOR, leaving 'n' (0x6E) XOR '_' (0x5F) = 0x31, so the Id ends in "_31".
        // isValidId accepts the result only when prefix + id has the form name_UUID with lowercase
        // hex.
        String baseId = prefix + id;
        String checksum = SignatureIdUtil.computeChecksum(baseId);
        return baseId + "_" + checksum;
    }
    
    /**
     * Sprawdza poprawność identyfikatora (wraz z sumą kontrolną).
     *
     */
    public static boolean isValidId(String id) {
        // Delegates to SignatureIdUtil.isValidId, which throws IllegalArgumentException for null
        // instead of returning false.
        return SignatureIdUtil.isValidId(id);
    }
    
    /**
     * Tworzy kopię transformaty; dla XPath Filter 2.0 wyrażenia otrzymują
     * podaną mapę przestrzeni nazw.
     * 
     * @throws NoSuchAlgorithmException brak obsługi algorytmu transformaty.
     * @throws InvalidAlgorithmParameterException np. niezgodny typ parametru z wymaganym.
     */
    public static Transform copyTransform(Transform transform, Map namespaces) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException 
    {
        // Only an XPath Filter 2.0 transform with a non-null namespace map gets new parameters.
        // Every other transform, and Filter 2.0 when namespaces is null, is rebuilt from its
        // original parameter spec through a DOM factory of the IAIK provider.
        logger.debug("Kopiowanie elementu podpisu: Transform");
        XMLSignatureFactory sigFac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        String algorithm = transform.getAlgorithm();
        // The spec is cast to TransformParameterSpec, so a transform whose parameters are of
        // another AlgorithmParameterSpec type fails here with ClassCastException.
        TransformParameterSpec params = (TransformParameterSpec)transform.getParameterSpec();
        if (XPATH_FILTER2_ALGORITHM.equals(algorithm) && null != namespaces) {
            List<XPathType> xpathList = ((XPathFilter2ParameterSpec)params).getXPathList();
            List<XPathType> newXPathList = new ArrayList<XPathType>(xpathList.size());
            for (XPathType nextType : xpathList) {
                // Expression and filter type are kept, but the namespace map replaces whatever map
                // the original XPathType carried rather than merging with it.
                newXPathList.add(new XPathType(nextType.getExpression(), nextType.getFilter(), namespaces));
            }
            params = new XPathFilter2ParameterSpec(newXPathList);
        }
        return sigFac.newTransform(algorithm, params);
    }
    
    /**
     * Builds SignedInfo from the caller's references plus, in XAdES format, a reference to the
     * SignedProperties that createSignedProperties creates. Both sides take their Id from
     * buildId("SignedProperties", objectId), so the two calls must get the same objectId for the
     * reference to resolve.
     */
    public static SignedInfo createSignedInfo(SignProperties context, boolean xadesSignature, PolicyInfo policyInfo, String objectId, List<Reference> refToThisDocument) 
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        logger.debug("Tworzenie elementu podpisu: SignedInfo");
        XMLSignatureFactory sigFac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        // Canonicalization comes from context and defaults to inclusive C14N without comments; the
        // value must be an algorithm URI the provider knows.
        CanonicalizationMethod canonMethod = sigFac.newCanonicalizationMethod(
            context.getProperty("pl.pelritec.procertum.xades.signedInfo.canonicalizationMethod", CanonicalizationMethod.INCLUSIVE), 
            (C14NMethodParameterSpec) null);
        // The signature algorithm follows the property read by getSignatureAlgorithmUri, which
        // falls back to RSA-SHA256.
        SignatureMethod sigMethod = sigFac.newSignatureMethod(getSignatureAlgorithmUri(context), null);
        List<Reference> refList = new ArrayList<Reference>();
        
        // Only the exact value XAdES adds the SignedProperties reference; any other value yields a
        // plain XML-DSig SignedInfo.
        String xadesSigFormat = context.getProperty("pl.pelritec.procertum.xades.xmlSignatureFormat", "XAdES");
        if (xadesSigFormat.equals("XAdES")) {
            // refToThisDocument must not be null in XAdES mode, because it is written to before
            // the null check below. The reference gets the XAdES SignedProperties type and the
            // digest algorithm from getDigestAlgorithmUri.
            String digestMethod = getDigestAlgorithmUri(context);
            // referencja do SignedProperties dopisywana jest do przekazanej listy
            refToThisDocument.add(sigFac.newReference("#" + buildId("SignedProperties", objectId), 
                sigFac.newDigestMethod(digestMethod, null), null, "http://uri.etsi.org/01903#SignedProperties", buildId("SignedProperties-Reference", objectId)));
        }
        // refList is a new list, so later changes to the caller's list do not reach it. Outside
        // XAdES mode a null caller list contributes nothing.
        if (refToThisDocument != null) {
            refList.addAll(refToThisDocument);
        }
        // The SignedInfo Id is also built with buildId, so it carries the checksum.
        return sigFac.newSignedInfo(canonMethod, sigMethod, refList, buildId("SignedInfo", objectId));
    }
    
    /**
     * objectType selects the X509Data content. ISSUERSERIAL gives the target certificate's issuer
     * name and serial number, CERTIFICATIONPATH puts in every certificate of the path, and any
     * other value gives the target certificate alone. objectType must not be null, since equals is
     * called on it.
     */
    public static KeyInfo createKeyInfo(SignProperties context, PolicyInfo policyInfo, String objectId, CertificationPath certPath, String objectType) {
        logger.debug("Tworzenie elementu podpisu: KeyInfo");
        KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance("DOM", new XSecProvider());
        List x509DataList = new ArrayList();
        List keyInfoList = new ArrayList();
        X509Certificate targetCert = certPath.getTargetCertificate();
        if (objectType.equals("ISSUERSERIAL")) {
            // The issuer name is the default string form of the X500Principal.
            x509DataList.add(keyInfoFactory.newX509IssuerSerial(targetCert.getIssuerX500Principal().getName(), targetCert.getSerialNumber()));
        } else if (objectType.equals("CERTIFICATIONPATH")) {
            x509DataList.addAll(certPath.getPath());
        } else {
            x509DataList.add(targetCert);
        }
        keyInfoList.add(keyInfoFactory.newX509Data(x509DataList));
        // A KeyName element is added only when the property is non-empty; by default KeyInfo holds
        // X509Data only.
        String keyName = context.getProperty("pl.pelritec.procertum.unixades.keyName", "");
        if (!keyName.isEmpty()) {
            keyInfoList.add(keyInfoFactory.newKeyName(keyName));
        }
        // The KeyInfo Id is built from objectId like the other parts, so one objectId ties all
        // elements of a signature together.
        return keyInfoFactory.newKeyInfo(keyInfoList, buildId("KeyInfo", objectId));
    }

    
    /**
     * The signing time is created first and is null when the policy does not require it. The
     * SigningCertificateFactory instance chosen for the policy and context then builds the final
     * properties from it.
     */
    public static SignedSignatureProperties createSignedSignatureProperties2(SignProperties context, PolicyInfo policyInfo, String objectId, X509Certificate targetCert)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchMechanismException, ParserConfigurationException, PKIException {
        logger.debug("Tworzenie elementu podpisu: SignedSignatureProperties");
        SigningTime sigTime = createSigningTime(policyInfo);
        pl.pelritec.procertum.xades.SignedSignatureProperties signCertFactory = SigningCertificateFactory.getInstance(policyInfo, context);
        return signCertFactory.createSignedSignatureProperties(sigTime, context, policyInfo, objectId, targetCert);
    }
        
    private static SigningTime createSigningTime(PolicyInfo policyInfo) 
    throws PKIException
    {
        // Returns null unless the policy requires signingTime. Otherwise the time comes from a
        // configurable class whose public no-argument getTime is invoked with a null receiver, so
        // it must be static and return a Date. A null Date is rejected.
        SigningTime sigTime = null;
        if (policyInfo.isSignedPropertyRequired(ObjectID.signingTime)) {
            logger.debug("Tworzenie elementu podpisu: SigningTime");
            // The provider class name is read from CommonProperties, not from the SignProperties
            // passed in by callers.
            String signingTimeProviderClass = CommonProperties.getInstance().getProperty(
                "pl.pelritec.procertum.xades.signingTimeProviderClass", "pl.pelritec.procertum.util.DefaultSigningTimeProvider");
            Date theDate;
            try {
                logger.debug("Używamy klasy: " + signingTimeProviderClass + " udostępniającej bieżący czas");
                Method timeGetterMethod = Class.forName(signingTimeProviderClass).getMethod("getTime");
                if (null == timeGetterMethod) {
                    throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClass);
                }        
                theDate = (Date)timeGetterMethod.invoke(null);
                if (null == theDate)  {
                    throw new UniXAdESException(PKIErrorCode.UNI_XADES_CAN_NOT_GET_SIGNING_TIME_FROM_PROVIDER_CLASS, signingTimeProviderClass);
                }
            } catch (ClassNotFoundException ex) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_EXIST_IN_CLASS_PATH, signingTimeProviderClass);
            } catch (SecurityException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClass);
            } catch (NoSuchMethodException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClass);
            } catch (IllegalArgumentException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClass);
            } catch (IllegalAccessException e) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD, signingTimeProviderClass);
            } catch (InvocationTargetException e) {
                // An exception thrown inside getTime is unwrapped from InvocationTargetException
                // and reported as an external exception, with the original cause attached.
                Throwable cause = e.getCause();
                throw new PKIException(cause, PKIErrorCode.EXTERNAL_EXCEPTION);
            }
            sigTime = new SigningTimeUTC(theDate);
        }
        return sigTime;
    }
    
    /**
     * DataObjectFormat with no encoding; description, MIME type and the Object reference URI come
     * from the caller.
     */
    public static DataObjectFormat createDataObjectFormat(String description, String mimeType, String dataObjectReference, ObjectIdentifier objectIdentifier) {
        logger.debug("Tworzenie elementu podpisu: DataObjectFormat");
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        return xadesFactory.newDataObjectFormat(description, objectIdentifier, mimeType, null, dataObjectReference);
    }
    
    public static DataObjectFormat copyDataObjectFormat(DataObjectFormat objectFormat, Map<String, String> mappedObjectId) {
        logger.debug("Kopiowanie elementu podpisu: DataObjectFormat");
        QualifyingPropertiesFactory xadesFactory = getFactory();
        // The ObjectIdentifier is rebuilt field by field through the factory, keeping the
        // identifier URI, qualifier, description and documentation references.
        ObjectIdentifier objectId = objectFormat.getObjectIdentifier();
        ObjectIdentifier newObjectId = null;
        if (null != objectId) {
            newObjectId = xadesFactory.newObjectIdentifier(objectId.getIdentifer().getURI(), objectId.getQualifier(), objectId.getDescription(), objectId.getDocumentationReferences());
        }
        // One leading # is stripped so the id can be looked up in mappedObjectId. Example: '#obj1'
        // with a mapping from obj1 to obj9 gives '#obj9'; an id missing from the map gives an
        // empty reference. getObjectReference must not be null.
        String objectRef = objectFormat.getObjectReference().getURI();
        if (objectRef.startsWith("#")) {
            objectRef = objectRef.substring(1);
        }
        String newObjectRef = (null == mappedObjectId.get(objectRef)) ? "" : "#" + mappedObjectId.get(objectRef);
        return xadesFactory.newDataObjectFormat(objectFormat.getDescription(), newObjectId, objectFormat.getMIMEType(), objectFormat.getEncoding(), newObjectRef);
    }
    
    /**
     * Data object timestamps stay null; the commitment types come from context and may be an empty
     * list.
     */
    public static SignedDataObjectProperties createSignedDataObjectProperties(SignProperties context, List<DataObjectFormat> dataObjectFormats, String objectId) {
        logger.debug("Tworzenie elementu podpisu: SignedDataObjectProperties");
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        List<CommitmentTypeIndication> typeIndications = createCommitmentTypeIndications(context);
        return xadesFactory.newSignedDataObjectProperties(dataObjectFormats, typeIndications, null, null, buildId("SignedDataObjectProperties", objectId));
    }
    
    /**
     * The property is split on spaces and commas, so 'PROOF_OF_SENDER, PROOF_OF_ORIGIN' gives two
     * tokens. Indications come out in the fixed order of the checks below, not in property order;
     * a repeated token is emitted once and unknown tokens are ignored. A blank or missing property
     * yields an empty list.
     */
    private static List<CommitmentTypeIndication> createCommitmentTypeIndications(SignProperties context) {
        List<CommitmentTypeIndication> commitmentTypeIndications = new ArrayList<CommitmentTypeIndication>();
        String commitmentTypeIndicationProperty = context.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
        if (StringUtils.isNotBlank(commitmentTypeIndicationProperty)) {
            String[] commitmentTypeArray = StringUtils.split(commitmentTypeIndicationProperty, " ,");
            QualifyingPropertiesFactory xadesFactory = getFactory();
            // Each indication carries only an identifier URI; qualifiers and object references
            // stay null.
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_APPROVAL")) {
                commitmentTypeIndications.add(xadesFactory.newCommitmentTypeIndication(xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval", null, null, null), null, null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_CREATION")) {
                commitmentTypeIndications.add(xadesFactory.newCommitmentTypeIndication(xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfCreation", null, null, null), null, null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_DELIVERY")) {
                commitmentTypeIndications.add(xadesFactory.newCommitmentTypeIndication(xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery", null, null, null), null, null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_ORIGIN")) {
                commitmentTypeIndications.add(xadesFactory.newCommitmentTypeIndication(xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfReceiptOrigin", null, null, null), null, null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_RECEIPT")) {
                commitmentTypeIndications.add(xadesFactory.newCommitmentTypeIndication(xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt", null, null, null), null, null));
            }
            if (ArrayUtils.contains(commitmentTypeArray, "PROOF_OF_SENDER")) {
                commitmentTypeIndications.add(xadesFactory.newCommitmentTypeIndication(xadesFactory.newObjectIdentifier("http://uri.etsi.org/01903/v1.2.2#ProofOfSender", null, null, null), null, null));
            }
        }
        return commitmentTypeIndications;
    }
    
    /**
     * The SignedProperties Id is buildId("SignedProperties", objectId), the element that the
     * reference from createSignedInfo points to.
     */
    public static SignedProperties createSignedProperties(SignProperties context, PolicyInfo policyInfo, List<DataObjectFormat> dataObjectFormats, String objectId, X509Certificate targetCert)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchMechanismException, ParserConfigurationException, PKIException 
    {
        logger.debug("Tworzenie elementu podpisu: SignedProperties");
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        SignedSignatureProperties signedSigProperties = createSignedSignatureProperties2(context, policyInfo, objectId, targetCert);
        SignedDataObjectProperties signedObjProperties = createSignedDataObjectProperties(context, dataObjectFormats, objectId);
        return xadesFactory.newSignedProperties(signedSigProperties, signedObjProperties, buildId("SignedProperties", objectId));
    }
    
    /**
     * Creates one SignatureTimeStamp description with inclusive C14N and a buildId Id; the result
     * list holds exactly that element.
     */
    public static List<SignatureTimeStamp> createSignatureTimeStamps(PolicyInfo policyInfo, String objectId) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        logger.debug("Tworzenie elementu podpisu: SignatureTimeStamps");
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        List<SignatureTimeStamp> result = new ArrayList<SignatureTimeStamp>();
        result.add(xadesFactory.newSignatureTimeStamp(null, sigFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), 
            buildId("SignatureTimeStamp", objectId), null));
        return result.isEmpty() ? null : result;
    }
    
    /**
     * The first certificate of the path is skipped, so the path must hold at least one
     * certificate; for [signer, intermediate, root], refs are made for intermediate and root. With
     * external storage, each certificate is written to a file and the URL-encoded file name is
     * passed to its CertID.
     */
    public static CompleteCertificateRefs createCompleteCertificateRefs(BaseProperties context, CertificationPath certPath, String objectId) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateEncodingException 
    {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        String digestAlgorithm = getDigestAlgorithmUri(context);
        // Both settings come from context: external storage defaults to off and the directory to
        // the working directory.
        boolean storeExternally = BooleanUtils.toBoolean(context.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
        String downloadDirectory = context.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");
        List certIDList = new ArrayList();
        Vector<X509Certificate> certs = certPath.getPath();
        for (X509Certificate nextCert : certs.subList(1, certs.size())) { // pomijamy certyfikat podpisującego (pierwszy w ścieżce)
            if (!storeExternally) {
                certIDList.add(xadesFactory.newCertID(null, nextCert, sigFactory.newDigestMethod(digestAlgorithm, null)));
                logger.debug("CertificateRef zapisano wewnętrznie");
            } else {
                String fileName = storeCertificateFile(downloadDirectory, nextCert);
                certIDList.add(xadesFactory.newCertID(fileName, nextCert, sigFactory.newDigestMethod(digestAlgorithm, null)));
                logger.debug("CertificateRef zapisano zewnętrznie: " + fileName + " w " + downloadDirectory);
            }
        }
        return xadesFactory.newCompleteCertificateRefs(certIDList, buildId("CompleteCertificateRefs", objectId));
    }

    
    /**
     * Wersja przyjmująca kolekcję certyfikatów.
     * Certyfikat końcowy (o tej samej treści) jest pomijany.
     * 
     * @param objectId Identyfikator
     * @param endPointCert certyfikat końcowy ścieżki certyfikacji
     */
    public static CompleteCertificateRefs createCompleteCertificateRefsFromCollection(BaseProperties context, Collection<X509Certificate> certs, X509Certificate endPointCert, String objectId) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertificateException, PKIException 
    {
        // Instead of skipping by position, this leaves out every certificate whose DER encoding
        // equals endPointCert's, wherever it sits in the collection and however often it occurs.
        // Each remaining certificate is first checked for unsupported critical extensions, which
        // can throw PKIException before any ref is built.
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        boolean storeExternally = BooleanUtils.toBoolean(context.getProperty("pl.pelritec.procertum.xades.storeCertificationPathExternally", "false"));
        String downloadDirectory = context.getProperty("pl.pelritec.procertum.util.downloadedCertificationPathDir", ".");
        List certIDList = new ArrayList();
        String digestAlgorithm = getDigestAlgorithmUri(context);
        for (X509Certificate cert : certs) {
            if (!Arrays.equals(cert.getEncoded(), endPointCert.getEncoded())) {
                CertificateExtensionsSupport.checkUnsupportedCriticalExceptions(cert);

                if (!storeExternally) {
                    certIDList.add(xadesFactory.newCertID(null, cert, sigFactory.newDigestMethod(digestAlgorithm, null)));
                    logger.debug("CertificateRef zapisano wewnętrznie");
                } else {
                    String fileName = storeCertificateFile(downloadDirectory, cert);
                    certIDList.add(xadesFactory.newCertID(fileName, cert, sigFactory.newDigestMethod(digestAlgorithm, null)));
                    logger.debug("CertificateRef zapisano zewnętrznie: " + fileName + " w " + downloadDirectory);
                }
            }
        }
        return xadesFactory.newCompleteCertificateRefs(certIDList, buildId("CompleteCertificateRefs", objectId));
    }

    /**
     * CRL refs and OCSP refs are built in two passes, each with its own external-storage switch
     * and directory. An internally stored OCSP ref gets an identifier parsed from the response
     * plus the response bytes; an externally stored one gets the raw bytes and the file name.
     * Attribute revocation refs are null.
     */
    public static CompleteRevocationRefs createCompleteRevocationRefs(BaseProperties context, List<X509CRL> crlResps, List<byte[]> ocspResps, String objectId) 
    throws CRLException, InvalidAlgorithmParameterException, NoSuchAlgorithmException 
    {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        boolean storeCRLExternally = BooleanUtils.toBoolean(context.getProperty("pl.pelritec.procertum.xades.storeCRLResponseExternally", "false"));
        String downloadedCRLDirectory = context.getProperty("pl.pelritec.procertum.util.downloadedCRLDir", ".");
        List<CRLRef> crlRefList = new ArrayList<CRLRef>();
        String digestAlgorithm = getDigestAlgorithmUri(context);
        for (X509CRL nextCRL : crlResps) {
            CRLRef crlRef;
            if (!storeCRLExternally) {
                logger.debug("CRL RevocationRefs zapisano wewnętrznie");
                crlRef = xadesFactory.newCRLRef(nextCRL, sigFactory.newDigestMethod(digestAlgorithm, null), null);
            } else {
                String fileName = storeCrlFile(downloadedCRLDirectory, nextCRL);
                crlRef = xadesFactory.newCRLRef(nextCRL, sigFactory.newDigestMethod(digestAlgorithm, null), fileName);
                logger.debug("CRL RevocationRefs zapisano zewnętrznie: " + fileName + " w " + downloadedCRLDirectory);
            }
            crlRefList.add(crlRef);
        }
        boolean storeOCSPExternally = BooleanUtils.toBoolean(context.getProperty("pl.pelritec.procertum.xades.storeOCSPResponseExternally", "false"));
        String downloadedOCSPDirectory = context.getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir", ".");
        List ocspRefList = new ArrayList();
        for (byte[] nextOCSP : ocspResps) {
            if (!storeOCSPExternally) {
                logger.debug("OCSP RevocationRefs zapisano wewnętrznie");
                ocspRefList.add(xadesFactory.newOCSPRef(createOcspIdentifier(nextOCSP), sigFactory.newDigestMethod(digestAlgorithm, null), new ByteArrayInputStream(nextOCSP)));
            } else {
                String fileName = storeOcspFile(downloadedOCSPDirectory, nextOCSP);
                ocspRefList.add(xadesFactory.newOCSPRef(nextOCSP, sigFactory.newDigestMethod(digestAlgorithm, null), fileName));
                logger.debug("OCSP RevocationRefs zapisano zewnętrznie: " + fileName + " w " + downloadedOCSPDirectory);
            }
        }
        return xadesFactory.newCompleteRevocationRefs(crlRefList, ocspRefList, null, buildId("CompleteRevocationRefs", objectId));
    }
    
    /**
     * Writes the CRL as Base64 between BEGIN and END X509 CRL lines, into a file named after the
     * issuer CN plus five random alphanumerics, and returns the file name URL-encoded as UTF-8.
     * The suffix allows 62^5 = 916,132,832 names per issuer CN. IOException becomes
     * IllegalArgumentException; CRLException from getEncoded passes through.
     */
    public static String storeCrlFile(String downloadedCRLDirectory, X509CRL crlResp) 
    throws CRLException 
    {
        try {
            URLCodec base64 = new URLCodec();
            String issuerCN = PrincipalUtils.getElementsValues(crlResp.getIssuerX500Principal(), iaik.asn1.ObjectID.commonName);
            String fileName = issuerCN + "-" + RandomStringUtils.randomAlphanumeric(5) + ".crl";
            String encodedBytes = "-----BEGIN X509 CRL-----\n" + Base64.encode(crlResp.getEncoded());
            encodedBytes = encodedBytes + "\n-----END X509 CRL-----\n";
            FileUtils.writeStringToFile(new File(downloadedCRLDirectory, fileName), encodedBytes);
            return base64.encode(fileName, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalArgumentException("Unable to store CRLResponse. " + ex.getMessage());
        }
    }
    
    /**
     * The bytes are parsed first, so a malformed response fails with IllegalArgumentException
     * before any file is written. The file holds the whole response as Base64 without armor lines.
     * Its name is the parsed response's getName plus five random alphanumerics and .ocsp, returned
     * URL-encoded.
     */
    public static String storeOcspFile(String downloadedOCSPDirectory, byte[] ocspResp) {
        OCSPResponse ocspResponse;
        try {
            ocspResponse = new OCSPResponse(ocspResp);
        } catch (UnknownResponseException ex) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is of an unsupported OCSPResponse type. " + ex.getMessage());
        } catch (CodingException ex) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is not a valid DER encoded OCSPResponse. " + ex.getMessage());
        }
        try {
            URLCodec base64 = new URLCodec();
            String fileName = ocspResponse.getResponse().getName() + "-" + RandomStringUtils.randomAlphanumeric(5) + ".ocsp";
            String encodedBytes = Base64.encode(ocspResponse.getEncoded());
            FileUtils.writeStringToFile(new File(downloadedOCSPDirectory, fileName), encodedBytes);
            return base64.encode(fileName, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalArgumentException("Unable to store OCSPResponse. " + ex.getMessage());
        }
    }
    
    /**
     * Like storeCrlFile, but the name is only the subject CN plus .cer, with no random suffix. Two
     * certificates with the same CN therefore write the same file, and the later one replaces the
     * earlier.
     */
    public static String storeCertificateFile(String downloadDirectory, X509Certificate cert) 
    throws CertificateEncodingException
    {
        try {
            URLCodec base64 = new URLCodec();
            String subjectCN = PrincipalUtils.getElementsValues(cert.getSubjectX500Principal(), iaik.asn1.ObjectID.commonName);
            String fileName = subjectCN + ".cer";
            String encodedBytes = "-----BEGIN CERTIFICATE-----\n" + Base64.encode(cert.getEncoded());
            encodedBytes = encodedBytes + "\n-----END CERTIFICATE-----\n";
            FileUtils.writeStringToFile(new File(downloadDirectory, fileName), encodedBytes);
            return base64.encode(fileName, "UTF-8");
        } catch (IOException ex) {
            throw new IllegalArgumentException("Unable to store CRLResponse. " + ex.getMessage());
        }
    }

    /**
     * The response must hold a BasicOCSPResponse; other response types fail the cast. A responder
     * identified by name yields an identifier with the name's string form, otherwise one with the
     * responder key hash; both carry the producedAt time.
     */
    public static OCSPIdentifier createOcspIdentifier(byte[] ocspResp) {
        OCSPResponse ocspResponse;
        try {
            ocspResponse = new OCSPResponse(ocspResp);
        } catch (UnknownResponseException ex) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is of an unsupported OCSPResponse type. " + ex.getMessage());
        } catch (CodingException ex) {
            throw new IllegalArgumentException("Argument 'ocspResponse' is not a valid DER encoded OCSPResponse. " + ex.getMessage());
        }
        BasicOCSPResponse basicRep = (BasicOCSPResponse)ocspResponse.getResponseBytes().getResponse(); 
        ResponderID respId = basicRep.getResponderID();
        Date producedAt = basicRep.getProducedAt();
        if (respId.getName() != null) {
            String name = respId.getName().getName();
            return new OCSPIdentifierImpl(name, producedAt, null);
        } else {
            byte[] keyHash = respId.getKeyHash();
            return new OCSPIdentifierImpl(keyHash, producedAt, null);
        }
    }
    
    /**
     * Unlike createCompleteCertificateRefs, this encapsulates every certificate of the path,
     * including the signer's.
     */
    public static CertificateValues createCertificateValues(CertificationPath certPath, String objectId) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        return createCertificateValuesFromList(certPath.getPath(), objectId);
    }

    /**
     * Certificates are encapsulated in list order.
     */
    public static CertificateValues createCertificateValuesFromList(List<X509Certificate> certs, String objectId) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException 
    {
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        List valueList = new ArrayList();
        for (X509Certificate cert : certs) {
            valueList.add(xadesFactory.newEncapsulatedX509Certificate(cert, null, null));
        }
        return xadesFactory.newCertificateValues(valueList, buildId("CertificateValues", objectId));
    }

    /**
     * CRLs and then OCSP responses are encapsulated in list order. Both lists must be non-null,
     * and attribute revocation values are null.
     */
    public static RevocationValues createRevocationValues(List<X509CRL> crlResps, List<byte[]> ocspResps, String objectId) 
    throws CRLException, InvalidAlgorithmParameterException, NoSuchAlgorithmException 
    {
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        List crlValueList = new ArrayList();
        for (X509CRL crlResp : crlResps) {
            crlValueList.add(xadesFactory.newEncapsulatedCRLValue(crlResp, null, null));
        }
        List ocspValueList = new ArrayList();
        for (byte[] ocspResp : ocspResps) {
            ocspValueList.add(xadesFactory.newEncapsulatedOCSPValue(ocspResp, null, null));
        }
        return xadesFactory.newRevocationValues(crlValueList, ocspValueList, null, buildId("RevocationValues", objectId));
    }

    /**
     * Template for a RefsOnlyTimeStamp, using inclusive C14N with comments and an Id from buildId.
     */
    public static RefsOnlyTimeStamp createRefsOnlyTimeStamp(XAdESSignature sig, String objectId) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException 
    {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        return xadesFactory.newRefsOnlyTimeStamp(null, sigFactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (C14NMethodParameterSpec) null), 
                buildId("RefsOnlyTimeStamp", objectId), null);
    }

    /**
     * Template for a SigAndRefsTimeStamp, using inclusive C14N with comments and an Id from
     * buildId.
     */
    public static SigAndRefsTimeStamp createSigAndRefsTimeStamp(XAdESSignature sig, String objectId) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        return xadesFactory.newSigAndRefsTimeStamp(null, sigFactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (C14NMethodParameterSpec) null), 
                buildId("SigAndRefsTimeStamp", objectId), null);
    }

    /**
     * Template for an ArchiveTimeStamp, using inclusive C14N with comments and an Id from buildId.
     */
    public static ArchiveTimeStamp createArchiveTimeStamp(XAdESSignature sig, String objectId) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException
    {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        return xadesFactory.newArchiveTimeStamp(null, sigFactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (C14NMethodParameterSpec) null), 
                buildId("ArchiveTimeStamp", objectId), null);
    }

    public static UnsignedSignatureProperties createUnsignedSignatureProperties(PolicyInfo policyInfo, CertificationPath certPath, String objectId) {
        logger.debug("Tworzenie elementu podpisu: UnsignedSignatureProperties");
        // Every local below stays null, so the guard takes its first branch: the method returns
        // null and createUnsignedProperties receives no UnsignedSignatureProperties.
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        // Żadna z niepodpisanych właściwości podpisu nie jest obecnie tworzona
        List<SignatureTimeStamp> signTimestamps = null;
        List<CounterSignature> counterSignList = null;
        CompleteCertificateRefs completeCertRefs = null;
        CompleteRevocationRefs completeRevRefs = null;
        AttributeCertificateRefs attrCertRefs = null;
        AttributeRevocationRefs attrRevRefs = null;
        List<XAdESTimeStamp> refsTimestamps = null;
        CertificateValues certValues = null;
        RevocationValues revValues = null;
        AttrAuthoritiesCertValues attrAuthCertValues = null;
        AttributeRevocationValues attrRevValues = null;
        List<ArchiveTimeStamp> archiveTimestamps = null;
        if (null == signTimestamps && 
            null == counterSignList &&
            null == completeCertRefs &&
            null == completeRevRefs &&
            null == attrCertRefs &&
            null == attrRevRefs && 
            null == refsTimestamps &&
            null == certValues &&
            null == revValues &&
            null == attrAuthCertValues &&
            null == attrRevValues &&
            null == archiveTimestamps)
        {
            return null;
        } else {
            return xadesFactory.newUnsignedSignatureProperties(signTimestamps, counterSignList, completeCertRefs, completeRevRefs, 
            attrCertRefs, attrRevRefs, refsTimestamps, certValues, revValues, attrAuthCertValues, attrRevValues, archiveTimestamps, 
            buildId("UnsignedSignedProperties", objectId));
        }
    }
    
    /**
     * Wraps the result of createUnsignedSignatureProperties, with null unsigned data object
     * properties, under an Id from buildId.
     */
    public static UnsignedProperties createUnsignedProperties(PolicyInfo policyInfo, CertificationPath certPath, String objectId) {
        logger.debug("Tworzenie elementu podpisu: UnignedProperties");
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        UnsignedSignatureProperties unsignedSignProp = createUnsignedSignatureProperties(policyInfo, certPath, objectId);
        return xadesFactory.newUnsignedProperties(unsignedSignProp, null, buildId("UnsignedProperties", objectId));
    }
    
    /**
     * The Target is '#' + buildId("Signature", objectId), so the ds:Signature element must carry
     * exactly that Id for the properties to bind to it. All child elements use the same objectId.
     */
    public static QualifyingProperties createQualifyingProperties(SignProperties context, PolicyInfo policyInfo, CertificationPath certPath, 
                                                                  List<DataObjectFormat> dataObjectFormats, String objectId) 
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException, NoSuchMechanismException, ParserConfigurationException 
    {
        logger.debug("Tworzenie elementu podpisu: QualifyingProperties");
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        UnsignedProperties unsignedProps = createUnsignedProperties(policyInfo, certPath, objectId);
        SignedProperties signedProps = createSignedProperties(context, policyInfo, dataObjectFormats, objectId, certPath.getTargetCertificate());
        return  xadesFactory.newQualifyingProperties(signedProps, unsignedProps, "#" + buildId("Signature", objectId), 
                    buildId("QualifyingProperties", objectId));
    }
    
    /**
     * True if any transform of the reference is XPath Filter 2.0; getTransforms must not return
     * null.
     */
    public static boolean usesFilter2Transform(Reference ref) {
        for (Transform transform : (List<Transform>)ref.getTransforms()) {
            if (XPATH_FILTER2_ALGORITHM.equals(transform.getAlgorithm())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True if at least one data reference of the signature element has an XPath or Filter 2.0
     * transform.
     */
    public static boolean hasXPathTransform(Element elem) {
        return !getXPathFilteredReferences(elem).isEmpty();
    }

    public static Document parseSignature(InputStream stream) 
    throws MarshalException, ParserConfigurationException, SAXException, IOException 
    {
        logger.debug("Parsowanie podpisu ze strumienia");
        // A null stream is rejected before any parsing starts.
        if (stream == null) {
            throw new IllegalArgumentException("Parameter signature is null");
        }
        logger.debug("Rozpoczynanie parsowania dokumentu XML");
        Document document = DOMUtils.parse(stream);
        logger.debug("Koniec parsowania dokumentu XML");
        return document;
    }

    /**
     * Resets the shared leaf flag before each top-level call, so a previous call cannot suppress
     * the first newline before a closing tag.
     */
    private static String serializeNode(Node theNode) {
        String indent = "";
        lastNodeWasLeaf = false;
        return serializeNodeIndented(theNode, indent);
    }

    /**
     * Produces an indented outline of element names and text only; attributes and namespaces are
     * not written. Example: <a><b>x</b></a> becomes a newline, <a>, a newline, two spaces,
     * <b>x</b>, a newline, </a>. A childless non-element node replaces the builder content with
     * its value.
     */
    private static String serializeNodeIndented(Node theNode, String indent) {
        StringBuilder temp = new StringBuilder();
        if (theNode.getNodeType() == Node.ELEMENT_NODE) {
            temp.append("\n" + indent + "<" + theNode.getNodeName() + ">");
        }
        
        NodeList children = theNode.getChildNodes();

        if (children.getLength() > 0) {
            for (int i = 0; i < children.getLength(); i++) {
                temp.append(serializeNodeIndented(children.item(i), indent + "  "));
            }
        } else {
            // Only non-element nodes have a value here. For an empty element getNodeValue is null,
            // so its opening tag is kept and it closes on the same line.
            if (theNode.getNodeValue() != null) {
                temp = new StringBuilder(theNode.getNodeValue());
            }
            lastNodeWasLeaf = true;
        }
        if (theNode.getNodeType() == Node.ELEMENT_NODE) {
            // After a leaf child, the closing tag stays on the text's line; otherwise it goes on a
            // new line at this element's indent.
            if (!lastNodeWasLeaf) {
                temp.append("\n" + indent);
            }
            // Cleared after closing, so the parent element puts its own closing tag on a new line.
            lastNodeWasLeaf = false;
            temp.append("</" + theNode.getNodeName() + ">");
        }
        return temp.toString();
    }    

    /**
     * Zbiera błędy parsowania, pomijając błędy "cvc-elt.1:".
     */
    static class CollectingErrorHandler implements ErrorHandler {
        
        /**
         * Parse errors collected during validation: error and fatalError both skip messages
         * starting with cvc-elt.1:, and warnings are dropped.
         */
        List<SAXParseException> errors = new ArrayList<SAXParseException>();
        
        /**
         * Zwraca zebrane błędy.
         */
        public List<SAXParseException> getErrors() {
            // Returns the live list, not a copy.
            return this.errors;
        }
    
        @Override
        public void error(SAXParseException exception) {
            // getMessage must not return null here, because startsWith is called on it.
            if (!exception.getMessage().startsWith("cvc-elt.1:")) {
                errors.add(exception);
            }
        }

        @Override
        public void fatalError(SAXParseException exception) {
            if (!exception.getMessage().startsWith("cvc-elt.1:")) {
                errors.add(exception);
            }
            
        }

        /**
         * Warnings are never collected.
         */
        @Override
        public void warning(SAXParseException exception) {
        }
        
    }


    public static void writeSignature(Document theDocument, OutputStream stream)
    throws ParserConfigurationException, TransformerException {
        logger.debug("Zapis podpisu do strumienia wyjściowego");
        DOMUtil.serializeNodeToStream(theDocument, stream);
        logger.debug("Podpis został zapisany do strumienia wyjściowego");
    }



    //Grupa publicznych metod dostępu do sygnatur dokumentu
    public static List<SignatureRef> listSignatures(Document theDocument, boolean topSignatureOnly) {
        // topSignatureOnly selects the outermost signatures at level 0; otherwise the whole tree
        // is returned in pre-order with levels.
        return topSignatureOnly ? listTopLevelSignatures(theDocument.getDocumentElement()) :
            listSignatureRefs(theDocument.getDocumentElement(), 0);
    }
    
    /**
     * Przeszukiwanie w głąb.
     * Znajduje wskazaną sygnaturę oraz informację o jej "poziomie". 0 - sygnatura,
     * 1 - kontrasygnatura pierwszego poziomu podpisu oryginalnego, 2 - kontrasygnatura
     * drugiego poziomu ... etc
     * 
     */
    public static SignatureRef findSignatureInDocument(String signatureId, Document theDocument) {
        // Starts the depth-first search at level 0 from the document element; null means no
        // Signature with that Id exists at any level.
        logger.debug("Szukanie w dokumencie podpisu sygnatury id: {} w elemencie: {}", signatureId, theDocument.getDocumentElement().getNodeName());
        return findSignatureByIdAtLevel(signatureId, theDocument.getDocumentElement(), 0);
    }

    public static List<XAdESSignature> parseSignatures(Document theDocument, boolean topSignatureOnly)
    throws MarshalException {
        // Registered before the loop, so it is in effect for every signature unmarshalled below.
        RFC2253NameParserUtil.registerOrganizationIdentifier();

        List<XAdESSignature> result = new ArrayList<XAdESSignature>();
        
        // With topSignatureOnly false, the list also holds countersignatures. Each one is then
        // unmarshalled as a separate entry, in addition to appearing inside its parent's
        // properties.
        List<SignatureRef> signatureRefs = topSignatureOnly ? listTopLevelSignatures(theDocument.getDocumentElement()) :
            listSignatureRefs(theDocument.getDocumentElement(), 0);
        

        for (SignatureRef nextSignatureRef : signatureRefs) {
            // Each signature gets its own validation context, rooted at its element, with
            // KeySelectorImpl as the key selector.
            DOMValidateContext context = new DOMValidateContext(new KeySelectorImpl(), nextSignatureRef.getElement());
            // Reference caching is turned off while parsing.
            context.setProperty("javax.xml.crypto.dsig.cacheReference", false);
            // Both the XAdES namespace and the default namespace are mapped to no prefix.
            context.putNamespacePrefix(XADES_QUALIFYING_NAMESPACE, "");
            context.setDefaultNamespacePrefix("");
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            // A new factory is made per signature; the cast requires the IAIK provider to return
            // an XAdESSignature.
            result.add((XAdESSignature)fac.unmarshalXMLSignature(context));
        }
        return result;
    }
    
    /**
     * Kontrasygnatury umieszczane są bezpośrednio po swoich sygnaturach nadrzędnych.
     */
    public static List<XAdESSignature> expandWithCounterSignatures(List<XAdESSignature> elements) {
        // Each signature is followed at once by its whole countersignature tree in pre-order; [S1,
        // S2] with S1 countered by C1 gives [S1, C1, S2].
        List<XAdESSignature> result = new ArrayList<XAdESSignature>();
        for (XAdESSignature nextSignature : elements) {
            result.add(nextSignature);
            result.addAll(collectCounterSignatures(nextSignature));
        }
        return result;
    }
    
    /**
     * For each list entry, its own Id is checked first, then its countersignature tree, before the
     * next entry. In a list built with topSignatureOnly false, a countersignature is found inside
     * its parent's tree before its own later list entry is reached.
     */
    public static XAdESSignature findSignatureInList(List<XAdESSignature> signatures, String id) {
        for (XAdESSignature nextSignature : signatures) {
            if (StringUtils.equals(nextSignature.getId(), id)) {
                return nextSignature;
            }
            XAdESSignature counter = findCounterSignatureById(nextSignature, id);
            if (null != counter) {
                return counter;
            }
        }
        return null;
    }
    
    public static XAdESSignature findSignatureInStream(InputStream stream, String id) 
    throws PKIException, IOException {
        try {
            // All levels are parsed, and findSignatureInList returns the first match in pre-order.
            // Parse and unmarshal errors are wrapped as PKIException with the exception class
            // name; IOException passes through.
            List<XAdESSignature> signatures = parseSignatures(parseSignature(stream), false);
            return SignatureUtil.findSignatureInList(signatures, id);
        } catch (MarshalException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (SAXException SAXEx) {
            throw new PKIException(SAXEx, PKIErrorCode.EXTERNAL_EXCEPTION, SAXEx.getClass().getName());
        } catch (ParserConfigurationException configEx) {
            throw new PKIException(configEx, PKIErrorCode.EXTERNAL_EXCEPTION, configEx.getClass().getName());
        }
    }
    
    /**
     * The first reference whose Id equals refId, which must not be null. Returns null when
     * SignedInfo or its list is null, or when nothing matches.
     */
    public static Reference findReferenceById(XAdESSignature signature, String refId) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List references = signedInfo.getReferences();
            if (null != references) {
                for (Reference nextReference : (List<Reference>)references) {
                    if (refId.equals(nextReference.getId())) {
                        return nextReference;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The first reference whose URI equals uri exactly, so '#a' and 'a' do not match each other.
     */
    public static Reference findReferenceByUri(XAdESSignature signature, String uri) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List references = signedInfo.getReferences();
            if (null != references) {
                for (Reference nextReference : (List<Reference>)references) {
                    if (uri.equals(nextReference.getURI())) {
                        return nextReference;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Matches by Id alone, the same test as findReferenceById.
     */
    public static Reference findReferenceByIdOnly(XAdESSignature signature, String refId) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List references = signedInfo.getReferences();
            if (null != references) {
                for (Reference nextReference : (List<Reference>)references) {
                    if (refId.equals(nextReference.getId())) {
                        return nextReference;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * The Id must match and the Type must be enveloped or absent; an Object-typed reference with
     * the same Id is not returned.
     */
    public static Reference findEnvelopedReferenceById(XAdESSignature signature, String refId) {
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List references = signedInfo.getReferences();
            if (null != references) {
                for (Reference nextReference : (List<Reference>)references) {
                    if (refId.equals(nextReference.getId()) && (DSIG_ALGORITHM_ENVELOPED_SIGNATURE.equals(nextReference.getType()) || null == nextReference.getType())) {
                        return nextReference;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * A new list of all references, empty when SignedInfo or its list is null. Changing it does
     * not change SignedInfo's list.
     */
    public static List<Reference> getReferences2(XAdESSignature signature) {
        List<Reference> result = new ArrayList<Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List references = signedInfo.getReferences();
            if (null != references) {
                result.addAll(references);
            }
        }
        return result;
    }
    
    /**
     * Keeps untyped references whose URI is non-empty, parses, and does not point to a fragment of
     * this document. A URI that fails to parse is dropped without notice.
     */
    public static List<Reference> getExternalReferences(XAdESSignature signature) {
        List<Reference> result = new ArrayList<Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List references = signedInfo.getReferences();
            if (null != references) {
                for (Reference nextRef : (List<Reference>)references) {
                    if (null == nextRef.getType()) {
                        String uriString = nextRef.getURI();
                        if (!StringUtils.isEmpty(uriString)) {
                            URI uri = null;
                            try {
                                uri = new URI(nextRef.getURI());
                            } catch (Exception ex) {
                            }
                            if (null != uri) {
                                if (!uri.isReference()) {
                                    result.add(nextRef);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
    
    public static List<Reference> getEnvelopedOrObjectReferences(XAdESSignature signature) {
        List<Reference> result = new ArrayList<Reference>();
        SignedInfo signedInfo = signature.getSignedInfo();
        if (null != signedInfo) {
            List references = signedInfo.getReferences();
            if (null != references) {
                for (Reference nextReference : (List<Reference>)references) {
                    // The null Type is tested before equals is called, so the last condition never
                    // runs on a null Type.
                    if (DSIG_ALGORITHM_ENVELOPED_SIGNATURE.equals(nextReference.getType()) ||  // albo enveloping text albo enveloping xml albo enveloped
                        null == nextReference.getType() ||
                        "".equals(nextReference.getType()) ||  
                        nextReference.getType().equals("http://www.w3.org/2000/09/xmldsig#Object")) {
                        
                        result.add(nextReference);
                    }
                }
            }
        }
        return result;
    }
    
    public static List<TransformService> createTransformServices(Reference reference, HashMap<String, String> namespaces) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException 
    {
        // Rebuilds the reference's transform chain, in order, as initialized TransformService
        // objects, giving every XPath expression the caller's namespace map. An empty-URI
        // reference also gets inclusive C14N appended at the end.
        List<TransformService> transformServices = new ArrayList<TransformService>();
        List transforms = reference.getTransforms();
        if (null != transforms) {
            logger.debug("Pobrano " + transforms.size() + " transformat z referencji");
            for (Transform nextTransform : (List<Transform>)transforms) {
                logger.debug("Transformacja typu: " + nextTransform.getAlgorithm());
                TransformService nextService;
                // The enveloped transform becomes an XPath filter that uses the Reference
                // element's own prefix; with prefix ds the expression is
                // not(ancestor-or-self::ds:Signature), so namespaces must map that prefix. The
                // reference must be DOM-backed, since it is cast to DOMStructure.
                if (nextTransform.getAlgorithm().equals(DSIG_ALGORITHM_ENVELOPED_SIGNATURE)) {
                    // transformata enveloped zastępowana jest filtrem XPath z prefiksem elementu referencji
                    nextService = TransformService.getInstance(XPATH_ALGORITHM, "DOM");
                    DOMStructure domStruct = (DOMStructure)reference;
                    Node theNode = domStruct.getNode();
                    nextService.init(new XPathFilterParameterSpec("not(ancestor-or-self::" + theNode.getPrefix() + ":Signature)", namespaces));
                } else {
                    // Other transforms get their own service. XPath and Filter 2.0 parameters are
                    // copied with the new namespace map; other parameters are passed on as they
                    // are.
                    nextService = TransformService.getInstance(nextTransform.getAlgorithm(), "DOM");
                    AlgorithmParameterSpec params = nextTransform.getParameterSpec();
                    // A transform without parameters gets a service that is not initialized with
                    // any spec.
                    if (null != params) {
                        if (params instanceof XPathFilterParameterSpec) {
                            params = new XPathFilterParameterSpec(((XPathFilterParameterSpec)params).getXPath(), namespaces);
                        } else if (params instanceof XPathFilter2ParameterSpec) {
                            List<XPathType> xpathList = new ArrayList<XPathType>();
                            for (XPathType nextType : (List<XPathType>)((XPathFilter2ParameterSpec)params).getXPathList()) {
                                xpathList.add(new XPathType(nextType.getExpression(), nextType.getFilter(), namespaces));
                            }
                            params = new XPathFilter2ParameterSpec(xpathList);
                        }
                        nextService.init((TransformParameterSpec)params);                        
                    }
                }
                transformServices.add(nextService);
            }
        } else {
            logger.debug("Referencja nie posiada transformat");
        }
        
        // A malformed URI is ignored, and then no C14N step is appended.
        URI uri = null; 
        if (null != reference.getURI()) {
            try {
                uri = new URI(reference.getURI());
            } catch (URIException ex) {
            }
        }
        if (null != uri) {
            // An empty URI means the whole document, which is canonicalized at the end of the
            // chain; fragment references get nothing extra.
            if (uri.isEmpty()) {
                logger.debug("Dodajemy transformatę canonizacji INCLUSIVE");
                transformServices.add(TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM"));
            } else if (uri.isReference()) {
            }
        }
        return transformServices;
    }
    
    
    
    /**
     * The Type decides first: enveloped, CountersignedSignature and SignedProperties map straight
     * to their kinds, and any type other than Object, empty or absent is UNKNOWN. Only Object,
     * empty and absent types fall through to the URI analysis below.
     */
    public static ReferenceType determineReferenceType(Reference reference, Document datagram) {
        if (DSIG_ALGORITHM_ENVELOPED_SIGNATURE.equals(reference.getType())) {
            return ReferenceType.ENVELOPED;
        } else if ("http://uri.etsi.org/01903#CountersignedSignature".equals(reference.getType())) {
            return ReferenceType.COUNTERSIGNATURE;
        } else if ("http://uri.etsi.org/01903#SignedProperties".equals(reference.getType())) {
            return ReferenceType.SIGNED_PROPERTIES;
        } else if (null == reference.getType() || DSIG_ALGORITHM_OBJECT.equals(reference.getType()) ||  // albo enveloping text albo enveloping xml albo enveloped
            "".equals(reference.getType())) {
        } else {
            return ReferenceType.UNKNOWN;
        }
        
        URI uri = null;
        if (null != reference.getURI()) {
            try {
                uri = new URI(reference.getURI());
            } catch (URIException ex) {
            }
        }
        // A missing or unparseable URI cannot be classified.
        if (null == uri) {
            return ReferenceType.UNKNOWN;
        }
        // An empty URI signs the enclosing document, so it counts as ENVELOPED.
        if (uri.isEmpty()) {
            return ReferenceType.ENVELOPED;
        } else {
            if (uri.isReference()) {
                // A fragment is resolved by Id in datagram. A target outside every ds:Signature is
                // ENVELOPED. A ds:Object inside one is enveloping: binary when its first child is
                // text, XML otherwise. Any other element inside a signature, or an empty Object,
                // is UNKNOWN.
                Element byId = DOMUtil.getElementById(datagram, uri.getReference());
                if (null == byId) {
                    return ReferenceType.UNKNOWN;
                }
                if (!DOMUtil.isContainedInElementNS(byId, DS_NAMESPACE, "Signature")) {
                    return ReferenceType.ENVELOPED;
                } else if (DS_NAMESPACE.equals(byId.getNamespaceURI()) && "Object".equals(byId.getLocalName())) {
                    Node firstNode = byId.getFirstChild();
                    if (null == firstNode) {
                        return ReferenceType.UNKNOWN;
                    }
                    // Only the first child is inspected, so an Object whose XML content begins
                    // after whitespace text counts as BINARY_ENVELOPING.
                    if (firstNode.getNodeType() == Node.TEXT_NODE) {
                        return ReferenceType.BINARY_ENVELOPING;
                    } else {
                        return ReferenceType.XML_ENVELOPING;
                    }
                } else {
                    return ReferenceType.UNKNOWN;
                }
            } else {
                // URI niewskazujące na fragment dokumentu - dane zewnętrzne
                return ReferenceType.DETACHED;
            }
        }
    }
 
    /**
     * Rebuilds the Data that a reference's digest covers from inputStream, the content already
     * fetched for it. An empty URI gives a node set of the parsed stream. A fragment naming a
     * ds:Object gives a node set of a rebuilt Object. An external URI gives a node set or raw
     * octets, depending on the transforms. A null URI, Filter 2.0 with an empty URI, or a fragment
     * not naming a ds:Object yields null.
     */
    public static Data dereferenceData(Reference reference, Document signature, InputStream inputStream, Map<String, String> allSignatureNs) 
    throws IOException, ParserConfigurationException, SAXException 
    {
        URI uri = null; 
        if (null != reference.getURI()) {
            try {
                uri = new URI(reference.getURI());
            } catch (URIException ex) {
            }
        }
        Data result = null;
        boolean anyTransformFound = false;
        boolean filter2transform = false;
        // Records whether any XML-processing transform is present (the four C14N variants,
        // enveloped, XPath, Filter 2.0 or XSLT), and separately whether Filter 2.0 is;
        // getTransforms must not return null.
        for (Transform nextTransform : (List<Transform>)reference.getTransforms()) {
            if (nextTransform.getAlgorithm().equals(CanonicalizationMethod.EXCLUSIVE) ||
                nextTransform.getAlgorithm().equals(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS) ||
                nextTransform.getAlgorithm().equals(CanonicalizationMethod.INCLUSIVE) ||
                nextTransform.getAlgorithm().equals(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS) ||
                nextTransform.getAlgorithm().equals(DSIG_ALGORITHM_ENVELOPED_SIGNATURE) ||
                nextTransform.getAlgorithm().equals(XPATH_ALGORITHM) ||
                nextTransform.getAlgorithm().equals(XPATH_FILTER2_ALGORITHM) ||
                nextTransform.getAlgorithm().equals("http://www.w3.org/TR/1999/REC-xslt-19991116"))
            {
                anyTransformFound = true;
                if (nextTransform.getAlgorithm().equals(XPATH_FILTER2_ALGORITHM)) {
                    filter2transform = true;
                }

            }
        }
        if (null != uri) {
            if (uri.isEmpty()) {
                if (!filter2transform) {
                    // For an enveloped reference, each ds:Signature that is a direct child of the
                    // signature document's root is deep-cloned and appended to the parsed
                    // document's root. Signatures deeper in the tree are not copied.
                    if (null != reference.getType() && reference.getType().equals(DSIG_ALGORITHM_ENVELOPED_SIGNATURE)) {
                        Document transformedDoc = DOMUtils.parse(inputStream);
                        DOMUtils.distributeNSDeclarations(transformedDoc.getDocumentElement());
                        List<Element> sigElems = DOMUtil.getChildElements(signature.getDocumentElement(), DS_NAMESPACE, "Signature");
                        if (!sigElems.isEmpty()) {
                            for (Element nextElem : sigElems) {
                                Element wholeSig = (Element)nextElem.cloneNode(true);
                                transformedDoc.adoptNode(wholeSig);
                                transformedDoc.getDocumentElement().appendChild(wholeSig);
                            }
                        }
                        result = new DOMNodeSetData(new Traverser(transformedDoc, false, true));
                    } else {

                        Document transformedDoc = DOMUtils.parse(inputStream);
                        DOMUtils.distributeNSDeclarations(transformedDoc.getDocumentElement());
                        result = new DOMNodeSetData(new Traverser(transformedDoc, false, true));
                    }
                }
            } else if (uri.isReference()) {
                Element referencedElem = DOMUtil.getElementById(signature, uri.getReference());
                if (null != referencedElem) {
                    if (referencedElem.getNamespaceURI() != null && referencedElem.getNamespaceURI().equals(DS_NAMESPACE) &&
                        referencedElem.getLocalName() != null && referencedElem.getLocalName().equals("Object")) {
                        
                        // The Object is rebuilt in a fresh document with the same prefix and a
                        // copy of every attribute, so the node set looks like the original Object
                        // wrapping the fetched content.
                        Document workingDoc = DOMUtils.newDocument(true, false, false);
                        Element clonedObject = workingDoc.createElementNS(DS_NAMESPACE, referencedElem.getPrefix() + ":Object");
                        workingDoc.appendChild(clonedObject);
                        NamedNodeMap objectAttributes = referencedElem.getAttributes();
                        for (int i = 0; i < objectAttributes.getLength(); i++) {
                            Attr nextAttribute = (Attr)objectAttributes.item(i).cloneNode(true);
                            workingDoc.adoptNode(nextAttribute);
                            clonedObject.setAttributeNode(nextAttribute);
                        }
                        // When the Object has no declaration for its own prefix, a declaration
                        // binding ds to the DSig namespace is added.
                        if (!referencedElem.hasAttribute("xmlns:" + referencedElem.getPrefix())) {
                            Attr newNS = workingDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds");
                            newNS.setValue(DS_NAMESPACE);
                            clonedObject.setAttributeNode(newNS);
                        }
                        String encoding = referencedElem.getAttribute("Encoding");
                        Node firstChild = referencedElem.getFirstChild();
                        if (null != firstChild) {
                            if (firstChild.getNodeType() == Node.TEXT_NODE) {
                                Text newText;
                                // Text content: with Base64 encoding, the fetched bytes are
                                // Base64-encoded back into text; otherwise they become a String in
                                // the platform default charset.
                                if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encoding)) {
                                    newText = workingDoc.createTextNode(Base64.encode(inputStream));
                                } else {
                                    newText = workingDoc.createTextNode(new String(IOUtils.toByteArray(inputStream)));
                                }
                                clonedObject.appendChild(newText);
                            } else {
                                // XML content is parsed, its namespace map is merged into the
                                // caller's allSignatureNs, and its top-level nodes are moved under
                                // the rebuilt Object.
                                Document dereferencedDoc = DOMUtils.parse(inputStream);
                                allSignatureNs.putAll(DOMUtil.getNameSpaceMap(dereferencedDoc));
                                NodeList children = dereferencedDoc.getChildNodes();
                                // The live NodeList is copied first, because adopting a node
                                // removes it from the parsed document; iterating the NodeList
                                // directly would shift it and skip every other child.
                                List<Node> importedNodes = new ArrayList<Node>(children.getLength());
                                for (int i = 0; i < children.getLength(); i++) {
                                    importedNodes.add(children.item(i));
                                }
                                for (Node nextNode : importedNodes) {
                                    workingDoc.adoptNode(nextNode);
                                    clonedObject.appendChild(nextNode);
                                }
                            }
                        }
                        DOMUtils.distributeNSDeclarations(clonedObject);
                        result = new DOMNodeSetData(new Traverser(clonedObject.getOwnerDocument(), false, true));
                    }
                }
            } else {
                // External data is parsed and offered as a node set, merging its namespaces into
                // allSignatureNs, when an XML-processing transform exists; otherwise it is passed
                // on as raw octets.
                if (anyTransformFound) {
                    Document dereferencedDoc = DOMUtils.parse(inputStream);
                    DOMUtils.distributeNSDeclarations(dereferencedDoc.getDocumentElement());
                    allSignatureNs.putAll(DOMUtil.getNameSpaceMap(dereferencedDoc));
                    result = new DOMNodeSetData(new Traverser(dereferencedDoc, true, true));
                } else {
                    result = new OctetStreamData(inputStream);
                }
            }
        }
        return result;
    }
    
    /**
     * 
     * Znaczniki czasu zwracane są posortowane rosnąco według czasu ich wystawienia.
     * 
     */
    public static List getUnsignedPropertyValues(XAdESSignature signature, iaik.asn1.ObjectID propertyId) {
        // Returns an empty list, never null, when a property level is missing or the OID is not
        // handled. The element type depends on propertyId, so callers cast. Collections.sort is
        // stable, so timestamps with equal times keep document order.
        List result = new ArrayList();
        QualifyingProperties qualifyingProps = signature.getQualifyingProperties();
        if (null == qualifyingProps) {
            return result;
        }
        UnsignedProperties unsignedProps = qualifyingProps.getUnsignedProperties();
        if (null == unsignedProps) {
            return result;
        }
        UnsignedSignatureProperties unsignedSignProps = unsignedProps.getUnsignedSignatureProperties();
        if (null == unsignedSignProps) {
            return result;
        }
        if (propertyId.equals(ObjectID.countersignature)) {
            List counterSignatures = unsignedSignProps.getCounterSignatures();
            if (null != counterSignatures) {
                for (CounterSignature nextCounterSign : (List<CounterSignature>)counterSignatures) {
                    result.add(nextCounterSign);
                }
            }
        } else if (propertyId.equals(ObjectID.timeStampToken)) {
            List timeStamps = unsignedSignProps.getSignatureTimeStamps();
            if (null != timeStamps) {
                for (SignatureTimeStamp nextStamp : (List<SignatureTimeStamp>)timeStamps) {
                    result.add(nextStamp);
                }
                // Sorting dereferences each token's time, so every timestamp here must carry a
                // token with a time.
                Collections.sort(result,
                    new java.util.Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return ((SignatureTimeStamp)o1).getTimeStampToken().getTime().compareTo(
                            ((SignatureTimeStamp)o2).getTimeStampToken().getTime());
                        }
                    });
            }
        } else if (propertyId.equals(ObjectID.id_aa_ets_certificaterefs)) {
            CompleteCertificateRefs certRefs = unsignedSignProps.getCompleteCertificateRefs();
            if (null != certRefs) {
                result.add(certRefs);
            }
        } else if (propertyId.equals(ObjectID.id_aa_ets_revocationRefs)) {
            CompleteRevocationRefs revRefs = unsignedSignProps.getCompleteRevocationRefs();
            if (null != revRefs) {
                result.add(revRefs);
            }
        } else if (propertyId.equals(ObjectID.id_aa_ets_certValues)) {
            CertificateValues certValues = unsignedSignProps.getCertificateValues();
            if (null != certValues) {
                result.add(certValues);
            }
        } else if (propertyId.equals(ObjectID.id_aa_ets_revocationValues)) {
            RevocationValues revValues = unsignedSignProps.getRevocationValues();
            if (null != revValues) {
                result.add(revValues);
            }
        } else if (propertyId.equals(ObjectID.id_aa_ets_attrCertificateRefs)) {
            AttributeCertificateRefs attrRefs = unsignedSignProps.getAttributeCertificateRefs();
            if (null != attrRefs) {
                result.add(attrRefs);
            }
        } else if (propertyId.equals(ObjectID.id_aa_ets_attrRevocationRefs)) {
            AttributeRevocationRefs attrRevRefs = unsignedSignProps.getAttributeRevocationRefs();
            if (null != attrRevRefs) {
                result.add(attrRevRefs);
            }
        } else if (propertyId.equals(ObjectID.id_aa_ets_escTimeStamp)) {
            // RefsTimeStamps holds both SigAndRefs and RefsOnly timestamps. This branch keeps only
            // SigAndRefsTimeStamp entries; the next branch keeps only RefsOnlyTimeStamp ones.
            List refsTimeStamps = unsignedSignProps.getRefsTimeStamps();
            if (null != refsTimeStamps) {
                for (Object next : refsTimeStamps) {
                    if (next instanceof SigAndRefsTimeStamp) {
                        result.add((SigAndRefsTimeStamp)next);
                    }
                }
                Collections.sort(result,
                    new java.util.Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return ((XAdESTimeStamp)o1).getTimeStampToken().getTime().compareTo(
                            ((XAdESTimeStamp)o2).getTimeStampToken().getTime());
                        }
                    });
            }
        } else if (propertyId.equals(ObjectID.id_aa_ets_certCRLTimestamp)) {
            List refsTimeStamps = unsignedSignProps.getRefsTimeStamps();
            if (null != refsTimeStamps) {
                for (Object next : refsTimeStamps) {
                    if (next instanceof RefsOnlyTimeStamp) {
                        result.add((RefsOnlyTimeStamp)next);
                    }
                }
                Collections.sort(result,
                    new java.util.Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return ((XAdESTimeStamp)o1).getTimeStampToken().getTime().compareTo(
                            ((XAdESTimeStamp)o2).getTimeStampToken().getTime());
                        }
                    });
            }
        } else if (propertyId.equals(ObjectID.id_aa_ets_archiveTimestamp)) {
            List timeStamps = unsignedSignProps.getArchiveTimeStamps();
            if (null != timeStamps) {
                for (ArchiveTimeStamp nextStamp : (List<ArchiveTimeStamp>)timeStamps) {
                    result.add(nextStamp);
                }
                Collections.sort(result,
                    new java.util.Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return ((ArchiveTimeStamp)o1).getTimeStampToken().getTime().compareTo(
                            ((ArchiveTimeStamp)o2).getTimeStampToken().getTime());
                        }
                    });
            }
        }
        return result;
    }
    
    public static Object getSignedPropertyValue(XAdESSignature signature, iaik.asn1.ObjectID objectId) 
    {
        // Uses forceAlt false: a SigningCertificate query sees only V1, while a
        // SigningCertificateV2 query falls back to V1.
        return getSignedPropertyValueOrAlt(signature, objectId, false);
    }
    
    /**
     * signingCertificate returns V1, or V2 when V1 is absent and forceAlt is true.
     * signingCertificateV2 returns V2, or V1 when V2 is absent and forceAlt is false. signingTime
     * and policyId are returned directly; any other OID, or a missing property level, gives null.
     */
    public static Object getSignedPropertyValueOrAlt(XAdESSignature signature, iaik.asn1.ObjectID objectId, boolean forceAlt) 
    {
        Object result = null;
        QualifyingProperties qualifyingProps = signature.getQualifyingProperties();
        if (null == qualifyingProps) {
            return result;
        }
        SignedProperties signedProps = qualifyingProps.getSignedProperties();
        if (null == signedProps) {
            return result;
        }
        SignedSignatureProperties signedSigProps = signedProps.getSignedSignatureProperties();
        if (null == signedSigProps) {
            return result;
        }
        if (objectId.equals(ObjectID.signingTime)) {
            result = signedSigProps.getSigningTime();
        } else if (objectId.equals(ObjectID.signingCertificate)) {
            result = signedSigProps.getSigningCertificate();
            if (null == result && forceAlt) {
                result = signedSigProps.getSigningCertificateV2();
            }
        } else if (objectId.equals(ObjectID.signingCertificateV2)) {
            result = signedSigProps.getSigningCertificateV2();
            // Boolean.FALSE.booleanValue() == forceAlt is the same as !forceAlt, so the fallback
            // runs in the opposite case from the branch above.
            if (null == result  && Boolean.FALSE.booleanValue() == forceAlt) {
                result = signedSigProps.getSigningCertificate();
            }
        } else if (objectId.equals(ObjectID.policyId)) {
            result = signedSigProps.getSignaturePolicyIdentifier();
        }
        return result;
    }
    
    /**
     * Only the name dataObjectFormat is recognized. Null stands both for a missing level and for
     * an unknown name, so callers cannot tell the two apart.
     */
    public static List getSignedDataObjectPropertyList(XAdESSignature signature, String pName) 
    {
        QualifyingProperties qualifyingProps = signature.getQualifyingProperties();
        if (null == qualifyingProps) {
            return null;
        }
        SignedProperties signedProps = qualifyingProps.getSignedProperties();
        if (null == signedProps) {
            return null;
        }
        SignedDataObjectProperties signedObjProps = signedProps.getSignedDataObjectProperties();
        if (null == signedObjProps) {
            return null;
        }
        if (pName.equals("dataObjectFormat")) {
            return signedObjProps.getDataObjectFormats();
        }
        return null;
    }
    
    /**
     * Unlike copyDataObjectFormat, this reuses the ObjectIdentifier instance and the reference URI
     * unchanged; no formats gives an empty list.
     */
    public static List<DataObjectFormat> copyDataObjectFormats(XAdESSignature signature) {
        List<DataObjectFormat> result = new ArrayList<DataObjectFormat>();
        List objectFormats = getSignedDataObjectPropertyList(signature, "dataObjectFormat");
        if (null != objectFormats) {
            QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            for (DataObjectFormat nextObjectFormat : (List<DataObjectFormat>)objectFormats) {
                result.add(xadesFactory.newDataObjectFormat(nextObjectFormat.getDescription(), nextObjectFormat.getObjectIdentifier(), 
                    nextObjectFormat.getMIMEType(), nextObjectFormat.getEncoding(), nextObjectFormat.getObjectReference().getURI()));
            }
        }
        return result;
    }
    
    /**
     * Lista atrybutów z grupy SignedSignatureProperties podpisu (bez wartości null).
     * Podpis nie musi być sygnaturą główną, może być kontrasygnaturą na dowolnym poziomie drzewa kontrasygnat.
     * 
     */
    public static List<Object> getSignedPropertyValues(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        // The order is policy identifier, production place, signer role, SigningCertificate,
        // signing time; SigningCertificateV2 is not included. Absent properties are added as null
        // and removed afterwards: each remove(null) call drops one null, and the loop repeats
        // until remove returns false.
        List<Object> result = new ArrayList<Object>();
        QualifyingProperties qualifyingProps = signature.getQualifyingProperties();
        if (null != qualifyingProps) {
            SignedProperties signedProps = qualifyingProps.getSignedProperties();
            if (null != signedProps) {
                SignedSignatureProperties signedSigProps = signedProps.getSignedSignatureProperties();
                if (null != signedSigProps) {
                    result.add(signedSigProps.getSignaturePolicyIdentifier());
                    result.add(signedSigProps.getSignatureProductionPlace());
                    result.add(signedSigProps.getSignerRole());
                    result.add(signedSigProps.getSigningCertificate());
                    result.add(signedSigProps.getSigningTime());
                }
            }
        }
        while (result.remove(null));
        return result;
    }

    public static List<Object> getSignedDataObjectValues(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        // Data object timestamps, commitment type indications, data object formats and individual
        // timestamps are flattened in that order, with nulls removed.
        List<Object> result = new ArrayList<Object>();
        QualifyingProperties qualifyingProps = signature.getQualifyingProperties();
        if (null != qualifyingProps) {
            SignedProperties signedProps = qualifyingProps.getSignedProperties();
            if (null != signedProps) {
                SignedDataObjectProperties signedObjProps = signedProps.getSignedDataObjectProperties();
                if (null != signedObjProps) {
                    List allDataObjectsTimeStamps;
                    if (null != (allDataObjectsTimeStamps = signedObjProps.getAllDataObjectsTimeStamps())) {
                        result.addAll(allDataObjectsTimeStamps);
                    }
                    List commitmentTypeIndications;
                    if (null != (commitmentTypeIndications = signedObjProps.getCommitmentTypeIndications())) {
                        result.addAll(commitmentTypeIndications);
                    }
                    List dataObjectFormats;
                    if (null != (dataObjectFormats = signedObjProps.getDataObjectFormats())) {
                        result.addAll(dataObjectFormats);
                    }
                    List individualDataObjectsTimeStamps;
                    if (null != (individualDataObjectsTimeStamps = signedObjProps.getIndividualDataObjectsTimeStamps())) {
                        result.addAll(individualDataObjectsTimeStamps);
                    }
                }
            }
        }
        while (result.remove(null));
        return result;
    }    

    public static List<Object> getUnsignedDataObjectValues(XAdESSignature signature) 
    {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        // Flattens the unsigned data object property list; missing levels give an empty list,
        // never null.
        List<Object> result = new ArrayList<Object>();
        QualifyingProperties qualifyingProps = signature.getQualifyingProperties();
        if (null != qualifyingProps) {
            UnsignedProperties unsignedProps = qualifyingProps.getUnsignedProperties();
            if (null != unsignedProps) {
                UnsignedDataObjectProperties unsignedObjProps = unsignedProps.getUnsignedDataObjectProperties();
                if (null != unsignedObjProps) {
                    List objProps;
                    if (null != (objProps = unsignedObjProps.getUnsignedDataObjectProperties())) {
                        result.addAll(objProps);
                    }
                }
            }
        }
        while (result.remove(null));
        return result;
    }
    
    public static List<Object> getUnsignedSignatureValues(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        // Lists are flattened and single properties added as they are, so the result mixes
        // timestamps, CounterSignature objects and value containers, in the order listed below.
        List<Object> result = new ArrayList<Object>();
        QualifyingProperties qualifyingProps = signature.getQualifyingProperties();
        if (null != qualifyingProps) {
            UnsignedProperties unsignedProps = qualifyingProps.getUnsignedProperties();
            if (null != unsignedProps) {
                UnsignedSignatureProperties unsignedSigProps = unsignedProps.getUnsignedSignatureProperties();
                if (null != unsignedSigProps) {
                    List<ArchiveTimeStamp> archiveTimeStamps;
                    // archiveTimeStamps
                    // attrAuthoritiesCertValues
                    // attributeCertificateRefs
                    // attributeRevocationRefs
                    // attributeRevocationValues
                    // certificateValues
                    // completeCertificateRefs
                    // completeRevocationRefs
                    // counterSignatures
                    // refsTimeStamps
                    // revocationValues
                    // signatureTimeStamps
                    if (null != (archiveTimeStamps = unsignedSigProps.getArchiveTimeStamps())) {
                        result.addAll(archiveTimeStamps);
                    }
                    AttrAuthoritiesCertValues attrAuthoritiesCertValues;
                    if (null != (attrAuthoritiesCertValues = unsignedSigProps.getAttrAuthoritiesCertValues())) {
                        result.add(attrAuthoritiesCertValues);
                    }
                    AttributeCertificateRefs attributeCertificateRefs;
                    if (null != (attributeCertificateRefs = unsignedSigProps.getAttributeCertificateRefs())) {
                        result.add(attributeCertificateRefs);
                    }
                    AttributeRevocationRefs attributeRevocationRefs;
                    if (null != (attributeRevocationRefs = unsignedSigProps.getAttributeRevocationRefs())) {
                        result.add(attributeRevocationRefs);
                    }
                    AttributeRevocationValues attributeRevocationValues;
                    if (null != (attributeRevocationValues = unsignedSigProps.getAttributeRevocationValues())) {
                        result.add(attributeRevocationValues);
                    }
                    CertificateValues certificateValues;
                    if (null != (certificateValues = unsignedSigProps.getCertificateValues())) {
                        result.add(certificateValues);
                    }
                    CompleteCertificateRefs completeCertificateRefs;
                    if (null != (completeCertificateRefs = unsignedSigProps.getCompleteCertificateRefs())) {
                        result.add(completeCertificateRefs);
                    }
                    CompleteRevocationRefs completeRevocationRefs;
                    if (null != (completeRevocationRefs = unsignedSigProps.getCompleteRevocationRefs())) {
                        result.add(completeRevocationRefs);
                    }
                    List<CounterSignature> counterSignatures;
                    if (null != (counterSignatures = unsignedSigProps.getCounterSignatures())) {
                        result.addAll(counterSignatures);
                    }
                    List refsTimeStamps;
                    if (null != (refsTimeStamps = unsignedSigProps.getRefsTimeStamps())) {
                        result.addAll(refsTimeStamps);
                    }
                    RevocationValues revocationValues;
                    if (null != (revocationValues = unsignedSigProps.getRevocationValues())) {
                        result.add(revocationValues);
                    }
                    List<SignatureTimeStamp> signatureTimeStamps;
                    if (null != (signatureTimeStamps = unsignedSigProps.getSignatureTimeStamps())) {
                        result.addAll(signatureTimeStamps);
                    }
                }
            }
        }
        while (result.remove(null));
        return result;
    }

    /**
     * Sprawdza istnienie atrybutu w zbiorze atrybutów podpisanych danej sygnatury (lub kontrasygnatury).
     * Dla SigningCertificate i SigningCertificateV2 uwzględniana jest również wersja alternatywna.
     * 
     */
    public static boolean hasProperty(XAdESSignature signature, iaik.asn1.ObjectID objectId) {
        // The first lookup uses forceAlt false. If nothing is found and the OID string equals the
        // first literal, the lookup is retried with forceAlt true; in getSignedPropertyValueOrAlt
        // that only changes the SigningCertificate branch, where it allows the V2 fallback.
        boolean result = SignatureUtil.getSignedPropertyValue(signature, objectId) != null;
        if (!result && objectId.getID().equals("1.2.840.113549.1.9.16.2.12")) { 
            result = SignatureUtil.getSignedPropertyValueOrAlt(signature, objectId, true) != null;
        } else if (!result && objectId.getID().equals("1.2.840.113549.1.9.16.2.47")) {
            result = SignatureUtil.getSignedPropertyValueOrAlt(signature, objectId, false) != null;
        }
        return result;
    }

    /**
     * Sprawdza istnienie atrybutu w grupie atrybutów niepodpisanych (unsigned qualifying properties) danej 
     * sygnatury (lub kontrasygnatury).
     * 
     */
    public static boolean hasUnsignedProperty(XAdESSignature signature, iaik.asn1.ObjectID objectId) {
        // True when getUnsignedPropertyValues finds at least one value for the OID; unhandled OIDs
        // give false.
        return getUnsignedPropertyValues(signature, objectId).size() > 0;
    }

    /**
     * Scans for the smallest token time. With equal times the first in list order is kept, because
     * the current result is replaced only when it is strictly later.
     */
    public static ArchiveTimeStamp getEarliestArchiveTimeStamp(XAdESSignature signature) {
        List<ArchiveTimeStamp> archiveTimeStamps = getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_archiveTimestamp);
        ArchiveTimeStamp result = null;
        for (ArchiveTimeStamp nextArchiveStamp : archiveTimeStamps) {
            if (null == result) {
                result = nextArchiveStamp;
            } else if (result.getTimeStampToken().getTime().compareTo(nextArchiveStamp.getTimeStampToken().getTime()) > 0) {
                result = nextArchiveStamp;
            }
        }
        return result;
    }
    
    /**
     * More than one RefsOnlyTimeStamp throws RuntimeException, so the loop sees at most one
     * element and returns it or null.
     */
    public static RefsOnlyTimeStamp getSingleRefsOnlyTimeStamp(XAdESSignature signature) {
        List<RefsOnlyTimeStamp> refsTimeStamps = (List<RefsOnlyTimeStamp>)getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_certCRLTimestamp);
        if (null == refsTimeStamps) {
            return null;
        }
        if (refsTimeStamps.size() > 1) {
            throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_certCRLTimestamp' nie są aktualnie obsługiwane");
        }
        RefsOnlyTimeStamp result = null;
        for (RefsOnlyTimeStamp nextRefsTimeStamp : refsTimeStamps) {
            if (null == result) {
                result = nextRefsTimeStamp;
            } else if (result.getTimeStampToken().getTime().compareTo(nextRefsTimeStamp.getTimeStampToken().getTime()) > 0) {
                result = nextRefsTimeStamp;
            }
        }
        return result;
    }
    
    /**
     * As for RefsOnlyTimeStamp: two or more SigAndRefsTimeStamps throw, otherwise the single one
     * or null is returned.
     */
    public static SigAndRefsTimeStamp getSingleSigAndRefsTimeStamp(XAdESSignature signature) {
        List<SigAndRefsTimeStamp> refsTimeStamps = getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_escTimeStamp);
        if (null == refsTimeStamps) {
            return null;
        }
        if (refsTimeStamps.size() > 1) {
            throw new RuntimeException("Podpisy z wieloma znacznikami czasu 'id_aa_ets_escTimeStamp' nie są aktualnie obsługiwane");
        }
        SigAndRefsTimeStamp result = null;
        for (SigAndRefsTimeStamp nextRefsTimeStamp : refsTimeStamps) {
            if (null == result) {
                result = nextRefsTimeStamp;
            } else if (result.getTimeStampToken().getTime().compareTo(nextRefsTimeStamp.getTimeStampToken().getTime()) > 0) {
                result = nextRefsTimeStamp;
            }
        }
        return result;
    }

    /**
     * Only SignatureTimeStamps are counted; two or more throw RuntimeException, and none gives
     * null.
     */
    public static SignatureTimeStamp getSingleSignatureTimeStamp(XAdESSignature signature) {
        List<SignatureTimeStamp> signatureTimeStamps = (List<SignatureTimeStamp>)getUnsignedPropertyValues(signature, ObjectID.timeStampToken);
        if (null == signatureTimeStamps) {
            return null;
        }
        if (signatureTimeStamps.size() > 1) {
            throw new RuntimeException("Podpisy z wieloma znacznikami czasu nie są aktualnie obsługiwane");
        }
        SignatureTimeStamp result = null;
        for (SignatureTimeStamp nextArchiveStamp : signatureTimeStamps) {
            if (null == result) {
                result = nextArchiveStamp;
            } else if (result.getTimeStampToken().getTime().compareTo(nextArchiveStamp.getTimeStampToken().getTime()) > 0) {
                result = nextArchiveStamp;
            }
        }
        return result;
    }
    
    /**
     * The same scan as getEarliestArchiveTimeStamp, but it returns the Date, or null when there is
     * no archive timestamp.
     */
    public static Date getEarliestArchiveTimeStampDate(XAdESSignature signature) {
        List<ArchiveTimeStamp> archiveTimeStamps = getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_archiveTimestamp);
        Date result = null;
        for (ArchiveTimeStamp nextArchiveStamp : archiveTimeStamps) {
            if (null == result) {
                result = nextArchiveStamp.getTimeStampToken().getTime();
            } else if (result.compareTo(nextArchiveStamp.getTimeStampToken().getTime()) > 0) {
                result = nextArchiveStamp.getTimeStampToken().getTime();
            }
        }
        return result;
    }

    /**
     * The earliest SignatureTimeStamp time, or null when there are none; every token must have a
     * time.
     */
    public static Date getEarliestSignatureTimeStampDate(XAdESSignature signature) {
        List<SignatureTimeStamp> signatureTimeStamps = (List<SignatureTimeStamp>)getUnsignedPropertyValues(signature, ObjectID.timeStampToken);
        Date result = null;
        for (SignatureTimeStamp nextArchiveStamp : signatureTimeStamps) {
            if (null == result) {
                result = nextArchiveStamp.getTimeStampToken().getTime();
            } else if (result.compareTo(nextArchiveStamp.getTimeStampToken().getTime()) > 0) {
                result = nextArchiveStamp.getTimeStampToken().getTime();
            }
        }
        return result;
    }

    //Grupa publicznych metod modyfikujących podpis
    public static SignatureTimeStamp addSignatureTimeStamp(Document theDocument, XAdESSignature signature, String objectIdSuffix, 
        XMLSignaturePolicy policy, boolean changeWasDone, BaseProperties context) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
    XPathExpressionException, UniTSTException, PKIException
    {
        // Adds a signature timestamp in place through the library's appendSignatureTimeStamp. The
        // TimeStampProcessor, built on the UniTST instance, reaches the library through the crypto
        // context, and any failure it records takes precedence over the exception the library
        // throws.
        logger.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId());
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory xadesFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        
        
        UniTST tst = UniTSTFactory.getInstance();
        TimeStampProcessor tsProcessor = new TimeStampProcessor(tst, policy, changeWasDone, context);

        
        // The Id is built by concatenating 'SignatureTimeStamp' and objectIdSuffix, not through
        // buildId, so no checksum is appended.
        SignatureTimeStamp newTimestamp = xadesFactory.newSignatureTimeStamp(null, 
            sigFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null), 
            "SignatureTimeStamp" + objectIdSuffix, null);
        
        DOMExtensionContext cryptoContext = new DOMExtensionContext();
        // Reference caching is off, and the ds and xades prefixes are fixed for the elements
        // marshalled through this context.
        cryptoContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        cryptoContext.putNamespacePrefix(DS_NAMESPACE, "ds");
        cryptoContext.putNamespacePrefix(XADES_QUALIFYING_NAMESPACE, "xades");
        // The processor is stored in the context under its class-name key.
        cryptoContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", tsProcessor);
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Every element with an unqualified Id attribute is registered as an ID, so same-document
        // '#Id' references resolve while the library digests. Without this, Ids not typed as ID by
        // a schema would not be found.
        NodeList elementsWithId = (NodeList)xpath.evaluate("//*", theDocument, XPathConstants.NODESET);   
        for (int i = 0; i < elementsWithId.getLength(); i++) {
            if (elementsWithId.item(i).getNodeType() == Node.ELEMENT_NODE && ((Element)elementsWithId.item(i)).hasAttribute("Id")) {
                cryptoContext.setIdAttributeNS((Element)elementsWithId.item(i), null, "Id");
            }
        }
        
        // When the processor recorded a failure, its cause is thrown instead of tsErr:
        // UniTSTException and PKIException as they are, others wrapped as external, and a failure
        // without a cause as UNEXPECTED_EXCEPTION. Without a recorded failure, runtime exceptions
        // pass through and checked ones are wrapped.
        Throwable ex = null;
        try {
            signature.appendSignatureTimeStamp(newTimestamp, cryptoContext);
        } catch (Throwable tsErr) {
            if (tsProcessor.getFailure() != null) {
                ex = tsProcessor.getFailure().getCause();
                if (ex == null) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addTimeStamp");
                } else if (ex instanceof UniTSTException) {
                    throw (UniTSTException)ex;
                } else if (ex instanceof PKIException) {
                    throw (PKIException)ex;
                } else {
                    throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
                }
            } else if (tsErr instanceof RuntimeException) {
                throw (RuntimeException)tsErr;
            } else {
                throw new PKIException(tsErr, PKIErrorCode.EXTERNAL_EXCEPTION, tsErr.getClass().getName());
            }
        }
        // A recorded failure also fails the call when the append returned normally, with the same
        // mapping as above.
        if (tsProcessor.getFailure() != null) {
            ex = tsProcessor.getFailure().getCause();
            if (ex == null) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addTimeStamp");
            } else if (ex instanceof UniTSTException) {
                throw (UniTSTException)ex;
            } else if (ex instanceof PKIException) {
                throw (PKIException)ex;
            } else {
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            }
        }
        logger.debug("Dodawanie znacznika czasu do sygnatury id: " + signature.getId() + " zakończone");
        return newTimestamp;
    }
    
    public static void addRefsOnlyTimeStamp(Document theDocument, XAdESSignature signature, String objectId, 
        XMLSignaturePolicy policy, boolean changeWasDone, BaseProperties context) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
    XPathExpressionException, PKIException
    {
        // Same flow as addSignatureTimeStamp. The timestamp comes from createRefsOnlyTimeStamp and
        // is appended as a validation refs timestamp.
        logger.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + signature.getId());

        UniTST tst = UniTSTFactory.getInstance();
        TimeStampProcessor tsProcessor = new TimeStampProcessor(tst, policy, changeWasDone, context);
        RefsOnlyTimeStamp newTimestamp = createRefsOnlyTimeStamp(signature, objectId);
        DOMExtensionContext cryptoContext = new DOMExtensionContext();
        // Unlike the other add methods, this context turns reference caching on.
        cryptoContext.setProperty("javax.xml.crypto.dsig.cacheReference", true);
        cryptoContext.putNamespacePrefix(DS_NAMESPACE, "ds");
        cryptoContext.putNamespacePrefix(XADES_QUALIFYING_NAMESPACE, "xades");
        cryptoContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", tsProcessor);
        XPath xpath = XPathFactory.newInstance().newXPath();
        
        NodeList elementsWithId = (NodeList)xpath.evaluate("//*", theDocument, XPathConstants.NODESET);   
        for (int i = 0; i < elementsWithId.getLength(); i++) {
            if (elementsWithId.item(i).getNodeType() == Node.ELEMENT_NODE && ((Element)elementsWithId.item(i)).hasAttribute("Id")) {
                cryptoContext.setIdAttributeNS((Element)elementsWithId.item(i), null, "Id");
            }
        }
        
        Throwable ex = null;
        try {
            signature.appendValidationRefsTimeStamp(newTimestamp, cryptoContext);
        } catch (Throwable tsErr) {
            if (tsProcessor.getFailure() != null) {
                ex = tsProcessor.getFailure().getCause();
                if (ex == null) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addRefsOnlyTimeStamp");
                } else if (ex instanceof UniTSTException) {
                    throw (UniTSTException)ex;
                } else if (ex instanceof PKIException) {
                    throw (PKIException)ex;
                } else {
                    throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
                }
            } else if (tsErr instanceof RuntimeException) {
                throw (RuntimeException)tsErr;
            } else {
                throw new PKIException(tsErr, PKIErrorCode.EXTERNAL_EXCEPTION, tsErr.getClass().getName());
            }
        }
        if (tsProcessor.getFailure() != null) {
            ex = tsProcessor.getFailure().getCause();
            if (ex == null) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addRefsOnlyTimeStamp");
            } else if (ex instanceof UniTSTException) {
                throw (UniTSTException)ex;
            } else if (ex instanceof PKIException) {
                throw (PKIException)ex;
            } else {
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            }
        }
        logger.debug("Dodawanie atrybutu RefsOnlyTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }
    
    public static void addSigAndRefsTimeStamp(Document theDocument, XAdESSignature signature, String objectId, 
        XMLSignaturePolicy policy, boolean changeWasDone, BaseProperties context) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, XPathExpressionException, PKIException
    {
        // Same flow as addRefsOnlyTimeStamp, with a SigAndRefsTimeStamp and reference caching off.
        logger.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + signature.getId());
        
        UniTST tst = UniTSTFactory.getInstance();
        TimeStampProcessor tsProcessor = new TimeStampProcessor(tst, policy, changeWasDone, context);
        
        SigAndRefsTimeStamp newTimestamp = createSigAndRefsTimeStamp(signature, objectId);
        
        DOMExtensionContext cryptoContext = new DOMExtensionContext();
        cryptoContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        cryptoContext.putNamespacePrefix(DS_NAMESPACE, "ds");
        cryptoContext.putNamespacePrefix(XADES_QUALIFYING_NAMESPACE, "xades");
        cryptoContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", tsProcessor);
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList elementsWithId = (NodeList)xpath.evaluate("//*", theDocument, XPathConstants.NODESET);   
        for (int i = 0; i < elementsWithId.getLength(); i++) {
            if (elementsWithId.item(i).getNodeType() == Node.ELEMENT_NODE && ((Element)elementsWithId.item(i)).hasAttribute("Id")) {
                cryptoContext.setIdAttributeNS((Element)elementsWithId.item(i), null, "Id");
            }
        }
        
        Throwable ex = null;
        try {
            signature.appendValidationRefsTimeStamp(newTimestamp, cryptoContext);
        } catch (Throwable tsErr) {
            if (tsProcessor.getFailure() != null) {
                ex = tsProcessor.getFailure().getCause();
                if (ex == null) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addSigAndRefsTimeStamp");
                } else if (ex instanceof UniTSTException) {
                    throw (UniTSTException)ex;
                } else if (ex instanceof PKIException) {
                    throw (PKIException)ex;
                } else {
                    throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
                }
            } else if (tsErr instanceof RuntimeException) {
                throw (RuntimeException)tsErr;
            } else {
                throw new PKIException(tsErr, PKIErrorCode.EXTERNAL_EXCEPTION, tsErr.getClass().getName());
            }
        }
        if (tsProcessor.getFailure() != null) {
            ex = tsProcessor.getFailure().getCause();
            if (ex == null) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addSigAndRefsTimeStamp");
            } else if (ex instanceof UniTSTException) {
                throw (UniTSTException)ex;
            } else if (ex instanceof PKIException) {
                throw (PKIException)ex;
            } else {
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            }
        }
        logger.debug("Dodawanie atrybutu SigAndRefsTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }
    
    public static void addArchiveTimeStamp(Document theDocument, XAdESSignature signature, String objectId, XMLSignaturePolicy policy, 
        boolean changeWasDone, String baseURI, URIDereferencer referencer, BaseProperties context) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, XPathExpressionException, PKIException
    {
        // Same flow as the other add methods, but the context also gets baseURI and, when one is
        // given, a URIDereferencer. This lets references to data outside the document resolve
        // while the archive timestamp is computed.
        logger.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + signature.getId());
        
        UniTST tst = UniTSTFactory.getInstance();
        TimeStampProcessor tsProcessor = new TimeStampProcessor(tst, policy, changeWasDone, context);
        
        ArchiveTimeStamp newTimestamp = createArchiveTimeStamp(signature, objectId);
        
        DOMExtensionContext cryptoContext = new DOMExtensionContext();
        cryptoContext.setProperty("javax.xml.crypto.dsig.cacheReference", false);
        cryptoContext.putNamespacePrefix(DS_NAMESPACE, "ds");
        cryptoContext.putNamespacePrefix(XADES_QUALIFYING_NAMESPACE, "xades");
        cryptoContext.setBaseURI(baseURI);
        if (null != referencer) {
            cryptoContext.setURIDereferencer(referencer);
        }
        cryptoContext.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", tsProcessor);
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList elementsWithId = (NodeList)xpath.evaluate("//*", theDocument, XPathConstants.NODESET);   
        for (int i = 0; i < elementsWithId.getLength(); i++) {
            if (elementsWithId.item(i).getNodeType() == Node.ELEMENT_NODE && ((Element)elementsWithId.item(i)).hasAttribute("Id")) {
                cryptoContext.setIdAttributeNS((Element)elementsWithId.item(i), null, "Id");
            }
        }
        
        Throwable ex = null;
        try {
            signature.appendArchiveTimeStamp(newTimestamp, cryptoContext);
        } catch (Throwable tsErr) {
            if (tsProcessor.getFailure() != null) {
                ex = tsProcessor.getFailure().getCause();
                if (ex == null) {
                    throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addArchiveTimeStamp");
                } else if (ex instanceof UniTSTException) {
                    throw (UniTSTException)ex;
                } else if (ex instanceof PKIException) {
                    throw (PKIException)ex;
                } else {
                    throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
                }
            } else if (tsErr instanceof RuntimeException) {
                throw (RuntimeException)tsErr;
            } else {
                throw new PKIException(tsErr, PKIErrorCode.EXTERNAL_EXCEPTION, tsErr.getClass().getName());
            }
        }
        if (tsProcessor.getFailure() != null) {
            ex = tsProcessor.getFailure().getCause();
            if (ex == null) {
                throw new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addArchiveTimeStamp");
            } else if (ex instanceof UniTSTException) {
                throw (UniTSTException)ex;
            } else if (ex instanceof PKIException) {
                throw (PKIException)ex;
            } else {
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
            }
        }
        logger.debug("Dodawanie atrybutu ArchiveTimeStamp do sygnatury id: " + signature.getId() + " zakończone");
    }
    
    //Grupa pozostałych operacji
    public static Date earliestTimeStamp(XAdESTimeStamp ... timeStampPack) {
        // Skips null timestamps, tokens and times, and returns null when none is left. Example:
        // (null, T1 at 10:00, T2 at 09:00) gives 09:00. With equal times the first is kept,
        // because only a strictly later result is replaced.
        Date result = null;
        for (XAdESTimeStamp nextStamp : timeStampPack) {
            if (null != nextStamp) {
                TimeStampToken token = nextStamp.getTimeStampToken();
                if (null != token) {
                    Date timeStampDate = token.getTime();
                    if (null != timeStampDate) {
                        if (null == result || result.after(timeStampDate)) {
                            result = timeStampDate;
                        }
                    }
                }
            }
        }
        return result;

    }
    
    
    public static CertificateValues getCertificateValues(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        // The first of at most one CertificateValues, or null; a null signature throws
        // IllegalArgumentException.
        CertificateValues result = null;
        List<CertificateValues> certValues = getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_certValues);
        if (!certValues.isEmpty()) {
            result = certValues.get(0);
        }
        return result;
    }

    
    public static RevocationValues getRevocationValues(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        // The first of at most one RevocationValues, or null when the signature has none.
        List<RevocationValues> revValues = getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_revocationValues);
        RevocationValues result = null;
        if (!revValues.isEmpty()) {
            result = revValues.get(0);
        }
        return result;
    }


    public static CompleteCertificateRefs getCompleteCertificateRefs(XAdESSignature signature) {
        if (null == signature) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        // The first of at most one CompleteCertificateRefs, or null when the signature has none.
        CompleteCertificateRefs result = null;
        List<CompleteCertificateRefs> completeRefs = getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_certificaterefs);
        if (!completeRefs.isEmpty()) {
            result = completeRefs.get(0);
        }
        return result;
    }

    
    public static List<ArchiveTimeStamp> getArchiveTimeStamps(XAdESSignature signature) {
        // A new list of the archive timestamps, oldest first as sorted by
        // getUnsignedPropertyValues.
        List<ArchiveTimeStamp> result = new ArrayList<ArchiveTimeStamp>();
        List<ArchiveTimeStamp> archiveTimeStamps = getUnsignedPropertyValues(signature, ObjectID.id_aa_ets_archiveTimestamp);
        for (ArchiveTimeStamp nextArchiveStamp : archiveTimeStamps) {
            result.add(nextArchiveStamp);
        }
        return result;
    }

    /**
     * Weryfikuje, czy data wydania podanych list CRL i odpowiedzi OCSP jest późniejsza
     * od daty referencyjnej (parametr startTime) o interwał cautionPeriod z polityki.
     * 
     * @param startTime data referencyjna
     * 
     * @param policyInfo polityka podpisu definiująca interwał
     * (jeśli go brak, sprawdzanie jest pomijane)
     * 
     * @throws PKIException gdy interwał nie upłynął lub odpowiedź OCSP jest niepoprawna
     */
    public static void verifyCautionPeriod(List<X509CRL> crlVals, List<byte[]> ocspVals, Date startTime, PolicyInfo policyInfo) 
    throws PKIException
    {
        // A null policy is rejected, and without a caution period nothing is checked. Otherwise
        // every CRL and OCSP response in the non-null lists is checked, and the first one issued
        // too early throws.
        if (policyInfo == null) {
            throw new IllegalArgumentException("'policyInfo' mustn't be null");
        }
        DeltaTime cautionPeriod = policyInfo.getCautionPeriodTTS();
        if (null == cautionPeriod) {
            logger.debug("Brak 'cautionPeriod' w polityce podpisu - pomijam sprawdzanie dat wydania OCSP/CRL");
            return;
        }
        if (null != crlVals) {
            verifyCrlList(crlVals, startTime, cautionPeriod);
        }
        if (null != ocspVals) {
            verifyOcspList(ocspVals, startTime, cautionPeriod);
        }
    }
    
    /**
     * Null or empty responses in the list are logged and skipped, not rejected; every other
     * response is checked on its own.
     */
    static void verifyOcspList(List<byte[]> ocspVals, Date startTime, DeltaTime cautionPeriod) throws PKIException {
        if (null == cautionPeriod) {
            logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        if (null == ocspVals) {
            logger.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }
        for (byte[] ocspResp : ocspVals) {
            if (null == ocspResp || 0 == ocspResp.length) {
                logger.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
            } else {
                verifyOcspResponse(ocspResp, startTime, cautionPeriod); 
            }
        }
    }
    
    /**
     * Same as verifyOcspList for encapsulated values: null entries and empty payloads are only
     * logged.
     */
    static void verifyEncapsulatedOcspValues(List<EncapsulatedOCSPValue> ocspVals, Date startTime, DeltaTime cautionPeriod) throws PKIException {
        if (null == cautionPeriod) {
            logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        if (null == ocspVals) {
            logger.debug("ocspVals = null - pomijam sprawdzanie daty wydania OCSP");
            return;
        }
        for (EncapsulatedOCSPValue nextEncap : ocspVals) {
            if (null == nextEncap) {
                logger.warn("Lista odpowiedzi OCSP zawiera null");
            } else {
                byte[] ocspResp = nextEncap.getOCSPResponse();
                if (null == ocspResp || 0 == ocspResp.length) {
                    logger.warn("Lista odpowiedzi OCSP zawiera null lub pustą odpowiedź");
                } else {
                    verifyOcspResponse(ocspResp, startTime, cautionPeriod); 
                }
            }
        }
    }
   
    /**
     * The interval from startTime to the OCSP producedAt must compare greater than cautionPeriod.
     * An equal or shorter interval, or a null one from DeltaTime.calculateDeltaTime, throws
     * CAUTION_PERIOD_TIME_NOT_ELAPSED with the formatted startTime and period. A missing startTime
     * throws NO_REFERENCE_TIME instead.
     */
    private static void verifyOcspResponse(byte[] ocspResp, Date startTime, DeltaTime cautionPeriod) throws PKIException {
        if (null == ocspResp || 0 == ocspResp.length) {
            throw new IllegalArgumentException("'ocspBytes' mustn't be null nor empty");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Sprawdzanie, czy data wydania OCSP przypada po upływie cautionPeriod od zadanej daty (startTime: " + startTime + "; cautionPeriod: " + cautionPeriod.toString() + ")");
        }
        if (null == cautionPeriod) {
            logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania OCSP");
            return;
        }
        if (null == startTime) {
            if (logger.isDebugEnabled()) {
                logger.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
            }
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
        }
        OCSPResponse ocspResponse;
        try {
            ocspResponse = new OCSPResponse(ocspResp);
            // The response is cast to BasicOCSPResponse. Another response type, like a parse
            // error, becomes a PKIException with CODING_ERROR.
            BasicOCSPResponse basicOCSP = (BasicOCSPResponse)ocspResponse.getResponse();
            DeltaTime fact = DeltaTime.calculateDeltaTime(startTime, basicOCSP.getProducedAt());
            if (null == fact || fact.compare(cautionPeriod) <= 0) {
                logger.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub podpisu i wystawieniem odpowiedzi OCSP");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,       
                        DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"), 
                        DateTimeUtil.formatDeltaTime(cautionPeriod));
            }
        } catch (ClassCastException ex) {
            throw new PKIException(ex, PKIErrorCode.CODING_ERROR);
        } catch (UnknownResponseException ex) {
            throw new PKIException(ex, PKIErrorCode.CODING_ERROR);
        } catch (CodingException ex) {
            throw new PKIException(ex, PKIErrorCode.CODING_ERROR);
        }
    }
    
    /**
     * Null CRLs are logged and skipped; every other CRL goes through verifyCrl.
     */
    private static void verifyCrlList(List<X509CRL> crlVals, Date startTime, DeltaTime cautionPeriod) throws PKIException {
        if (null == cautionPeriod) {
            logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
            return;
        }
        if (null == crlVals) {
            logger.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
            return;
        }
        for (X509CRL crl : crlVals) {
            if (null == crl) {
                logger.warn("kolekcja CRL zawiera null");
            } else {
                verifyCrl(crl, startTime, cautionPeriod);
            }
        }
    }
    
    /**
     * An entry counts as missing when it, or its decoded CRL, is null.
     */
    static void verifyEncapsulatedCrlValues(List<EncapsulatedCRLValue> crlVals, Date startTime, DeltaTime cautionPeriod) 
    throws PKIException
    {
        if (null == cautionPeriod) {
            logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
            return;
        }
        if (null == crlVals) {
            logger.debug("crlVals = null - pomijam sprawdzanie daty wydania CRL");
            return;
        }
        for (EncapsulatedCRLValue nextEncap : crlVals) {
            if (null == nextEncap || null == nextEncap.getCRL()) {
                logger.warn("kolekcja CRL zawiera null");
            } else {
                verifyCrl(nextEncap.getCRL(), startTime, cautionPeriod);
            }
        }
    }

    /**
     * The CRL's thisUpdate plays the role of the OCSP producedAt: the interval from startTime must
     * compare greater than cautionPeriod, or CAUTION_PERIOD_TIME_NOT_ELAPSED is thrown. A null
     * startTime throws NO_REFERENCE_TIME.
     */
    private static void verifyCrl(X509CRL crl, Date startTime, DeltaTime cautionPeriod) 
    throws UniXAdESVerifyException 
    {
        if (null == crl) {
            throw new IllegalArgumentException("'crl' mustn't be null");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Sprawdzanie, czy data wydania CRL przypada po upływie cautionPeriod od zadanej daty (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + "; startTime: " + startTime + "; cautionPeriod: " + cautionPeriod.toString() + ")");
        }
        if (null == cautionPeriod) {
            logger.debug("cautionPeriod = null - pomijam sprawdzanie dat wydania CRL");
            return;
        }
        if (null == startTime) {
            if (logger.isDebugEnabled()) {
                logger.debug("startTime == null - brak czasu odniesienia od którego należy odliczyć cautionPeriod");
            }
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD);
        }
        DeltaTime fact = DeltaTime.calculateDeltaTime(startTime, crl.getThisUpdate());
        if (null == fact || fact.compare(cautionPeriod) <= 0) {
            logger.error("Zbyt krótki czas między momentem wystawienia znacznika czasu lub podpisu i wystawieniem listy CRL");
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED,       
                    DateFormatUtils.format(startTime, "yyyy-MM-dd HH:mm:ss"), 
                    DateTimeUtil.formatDeltaTime(cautionPeriod));
        }
    }

    /**
     * Maps the signature-algorithm property, trimmed and case-insensitive, to an XML-DSig URI;
     * 'rsa_sha512' gives RSA-SHA512. A missing, blank or unknown value logs a warning and gives
     * RSA-SHA256. Only RSA algorithms are offered.
     */
    private static String getSignatureAlgorithmUri(BaseProperties context) {
        String defaultSignatureAlg = StringUtils.trimToEmpty(
            context.getProperty("pl.pelritec.procertum.xades.defaultSignatureAlg"));
        if (defaultSignatureAlg.equalsIgnoreCase("RSA_SHA256")) {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        } else if (defaultSignatureAlg.equalsIgnoreCase("RSA_SHA384")) {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
        } else if (defaultSignatureAlg.equalsIgnoreCase("RSA_SHA512")) {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
        } else if (defaultSignatureAlg.equalsIgnoreCase("RSA_SHA1")) {
            return "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        } else if (defaultSignatureAlg.equalsIgnoreCase("RSA_MD5")) {
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-md5";
        } else {
            logger.warn(String.format("Nieobsługiwany algorytm podpisu: %s. Zostanie użyty domyślny RSA_SHA256", 
                defaultSignatureAlg));
            return "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
        }
    }

    /**
     * The same mapping for digests. The property defaults to SHA256, so only a blank or unknown
     * value leads to the warning and the SHA-256 fallback.
     */
    public static String getDigestAlgorithmUri(BaseProperties context) {
        String defaultDigestAlg = StringUtils.trimToEmpty(
            context.getProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA256"));
        if (defaultDigestAlg.equalsIgnoreCase("SHA1")) {
            return "http://www.w3.org/2000/09/xmldsig#sha1";
        } else if (defaultDigestAlg.equalsIgnoreCase("SHA256")) {
            return "http://www.w3.org/2001/04/xmlenc#sha256";
        } else if (defaultDigestAlg.equalsIgnoreCase("SHA384")) {
            return "http://www.w3.org/2001/04/xmldsig-more#sha384";
        } else if (defaultDigestAlg.equalsIgnoreCase("SHA512")) {
            return "http://www.w3.org/2001/04/xmlenc#sha512";
        } else if (defaultDigestAlg.equalsIgnoreCase("MD5")) {
            return "http://www.w3.org/2001/04/xmldsig-more#md5";
        } else {
            logger.warn(String.format("Nieobsługiwany algorytm skrótu: %s. Zostanie użyty domyślny SHA256",
                defaultDigestAlg));
            return "http://www.w3.org/2001/04/xmlenc#sha256";
        }
    }

    /**
     * Creates a new factory, with a new provider instance, on every call.
     */
    public static QualifyingPropertiesFactory getFactory() {
        return QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
    }
    
    /**
     * objectId is passed in createDataObjectFormat's description position, and the MIME type is
     * null. The format points to the given reference by '#' + its Id, with a fixed OID-as-URI
     * identifier and one documentation reference.
     */
    public static DataObjectFormat createSignersDeclarationFormat(String objectId, Reference reference) {
        QualifyingPropertiesFactory xadesFactory = SignatureUtil.getFactory();
        List<String> docRefs = new ArrayList<String>();
        docRefs.add("http://www.signer-policy.example/OIDAsURI/signersDeclaration.pdf");
        ObjectIdentifier objectId2 = xadesFactory.newObjectIdentifier("http://www.signer-policy.example/OIDAsURI/signersDeclaration/1.2.616.1.113527.3.1.1.3.2", 
            Identifier.Qualifier.OID_AS_URI, "Deklaracje podpisującego", docRefs);
        return SignatureUtil.createDataObjectFormat(objectId, null, "#" + reference.getId(), objectId2);
    }
    
    
    /**
     * One leading # is removed before comparing; objects without an Id never match.
     */
    public static XMLObject findXmlObjectById(XAdESSignature signature, String objectId) {
        if (objectId.startsWith("#")) {
            objectId = objectId.substring(1);
        }
        List objects = signature.getObjects();
        if (null != objects) {
            for (XMLObject nextObject : (List<XMLObject>)objects) {
                if (null != nextObject.getId() && nextObject.getId().equals(objectId)) {
                    return nextObject;
                }
            }
        }
        return null;
    }
    
    /**
     * Only top-level signatures are unmarshalled, so Objects inside countersignatures are not
     * searched; the first match in document order wins.
     */
    public static XMLObject findXmlObjectInDocument(Document theDocument, String objectId) 
    throws PKIException
    {
        try {
            if (objectId.startsWith("#")) {
                objectId = objectId.substring(1);
            }
            List<XAdESSignature> signatures = SignatureUtil.parseSignatures(theDocument, true);
            for (XAdESSignature nextSignature : signatures) {
                XMLObject foundObject = SignatureUtil.findXmlObjectById(nextSignature, objectId);
                if (null != foundObject) {
                    return foundObject;
                }
            }
            return null;
        } catch (MarshalException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * Writes the content of the ds:Object that a reference points to. With refIdEditable, the
     * reference is chosen by Id. Without it, the signature must have exactly one reference not
     * typed SignedProperties, otherwise IllegalArgumentException is thrown.
     */
    public static void writeReferencedObject(Document theDocument, XAdESSignature mainSignature, String refIdEditable, OutputStream stream) 
    throws DOMException, IOException, PKIException {
        Reference foundRef = null;
        
        List references = mainSignature.getSignedInfo().getReferences();
        if (refIdEditable != null) {
            for (Reference nextReference : (List<Reference>)references) {
                if (refIdEditable.equals(nextReference.getId())) {
                    foundRef = nextReference;
                   break;
                }
            }
        } else {
            List<Reference> enveloped = new ArrayList<Reference>();
            for (Reference nextReference : (List<Reference>)references) {
                if (!"http://uri.etsi.org/01903#SignedProperties".equals(nextReference.getType())) {
                    enveloped.add(nextReference);
                }
            }
            if (1 == enveloped.size()) {
                foundRef = enveloped.get(0);
            }
        }
        if (null == foundRef) {
            throw new IllegalArgumentException("Signature does not contain required Reference element");
        }
        
        // Only same-document fragment URIs are accepted; null, empty and external URIs are
        // rejected, because the content must sit in a ds:Object.
        String uriByValue = foundRef.getURI();
        if (null == uriByValue) {
            throw new IllegalArgumentException("Reference must not contain unspecified URI");
        }
        if (uriByValue.isEmpty()) {
            throw new IllegalArgumentException("Reference must be of Enveloping type");
        }
        if (!uriByValue.startsWith("#")) {
            throw new IllegalArgumentException("Reference must be of Enveloping type");
        }
        
        // The Object is looked up among all top-level signatures of theDocument, not only in
        // mainSignature.
        XMLObject foundObject = findXmlObjectInDocument(theDocument, uriByValue);
        if (null == foundObject) {
            throw new IllegalArgumentException("Can not find referenced XMLObject element");
        }

        try {
            Node objectNode = ((DOMStructure)foundObject).getNode();
            // For an Object without element children, only the first child's text is written:
            // Base64-decoded when Encoding says base64, otherwise encoded with the document's XML
            // encoding. With element children, the whole child list is serialized.
            if (!DOMUtil.hasElementNodes(objectNode)) {
                String encodingString = ((Element)objectNode).getAttribute("Encoding");
                if ("http://www.w3.org/2000/09/xmldsig#base64".equals(encodingString)) {
                    Base64.decode(objectNode.getFirstChild().getTextContent(), stream);
                } else {
                    IOUtils.write(objectNode.getFirstChild().getTextContent(), stream, theDocument.getXmlEncoding());
                }
            } else {
                DOMUtil.serializeNodeListToStream(objectNode.getChildNodes(), stream);
            }
        } catch (TransformerException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Weryfikuje zgodność list referencji podpisów równoważnych XAdES
     * (każda sygnatura porównywana jest z pierwszą).
     */
    public static boolean verifyEquivalentSignatureReferences(Document theDocument) {
        // Only outermost signatures take part. Each is compared with the first, and the first
        // failing comparison ends the check; zero or one signature passes at once.
        logger.debug("Weryfikacja zgodności listy referencji podpisów równoważnych XAdES");
        logger.debug("Pobieranie listy sygnatur równoważnych podpisu.");
        List<Element> signElems = findSignatureElements(theDocument.getDocumentElement());
        if (signElems.size() <= 1) {
            logger.debug("Lista sygnatur równoważnych zawiera 1 sygnaturę");
            logger.debug("Zweryfikawano zgodność listy referencji podpisów równoważnych XAdES");
            return true;
        }
        Element firstSignElem = signElems.get(0);
        for (int i = 1; i < signElems.size(); i++) {
            if (!compareSignatureReferences(firstSignElem, signElems.get(i))) {
                logger.error("Weryfikacja zgodności listy referencji podpisów równoważnych XAdES nie powiodła się");
                return false;
            }
        }
        logger.debug("Zweryfikawano zgodność listy referencji podpisów równoważnych XAdES");
        return true;
    }

    /**
     * Weryfikuje, czy referencje kontrasygnat wskazują na SignatureValue sygnatury
     * nadrzędnej oraz na własne SignedProperties.
     */
    public static boolean verifyCounterSignatureReferences(Document theDocument) {
        // Walks every signature at every level, and each must have a SignatureValue, even one
        // without countersignatures. Each countersignature needs a CountersignedSignature
        // reference with URI '#' + that SignatureValue's Id, e.g. '#SV-1' for Id SV-1. If it has
        // SignedProperties, it also needs a SignedProperties reference with URI '#' + their Id.
        // The first violation returns false.
        logger.debug("Weryfikacja poprawności referencji kontrasygnat XAdES");
        logger.debug("Pobieranie listy wszystkich sygnatur z podpisu");
        List<SignatureRef> signatureRefs = listSignatureRefs(theDocument.getDocumentElement(), 0);
        logger.debug("Pobrano {} sygnatur", signatureRefs.size());
        for (SignatureRef nextSignatureRef : signatureRefs) {
            Element signElem = nextSignatureRef.getElement();
            logger.debug("Weryfikacja kontrasygnat sygnatury Id: {}", signElem.getAttribute("Id"));
            logger.debug("Pobieranie elementu SignatureValue");
            Element signValueElem = getSignatureValue(signElem);
            if (null == signValueElem) {
                logger.info("Nie znaleziono elementu SignatureValue, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                return false;
            }
            logger.debug("Pobrano element SignatureValue Id: {}", signValueElem.getAttribute("Id"));
            String signValueId = signValueElem.getAttribute("Id");
            logger.debug("Pobieranie kontrasygnat");
            List<Element> counterSignElems = findCounterSignatureElements(signElem);
            logger.debug("Pobrano {} kontrasygnat", counterSignElems.size());
            logger.debug("Weryfikacja pobranych kontrasygnat");
            for (Element counterSignElem : counterSignElems) {
                logger.debug("Weryfikacja kontrasygnaty Id: {}", counterSignElem.getAttribute("Id"));
                logger.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.etsi.org/01903#CountersignedSignature");
                Element counterSignedRef = findReferenceByType(counterSignElem, "http://uri.etsi.org/01903#CountersignedSignature");
                if (null == counterSignedRef) {
                    logger.info("Nie znaleziono szukanego elementu. weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                    return false;
                }
                logger.debug("Element został znaleziony (URI: {}), sprawdzanie czy wskazuje na element SignatureValue",
                        counterSignedRef.getAttribute("URI"));
                if (!counterSignedRef.getAttribute("URI").equals("#" + signValueId)) {
                    logger.info("Element nie wskazuje na element SignatureValue, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                    return false;
                }
                logger.debug("Element wskazuje na element SignatureValue");
                logger.debug("Pobieranie elementu SignedProperties kontrasygnaty");
                Element signedPropsElem = getSignedPropertiesElement(counterSignElem);
                if (null == signedPropsElem) {
                    logger.debug("Nie znaleziono elementu SignedProperties kontrasygnaty");
                    // A countersignature without SignedProperties passes on the
                    // CountersignedSignature check alone.
                    continue;
                }
                logger.debug("Znaleziono element SignedProperties (Id: {}) kontrasygnaty", signedPropsElem.getAttribute("Id"));
                String signedPropsId = signedPropsElem.getAttribute("Id");
                logger.debug("Pobieranie elementu Reference o wartości atrybutu type: http://uri.etsi.org/01903#SignedProperties");
                Element signedPropsRef = findReferenceByType(counterSignElem, "http://uri.etsi.org/01903#SignedProperties");
                if (null == signedPropsRef) {
                    logger.info("Nie znaleziono szukanego elementu, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                    return false;
                }
                logger.debug("Element został znaleziony (URI: {}), sprawdzanie czy wskazuje na element SignedProperties",
                        signedPropsRef.getAttribute("URI"));
                if (!signedPropsRef.getAttribute("URI").equals("#" + signedPropsId)) {
                    logger.info("Element nie wskazuje na element SignedProperties, weryfikacja poprawności referencji kontrasygnat XAdES nie powiodła się");
                    return false;
                }
                logger.debug("Element wskazuje na element SignedProperties");
            }
        }
        logger.debug("Weryfikacja poprawności referencji kontrasygnat XAdES zakończona");
        return true;
    }
    
    /**
     * Kinds returned by determineReferenceType. COUNTERSIGNATURE and SIGNED_PROPERTIES come from
     * the Type attribute alone; ENVELOPED can come from the Type or from the URI; the enveloping
     * kinds, DETACHED and most UNKNOWN results come from the URI.
     */
    public static enum ReferenceType {
        UNKNOWN,
        COUNTERSIGNATURE,
        SIGNED_PROPERTIES,
        BINARY_ENVELOPING,
        XML_ENVELOPING,
        ENVELOPED,
        DETACHED
    }

    /**
     * Serves the bundled XML-DSig and XAdES schemas from the system class path when a schema
     * import asks for those namespaces. Any other namespace, or any failure while reading, returns
     * null, which tells the parser to use its default resolution.
     */
    static class SchemaResourceResolver implements LSResourceResolver {

        @Override
        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
            try {
                if (null != namespaceURI && namespaceURI.equals(DS_NAMESPACE)) {
                    // ByteArrayLSInput reads the bytes at once, so the stream can be closed in
                    // finally right afterwards.
                    InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream("pl/pelritec/procertum/xades/schema/xmldsig-core-schema.xsd");
                    try {
                        return new ByteArrayLSInput(stream, publicId, systemId, baseURI);
                    } finally {
                        IOUtils.closeQuietly(stream);
                    }
                } else if (null != namespaceURI && namespaceURI.equals(XADES_QUALIFYING_NAMESPACE)) {
                    InputStream stream = ClassLoader.getSystemClassLoader().getResourceAsStream("pl/pelritec/procertum/xades/XAdES.xsd");
                    try {
                        return new ByteArrayLSInput(stream, publicId, systemId, baseURI);
                    } finally {
                        IOUtils.closeQuietly(stream);
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }
    }

    /**
     * An LSInput over bytes read in full at construction. Each getByteStream and
     * getCharacterStream call returns a fresh stream over the same bytes, so the input can be read
     * more than once. The character and string views decode with the platform default charset, and
     * the setters for content, encoding and certified text do nothing.
     */
    static class ByteArrayLSInput implements LSInput {

        byte[] bytes;
        private String publicId;
        private String systemId;
        private String baseURI;

        public ByteArrayLSInput(InputStream stream, String publicId, String systemId, String baseURI) 
        throws IOException {
            this.bytes = IOUtils.toByteArray(stream);
            this.publicId = publicId;
            this.systemId = systemId;
            this.baseURI = baseURI;
        }

        @Override
        public String getBaseURI() {
            return this.baseURI;
        }

        @Override
        public void setBaseURI(String baseURI) {
            this.baseURI = baseURI;
        }

        @Override
        public String getPublicId() {
            return this.publicId;
        }

        @Override
        public void setPublicId(String publicId) {
            this.publicId = publicId;
        }

        @Override
        public String getSystemId() {
            return this.systemId;
        }

        @Override
        public void setSystemId(String systemId) {
            this.systemId = systemId;
        }

        @Override
        public InputStream getByteStream() {
            return new ByteArrayInputStream(this.bytes);
        }

        @Override
        public boolean getCertifiedText() {
            return false;
        }

        @Override
        public Reader getCharacterStream() {
            return new InputStreamReader(new ByteArrayInputStream(this.bytes));
        }

        @Override
        public String getEncoding() {
            return "";
        }

        @Override
        public String getStringData() {
            return new String(this.bytes);
        }

        @Override
        public void setByteStream(InputStream byteStream) {
        }

        @Override
        public void setCertifiedText(boolean certifiedText) {
        }

        @Override
        public void setCharacterStream(Reader characterStream) {
        }

        @Override
        public void setEncoding(String encoding) {
        }

        @Override
        public void setStringData(String stringData) {
        }
    }

    // Element sygnatury wraz z poziomem jej zagnieżdżenia (0 - sygnatura, >0 - kontrasygnatura)
    static class SignatureRef {

        private final Element element;
        private final int level;

        public SignatureRef(Element element, int level) {
            this.element = element;
            this.level = level;
        }

        public Element getElement() {
            return element;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Any level above zero counts, however deep.
         */
        public boolean isCountersignature() {
            return level > 0;
        }

    }

    // Identyfikatory w postaci: nazwa_UUID_suma-kontrolna (XOR bajtów części nazwa_UUID)
    static class SignatureIdUtil {

        /**
         * Building blocks of the Id grammar. Hex digits are lowercase only, so an Id with
         * uppercase hex fails validation.
         */
        private static final String HEX_CHAR = "[0-9a-f]";
        private static final String HEX_BYTE = HEX_CHAR + "{2}";
        private static final String UUID_TIME_LOW = "(" + HEX_BYTE + "){4}";
        private static final String UUID_TIME_MID = "(" + HEX_BYTE + "){2}";
        private static final String UUID_TIME_HIGH = "(" + HEX_BYTE + "){2}";
        private static final String UUID_CLOCK_SEQ_HIGH = HEX_BYTE;
        private static final String UUID_CLOCK_SEQ_LOW = HEX_BYTE;
        private static final String UUID_NODE = "(" + HEX_BYTE + "){6}";
        /**
         * The usual 8-4-4-4-12 UUID layout, built from byte groups of 4, 2 and 2, two single bytes
         * joined, and 6.
         */
        private static final String UUID_PATTERN = UUID_TIME_LOW + "-" + UUID_TIME_MID + "-" + UUID_TIME_HIGH + "-" +
            UUID_CLOCK_SEQ_HIGH + UUID_CLOCK_SEQ_LOW + "-" + UUID_NODE;
        /**
         * The name part allows letters, digits, underscore and dash. Because it may itself contain
         * underscores, the matcher backtracks until the text after an underscore is a UUID.
         */
        private static final String TOKEN_CHARS = "[0-9a-zA-Z_-]+";
        private static final String NAME_CHARS = TOKEN_CHARS;
        private static final String CHECKSUM_HEX = HEX_BYTE;
        /**
         * Groups: 1 is name_UUID, 2 the name, 3 the UUID, 4 to 7 the repeated byte groups inside
         * it, and 8 the checksum.
         */
        private static final String ID_PATTERN = "((" + NAME_CHARS + ")_(" + UUID_PATTERN + "))_(" + CHECKSUM_HEX + ")";

        /**
         * XOR of all bytes of idBase in the platform default charset, as two hex digits. Equal
         * characters cancel in pairs, so 'n_' followed by a UUID in which every character occurs
         * an even number of times leaves 'n' (0x6E) XOR '_' (0x5F) = 0x31, written as 31.
         */
        public static String computeChecksum(String idBase) {
            byte[] idBytes = idBase.getBytes();
            byte xorResult = 0;
            for (byte nextByte : idBytes) {
                xorResult ^= nextByte;
            }
            return HexUtil.bytesToHex(new byte[]{xorResult});
        }

        /**
         * A null id throws instead of returning false, and the pattern is compiled on every call.
         * Example: 'n_11111111-2222-3333-4444-555555555555_31' matches, and its base gives
         * checksum 31, so it is valid; with 32 as the last part it is rejected.
         */
        public static boolean isValidId(String objectId) {
            if (null == objectId) {
                throw new IllegalArgumentException("Parameter id is null.");
            }
            Pattern pattern = Pattern.compile(ID_PATTERN);
            Matcher matcher = pattern.matcher(objectId);
            if (!matcher.matches()) {
                return false;
            } else {
                // grupa 1: nazwa_UUID, grupa 8: suma kontrolna
                String idBase = matcher.group(1);
                String checksum = matcher.group(8);
                return computeChecksum(idBase).equals(checksum);
            }
        }
    }

}
