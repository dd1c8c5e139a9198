package pl.pelritec.procertum.xmlenc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.CipherData;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.parser.XMLParserException;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.EncryptionConstants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.DOMUtil;

/**
 * XML Encryption nad Apache Santuario: koperta to element xenc:EncryptedData z kluczem treści
 * (AES-256-CBC) zaszyfrowanym dla każdego odbiorcy w osobnym xenc:EncryptedKey (RSA PKCS#1 v1.5,
 * które odszyfrowują także klucze kart przez PKCS#11) wraz z jego certyfikatem. Treść szyfruje
 * i deszyfruje strumieniowo JCE.
 */
class UniXMLEncImpl implements UniXMLEnc {

    private static final Logger logger = LogManager.getLogger(UniXMLEncImpl.class);

    private static final String CONTENT_ALGORITHM = XMLCipher.AES_256;
    private static final String KEY_TRANSPORT_ALGORITHM = XMLCipher.RSA_v1dot5;
    private static final String MIME_TYPE = "application/octet-stream";

    static {
        // Wartości base64 (certyfikaty, klucze) bez podziału na wiersze CRLF, który zapis XML
        // utrwaliłby jako odwołania &#13;. Ustawienie czyta tylko biblioteka Santuario.
        if (System.getProperty("org.apache.xml.security.ignoreLineBreaks") == null) {
            System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
        }
        org.apache.xml.security.Init.init();
    }

    @Override
    public void encryptBinary(InputStream data, List<X509Certificate> recipients, OutputStream envelope) throws IOException, PKIException {
        ByteArrayOutputStream cryptogram = new ByteArrayOutputStream();
        SecretKey contentKey = encryptContent(data, cryptogram);
        writeEnvelope(contentKey, recipients, CipherData.VALUE_TYPE,
                Base64.getEncoder().encodeToString(cryptogram.toByteArray()), envelope);
    }

    /**
     * Kryptogram trafia do pliku wskazanego przez URI; koperta wskazuje go samą nazwą pliku,
     * bo oba pliki leżą i są wysyłane razem.
     */
    @Override
    public void encryptBinary(InputStream data, List<X509Certificate> recipients, URI cryptogramLocation, OutputStream envelope) throws IOException, PKIException {
        File cryptogramFile = new File(cryptogramLocation);
        SecretKey contentKey;
        try (OutputStream out = new FileOutputStream(cryptogramFile)) {
            contentKey = encryptContent(data, out);
        }
        writeEnvelope(contentKey, recipients, CipherData.REFERENCE_TYPE, cryptogramFile.getName(), envelope);
    }

    @Override
    public void decryptBinary(InputStream envelope, PrivateKey key, OutputStream out) throws IOException, PKIException {
        decryptBinary(envelope, null, key, out);
    }

