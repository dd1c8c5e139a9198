/*
 * Determines the OCSP revocation status of an X.509 certificate with the IAIK library. It either
 * queries a responder over HTTP or evaluates responses the caller supplies. Live checks find the
 * responder URL (argument, then the certificate's authority-info-access extension, then
 * configuration) and look up the issuer in the certificate stores. They then fetch a response and
 * pass it through evaluateResponse and verifyBasicResponse. Those verify the signature, let a
 * PathValidatorBase subclass decide whether the signer is trusted, pick the matching single
 * response and check its times against two limits read once in static initializers.
 */
package pl.pelritec.procertum.ocsp;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.security.provider.IAIK;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.PropertiesUtil;
import pl.pelritec.procertum.util.PropertiesUtilException;
import pl.pelritec.procertum.util.cert.CertificateExtensionsSupport;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509;
import pl.pelritec.procertum.x509.UniX509Factory;

/**
 * Implementation of UniOCSP in which each call builds its own validator and request; the only
 * shared state is the logger and the static limits and revocation requirements fixed when the
 * class loads.
 */
class OcspStatusChecker implements UniOCSP {

    private static final Logger log = LogManager.getLogger(OcspStatusChecker.class);

    /**
     * Digests the certificate's DER encoding with the named MessageDigest algorithm and returns
     * lowercase hex; an unknown algorithm name or an encoding failure escapes as the declared
     * Exception. With "SHA-1" the 20-byte digest becomes 40 hex characters.
     */
    public static String fingerprint(X509Certificate cert, String algorithm) throws Exception {
        MessageDigest sha1Dig = MessageDigest.getInstance(algorithm);
        byte[] certDer = cert.getEncoded();
        byte[] rawFingerprint = sha1Dig.digest(certDer);
        return toHexString(rawFingerprint);
    }

