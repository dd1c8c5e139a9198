package pl.pelritec.xml.crypto.alg.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.CertIDV2;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESTypes;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XAdES signatures made and read through XSecProvider with the program's enveloped transform
 * installed: parallel signatures, and time-stamps added to a signed document.
 */
class UniEnvelopedTransformServiceTest {

    private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

    private static KeyPair keys;
    private static X509Certificate cert;

    @BeforeAll
    static void install() throws Exception {
        Security.insertProviderAt(new XSecProvider(), 3);
        UniEnvelopedTransformService.install();
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        cert = certificate(keys, false);
    }

    @AfterAll
    static void uninstall() {
        Security.removeProvider(new XSecProvider().getName());
    }

    @Test
    void parallelEnvelopedSignaturesBothValidate() throws Exception {

        Document doc = document();
        sign(doc, "S1");
        sign(doc, "S2");
        NodeList signatures = reparse(doc).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertEquals(2, signatures.getLength());
        for (int i = 0; i < 2; i++) {
            DOMValidateContext context = new DOMValidateContext(new KeySelectorImpl(), signatures.item(i));
            XAdESSignature signature = unmarshal(context);
            assertTrue(signature.validate(context), signature.getId());
            SignedSignatureProperties ssp = signature.getQualifyingProperties().getSignedProperties().getSignedSignatureProperties();
            CertIDV2 certId = (CertIDV2) ssp.getSigningCertificateV2().getCertIDs().get(0);
            assertTrue(((iaik.xml.crypto.xades.impl.dom.properties.CertIDV2Impl) certId)
                    .validate(context, new OctetStreamData(new ByteArrayInputStream(cert.getEncoded()))));
            assertEquals(cert.getSerialNumber(), certId.getIssuerSerialV2().getSerialNumber());
            DataObjectFormat format = (DataObjectFormat) signature.getQualifyingProperties().getSignedProperties()
                    .getSignedDataObjectProperties().getDataObjectFormats().get(0);
            assertEquals("Data-" + signature.getId(), format.getObjectReference().getId());
        }
    }

    @Test
    void timeStampsCoverTheLiveSignatureAndStayValid() throws Exception {
        Document doc = document();
        XAdESSignature signature = sign(doc, "T1");
        KeyPair tsaKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate tsaCert = certificate(tsaKeys, true);
        List<byte[]> inputs = new ArrayList<>();
        TimeStampProcessor tsa = input -> {
            inputs.add(input);
            try {
                TimeStampTokenGenerator generator = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
                        .build("SHA256withRSA", tsaKeys.getPrivate(), tsaCert), new JcaDigestCalculatorProviderBuilder().build()
                        .get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4"));
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(input);
                return new TSPTimeStampTokenImpl(generator.generate(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, hash),
                        BigInteger.ONE, new Date()).getEncoded());
            } catch (Exception e) {
                throw new TimeStampTokenException(e.getMessage(), e);
            }
        };
        QualifyingPropertiesFactory q = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        CanonicalizationMethod c14n = XMLSignatureFactory.getInstance("DOM", new XSecProvider())
                .newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null);
        DOMExtensionContext context = new DOMExtensionContext();
        context.put("iaik.xml.crypto.xades.timestamp.TimeStampProcessor", tsa);
        signature.appendSignatureTimeStamp(q.newSignatureTimeStamp(null, c14n, "TS-T1", null), context);
        signature.appendArchiveTimeStamp(q.newArchiveTimeStamp(null, c14n, "ATS-T1", null), context);

        // The signature value is canonicalized as a subtree: the ds prefix declared on ds:Signature is part of it.
        assertTrue(new String(inputs.get(0), StandardCharsets.UTF_8).startsWith(
                "<ds:SignatureValue xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"SV-T1\">"));
        // The archive input holds the signed document, signed properties and the signature time-stamp.
        String archiveInput = new String(inputs.get(1), StandardCharsets.UTF_8);
        assertTrue(archiveInput.startsWith("<doc><data>") && archiveInput.contains("TS-T1"), archiveInput);

        Element signatureElement = (Element) reparse(doc).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        DOMValidateContext validateContext = new DOMValidateContext(new KeySelectorImpl(), signatureElement);
        XAdESSignature parsed = unmarshal(validateContext);
        assertTrue(parsed.validate(validateContext));
        UnsignedSignatureProperties usp = parsed.getQualifyingProperties().getUnsignedProperties().getUnsignedSignatureProperties();
        assertEquals(1, usp.getSignatureTimeStamps().size());
        ArchiveTimeStamp archive = (ArchiveTimeStamp) usp.getArchiveTimeStamps().get(0);
        assertEquals("http://uri.etsi.org/01903/v1.4.1#", ((DOMStructure) archive).getNode().getNamespaceURI());
        assertNotNull(((XAdESTimeStamp) usp.getSignatureTimeStamps().get(0)).getTimeStampToken().getTime());
        assertNotNull(archive.getTimeStampToken().getTime());
    }

    private static Document document() {
        return DOMUtils.parse(new ByteArrayInputStream("<doc><data>zażółć</data></doc>".getBytes(StandardCharsets.UTF_8)));
    }

    private static Document reparse(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return DOMUtils.parse(new ByteArrayInputStream(out.toByteArray()));
    }

    private static XAdESSignature unmarshal(DOMValidateContext context) throws Exception {
        return (XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider()).unmarshalXMLSignature(context);
    }

    private static XAdESSignature sign(Document doc, String id) throws Exception {
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        QualifyingPropertiesFactory q = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
        DigestMethod sha256 = f.newDigestMethod(DigestMethod.SHA256, null);
        Reference data = f.newReference("", sha256,
                Collections.singletonList(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, "Data-" + id);
        SignedSignatureProperties ssp = q.newSignedSignatureProperties(new XAdESTypes.SigningTimeImpl(new Date()),
                q.newSigningCertificateV2(List.of(q.newCertIDV2(null, cert, sha256, true))), null, null, null, null);
        DataObjectFormat format = q.newDataObjectFormat(null, null, "text/xml", null, "#Data-" + id);
        Object qp = q.newQualifyingProperties(q.newSignedProperties(ssp,
                q.newSignedDataObjectProperties(List.of(format), null, null, null, null), "SP-" + id), null, "#" + id, null);
        Reference props = f.newReference("#SP-" + id, sha256, null, "http://uri.etsi.org/01903#SignedProperties", null);
        KeyInfoFactory kif = f.getKeyInfoFactory();
        XMLSignature signature = f.newXMLSignature(
                f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(data, props)),
                kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert)))),
                List.of(f.newXMLObject(List.of((javax.xml.crypto.XMLStructure) qp), null, null, null)), id, "SV-" + id);
        DOMSignContext context = new DOMSignContext(keys.getPrivate(), doc.getDocumentElement());
        context.setDefaultNamespacePrefix("ds");
        signature.sign(context);
        assertEquals(id, ((Element) doc.getDocumentElement().getLastChild()).getAttribute("Id"));
        return (XAdESSignature) signature;
    }

    private static X509Certificate certificate(KeyPair keys, boolean tsa) throws Exception {
        X500Name name = new X500Name(tsa ? "CN=Test TSA,O=Test,C=PL" : "CN=Test signer,O=Test,C=PL");
        Date now = new Date();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
                new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000), name, keys.getPublic());
        if (tsa) {
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }
}
