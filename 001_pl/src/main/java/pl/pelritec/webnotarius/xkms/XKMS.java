/*
 * Asks an XKMS 2.0 validation service, over SOAP 1.2 and HTTP, for the X.509 chain of a
 * certificate. verifyCertificateXKMS builds the request with createRequest, posts it, and passes
 * the response body to parseResponse. parseResponse returns the certificates of the first key
 * binding with Valid status. The result is wrapped with a qualification flag computed locally from
 * the certificate. A non-200 HTTP code, an unsuccessful result or any exception ends in a log
 * entry and a null return rather than a thrown exception.
 */
package pl.pelritec.webnotarius.xkms;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Klient usługi walidacji XKMS 2.0 (SOAP 1.2 przez HTTP): wysyła ValidateRequest z certyfikatem i
 * prośbą o łańcuch X.509, a z odpowiedzi o statusie Valid bierze certyfikaty ścieżki.
 */
public class XKMS {

    private static final Logger log = LogManager.getLogger(XKMS.class);

    static final String XKMS_NS = "http://www.w3.org/2002/03/xkms#";
    static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";
    static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";
    /**
     * Applied separately to connecting and to reading, so one call can wait up to about 20
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Pyta usługę XKMS o ścieżkę certyfikacji certyfikatu.
     *
     * @return ścieżka z usługi albo null, gdy usługa jej nie dała (błąd, certyfikat nieważny)
     */
    public CertPathFromXKMS verifyCertificateXKMS(X509Certificate certificate, String serviceUrl) {
        try {
            // The request is built before any connection is opened, so an encoding failure makes
            // no network call.
            byte[] request = createRequest(certificate, serviceUrl);
            // The cast needs an http or https URL; any other scheme throws ClassCastException,
            // which the catch below turns into null.
            HttpURLConnection con = (HttpURLConnection) new URL(serviceUrl).openConnection();
            byte[] response;
            try {
                con.setConnectTimeout(TIMEOUT_MILLIS);
                con.setReadTimeout(TIMEOUT_MILLIS);
                con.setDoOutput(true);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(request);
                }
                // Any status other than 200, other 2xx codes included, is treated as failure.
                if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    log.warn("Usługa XKMS {} zwróciła kod HTTP {}", serviceUrl, con.getResponseCode());
                    return null;
                }
                try (InputStream in = con.getInputStream()) {
                    response = in.readAllBytes();
                }
            } finally {
                // Runs on every path, including the early null return above.
                con.disconnect();
            }
            List<X509Certificate> certs = parseResponse(response);
            // Whether the certificate is qualified is decided from the certificate itself, not
            // from the service response.
            return certs == null ? null : new CertPathFromXKMS(certs, CertificateUsage.isQualified(certificate));
        } catch (Exception e) {
            log.error("Błąd komunikacji z usługą XKMS " + serviceUrl, e);
            return null;
        }
    }

    private static byte[] createRequest(X509Certificate certificate, String serviceUrl) throws Exception {
        Document doc = builder().newDocument();
        Element envelope = (Element) doc.appendChild(doc.createElementNS(SOAP_NS, "soap:Envelope"));
        Element body = (Element) envelope.appendChild(doc.createElementNS(SOAP_NS, "soap:Body"));
        Element req = (Element) body.appendChild(doc.createElementNS(XKMS_NS, "xkms:ValidateRequest"));
        // The underscore keeps the Id a valid XML ID even when the UUID starts with a digit.
        req.setAttribute("Id", "_" + UUID.randomUUID());
        // The Service attribute repeats the URL the request is posted to.
        req.setAttribute("Service", serviceUrl);
        // RespondWith asks for the chain as the XKMS namespace URI followed by X509Chain.
        req.appendChild(doc.createElementNS(XKMS_NS, "xkms:RespondWith")).setTextContent(XKMS_NS + "X509Chain");
        Element keyInfo = (Element) req.appendChild(doc.createElementNS(XKMS_NS, "xkms:QueryKeyBinding"))
                .appendChild(doc.createElementNS(DS_NS, "ds:KeyInfo"));
        keyInfo.appendChild(doc.createElementNS(DS_NS, "ds:X509Data")).appendChild(doc.createElementNS(DS_NS, "ds:X509Certificate"))
                .setTextContent(Base64.getEncoder().encodeToString(certificate.getEncoded()));
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        // UTF-8 bytes match the charset declared in the Content-Type header.
        return w.toString().getBytes("UTF-8");
    }

    /** Certyfikaty z wiązania klucza o statusie Valid albo null, gdy usługa nie potwierdziła ważności. */
    static List<X509Certificate> parseResponse(byte[] response) throws Exception {
        Document doc = builder().parse(new ByteArrayInputStream(response));
        NodeList results = doc.getElementsByTagNameNS(XKMS_NS, "ValidateResult");
        // Only the first ValidateResult is checked, and its ResultMajor must end with #Success.
        if (results.getLength() == 0 || !((Element) results.item(0)).getAttribute("ResultMajor").endsWith("#Success")) {
            log.warn("Usługa XKMS nie zwróciła pomyślnego wyniku walidacji");
            return null;
        }
        // A descendant search, so the first KeyBinding whose first Status ends with #Valid wins
        // and later ones are ignored.
        NodeList bindings = ((Element) results.item(0)).getElementsByTagNameNS(XKMS_NS, "KeyBinding");
        for (int i = 0; i < bindings.getLength(); i++) {
            Element binding = (Element) bindings.item(i);
            NodeList status = binding.getElementsByTagNameNS(XKMS_NS, "Status");
            if (status.getLength() == 0 || !((Element) status.item(0)).getAttribute("StatusValue").endsWith("#Valid")) {
                continue;
            }
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            // All X509Certificate descendants of the binding are taken in document order; a
            // binding without any gives an empty list, not null.
            NodeList encoded = binding.getElementsByTagNameNS(DS_NS, "X509Certificate");
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int j = 0; j < encoded.getLength(); j++) {
                // The MIME decoder and trim accept base64 split across lines.
                byte[] der = Base64.getMimeDecoder().decode(encoded.item(j).getTextContent().trim());
                certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der)));
            }
            return certs;
        }
        // No binding had Valid status, so the caller gets null.
        log.warn("Usługa XKMS nie potwierdziła ważności certyfikatu");
        return null;
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Any DOCTYPE makes parsing throw, which the caller turns into a null result.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return dbf.newDocumentBuilder();
    }
}