    /**
     * Formats each byte as two lowercase hex digits; %02x on a Byte treats negative values as
     * their unsigned 8-bit form, so -1 becomes "ff" and 10 becomes "0a". An empty array yields an
     * empty string.
     */
    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Re-encodes the JDK certificate into an IAIK one and runs the live check with no explicit URL
     * and no output stream. validationDate goes into the startValidationDate slot, so the
     * response's producedAt must be strictly later than it, and it also becomes the end date of
     * the DefaultPathValidator constraints. The check date itself stays null, so the response
     * times are compared with the current time.
     */
    @Override
    public CertStatus getOCSPStatus(final X509Certificate cert, Date validationDate) throws CertificateException,
            UnknownHostException, IOException, PKIException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
        return verifyStatus(iaikCert, null, null, null, validationDate, new DefaultPathValidator(validationDate));
    }

    /**
     * Parses the raw bytes into an IAIK certificate, which is itself a JDK X509Certificate, and
     * reuses the overload above, so both entry points behave identically after parsing.
     */
    @Override
    public CertStatus getOCSPStatus(final byte[] cert, Date validationDate) throws CertificateException,
            UnknownHostException, IOException, UniOCSPException, PKIException {
        if (null == cert) {
            throw new IllegalArgumentException("certBytes is null");
        }
        return getOCSPStatus(new iaik.x509.X509Certificate(cert), validationDate);
    }

    @Override
    public CertStatus getOCSPStatus(final X509Certificate cert, final String url, Date validationDate) throws CertificateException,
            UnknownHostException, IOException, UniOCSPException, PKIException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        if (null == url) {
            throw new IllegalArgumentException("url is null");
        }
        iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
        URL ocspUrl = null;
        {
            // Syntax errors in the string surface here as MalformedURLException before any
            // certificate lookup or network work.
            ocspUrl = new URL(url);
            // only plain HTTP is supported
            if (false == ocspUrl.getProtocol().equalsIgnoreCase("http")) {
                throw new UniOCSPException(PKIErrorCode.UNSUPPORTED_PROTOCOL, ocspUrl.getProtocol());
            }
            if (ocspUrl.getHost().equals("")) {
                throw new MalformedURLException("Empty host");
            }
        }
        // checkStatus passes validationDate on as the caution start and validator end date, the
        // same way the first overload does.
        return checkStatus(iaikCert, ocspUrl, validationDate);
    }

    /**
     * Checks both arguments for null, parses the bytes into an IAIK certificate and delegates to
     * the URL overload, which performs the protocol and host checks.
     */
    @Override
    public CertStatus getOCSPStatus(byte[] cert, String url, Date validationDate) throws CertificateException,
            UnknownHostException, IOException, UniOCSPException, PKIException {
        if (null == cert) {
            throw new IllegalArgumentException("certBytes is null");
        }
        if (null == url) {
            throw new IllegalArgumentException("url is null");
        }
        return getOCSPStatus(new iaik.x509.X509Certificate(cert), url, validationDate);
    }

    /**
     * Odczytuje adres serwera OCSP odczytany z certyfikatu.
     *
     * @param cert, Certyfikat, z której ma być odczytany adres URL serwera OCSP.
     * @return Adres serwera OCSP.
     * @throws UniOCSPException Błąd podczas odczytywania adresu OCSP z certyfikatu.
     */
    private URL getOcspUrlFromCert(final iaik.x509.X509Certificate cert) throws UniOCSPException {
        // Returns null rather than throwing when the certificate lacks the authority-info-access
        // extension or that extension has no OCSP access description, so verifyStatus can fall
        // back to configuration. Only an unreadable extension or an unparsable location string
        // raises UniOCSPException with the not-found-in-certificate code.
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        } else {
            try {
                AuthorityInfoAccess authorityInfoAccessExtension = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
                if (authorityInfoAccessExtension == null) {
                    return null;
                }
                AccessDescription accessDescription = authorityInfoAccessExtension.getAccessDescription(ObjectID.ocsp);
                if (accessDescription == null) {
                    return null;
                }
                // The cast assumes the access location's name value is a String, as it is for a
                // URI name; the string is then parsed with new URL, so a location with an unknown
                // scheme ends in the MalformedURLException branch.
                String sObjectName = (String) accessDescription.getAccessLocation().getName();
                URL OCSPURL = new URL(sObjectName);
                if (log.isDebugEnabled()) {
                    log.debug("Odczytano adres OCSP z certyfikatu (URL: " + sObjectName.toString() + "; cert: "
                            + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                }
                return OCSPURL;
            } catch (X509ExtensionInitException ex) {
                log.error("Błąd podczas pobierania adresu serwera OCSP z certyfikatu", ex);
                throw new UniOCSPException(ex,
                        PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            } catch (MalformedURLException ex) {
                log.error("Błąd podczas pobierania adresu serwera OCSP z certyfikatu", ex);
                throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }
    }

    /**
     * Odczytuje adres serwera odczytany z konfiguracji.
     *
     * @param cert, Certyfikat którego status będzie odczytywany.
     * @return Adres serwera otrzymany z konfiguracji. Jeśli konfiguracja nie
     * zwróci adresu serwera funkcja zwraca wartość null.
     * @throws PropertiesUtilException Błąd podczas odczytywania adresu OCSP z konfiguracji.
     */
    private URL getOcspUrlFromConfig(final iaik.x509.X509Certificate cert) throws PropertiesUtilException,
            MalformedURLException {
        // The property key is built from a fixed base name and the fingerprint of the
        // certificate's issuer, so each issuing CA can map to its own responder list. An unset key
        // reads as an empty string, which parses to an empty set and makes this method return
        // null.
        String property = PropertiesUtil.getPropertyKeyForCertByIssuerFingerPrint(
                "pl.pelritec.procertum.ocsp.url.forCertsIssuedBy", cert);
        String configuredUrls = CommonProperties.getInstance().getProperty(property, "");
        Set<URL> urls = PropertiesUtil.parseUrls(configuredUrls);
        if (urls.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Nie ustawiono żadnego adresu OCSP w konfiguracji (cert: "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; property: " + property + ")");
            }
            return null;
        } else {
            // When several URLs are configured only one is used, the first in the set's iteration
            // order; the others are not tried if it fails.
            URL OCSPURL = urls.iterator().next();
            if (log.isDebugEnabled()) {
                log.debug("Do dalszej weryfikacji przyjęto pierwszy adres OCSP odczytany z konfiguracji (url: "
                        + OCSPURL.toString() + "; cert: "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + "; property: " + property + ")");
            }
            return OCSPURL;
        }
    }

    /**
     * Fetches the response through OcspClient, which is given the issuer and target certificate
     * rather than the locally built OCSPRequest. When the response-dump directory property holds a
     * non-blank value, the DER response is also written there under the current time in
     * milliseconds plus ".ocsp", for example "12345.ocsp". Any failure while saving is logged at
     * debug level only, so dumping never changes the returned response or the outcome of the
     * check.
     */
    private OCSPResponse fetchOcspResponse(OcspClient ocspClient, final iaik.x509.X509Certificate iaikIssuer,
            final iaik.x509.X509Certificate iaikCert) throws IOException, OCSPException {
        OCSPResponse ocspResp = ocspClient.getOcspResponse(iaikIssuer, iaikCert);
        String ocspSaveDirConfig = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir").trim();
        if (false == ocspSaveDirConfig.equals("")) {
            try {
                String fName = FilenameUtils.concat(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.ocsp.downloadedOCPSRespDir"),
                        System.currentTimeMillis() + ".ocsp");
                if (log.isDebugEnabled()) {
                    log.debug("Zapisywanie odpowiedzi OCSP do pliku: {}", fName);
                }
                FileUtils.writeByteArrayToFile(new File(fName), ocspResp.getEncoded());
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Błąd zapisu odpowiedzi OCSP do pliku na potrzeby logowania", e);
                }
            }
        }
        return ocspResp;
    }

    /**
     * Sprawdza status certyfikatu na serwerze OCSP.
     *
     * @param cert, Certyfikat, którego status będzie sprawdzony.
     * @param serverUrl, Adres URL serwera OCSP. Jeśli adres nie zostanie podany
     * zostanie odczytany z certyfikatu, a jeśli i tam nie będzie go zostanie
     * użyta adres ustawiony w konfiguracji.
     * @return Zwraca informację o statusie certyfikatu wg. serwera OCSP:
     * <ul>
     * <li>CertStatus.GOOD - certyfikat poprawny,</li>
     * <li>CertStatus.REVOKED - certyfikat został odwołany,</li>
     * <li>CertStatus.UNKNOWN - serwer nie ma informacji o certyfikacie.</li>
     * </ul>
     * @throws UnknownHostException W przypadku nie poprawnych ustawień proxy.
     */
    private CertStatus checkStatus(final iaik.x509.X509Certificate cert, URL serverUrl, Date checkDate) throws UnknownHostException,
            IOException, PKIException {
        // Fills the verifyStatus slots: no output stream and a null check date, so times are
        // checked against now. checkDate is used as both the caution start and the
        // DefaultPathValidator end date.
        return verifyStatus(cert, serverUrl, null, null, checkDate, new DefaultPathValidator(checkDate));
    }

    /**
     * Core of every live check: it finds the responder URL, finds the issuer, builds the request,
     * and fetches and evaluates the response. Only then does it copy the raw response into
     * ocspOutStream when one is given. Checked library exceptions from the request and evaluation
     * steps are logged and wrapped in UniOCSPException. PKIException and IOException from those
     * steps propagate unchanged.
     */
    private CertStatus verifyStatus(final iaik.x509.X509Certificate cert, URL serverUrl,
            OutputStream ocspOutStream, Date checkDate, final Date startValidationDate,
            final PathValidatorBase certPathValidator)
            throws UnknownHostException, IOException, PKIException {
        log.info("Weryfikacja statusu certyfikatu na OCSP (cert: "
                + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        // The URL sources are tried in order: argument, then certificate, then configuration. Only
        // when all three yield nothing does the call fail with UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND.
        // Configuration read or parse errors map to UNI_OCSP_URL_CONFIG_ERROR.
        if (null == serverUrl) {
            serverUrl = getOcspUrlFromCert(cert);
            if (null == serverUrl) {
                log.info("W certyfikacie nie znaleziono adresu serwera OCSP. (cert: "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                try {
                    serverUrl = getOcspUrlFromConfig(cert);
                    if (null == serverUrl) {
                        log.info("W konfiguracji nie znaleziono adresu serwera OCSP. (cert: "
                                + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                        throw new UniOCSPException(PKIErrorCode.UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND,
                                CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                    }
                } catch (PropertiesUtilException ex) {
                    log.error("Błąd podczas odczytywania z konfiguracji adresu OCSP", ex);
                    throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_URL_CONFIG_ERROR,
                            CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                } catch (MalformedURLException ex) {
                    log.error("Błąd podczas odczytywania z konfiguracji adresu OCSP", ex);
                    throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_URL_CONFIG_ERROR,
                            CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Użycie serwera OCSP: '" + serverUrl + "'");
        }
        // Both the connect and the socket read timeout are fixed at 10000 ms, so an unresponsive
        // responder fails after about ten seconds per phase instead of blocking indefinitely.
        final int connectTimeOutMillis = 10000;
        final int readTimeOutMillis = 10000;
        // The proxy comes from the standard JVM http.proxyHost and http.proxyPort properties;
        // whenever the host is set the port must hold an integer, because it is parsed with no
        // fallback. A missing or empty host means a direct connection.
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        HttpHost proxy = null;
        if (proxyHost != null && !proxyHost.equals("")) {
            proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
        }
        try {
            // The issuer comes from the certificate stores, not from the response; without it
            // neither the request's CertID nor the client call can be formed, and its absence ends
            // the check before any network traffic.
            java.security.cert.X509Certificate issuerCert = findIssuerCertificate(cert);
            OcspClient ocspClient = OcspClient.builder().setConnectTimeOutMillis(connectTimeOutMillis)
                    .setSocketTimeOutMillis(readTimeOutMillis)
                    .setProxy(proxy)
                    .build();
            // The request is built locally from the same issuer and certificate the client
            // receives. It is used afterwards to select the single response by its ReqCert and to
            // compare nonces.
            OCSPRequest ocspRequest = createOcspRequest(new iaik.x509.X509Certificate(issuerCert.getEncoded()), cert);
            OCSPResponse ocspResp = fetchOcspResponse(ocspClient, new iaik.x509.X509Certificate(issuerCert.getEncoded()), cert);
            CertStatus result = evaluateResponse(ocspRequest, ocspResp, cert, checkDate, certPathValidator,
                    startValidationDate);
            // Writing happens after evaluation, so a caller's stream receives bytes only for
            // responses that passed every check; on any exception it stays untouched.
            if (null != ocspOutStream) {
                ocspOutStream.write(ocspResp.getEncoded());
            }
            return result;
        } catch (NoSuchAlgorithmException ex) {
            log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        } catch (SignatureException ex) {
            log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        } catch (UnknownResponseException ex) {
            log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        } catch (OCSPException ex) {
            log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        } catch (CertificateException ex) {
            log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        } catch (KeyStoreException ex) {
            log.error("Błąd podczas weryfikacji certyfikatu w OCSP", ex);
            throw new UniOCSPException(ex);
        }
    }

    /**
     * Looks up the issuer in the global certificate stores. A PKIException from the lookup is
     * logged and treated like a missing issuer, so both cases end in
     * UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE. The returned value is never null.
     */
    private java.security.cert.X509Certificate findIssuerCertificate(final iaik.x509.X509Certificate cert)
            throws UniOCSPException {
        java.security.cert.X509Certificate issuerCert = null;
        UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
        if (log.isDebugEnabled()) {
            log.debug("Szukanie w magazynach wystawcy certyfikatu: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }
        try {
            issuerCert = certStoreManager.getIssuerCertificate(cert);
        } catch (PKIException ex) {
            log.error("", ex);
        }
        if (null == issuerCert) {
            throw new UniOCSPException(
                    PKIErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }
        return issuerCert;
    }

    /*
     * NOTE: The OCSP request is created without a nonce.
     */
    private OCSPRequest createOcspRequest(iaik.x509.X509Certificate issuerCertificate, iaik.x509.X509Certificate certToCheck) {
        // Builds a one-entry request whose CertID identifies the certificate through SHA-1 hashes
        // taken from the issuer, so the issuer must be the certificate that actually issued
        // certToCheck for the responder to recognise the entry. With no nonce added, checkNonce
        // has nothing to compare for requests built here. A missing SHA-1 implementation becomes
        // IllegalStateException, since no other algorithm is tried.
        log.debug("Creating OCSP Request");
        OCSPRequest ocspRequest = new OCSPRequest();
        try {
            // create certID
            CertID certID = new CertID(AlgorithmID.sha1, issuerCertificate, certToCheck);
            ReqCert reqCert = new ReqCert(0, certID); // 0 - certID type

            Request request = new Request(reqCert);
            ocspRequest.setRequestList(new Request[]{request});

            log.debug("Creating OCSP request: {}", request);

            return ocspRequest;
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("Required algorithm (SHA-1) not available.", ex);
        }
    }

    /**
     *
     * @param ocspRequest Żądanie wysłane do serwera.
     * @param ocspResp Odpowiedź od serwera.
     * @param cert Certyfikat sprawdzany.
     * @param checkDate Data, na którą sprawdzany jest status.
     * @param certPathValidator Walidator ścieżki certyfikatu podpisującego OCSP.
     * @param startValidationDate Początek okresu karencji.
     * @return Zwraca informację o statusie certyfikatu wg. serwera OCSP:
     * <ul>
     * <li>CertStatus.GOOD - certyfikat poprawny,</li>
     * <li>CertStatus.REVOKED - certyfikat został odwołany,</li>
     * <li>CertStatus.UNKNOWN - serwer nie ma informacji o certyfikacie.</li>
     * </ul>
     * @throws SignatureException Problem z weryfikacją podpisu odpowiedzi
     * serwera OCSP.
     * @throws NoSuchAlgorithmException Jeżeli używany w podpisaniu odpowiedzi
     * serwera OCSP algorytm jest nieobsługiwany.
     * @throws OCSPException błąd analizy odpowiedzi nadanej zza pomocy
     * modułu OCSP.
     * @throws IllegalArgumentException Jeżeli ocspRequest lub ocspResp
     * jest równy null.
     */
    private CertStatus evaluateResponse(OCSPRequest ocspRequest, OCSPResponse ocspResp,
            iaik.x509.X509Certificate cert, Date checkDate, PathValidatorBase certPathValidator, Date startValidationDate) throws SignatureException,
            NoSuchAlgorithmException, OCSPException, KeyStoreException,
            PKIException, CertificateException {
        // Maps the responseStatus: only 0 goes on to content checks, and each rejection status
        // turns into its own UniOCSPException code, so callers can tell a malformed request from a
        // busy or unauthorised responder. Null arguments raise IllegalArgumentException before any
        // status is read.
        if (log.isDebugEnabled()) {
            log.debug("Analizowanie odpowiedzi OCSP otrzymanej z serwera");
        }

        if (null == ocspRequest) {
            throw new IllegalArgumentException("Nie przekazano żądania OCSP do sprawdzenia");
        }

        if (null == ocspResp) {
            throw new IllegalArgumentException("Nie przekazano odpowiedzi OCSP do sprawdzenia");
        }

        if (0 == ocspResp.getResponseStatus()) { // successful
            log.debug("Otrzymano poprawną odpowiedź OCSP");
            // The cast assumes a successful response carries the basic response type, the only
            // type the later checks read.
            BasicOCSPResponse basic = (BasicOCSPResponse) ocspResp.getResponse();
            return verifyBasicResponse(basic, ocspRequest, cert, checkDate, certPathValidator, startValidationDate);
        } else if (1 == ocspResp.getResponseStatus()) { // malformedRequest
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_MALFORMED_REQ_STATUS);
        } else if (5 == ocspResp.getResponseStatus()) { // sigRequired
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_SIG_REQUIRED_STATUS);
        } else if (3 == ocspResp.getResponseStatus()) { // tryLater
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_TRY_LATER_STATUS);
        } else if (6 == ocspResp.getResponseStatus()) { // unauthorized
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_UNAUTHORIZED_STATUS);
        } else {
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_REQUEST_REJECTED_ERROR_STATUS);
        }
    }

    /**
     * Compares nonces only when the request carries one; a request without a nonce, as
     * createOcspRequest produces, makes this a no-op. If the request has a nonce and the response
     * has none, Arrays.equals with a null side returns false, so a missing response nonce is
     * reported as a mismatch.
     */
    private void checkNonce(BasicOCSPResponse basicOCSPResponse, OCSPRequest ocspRequest) throws UniOCSPException {
        if (null == ocspRequest) {
            throw new IllegalArgumentException("request is null");
        }

        if (null == basicOCSPResponse) {
            throw new IllegalArgumentException("basicOCSPResponse is null");
        }

        if (log.isDebugEnabled()) {
            log.debug("Sprawdzanie pola nonce");
        }

        byte[] requestNonce = null;
        byte[] responseNonce = null;
        try {
            if (ocspRequest.getNonce() != null) {
                // a nonce present in the request must be repeated in the response
                if (IAIK.version >= 3.16) {
                    requestNonce = ocspRequest.getNonce();
                } else {
                    requestNonce = ((OCTET_STRING) new ASN1(ocspRequest.getNonce()).toASN1Object()).getWholeValue();
                }
                responseNonce = basicOCSPResponse.getNonce();
            }
        } catch (Exception ex) {
            // Any failure while reading or decoding either nonce is reported as
            // UNI_OCSP_RESPONSE_CANNOT_READ_NONCE rather than as a mismatch.
            throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_CANNOT_READ_NONCE);
        }

        if (requestNonce != null) {
            if (false == Arrays.equals(requestNonce, responseNonce)) {
                throw new UniOCSPException(PKIErrorCode.UNI_OCSP_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT);
            }
        }

    }

    /**
     * Checks a decoded basic response and returns the status it states for cert at checkDate. The
     * steps run in a fixed order: nonce, signature, signer trust through the given validator,
     * selection of the single response, time checks, and finally the status itself. A response
     * that fails any earlier step never yields a status. A null ocspRequest marks the cached-data
     * path, where the single response is found by certificate and issuer instead of by ReqCert.
     */
    private CertStatus verifyBasicResponse(BasicOCSPResponse basicOCSPResponse, OCSPRequest ocspRequest, final iaik.x509.X509Certificate cert,
            Date checkDate, PathValidatorBase certPathValidator, Date startValidationDate) throws NoSuchAlgorithmException,
            PKIException, CertificateException {

        // Only live checks pass a request; cached responses have no request to compare a nonce
        // with.
        if (null != ocspRequest) {
            checkNonce(basicOCSPResponse, ocspRequest);
        }

        // Responses without embedded certificates end in the else branch with
        // UNI_OCSP_RESPONSE_WITHOUT_RESPONDER_CERTIFICATE, because the signature is verified only
        // against a certificate carried in the response itself.
        if (basicOCSPResponse.containsCertificates()) {
            iaik.x509.X509Certificate signVerifyCert = null;
            try {
                // verify returns the embedded certificate whose key checked the signature; its
                // three failure types all map to the same signature-verification code.
                signVerifyCert = basicOCSPResponse.verify();
                if (log.isDebugEnabled()) {
                    log.debug("Znaleziono certyfikat podpisujący odpowiedź OCSP "
                            + "w odpowiedzi: "
                            + CertificateInfoUtil.getSubjectAndSerialNumberString(signVerifyCert));
                }
            } catch (SignatureException ex) {
                throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
            } catch (InvalidKeyException ex) {
                throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
            } catch (OCSPException ex) {
                throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR);
            }

            // Throws if the signer's path cannot be built or the signer is not trusted for cert;
            // the validator subclass decides which certificates and revocation data are consulted.
            certPathValidator.validateCertificatePath(signVerifyCert, cert);

            iaik.x509.X509Certificate issuerCert = null;
            // The issuer is needed only when there is no request whose ReqCert could select the
            // single response.
            if (null == ocspRequest) {
                issuerCert = certPathValidator.findIssuerCertificate(cert);

                if (null == issuerCert) {
                    throw new UniOCSPException(PKIErrorCode.UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE,
                            CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                }
            }

            SingleResponse singleResp = null;
            try {
                // An OCSPException is only logged as a warning. The finally block then turns a
                // null result, whether it comes from that exception or from no matching entry,
                // into UNI_OCSP_RESPONSE_NOT_FOR_CERT. getOCSPStatusOnGivenData relies on this
                // code to skip to the next cached response.
                singleResp = findSingleResponse(basicOCSPResponse, ocspRequest,
                        cert, issuerCert);
            } catch (OCSPException e) {
                log.warn("Błąd podczas odczytywania odpowiedzi OCSP dla certyfikatu "
                        + "(cert: "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
                        + ")",
                        e);
            } finally {
                if (null == singleResp) {
                    log.debug("Nie odczytano statusu OCSP dla certyfikatu (cert: "
                            + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
                            + ")");
                    throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT,
                            CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                }
            }

            iaik.x509.ocsp.CertStatus certStatus = singleResp.getCertStatus();

            // A null checkDate means now; the same value serves both the time checks and the
            // revocation-time comparison below.
            if (null == checkDate) {
                checkDate = new Date();
            }

            // Runs only after the signer is trusted, so time errors are reported only for
            // responses whose signature and signer already passed.
            checkResponseTimes(cert, checkDate, startValidationDate, basicOCSPResponse.getProducedAt(),
                    singleResp.getThisUpdate(), singleResp.getNextUpdate());

            // Status values follow the OCSP CertStatus choice: 0 good, 1 revoked, anything else
            // unknown. A revocation strictly later than checkDate still counts as GOOD. Revoked at
            // 12:00 and checked for 11:00 gives GOOD, while checked for exactly 12:00 gives
            // REVOKED because after is strict.
            if (certStatus.getCertStatus() == 0) { // good
                log.info("Weryfikowany certyfikat jest ważny (cert: "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
                        + ")");
                return CertStatus.GOOD;
            } else if (certStatus.getCertStatus() == 1) { // revoked
                if (certStatus.getRevokedInfo().getRevocationTime()
                        .after(checkDate)) {
                    log.info("Sprawdzany certyfikat jest odwołany po dacie na którą jest sprawdzany");
                    return CertStatus.GOOD;
                } else {
                    return CertStatus.REVOKED;
                }
            } else {
                return CertStatus.UNKNOWN;
            }
        } else {
            log.error("Odpowiedź serwera nie zawiera certyfikatu podpisującego żądanie (serwera OCSP). Biblioteka nie obsługuje takich odpowiedzi");
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_WITHOUT_RESPONDER_CERTIFICATE);
        }
    }

    /**
     * Rejects responses whose times do not fit the check. With the default limits of 60000 ms
     * each, a thisUpdate of 10:00:00 is accepted for a checkDate up to 10:02:00 and fails at
     * 10:02:01. A nextUpdate earlier than checkDate also fails, and so does a thisUpdate more than
     * 60 s ahead of the local clock, whatever checkDate is. Staleness is measured against
     * checkDate and the future test against now, so a past checkDate passes staleness when
     * thisUpdate lies near or after it.
     */
    private void checkResponseTimes(final iaik.x509.X509Certificate cert, Date checkDate, Date startValidationDate, Date producedAt,
            final Date thisUpdate, final Date nextUpdate) throws UniOCSPException {
        final Date now = new Date();

        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }

        if (null == checkDate) {
            checkDate = now;
        }

        // producedAt must be strictly after startValidationDate: equal instants fail with
        // UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD, and a null start skips the test.
        if (null != startValidationDate && false == producedAt.after(startValidationDate)) {
            throw new UniOCSPException(
                    PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD,
                    producedAt.toString(),
                    startValidationDate.toString(),
                    CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }

        try {
            // The checked certificate itself, not the signer, must have been inside its validity
            // period when the response was produced; the two failure directions map to separate
            // codes.
            cert.checkValidity(producedAt);
            if (log.isDebugEnabled()) {
                log.debug("Odpowiedź OCSP została utworzona (producedAt) w czasie ważności certyfikatu");
            }
        } catch (CertificateExpiredException ex) {
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        } catch (CertificateNotYetValidException ex) {
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
        }

        Calendar later = Calendar.getInstance();
        later.setTime(thisUpdate);
        // The allowance is the validity window plus the clock tolerance, 120000 ms with the
        // defaults, counted from thisUpdate.
        later.add(Calendar.MILLISECOND, thisUpdateValidityMillis + clockDiffLimitMillis);
        if (checkDate.after(later.getTime())) {
            if (log.isDebugEnabled()) {
                log.debug("Przeterminowana odpowiedź OCSP (czas z thisUpdate zbyt odległy)");
            }
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT,
                thisUpdate.toString(), checkDate.toString());
        }

        // nextUpdate is optional in OCSP responses; when it is absent, the thisUpdate window above
        // is the only bound on staleness.
        if (nextUpdate != null && checkDate.after(nextUpdate)) {
            if (log.isDebugEnabled()) {
                log.debug("Przeterminowana odpowiedź OCSP (czas z nextUpdate minął)");
            }
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_NEXT_UPDATE_PASSED,
                    nextUpdate.toString(), checkDate.toString());
        }

        Calendar sooner = Calendar.getInstance();
        sooner.setTime(now);
        // The future test uses the clock tolerance alone: with now at 10:00:00 and the default
        // 60000 ms, a thisUpdate of 10:01:00 passes and 10:01:01 fails.
        sooner.add(Calendar.MILLISECOND, clockDiffLimitMillis);
        if (null != thisUpdate && sooner.getTime().before(thisUpdate)) {
            if (log.isDebugEnabled()) {
                log.debug("Czas na jaki podano status w odpowiedzi OCSP jest późniejszy niż czas lokalny ");
            }
            throw new UniOCSPException(PKIErrorCode.UNI_OCSP_THIS_UPDATE_FUTURE,
                thisUpdate.toString(), checkDate.toString());
        }
    }

    /**
     * Selects the entry of a basic response that answers for the certificate. With a request it
     * uses the ReqCert of the first request entry only, matching the one-entry requests built
     * here; an empty request list raises IllegalArgumentException. Without a request it matches by
     * certificate and issuer, with null as the third argument. No matching entry returns null
     * rather than throwing.
     */
    private SingleResponse findSingleResponse(BasicOCSPResponse basicOCSPResponse,
            OCSPRequest ocspRequest, final iaik.x509.X509Certificate cert, final iaik.x509.X509Certificate issuerCert)
            throws OCSPException {
        if (null == basicOCSPResponse) {
            throw new IllegalArgumentException("basicOCSPResponse is null");
        }
        SingleResponse singleResponse = null;
        if (ocspRequest != null) {
            ReqCert reqCert = null;
            final Request[] requestList = ocspRequest.getRequestList();
            if (requestList.length > 0) {
                reqCert = requestList[0].getReqCert();
            }
            if (null == reqCert) {
                throw new IllegalArgumentException("request without ReqCert");
            }
            singleResponse = basicOCSPResponse.getSingleResponse(reqCert);
        } else {
            if (null != cert && null != issuerCert) {
                singleResponse = basicOCSPResponse.getSingleResponse(cert, issuerCert, null);
            } else {
                throw new IllegalArgumentException(
                        "If request is null, cert and issuerCert must not be null");
            }
        }
        return singleResponse;
    }

    /**
     * Live check that also copies the raw response to ocspOutStream on success. checkDate is
     * passed in the startValidationDate slot and as the validator's end date, while the
     * verifyStatus check date stays null. The response times are therefore compared with the
     * current time.
     */
    @Override
    public CertStatus getOCSPStatus(final X509Certificate cert, Date checkDate, OutputStream ocspOutStream) throws CertificateException,
            UnknownHostException, IOException, UniOCSPException, PKIException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        return verifyStatus(new iaik.x509.X509Certificate(cert.getEncoded()), null, ocspOutStream, null, checkDate,
                new DefaultPathValidator(checkDate));
    }

    /**
     * Live check with separate dates. checkDate is the moment the status and response times are
     * judged for. startValidationDate is the caution start that producedAt must follow, and it
     * also becomes the end date of the default validator's constraints.
     */
    @Override
    public CertStatus getOCSPStatus(final X509Certificate cert, Date checkDate, Date startValidationDate,
            OutputStream ocspOutStream) throws CertificateException,
            UnknownHostException, IOException, UniOCSPException,
            PKIException {
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        return verifyStatus(
                new iaik.x509.X509Certificate(cert.getEncoded()),
                null,
                ocspOutStream,
                checkDate,
                startValidationDate,
                new DefaultPathValidator(startValidationDate));
    }

    /**
     * Evaluates only responses the caller supplies, with no network access; certs and
     * ocspResponses are parallel lists, so the collection at a certificate's index belongs to it.
     * Responses are tried in order: UNKNOWN results and responses about other certificates are
     * skipped, and the first GOOD or REVOKED result is returned. Any other UniOCSPException aborts
     * the loop, and if every response is skipped the result is null. For example, [unknown, other
     * certificate, good] yields GOOD after two skips.
     */
    @Override
    public CertStatus getOCSPStatusOnGivenData(final X509Certificate cert, Date validationDate,
            Date extValidationDate, Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caRevReq,
            List<X509Certificate> certs, List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses)
            throws CertificateException, NoSuchAlgorithmException, PKIException {
        // extValidationDate becomes the constraints' start date and cautionDate their end date;
        // CompleteDataValidator builds paths only from the supplied certificates.
        ValidationConstraints constraints = new ValidationConstraints(endCertRevReq, caRevReq, extValidationDate, cautionDate);
        ValidationData valData = new ValidationData();
        valData.certificates = certs;
        valData.crls = crls;
        valData.ocspResponses = ocspResponses;
        CompleteDataValidator pathValidator = new CompleteDataValidator(constraints, valData);
        final iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
        // The lookup relies on Certificate.equals, which compares encodings, so the IAIK copy
        // finds the caller's JDK instance in certs.
        final Collection<byte[]> responses = findCachedOcspResponses(iaikCert, certs, ocspResponses);
        if (null == responses || responses.isEmpty()) {
            if (log.isDebugEnabled()) {
                log.debug("Brak odpowiedzi OCSP dla certyfikatu "
                        + "(cert: "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
            }
            throw new IllegalArgumentException("Brak odpowiedzi OCSP dla certyfikatu "
                    + "(cert: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
        }

        CertStatus result = null;
        for (byte[] resp : responses) {
            BasicOCSPResponse basicResp = null;
            try {
                // One undecodable response aborts the whole call with CODING_ERROR instead of
                // being skipped like a response for another certificate.
                basicResp = new BasicOCSPResponse(resp);
            } catch (CodingException ex) {
                log.error("Błąd dekodowania odpowiedzi OCSP (BasicOCSPResponse)", ex);
                throw new UniOCSPException(PKIErrorCode.CODING_ERROR,
                        BasicOCSPResponse.class.getSimpleName());
            }
            CertStatus partResult;
            try {
                // validationDate is the check date and cautionDate the caution start for the time
                // checks of each cached response.
                partResult = verifyBasicResponse(basicResp, null, iaikCert, validationDate, pathValidator, cautionDate);
                if (CertStatus.UNKNOWN == partResult) {
                    continue; // sprawdzamy kolejną odpowiedź z listy
                } else {
                    result = partResult;
                    break; // wychodzimy z pętli - mamy ostateczny wynik
                }
            } catch (UniOCSPException ex) {
                if (PKIErrorCode.UNI_OCSP_RESPONSE_NOT_FOR_CERT.equals(ex.getErrorCode())) {
                    continue; // sprawdzamy kolejna odpowiedź z listy
                } else {
                    log.error("Błąd podczas sprawdzania statusu certyfikatu na przekazanych odpowiedziach OCSP (cert: "
                            + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", ex);
                    throw ex;
                }
            }
        }
        // jeżeli żadna odpowiedź nie wyrażała statusu certyfikatu, zwracany jest null
        return result;
    }

    /**
     * Return collection of raw OCSP responses form specified list
     *
     * @param cert
     * @param certs
     * @param ocspResponses
     * @return collection of raw OCSP responses specified for given certificate
     * or return null if given certificate is not on the given list
     */
    private Collection<byte[]> findCachedOcspResponses(final iaik.x509.X509Certificate cert,
            List<X509Certificate> certs, List<Collection<byte[]>> ocspResponses) {
        Collection<byte[]> result = null;
        if (certs.contains(cert)) {
            result = ocspResponses.get(certs.indexOf(cert));
        }
        return result;
    }

    @Override
    public CertStatus getOCSPStatusExt(final X509Certificate cert, Date checkDate,
            Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caRevReq,
            List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals)
            throws CertificateException, NoSuchAlgorithmException, PKIException,
            UnknownHostException, IOException {
        // The three lists must be either all absent, giving a plain live check, or all present; a
        // mixed combination is rejected before any work is done.
        if (null == certVals) {
            if (null != crlVals || null != ocspVals) {
                throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
            }
        } else {
            if (null == crlVals || null == ocspVals) {
                throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
            }
        }

        // checkDate serves as the constraints' start date and cautionDate as their end date.
        // TrustedPathValidator verifies the signer's path against the three lists.
        ValidationConstraints constraints = new ValidationConstraints(endCertRevReq, caRevReq, checkDate, cautionDate);
        ValidationData valData = new ValidationData();
        valData.certificates = certVals;
        valData.crls = crlVals;
        valData.ocspResponses = ocspVals;
        TrustedPathValidator certPathValidator = new TrustedPathValidator(constraints, valData);

        iaik.x509.X509Certificate iaikCert = new iaik.x509.X509Certificate(cert.getEncoded());
        // Collects the raw response bytes that verifyStatus writes after a successful evaluation,
        // so they can be stored with the validation data.
        ByteArrayOutputStream ocspOutStream = new ByteArrayOutputStream();
        CertStatus status = verifyStatus(iaikCert, null, ocspOutStream, checkDate, cautionDate, certPathValidator);

        // After a successful check the fetched response is recorded in the caller's lists, which
        // must therefore be modifiable. A new certificate is appended to certVals with an empty
        // CRL collection and a one-element response collection, keeping the three lists
        // index-aligned. A known certificate gets the response added to its existing collection.
        // If verifyStatus throws, nothing is appended.
        if (null != certVals) {
            if (false == certVals.contains(cert)) {
                certVals.add(cert);
                crlVals.add(new ArrayList<X509CRL>());
                Collection<byte[]> ocspResps = new ArrayList<byte[]>();
                ocspResps.add(ocspOutStream.toByteArray());
                ocspVals.add(ocspResps);
            } else {
                ocspVals.get(certVals.indexOf(cert)).add(ocspOutStream.toByteArray());
            }
        }

        return status;
    }

    /**
     * Strategy for deciding whether the certificate that signed an OCSP response is acceptable.
     * Subclasses choose where issuers and certification paths come from and how much of the
     * signer's path is verified, while the shared helpers below compare paths and apply the trust
     * rules. constraints and validationData are set once in the constructor; validationData may be
     * null for subclasses that keep their own data.
     */
    private static abstract class PathValidatorBase {

        protected ValidationData validationData;
        protected ValidationConstraints constraints;

        public PathValidatorBase(ValidationConstraints constraints, ValidationData data) {
            this.constraints = constraints;
            this.validationData = data;
        }

        abstract iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate cert);

        abstract CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert) throws UniOCSPException, CertificateException, PKIException;

        abstract void validateCertificatePath(iaik.x509.X509Certificate cert, iaik.x509.X509Certificate certToCheck)
                throws UniOCSPException, PKIException, CertificateException;

        /**
         * Both paths must be complete. The roots are compared with equals, so two chains that end
         * in the same root match even through different intermediates.
         */
        protected boolean rootsMatch(final CertificationPath certPath1, final CertificationPath certPath2) {
            if (null == certPath1 || null == certPath2) {
                throw new IllegalArgumentException("cerPath1 or certPath2 is null");
            }

            if (false == certPath1.isComplete() || false == certPath2.isComplete()) {
                throw new IllegalArgumentException("certPath1 or certPath2 is not complete");
            }

            X509Certificate ocspRoot = certPath1.getRootCertificate();
            X509Certificate cerRoot = certPath2.getRootCertificate();
            boolean result = ocspRoot.equals(cerRoot);
            return result;
        }

        /**
         * For a path with two or more entries this returns the entry at index 1, which is the
         * target's issuer when the path lists the target first. For a one-entry path, such as a
         * lone self-signed root, it returns that entry itself. Null and incomplete paths are
         * rejected.
         */
        protected static X509Certificate getSignerCertificate(final CertificationPath certPath) {
            if (certPath == null) {
                throw new IllegalArgumentException("'certPath' can't be null");
            }
            if (false == certPath.isComplete()) {
                throw new IllegalArgumentException("'certPath' can't be incomplete");
            }
            X509Certificate result = null;
            Vector certPathCerts = certPath.getPath();
            if (certPathCerts.size() > 1) {
                result = (X509Certificate) certPathCerts.get(1);
            } else {
                result = (X509Certificate) certPathCerts.get(0);
            }
            return result;
        }

        /**
         * Returns true only when the signer equals the issuer entry of the verified path, so a
         * signer without OCSP usage is accepted only when that issuer signed the response itself.
         */
        protected boolean isConfiguredTrustedResponder(X509Certificate ocspSignerCert, CertificationPath verifiedCertPath) {
            if (ocspSignerCert == null) {
                throw new IllegalArgumentException("'ocspSignerCert' can't be null");
            }
            if (verifiedCertPath == null) {
                throw new IllegalArgumentException("'verifiedCertPath' can't be null");
            }

            log.debug(
                    "Sprawdzanie czy odp. OCSP jest podpisana przez wystawcę certyfikatu weryfikowanego "
                    + "(ocspSignerCert: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert)
                    + "; verifiedCert: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate()) + ")"
            );

            boolean issuerAndSignerMatch = ocspSignerCert.equals(getSignerCertificate(verifiedCertPath));
            if (log.isDebugEnabled()) {
                if (issuerAndSignerMatch) {
                    log.debug("Odp. OCSP podpisana przez wystawcę certyfikatu weryfikowanego");
                } else {
                    log.debug("Odp. OCSP nie jest podpisana przez wystawcę certyfikatu weryfikowanego");
                }
            }
            return issuerAndSignerMatch;
        }

        /**
         * True when both paths have the same issuer entry, so the responder certificate and the
         * verified certificate come from the same CA; null or incomplete paths are rejected inside
         * getSignerCertificate.
         */
        protected boolean issuersMatch(final CertificationPath certPath1, final CertificationPath certPath2) {
            X509Certificate ocspIssuer = getSignerCertificate(certPath1);
            X509Certificate signerIssuer = getSignerCertificate(certPath2);
            final boolean result = ocspIssuer.equals(signerIssuer);
            if (result) {
                log.debug("Certyfikaty końcowe mają tych samych wystawców");
            } else {
                log.debug("Certyfikaty końcowe mają różnych wystawców");
            }
            return result;
        }

        /**
         * Sprawdza czy certyfikat podpisujący OCSP jest zaufany. Certyfikat
         * z rozszerzeniem OCSP uznaje się za zaufany, jeżeli ścieżki
         * certyfikacji obu certyfikatów mają tych samych wystawców, jeżeli
         * (przy włączonej opcji w konfiguracji) mają ten sam certyfikat
         * główny albo jeżeli jest on skonfigurowanym zaufanym podpisującym
         * OCSP dla danego wystawcy. Pozostałe certyfikaty uznaje się za zaufane,
         * jeżeli są wystawcą certyfikatu weryfikowanego.
         *
         * @param signerCertPath
         * @param verifiedCertPath
         * @return
         * @throws CertificateException
         * @throws PKIException
         */
        protected boolean isTrustedSigner(final CertificationPath signerCertPath, final CertificationPath verifiedCertPath)
                throws CertificateException, PKIException {
            log.debug("Sprawdzanie czy certyfikat podpisujący OCSP jest zaufany");

            boolean result = false;
            // The signer is the target of its own path, converted to IAIK form before the OCSP
            // usage test reads it.
            iaik.x509.X509Certificate signerCert = CertificateUtils.convert((X509Certificate) signerCertPath.getTargetCertificate());
            // A signer marked for OCSP use is trusted if any of these holds: it shares an issuer
            // with the verified certificate, or it shares a root when
            // pl.pelritec.procertum.ocsp.trustIfRootEquals is true, or it is listed as a trusted
            // responder for that issuer. Any other signer must be the verified certificate's
            // issuer itself.
            if (CertificateUsage.isOCSP(signerCert)) {
                result = issuersMatch(signerCertPath, verifiedCertPath);
                // The root-match fallback stays off unless the property reads as true.
                // BooleanUtils.toBoolean also accepts values such as "yes" and "on", and the
                // default "false" keeps the fallback disabled.
                if (false == result && BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty(
                        "pl.pelritec.procertum.ocsp.trustIfRootEquals", "false"))) {
                    result = rootsMatch(signerCertPath, verifiedCertPath);
                }
                if (false == result) {
                    result = isTrustedResponderConfigured(signerCert, verifiedCertPath);
                }
            } else {
                result = isConfiguredTrustedResponder((X509Certificate) signerCert, verifiedCertPath);
            }

            if (result) {
                log.debug("Certyfikat podpisujący OCSP jest zaufany");
            } else {
                log.debug("Certyfikat podpisujący OCSP nie jest zaufany");
            }

            return result;
        }

        /**
         * Accepts the signer only if the configuration lists its SHA-1 fingerprint for the issuer
         * of the verified certificate and the certificate stores also contain the signer. The
         * property key is built from a fixed base name plus that issuer's fingerprint, and a blank
         * or unset value gives false. Null arguments raise NullPointerException; a null, empty or
         * incomplete path raises IllegalArgumentException.
         */
        protected boolean isTrustedResponderConfigured(final iaik.x509.X509Certificate ocspSignerCert, final CertificationPath verifiedCertPath)
                throws UniOCSPException {
            if (log.isDebugEnabled()) {
                log.debug("Sprawdzanie czy podpisujacy OCSP jest skonfigurowany jako zaufany");
            }

            boolean result = false;

            if (ocspSignerCert == null) {
                throw new NullPointerException("'ocspSignerCert' can't be null");
            }
            if (verifiedCertPath == null) {
                throw new NullPointerException("'verifiedCertPath' can't be null");
            }
            if (verifiedCertPath.getPath() == null) {
                throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
            }
            if (verifiedCertPath.getPath().isEmpty()) {
                throw new IllegalArgumentException("'verifiedCertPath' can't be empty");
            }
            if (false == verifiedCertPath.isComplete()) {
                throw new IllegalArgumentException("'verifiedCertPath' must be complete");
            }

            try {
                // verifiedCert holds the issuer entry of the verified path, not the verified
                // certificate itself, so the trusted-responder lookup is keyed per issuing CA.
                iaik.x509.X509Certificate verifiedCert = CertificateUtils.convert(getSignerCertificate(verifiedCertPath));

                String issuerCertFpSha1;
                String ocspFpSha1;
                try {
                    issuerCertFpSha1 = fingerprint(verifiedCert, "SHA-1");
                    ocspFpSha1 = fingerprint(ocspSignerCert, "SHA-1");
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                // These fingerprints, and those of every certificate in the path below, are
                // written to standard output whatever the logger configuration. Fingerprint
                // failures are rethrown as unchecked exceptions.
                System.out.println("IssuerCert SHA1 fingerprint: " + issuerCertFpSha1);
                System.out.println("OcspSIgnerCert SHA1 fingerprint: " + ocspFpSha1);
                for (X509Certificate x509Certificate : verifiedCertPath.getPath()) {
                    String fpSha1;
                    try {
                        fpSha1 = fingerprint(x509Certificate, "SHA-1");
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    System.out.println("SHA1 fingerprint: " + fpSha1 + " for cert : " + ((X509Certificate) x509Certificate).getSubjectX500Principal());
                }

                String propIssuerFpKey = PropertiesUtil.getPropertyKeyForCertByFingerPrint(
                        "pl.pelritec.procertum.ocsp.trustedResponder.forCertsIssuedBy", verifiedCert);
                String otherTrusted = CommonProperties.getInstance().getProperty(propIssuerFpKey, "");
                if (log.isDebugEnabled()) {
                    log.debug("Odczytano property " + propIssuerFpKey + " = " + otherTrusted);
                }
                if (StringUtils.isNotBlank(otherTrusted)) {
                    try {
                        // Each configured value is parsed as a SHA-1 fingerprint and compared byte
                        // by byte with IAIK's SHA fingerprint of the signer. The first match whose
                        // certificate is also found in the stores ends the loop with true. Parse
                        // or store errors become UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR naming
                        // the property key.
                        for (Object trustedFp : PropertiesUtil.parseSha1(otherTrusted)) {
                            if (Arrays.equals((byte[]) trustedFp, ocspSignerCert.getFingerprintSHA())) {
                                if (UniCertificateStoreManagerFactory.getInstance().findCertificate(ocspSignerCert)) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                    } catch (PropertiesUtilException ex) {
                        log.error("Błąd podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", ex);
                        throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, propIssuerFpKey);
                    } catch (PKIException ex) {
                        log.error("Błąd podczas odczytywania konfiguracji zaufanego ceryfikatu OCSP", ex);
                        throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR, propIssuerFpKey);
                    }
                }
            } catch (CertificateException ex) {
                // A failure converting the issuer certificate is wrapped without a specific error
                // code.
                throw new UniOCSPException(ex);
            }

            if (result) {
                log.debug("Certyfikat podpisujący OCSP jest skonfigurowany jako zaufany"
                        + " (podpisujący OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert)
                        + "; cert weryfikowany: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate())
                        + ")"
                );
            } else {
                log.debug("Certyfikat podpisujący OCSP NIE jest skonfigurowany jako zaufany"
                        + " (podpisujący OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(ocspSignerCert)
                        + "; cert weryfikowany: " + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate())
                        + ")"
                );
            }
            return result;
        }

    }

    /**
     * Validator for live checks: issuers and paths come from the global certificate stores, and
     * the signer's own revocation status is not checked. Its dated constructor fixes both
     * revocation requirements to noCheck, leaves the start date null, uses the given date as end
     * date and attaches no validation data.
     */
    private static class DefaultPathValidator extends PathValidatorBase {

        public DefaultPathValidator(Date checkDate) {
            this(new ValidationConstraints(endCertRevReq, caRevReq, null, checkDate), null);
        }

        public DefaultPathValidator(ValidationConstraints constraints, ValidationData data) {
            super(constraints, data);
            if (null == constraints) {
                throw new IllegalArgumentException("validationConstraints is null");
            }
        }

        /**
         * Returns null instead of throwing when the stores cannot produce or re-encode the issuer;
         * verifyBasicResponse turns that null into the issuer-not-found error.
         */
        @Override
        iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate cert) {
            iaik.x509.X509Certificate issuerCert = null;
            try {
                UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
                X509Certificate signerIssuer = certStoreManager.getIssuerCertificate(cert);
                issuerCert = new iaik.x509.X509Certificate(signerIssuer.getEncoded());
            } catch (CertificateEncodingException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (CertificateException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (UniCertificateStoreManagerException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (PKIException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            }
            return issuerCert;
        }

        /**
         * Builds the path from the global stores and passes its certificates to
         * checkUnsupportedCriticalExtensions. A PKIException from either step is logged and
         * rethrown as UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH with the original as cause.
         */
        @Override
        CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert)
                throws CertificateException, PKIException {
            if (null == cert) {
                throw new IllegalArgumentException("cert is null");
            }
            try {
                CertificationPath certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
                CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certPath.getPath());
                return certPath;
            } catch (PKIException ex) {
                log.error("Nie można zbudować ścieżki dla certyfikatu {}",
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert), ex);
                throw new UniOCSPException(ex, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }

        /**
         * Signer validity is tested against the current time through checkValidity(), not against
         * any constraint date. Expired and not-yet-valid signers get distinct codes. Both paths
         * are then built from the stores and isTrustedSigner decides, and an untrusted signer
         * raises UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED naming both certificates.
         */
        @Override
        void validateCertificatePath(final iaik.x509.X509Certificate signerCert, final iaik.x509.X509Certificate certToCheck)
                throws PKIException, CertificateException {
            // najpierw sprawdzenie ważności certyfikatu serwera OCSP,
            // żeby wiedzieć co dokładnie było nie tak
            try {
                signerCert.checkValidity();
            } catch (CertificateNotYetValidException e) {
                String certInfo = CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert);
                if (log.isDebugEnabled()) {
                    log.debug("Certyfikat serwera OCSP nie jest jeszcze ważny (cert: "
                            + certInfo + ")");
                }
                throw new PKIException(PKIErrorCode.CERTIFICATE_NOT_YET_VALID, certInfo);
            } catch (CertificateExpiredException e) {
                String certInfo = CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert);
                if (log.isDebugEnabled()) {
                    log.debug("Certyfikat serwera OCSP jest przeterminowany (cert: "
                            + certInfo + ")");
                }
                throw new PKIException(PKIErrorCode.CERTIFICATE_EXPIRED, certInfo);
            }

            log.debug(
                    "Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            CertificationPath signerPath = buildCertificationPath(signerCert);
            log.debug(
                    "Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu podpisującego OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            CertificationPath verifiedCertPath = buildCertificationPath(certToCheck);
            log.debug(
                    "Poprawnie zbudowano pełną ścieżkę certyfikacji dla weryfikowanego certyfikatu: " + CertificateInfoUtil.getSubjectAndSerialNumberString(certToCheck));

            if (false == isTrustedSigner(signerPath, verifiedCertPath)) {
                String signerCertStr = CertificateInfoUtil.getSubjectAndSerialNumberString(signerPath.getTargetCertificate());
                String verifiedCertStr = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCertPath.getTargetCertificate());
                log.error("Certyfikat podpisujący odpowiedź OCSP nie jest zaufany (cert ocsp: "
                        + signerCertStr
                        + "; cert weryfikowany: " + verifiedCertStr + ")");
                throw new UniOCSPException(
                        PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED,
                        signerCertStr,
                        verifiedCertStr);
            }
        }
    }

    /**
     * Groups the same time checks as checkResponseTimes into separate steps. checkTimes defaults a
     * null checkDate to now and then runs, in order, the producedAt validity test, the thisUpdate
     * staleness test, the nextUpdate test and the future test. The caution-period test is a
     * separate method that callers must invoke themselves.
     */
    private static class ResponseTimeValidator {

        public void checkTimes(final iaik.x509.X509Certificate cert,
                Date checkDate, Date startValidationDate, Date producedAt, final Date thisUpdate,
                final Date nextUpdate) throws UniOCSPException {
            final Date now = new Date();
            if (null == cert) {
                throw new IllegalArgumentException("cert is null");
            }
            if (null == checkDate) {
                checkDate = now;
            }
            checkProducedAt(cert, producedAt);
            checkThisUpdate(thisUpdate, checkDate);
            checkNextUpdate(nextUpdate, checkDate);
            checkThisUpdateFuture(thisUpdate, now, checkDate);
        }

        /**
         * producedAt must be strictly after cautionTime; a null cautionTime skips the test.
         */
        protected void checkProducedAtBeforeCaution(Date cautionTime, Date producedAt, final X509Certificate cert) throws UniOCSPException {
            if (null != cautionTime && false == producedAt.after(cautionTime)) {
                throw new UniOCSPException(
                        PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD,
                        producedAt.toString(),
                        cautionTime.toString(),
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }

        protected void checkProducedAt(final iaik.x509.X509Certificate cert, Date producedAt) throws UniOCSPException {
            try {
                cert.checkValidity(producedAt);
                if (log.isDebugEnabled()) {
                    log.debug("Odpowiedź OCSP została utworzona (producedAt) w czasie ważności certyfikatu");
                }
            } catch (CertificateExpiredException ex) {
                throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            } catch (CertificateNotYetValidException ex) {
                throw new UniOCSPException(PKIErrorCode.UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }

        /**
         * Same window as checkResponseTimes, counted from thisUpdate: validity plus clock
         * tolerance, 120000 ms with the defaults. thisUpdate must be non-null, since
         * Calendar.setTime rejects null.
         */
        protected void checkThisUpdate(final Date thisUpdate, Date checkDate) throws UniOCSPException {
            Calendar later = Calendar.getInstance();
            later.setTime(thisUpdate);
            later.add(Calendar.MILLISECOND, thisUpdateValidityMillis + clockDiffLimitMillis);
            if (checkDate.after(later.getTime())) {
                if (log.isDebugEnabled()) {
                    log.debug("Przeterminowana odpowiedź OCSP (czas z thisUpdate zbyt odległy)");
                }
                throw new UniOCSPException(
                        PKIErrorCode.UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT,
                        thisUpdate.toString(), checkDate.toString());
            }
        }

        protected void checkNextUpdate(final Date nextUpdate, Date checkDate) throws UniOCSPException {
            if (nextUpdate != null && checkDate.after(nextUpdate)) {
                if (log.isDebugEnabled()) {
                    log.debug("Przeterminowana odpowiedź OCSP (czas z nextUpdate minął)");
                }
                throw new UniOCSPException(
                        PKIErrorCode.UNI_OCSP_NEXT_UPDATE_PASSED, nextUpdate.toString(), checkDate
                        .toString());
            }
        }

        /**
         * Compares against now rather than checkDate, so a response dated more than the clock
         * tolerance ahead of the local clock fails even for historical checks; checkDate only
         * appears in the error message.
         */
        protected void checkThisUpdateFuture(final Date thisUpdate, final Date now, Date checkDate) throws UniOCSPException {
            Calendar sooner = Calendar.getInstance();
            sooner.setTime(now);
            sooner.add(Calendar.MILLISECOND, clockDiffLimitMillis);
            if (thisUpdate != null && sooner.getTime().before(thisUpdate)) {
                if (log.isDebugEnabled()) {
                    log.debug("Czas na jaki podano status w odpowiedzi OCSP jest późniejszy niż czas lokalny ");
                }
                throw new UniOCSPException(PKIErrorCode.UNI_OCSP_THIS_UPDATE_FUTURE,
                        thisUpdate.toString(), checkDate.toString());
            }
        }

    }

    /**
     * Immutable settings handed to the validators: revocation requirements for end-entity and CA
     * certificates, both required, plus an optional start and end date whose meaning depends on
     * the caller.
     */
    private static class ValidationConstraints {

        public final EnuRevReq endCertRevReq;
        public final EnuRevReq caRevReq;
        public final Date startDate;
        public final Date endDate;

        public ValidationConstraints(EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date startDate, Date endDate) {
            if (null == endCertRevReq || null == caRevReq) {
                throw new IllegalArgumentException("endCertRevReq or caRevReq is null");
            }
            this.endCertRevReq = endCertRevReq;
            this.caRevReq = caRevReq;
            this.startDate = startDate;
            this.endDate = endDate;
        }

    }

    /**
     * Three lists kept index-aligned: the CRLs and OCSP responses at index i belong to the
     * certificate at index i. Callers replace the default empty lists with their own lists, which
     * may be null.
     */
    private static class ValidationData {

        public List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        public List<Collection<X509CRL>> crls = new ArrayList<Collection<X509CRL>>();
        public List<Collection<byte[]>> ocspResponses = new ArrayList<Collection<byte[]>>();
    }

    /**
     * Validator for getOCSPStatusExt. Issuers and paths still come from the global stores, but the
     * signer's path is first verified through UniX509 with the caller's revocation requirements,
     * end date and collected validation data, and only then do the trust rules apply. A null data
     * object is rejected, though its lists may be null.
     */
    private static class TrustedPathValidator extends PathValidatorBase {

        public TrustedPathValidator(ValidationConstraints constraints, ValidationData valData) {
            super(constraints, valData);
            if (null == valData) {
                throw new IllegalArgumentException("outValidationData is null");
            }
        }

        @Override
        void validateCertificatePath(final iaik.x509.X509Certificate signerCert, final iaik.x509.X509Certificate verifiedCert)
                throws UniOCSPException, PKIException, CertificateException {
            log.debug("Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));

            iaik.x509.X509Certificate checkCert = signerCert;
            UniX509 x509 = UniX509Factory.getInstance();
            try {
                // When the response is signed by the very certificate being checked and that
                // certificate is not self-issued, path verification starts from its issuer, so it
                // does not depend on the status this check is determining. Any failure, including
                // a missing issuer, becomes UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH.
                if (signerCert.equals(verifiedCert)) {
                    if (false == signerCert.getIssuerX500Principal().equals(signerCert.getSubjectX500Principal())) {
                        if (log.isDebugEnabled()) {
                            log.debug("Certyfikat podpisującego OCSP jest certyfikatem weryfikowanym na tym OCSP. "
                                    + "Weryfikację ścieżki kontynuujemy od jego wystawcy");
                        }
                        checkCert = findIssuerCertificate(signerCert);
                    }
                }
                x509.verifyCertificationPathExt(checkCert, constraints.endCertRevReq,
                        constraints.caRevReq, null, constraints.endDate, validationData.certificates,
                        validationData.crls, validationData.ocspResponses);
            } catch (Exception ex) {
                log.error("Błąd w weryfikacji ścieżki certyfikatu podpisującego OCSP", ex);
                throw new UniOCSPException(
                        ex, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            }

            // The trust decision uses paths rebuilt from the stores, separately from the
            // verification above.
            CertificationPath signerPath = buildCertificationPath(signerCert);
            log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            CertificationPath verifiedPath = buildCertificationPath(verifiedCert);
            log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedCert));

            if (false == isTrustedSigner(signerPath, verifiedPath)) {
                String signerCertStr = CertificateInfoUtil.getSubjectAndSerialNumberString(signerPath.getTargetCertificate());
                String verifiedCertStr = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedPath.getTargetCertificate());
                log.error("Certyfikat podpisujący odpowiedź OCSP nie jest zaufany (cert ocsp: " + signerCertStr + "; cert weryfikowany: " + verifiedCertStr + ")");
                throw new UniOCSPException(PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED,
                        signerCertStr, verifiedCertStr);
            }
        }

        /**
         * Same store lookup as in DefaultPathValidator: errors are logged at debug level and
         * reported as null.
         */
        @Override
        iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate cert) {
            iaik.x509.X509Certificate issuerCert = null;
            try {
                UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
                X509Certificate signerIssuer = certStoreManager.getIssuerCertificate(cert);
                issuerCert = new iaik.x509.X509Certificate(signerIssuer.getEncoded());
            } catch (CertificateEncodingException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (CertificateException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (UniCertificateStoreManagerException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (PKIException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            }
            return issuerCert;
        }

        /**
         * Same store-based path building and error mapping as in DefaultPathValidator.
         */
        @Override
        CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert)
                throws CertificateException, PKIException {
            if (null == cert) {
                throw new IllegalArgumentException("cert is null");
            }
            try {
                CertificationPath certPath = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert);
                CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certPath.getPath());
                return certPath;
            } catch (PKIException ex) {
                log.error("Nie można zbudować ścieżki dla certyfikatu {}",
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert), ex);
                throw new UniOCSPException(ex,
                        PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }

    }

    /**
     * Validator for cached data: issuers and paths are searched only among the caller's
     * certificates, kept in completeValData, and the base data stays null. The signer's path is
     * verified on that data only when the signer is outside its validity period at the current
     * time, with revocation checks disabled. A signer that is currently valid goes straight to the
     * trust rules.
     */
    private static class CompleteDataValidator extends PathValidatorBase {

        ValidationData completeValData;

        public CompleteDataValidator(ValidationConstraints constraints, ValidationData completeValData) {
            super(constraints, null);
            if (null == completeValData) {
                throw new IllegalArgumentException("completeValData is null");
            }
            this.completeValData = completeValData;
        }

        @Override
        void validateCertificatePath(final iaik.x509.X509Certificate signerCert, final iaik.x509.X509Certificate certToCheck)
                throws CertificateException, PKIException {
            log.debug(
                    "Sprawdzanie ścieżki certyfikacji dla certyfikatu podpisującego OCSP: " + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));

            UniX509 x509 = UniX509Factory.getInstance();
            try {
                // A signer equal to the checked certificate is handled through its issuer, as in
                // TrustedPathValidator, but still only when the signer is outside its validity
                // period; a self-issued signer equal to the checked certificate skips path
                // verification here.
                if (signerCert.equals(certToCheck)) {
                    if (false == signerCert.getIssuerX500Principal().equals(signerCert.getSubjectX500Principal())) {
                        if (log.isDebugEnabled()) {
                            log.debug("Certyfikat podpisującego OCSP jest certyfikatem weryfikowanym na tym OCSP. "
                                    + "Weryfikację ścieżki kontynuujemy od jego wystawcy");
                        }
                        iaik.x509.X509Certificate checkCert = findIssuerCertificate(signerCert);
                        try {
                            signerCert.checkValidity();
                        } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
                            x509.verifyCertificationPathOnGivenData(checkCert, EnuRevReq.noCheck, EnuRevReq.noCheck,
                                    constraints.startDate, constraints.startDate,
                                    constraints.endDate, completeValData.certificates, completeValData.crls,
                                    completeValData.ocspResponses);
                        }
                    }
                } else {
                    // ścieżka jest weryfikowana na przekazanych danych tylko,
                    // gdy certyfikat serwera OCSP nie jest obecnie ważny
                    try {
                        signerCert.checkValidity();
                    } catch (CertificateExpiredException | CertificateNotYetValidException ex) {
                        x509.verifyCertificationPathOnGivenData(signerCert, EnuRevReq.noCheck, EnuRevReq.noCheck,
                                constraints.startDate, constraints.startDate,
                                constraints.endDate, completeValData.certificates, completeValData.crls,
                                completeValData.ocspResponses);
                    }
                }
            } catch (Exception ex) {
                log.error("Błąd w weryfikacji ścieżki certyfikatu podpisującego OCSP", ex);
                throw new UniOCSPException(
                        ex, PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            }

            CertificationPath signerPath = buildCertificationPath(signerCert);
            log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
            CertificationPath verifiedPath = buildCertificationPath(certToCheck);
            log.debug("Poprawnie zbudowano pełną ścieżkę certyfikacji dla certyfikatu: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(certToCheck));

            if (false == isTrustedSigner(signerPath, verifiedPath)) {
                String signerCertStr = CertificateInfoUtil.getSubjectAndSerialNumberString(signerPath.getTargetCertificate());
                String verifiedCertStr = CertificateInfoUtil.getSubjectAndSerialNumberString(verifiedPath.getTargetCertificate());
                log.error("Certyfikat podpisujący odpowiedź OCSP nie jest zaufany (cert ocsp: "
                        + signerCertStr
                        + "; cert weryfikowany: " + verifiedCertStr + ")");
                throw new UniOCSPException(
                        PKIErrorCode.UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED,
                        signerCertStr,
                        verifiedCertStr);
            }
        }

        /**
         * Looks for the issuer only among the supplied certificates; lookup or re-encoding errors
         * are logged at debug level and give null.
         */
        @Override
        iaik.x509.X509Certificate findIssuerCertificate(iaik.x509.X509Certificate cert) {
            UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
            iaik.x509.X509Certificate issuerCert = null;
            try {
                X509Certificate foundIssuer = certStoreManager.getIssuerCertificate(completeValData.certificates, cert);
                issuerCert = new iaik.x509.X509Certificate(foundIssuer.getEncoded());
            } catch (UniCertificateStoreManagerException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (PKIException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (CertificateEncodingException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            } catch (CertificateException ex) {
                if (log.isDebugEnabled()) {
                    log.debug("Error while finding issuer's certificate", ex);
                }
            }

            return issuerCert;
        }

        /**
         * Builds the path from the supplied certificates only; on failure the original exception
         * is logged with the certificate description, and the thrown error carries the build-path
         * code.
         */
        @Override
        CertificationPath buildCertificationPath(iaik.x509.X509Certificate cert)
                throws CertificateException, PKIException {
            if (null == cert) {
                throw new IllegalArgumentException("cert is null");
            }
            UniCertificateStoreManager certStoreManager = UniCertificateStoreManagerFactory.getInstance();
            try {
                CertificationPath certPath = certStoreManager.getCertificationPath(completeValData.certificates, cert);
                CertificateExtensionsSupport.checkUnsupportedCriticalExtensions(certPath.getPath());
                return certPath;
            } catch (PKIException ex) {
                log.error("Nie można zbudować ścieżki dla certyfikatu {}",
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert), ex);
                throw new UniOCSPException(PKIErrorCode.UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }

    }

    // maksymalna dozwolona różnica czasu (w milisekundach) między czasem zanotowanym w odpowiedzi OCSP a czasem lokalnym
    private static final int clockDiffLimitMillis;
    // czas, w milisekundach, przez jaki można uznać status certyfikatu za ważny na podstawie pola thisUpdate odpowiedzi OCSP
    private static final int thisUpdateValidityMillis;
    /**
     * Revocation requirements placed in the constraints of every DefaultPathValidator built from a
     * date; both are noCheck.
     */
    private static final EnuRevReq endCertRevReq = EnuRevReq.noCheck;
    private static final EnuRevReq caRevReq = EnuRevReq.noCheck;

    static {
        // Reads the clock tolerance once at class load. A missing value uses the 60000 ms default,
        // and a non-numeric one such as "abc" logs a warning and keeps the default. Changing the
        // property after loading has no effect.
        CommonProperties props = CommonProperties.getInstance();
        Integer defaultClockDiffLimit = 60000;
        String propKey = "pl.pelritec.procertum.ocsp.clockDiffLimitMillis";
        int limit = defaultClockDiffLimit;
        try {
            limit = new Integer(props.getProperty(propKey, defaultClockDiffLimit.toString()));
        } catch (Exception e) {
            log.warn("Błąd w czasie odczytu '" + propKey + "' z pliku ustawień");
        }
        clockDiffLimitMillis = limit;
        log.debug(propKey + " = " + clockDiffLimitMillis);
    }

    static {
        // Same pattern for the thisUpdate validity window, also defaulting to 60000 ms; together
        // with the tolerance, a thisUpdate stays usable for 120000 ms by default.
        CommonProperties props = CommonProperties.getInstance();
        Integer defaultThisUpdateValidity = 60000;
        String propKey = "pl.pelritec.procertum.ocsp.thisUpdateValidityMillis";
        int limit = defaultThisUpdateValidity;
        try {
            limit = new Integer(props.getProperty(propKey, defaultThisUpdateValidity.toString()));
        } catch (Exception e) {
            log.warn("Błąd w czasie odczytu '" + propKey + "' z pliku ustawień");
        }
        thisUpdateValidityMillis = limit;
        log.debug(propKey + " = " + thisUpdateValidityMillis);
    }

}
