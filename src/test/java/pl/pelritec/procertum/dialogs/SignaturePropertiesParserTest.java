package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import iaik.asn1.DerCoder;
import iaik.cms.SignerInfo;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.XAdESSignature;
import pl.pelritec.procertum.ObjectID;
import standin.TestPki;

class SignaturePropertiesParserTest {

    @TempDir
    static Path dir;
    static TestPki pki;
    static byte[] token;

    @BeforeAll
    static void pki() throws Exception {
        pki = TestPki.openOrCreate(dir, "http://127.0.0.1:18080");
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(new byte[] {1});
        token = new TimeStampResponse(pki.timeStamp(new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256, hash).getEncoded()))
                .getTimeStampToken().getEncoded();
    }

    private static Map<String, Property> byName(List<Property> rows) {
        return rows.stream().collect(Collectors.toMap(Property::getPropName, Function.identity(), (a, b) -> a));
    }

    /** CAdES attributes become rows; the time-stamp row carries the token for the viewer. */
    @Test
    void cadesAttributes() throws Exception {
        X509Certificate cert = pki.certificate(TestPki.SIGNER);
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.key(TestPki.SIGNER)), cert));
        SignerInformation signer = gen.generate(new CMSProcessableByteArray("dane".getBytes()), true).getSignerInfos().iterator().next();
        signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(new Attribute(
                PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(org.bouncycastle.asn1.ASN1Primitive.fromByteArray(token)))));
        SignerInfo signerInfo = new SignerInfo(DerCoder.decode(signer.toASN1Structure().getEncoded()));

        Map<String, Property> signed = byName(new SignaturePropertiesParser().parseCAdESSignedProperties(signerInfo));
        assertEquals("data", signed.get("Typ zawartości").getPropValue());
        assertEquals(pl.pelritec.procertum.util.StringUtils.addSpaces(pl.pelritec.procertum.util.HexUtil.bytesToHex(
                MessageDigest.getInstance("SHA-256").digest("dane".getBytes())), 2), signed.get("Skrót wiadomości").getPropValue());

        Property ts = new SignaturePropertiesParser().parseCAdESUnsignedProperties(signerInfo).get(0);
        assertEquals(ObjectID.timeStampToken, ts.getOid());
        assertArrayEquals(token, ts.getByteValue());
        assertTrue(ts.getExtendedPropValue().startsWith("Czas: "));
    }

    /** XAdES properties are read from the signature's qualifying properties. */
    @Test
    void xadesProperties() throws Exception {
        X509Certificate cert = pki.certificate(TestPki.SIGNER);
        String xades = "http://uri.etsi.org/01903/v1.3.2#";
        String xml = "<ds:Signature xmlns:ds=\"" + XMLSignature.XMLNS + "\" Id=\"S\"><ds:SignedInfo>"
                + "<ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"/>"
                + "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\"/>"
                + "<ds:Reference URI=\"\"><ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"/><ds:DigestValue>AA==</ds:DigestValue></ds:Reference>"
                + "</ds:SignedInfo><ds:SignatureValue>AA==</ds:SignatureValue><ds:Object>"
                + "<xades:QualifyingProperties xmlns:xades=\"" + xades + "\" Target=\"#S\"><xades:SignedProperties Id=\"SP\"><xades:SignedSignatureProperties>"
                + "<xades:SigningTime>2026-01-02T03:04:05Z</xades:SigningTime>"
                + "<xades:SignaturePolicyIdentifier><xades:SignaturePolicyImplied/></xades:SignaturePolicyIdentifier>"
                + "</xades:SignedSignatureProperties></xades:SignedProperties><xades:UnsignedProperties><xades:UnsignedSignatureProperties>"
                + "<xades:SignatureTimeStamp><xades:EncapsulatedTimeStamp>" + Base64.getEncoder().encodeToString(token) + "</xades:EncapsulatedTimeStamp></xades:SignatureTimeStamp>"
                + "<xades:CertificateValues><xades:EncapsulatedX509Certificate>" + Base64.getEncoder().encodeToString(cert.getEncoded())
                + "</xades:EncapsulatedX509Certificate></xades:CertificateValues>"
                + "</xades:UnsignedSignatureProperties></xades:UnsignedProperties></xades:QualifyingProperties></ds:Object></ds:Signature>";
        Document doc = DOMUtils.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        XAdESSignature signature = (XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider())
                .unmarshalXMLSignature(new DOMValidateContext(new KeySelectorImpl(), doc.getDocumentElement()));

        Map<String, Property> signed = byName(new SignaturePropertiesParser().parseXAdESSignedProperties(signature));
        assertTrue(signed.get("Czas podpisu").getPropValue().startsWith("2026-01-0"));
        assertEquals("SignaturePolicyImplied: \n", signed.get("Polityka podpisu").getExtendedPropValue());

        Map<String, Property> unsigned = byName(new SignaturePropertiesParser().parseXAdESUnsignedProperties(signature));
        assertArrayEquals(token, unsigned.get("Znacznik czasu podpisu").getByteValue());
        Property certs = unsigned.get("Certyfikaty");
        assertEquals(ObjectID.id_aa_ets_certValues, certs.getOid());
        assertEquals(List.of(cert), certs.getValue());
    }
}