    @Override
    public void decryptBinary(InputStream envelope, InputStream cryptogram, PrivateKey key, OutputStream out) throws IOException, PKIException {
        Document doc = parse(envelope);
        List<Element> elements = getEncryptedDataElements(doc);
        if (elements.size() != 1) {
            throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "koperta z " + elements.size() + " elementami EncryptedData");
        }
        try {
            XMLCipher loader = XMLCipher.getInstance();
            loader.init(XMLCipher.DECRYPT_MODE, null);
            EncryptedData encryptedData = loader.loadEncryptedData(doc, elements.get(0));
            String algorithm = encryptedData.getEncryptionMethod().getAlgorithm();
            Key contentKey = unwrapContentKey(doc, elements.get(0), algorithm, key);

            InputStream cipherText;
            if (encryptedData.getCipherData().getDataType() == CipherData.VALUE_TYPE) {
                String value = encryptedData.getCipherData().getCipherValue().getValue();
                cipherText = new ByteArrayInputStream(Base64.getMimeDecoder().decode(value));
            } else if (cryptogram != null) {
                cipherText = cryptogram;
            } else {
                throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE,
                        "brak kryptogramu " + encryptedData.getCipherData().getCipherReference().getURI());
            }
            decryptContent(algorithm, contentKey, cipherText, out);
        } catch (XMLSecurityException | GeneralSecurityException e) {
            throw new PKIException(e);
        }
    }

    @Override
    public List<EncryptedDataInfo> getEncryptedDataElements(InputStream envelope) throws IOException, PKIException {
        Document doc = parse(envelope);
        List<Element> elements = getEncryptedDataElements(doc);
        if (elements.isEmpty()) {
            throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "dokument XML bez elementu xenc:EncryptedData");
        }
        List<EncryptedDataInfo> result = new ArrayList<>();
        for (Element element : elements) {
            Element cipherData = child(element, EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_CIPHERDATA);
            boolean inclusive = cipherData != null
                    && child(cipherData, EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_CIPHERVALUE) != null;
            List<EncryptedDataRecipientInfo> recipients = new ArrayList<>();
            for (Element encryptedKey : getEncryptedKeyElements(element)) {
                recipients.add(new EncryptedDataRecipientInfo(getCertificate(encryptedKey)));
            }
            result.add(new EncryptedDataInfo(inclusive, recipients));
        }
        return result;
    }

    /** Szyfruje treść nowym kluczem: na wyjście trafia IV, a po nim szyfrogram. */
    private SecretKey encryptContent(InputStream data, OutputStream out) throws IOException, PKIException {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(JCEMapper.getJCEKeyAlgorithmFromURI(CONTENT_ALGORITHM));
            generator.init(JCEMapper.getKeyLengthFromURI(CONTENT_ALGORITHM));
            SecretKey contentKey = generator.generateKey();
            byte[] iv = new byte[JCEMapper.getIVLengthFromURI(CONTENT_ALGORITHM) / 8];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(JCEMapper.translateURItoJCEID(CONTENT_ALGORITHM));
            cipher.init(Cipher.ENCRYPT_MODE, contentKey, new IvParameterSpec(iv));
            out.write(iv);
            CipherOutputStream cos = new CipherOutputStream(out, cipher);
            IOUtils.copy(data, cos);
            cos.close();
            return contentKey;
        } catch (GeneralSecurityException e) {
            throw new PKIException(e);
        }
    }

    private void decryptContent(String algorithm, Key contentKey, InputStream cipherText, OutputStream out) throws IOException, GeneralSecurityException, PKIException {
        String jceId = JCEMapper.translateURItoJCEID(algorithm);
        if (jceId == null) {
            throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, algorithm);
        }
        byte[] iv = IOUtils.toByteArray(cipherText, JCEMapper.getIVLengthFromURI(algorithm) / 8);
        AlgorithmParameterSpec params = jceId.contains("/GCM/") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance(jceId);
        cipher.init(Cipher.DECRYPT_MODE, contentKey, params);
        try (InputStream in = new CipherInputStream(cipherText, cipher)) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            // CipherInputStream zgłasza błąd dopełnienia lub znacznika GCM jako IOException.
            if (e.getCause() instanceof GeneralSecurityException) {
                throw new PKIException(e.getCause());
            }
            throw e;
        }
    }

    /** Odszyfrowuje klucz treści z pierwszego elementu EncryptedKey, który daje się odszyfrować podanym kluczem. */
    private Key unwrapContentKey(Document doc, Element encryptedDataElement, String algorithm, PrivateKey key) throws XMLSecurityException, PKIException {
        Exception last = null;
        int expectedLength = JCEMapper.getKeyLengthFromURI(algorithm) / 8;
        for (Element element : getEncryptedKeyElements(encryptedDataElement)) {
            XMLCipher keyCipher = XMLCipher.getInstance();
            keyCipher.init(XMLCipher.UNWRAP_MODE, key);
            EncryptedKey encryptedKey = keyCipher.loadEncryptedKey(doc, element);
            try {
                Key contentKey = keyCipher.decryptKey(encryptedKey, algorithm);
                // Klucz innego odbiorcy może się "odszyfrować" do przypadkowych bajtów złej długości.
                if (contentKey.getEncoded() == null || expectedLength <= 0 || contentKey.getEncoded().length == expectedLength) {
                    return contentKey;
                }
            } catch (XMLEncryptionException | RuntimeException e) {
                // BouncyCastle zgłasza szyfrogram klucza większy od modułu obcego klucza RSA
                // wyjątkiem DataLengthException (RuntimeException).
                logger.debug("Klucz nie pasuje do elementu EncryptedKey", e);
                last = e;
            }
        }
        throw new PKIException(last, PKIErrorCode.CERTIFICATE_NOT_FOUND, "odbiorcy koperty pasującego do klucza prywatnego");
    }

    private void writeEnvelope(SecretKey contentKey, List<X509Certificate> recipients, int cipherDataType, String cipherValueOrUri, OutputStream envelope) throws IOException, PKIException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().newDocument();
            KeyInfo keyInfo = new KeyInfo(doc);
            for (X509Certificate recipient : recipients) {
                XMLCipher keyCipher = XMLCipher.getInstance(KEY_TRANSPORT_ALGORITHM);
                keyCipher.init(XMLCipher.WRAP_MODE, recipient.getPublicKey());
                EncryptedKey encryptedKey = keyCipher.encryptKey(doc, contentKey);
                KeyInfo recipientInfo = new KeyInfo(doc);
                X509Data x509Data = new X509Data(doc);
                x509Data.addCertificate(recipient);
                recipientInfo.add(x509Data);
                encryptedKey.setKeyInfo(recipientInfo);
                keyInfo.add(encryptedKey);
            }
            XMLCipher dataCipher = XMLCipher.getInstance(CONTENT_ALGORITHM);
            EncryptedData encryptedData = dataCipher.createEncryptedData(cipherDataType, cipherValueOrUri);
            encryptedData.setEncryptionMethod(dataCipher.createEncryptionMethod(CONTENT_ALGORITHM));
            encryptedData.setMimeType(MIME_TYPE);
            encryptedData.setKeyInfo(keyInfo);
            doc.appendChild(dataCipher.martial(doc, encryptedData));
            DOMUtil.serializeNodeToStream(doc, envelope);
        } catch (XMLSecurityException | TransformerException | ParserConfigurationException e) {
            throw new PKIException(e);
        }
    }

    private static Document parse(InputStream envelope) throws PKIException {
        try {
            return XMLUtils.read(envelope, true);
        } catch (XMLParserException e) {
            throw new PKIException(e);
        }
    }

    private static List<Element> getEncryptedDataElements(Document doc) {
        return elements(doc.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_ENCRYPTEDDATA));
    }

    /** Elementy EncryptedKey w KeyInfo danego EncryptedData (po jednym na odbiorcę). */
    private static List<Element> getEncryptedKeyElements(Element encryptedData) {
        Element keyInfo = child(encryptedData, Constants.SignatureSpecNS, Constants._TAG_KEYINFO);
        List<Element> result = new ArrayList<>();
        if (keyInfo != null) {
            result.addAll(DOMUtil.getChildElements(keyInfo, EncryptionConstants.EncryptionSpecNS, EncryptionConstants._TAG_ENCRYPTEDKEY));
        }
        return result;
    }

    /** Certyfikat odbiorcy z KeyInfo elementu EncryptedKey albo null. */
    private static X509Certificate getCertificate(Element encryptedKey) throws PKIException {
        NodeList certs = encryptedKey.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_X509CERTIFICATE);
        if (certs.getLength() == 0) {
            return null;
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(certs.item(0).getTextContent().trim());
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new PKIException(e);
        }
    }

    private static Element child(Element parent, String ns, String localName) {
        return DOMUtil.getChildElement(parent, ns, localName);
    }

    private static List<Element> elements(NodeList nodes) {
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }
}
