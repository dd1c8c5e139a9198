/*
 * Fetches an OCSP response for one certificate over HTTP. getOcspResponse finds the responder
 * address in the certificate's AuthorityInfoAccess extension or, failing that, in a configuration
 * key derived from the issuer's fingerprint. It then encodes a single-entry request, POSTs it
 * through an optional proxy with the configured timeouts, and parses the reply. Instances are
 * immutable and are created only through Builder, which sets ten-second defaults for both
 * timeouts.
 */
package pl.pelritec.procertum.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;

import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.PropertiesUtil;

/**
 * Klient HTTP usługi OCSP (RFC 6960): wysyła żądanie o status certyfikatu (POST,
 * application/ocsp-request) do serwera wskazanego w rozszerzeniu AuthorityInfoAccess certyfikatu,
 * a gdy go brak - we właściwości {@code pl.pelritec.procertum.ocsp.url.forCertsIssuedBy.<odcisk SHA-1
 * wystawcy>} (pierwszy adres), i odczytuje odpowiedź. Żądanie zawiera jeden CertID (SHA-1), bez nonce.
 */
public final class OcspClient {

    private static final Logger log = LogManager.getLogger(OcspClient.class);

    private final int connectTimeOutMillis;
    private final int socketTimeOutMillis;
    private final HttpHost proxy;

    private OcspClient(Builder b) {
        this.connectTimeOutMillis = b.connectTimeOutMillis;
        this.socketTimeOutMillis = b.socketTimeOutMillis;
        this.proxy = b.proxy;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Pobiera odpowiedź OCSP o status certyfikatu {@code cert} wystawionego przez {@code issuer}.
     *
     * @throws OCSPException gdy certyfikat nie wskazuje serwera OCSP, żądania nie da się zbudować
     *             albo odpowiedź nie jest odpowiedzią OCSP
     * @throws IOException błąd połączenia albo kod HTTP różny od 200
     */
    public OCSPResponse getOcspResponse(X509Certificate issuer, X509Certificate cert) throws IOException, OCSPException {
        URL url = getOcspUrl(cert);
        if (url == null) {
            // jak w OcspStatusChecker: adres z konfiguracji według odcisku palca wystawcy
            Set<URL> urls = PropertiesUtil.parseUrls(CommonProperties.getInstance().getProperty(
                    PropertiesUtil.getPropertyKeyForCertByFingerPrint("pl.pelritec.procertum.ocsp.url.forCertsIssuedBy", issuer), ""));
            // Only the first element yielded by the set's iterator is tried; no other configured
            // address is used as a fallback.
            url = urls.isEmpty() ? null : urls.iterator().next();
        }
        if (url == null) {
            throw new OCSPException("Brak adresu serwera OCSP w certyfikacie " + cert.getSubjectX500Principal());
        }
        OCSPRequest request = new OCSPRequest();
        try {
            // CertID hashes the issuer's name and key with SHA-1, so issuer has to be the actual
            // issuer of cert for the responder to recognise the request.
            request.setRequestList(new Request[] {new Request(new ReqCert(0, new CertID(AlgorithmID.sha1, issuer, cert)))});
        } catch (NoSuchAlgorithmException e) {
            throw new OCSPException("Brak algorytmu SHA-1: " + e.getMessage());
        }
        // The request is encoded before the connection is opened.
        byte[] body = request.getEncoded();
        log.debug("Wysyłanie żądania OCSP do {}", url);

        // Only the proxy's host name and port are used, to build a java.net HTTP proxy; a null
        // proxy means a direct connection.
        HttpURLConnection con = (HttpURLConnection) (proxy == null ? url.openConnection()
                : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHostName(), proxy.getPort()))));
        try {
            // Both timeouts are in milliseconds; for HttpURLConnection a value of zero means
            // waiting without limit.
            con.setConnectTimeout(connectTimeOutMillis);
            con.setReadTimeout(socketTimeOutMillis);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/ocsp-request");
            con.setRequestProperty("Accept", "application/ocsp-response");
            // The body is written and the stream closed before getResponseCode, which waits for
            // the server's reply.
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
            int code = con.getResponseCode();
            // Any status other than 200 ends the call with an IOException before the body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Serwer OCSP " + url + " zwrócił kod HTTP " + code);
            }
            byte[] answer;
            try (InputStream in = con.getInputStream()) {
                answer = in.readAllBytes();
            }
            try {
                // The parsed response is returned as is; neither its response status nor the
                // certificate status is checked here.
                return new OCSPResponse(answer);
            } catch (UnknownResponseException | CodingException e) {
                throw new OCSPException("Nieprawidłowa odpowiedź OCSP z " + url + ": " + e.getMessage());
            }
        } finally {
            // Runs on every path, including the exceptions above, and releases the connection.
            con.disconnect();
        }
    }

    /** Pierwszy adres http usługi OCSP z rozszerzenia AuthorityInfoAccess albo null. */
    static URL getOcspUrl(java.security.cert.X509Certificate cert) throws IOException {
        // getExtensionValue returns the extension wrapped in a DER OCTET STRING, which is why the
        // octets are unwrapped before AuthorityInformationAccess is parsed.
        byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
        if (ext == null) {
            return null;
        }
        AuthorityInformationAccess aia = AuthorityInformationAccess.getInstance(ASN1OctetString.getInstance(ext).getOctets());
        for (AccessDescription ad : aia.getAccessDescriptions()) {
            GeneralName name = ad.getAccessLocation();
            if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod()) && name.getTagNo() == GeneralName.uniformResourceIdentifier) {
                String uri = name.getName().toString();
                if (uri.toLowerCase().startsWith("http://")) {
                    return new URL(uri);
                }
            }
        }
        return null;
    }

    /** Budowniczy klienta OCSP. */
    public static final class Builder {
        private int connectTimeOutMillis = 10000;
        private int socketTimeOutMillis = 10000;
        private HttpHost proxy;

        private Builder() {
        }

        public Builder setConnectTimeOutMillis(int connectTimeOutMillis) {
            this.connectTimeOutMillis = connectTimeOutMillis;
            return this;
        }

        public Builder setSocketTimeOutMillis(int socketTimeOutMillis) {
            this.socketTimeOutMillis = socketTimeOutMillis;
            return this;
        }

        /** Serwer pośredniczący HTTP albo null (połączenie bezpośrednie). */
        public Builder setProxy(HttpHost proxy) {
            this.proxy = proxy;
            return this;
        }

        /**
         * build copies the builder's current values, so later changes to this builder do not
         * affect clients already built.
         */
        public OcspClient build() {
            return new OcspClient(this);
        }
    }
}
