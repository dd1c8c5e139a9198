/*
 * Stand-in for the outside servers the program reaches: an RFC 3161 time-stamping authority, an
 * OCSP responder and CRL point (both named in the certificates), the EU trusted list (TSL), the
 * update-check XML and the LDAP directory of encryption recipients. Serves them on
 * 127.0.0.1 from the test PKI of TestPki.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * Usługi zastępcze. Uruchomienie: {@code mvn -q compile exec:exec -Dmain.class=standin.StandInServices},
 * zatrzymanie: Ctrl-C. Właściwości systemowe (przez -Dexec.args="-D... -classpath %classpath
 * standin.StandInServices"): standin.http.port (18080), standin.ldap.port (10389), standin.pki.dir
 * (~/standin-pki), standin.pkcs11.module, standin.update.version (1.0.0).
 */
public class StandInServices {

    private static final Logger log = LogManager.getLogger(StandInServices.class);

    public static final String BASE_DN = "dc=test,dc=local";

    private final TestPki pki;
    private final HttpServer http;
    private final InMemoryDirectoryServer ldap;
    private final String baseUrl;

    private StandInServices(TestPki pki, HttpServer http, InMemoryDirectoryServer ldap, String baseUrl) {
        this.pki = pki;
        this.http = http;
        this.ldap = ldap;
        this.baseUrl = baseUrl;
    }

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(System.getProperty("standin.pki.dir", System.getProperty("user.home") + "/standin-pki"));
        StandInServices s = start(dir, Integer.getInteger("standin.http.port", 18080), Integer.getInteger("standin.ldap.port", 10389));
        boolean token = false;
        try {
            token = SoftHsmToken.load(s.pki, System.getProperty("standin.pkcs11.module", SoftHsmToken.DEFAULT_MODULE));
        } catch (Exception e) {
            log.error("Nie wczytano klucza podpisującego na token " + SoftHsmToken.LABEL, e);
        }
        System.out.println("Usługi zastępcze działają (Ctrl-C kończy):\n"
                + "  TSA  " + s.baseUrl + "/tsa\n  OCSP " + s.baseUrl + "/ocsp\n  CRL  " + s.baseUrl + "/crl/root.crl\n"
                + "  TSL  " + s.baseUrl + "/tsl.xml\n  aktualizacja " + s.baseUrl + "/update.xml\n"
                + "  LDAP ldap://127.0.0.1:" + s.ldapPort() + " baza " + BASE_DN + "\n"
                + "  PKI  " + dir.toAbsolutePath() + (token ? "\n  token " + SoftHsmToken.LABEL + " PIN " + SoftHsmToken.USER_PIN : ""));
    }

    /**
     * Tworzy lub wczytuje PKI w dir i uruchamia serwer HTTP i LDAP na 127.0.0.1; port 0 wybiera
     * wolny port.
     */
    public static StandInServices start(Path dir, int httpPort, int ldapPort) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        // With port 0 the server binds a free port, and baseUrl is read back from the bound
        // address, so a newly created PKI writes the real port into its CRL and OCSP addresses.
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        String baseUrl = "http://" + lo.getHostAddress() + ":" + http.getAddress().getPort();
        TestPki pki = TestPki.openOrCreate(dir, baseUrl);

        // Every HTTP method reaches this handler, and the body is taken as the RFC 3161 request,
        // where RFC 3161 over HTTP uses POST.
        http.createContext("/tsa", ex -> reply(ex, "application/timestamp-reply", () -> pki.timeStamp(body(ex))));
        http.createContext("/ocsp", ex -> reply(ex, "application/ocsp-response", () -> pki.ocsp(ocspRequest(ex))));
        http.createContext("/crl/root.crl", ex -> reply(ex, "application/pkix-crl", pki::crl));
        // The trusted list is rebuilt on each request, with one service and sequence number 1, and
        // it carries no XML signature, unlike a published EU trusted list, which is signed.
        http.createContext("/tsl.xml", ex -> reply(ex, "application/xml", () -> tsl(pki.certificate(TestPki.ROOT))));
        http.createContext("/update.xml", ex -> reply(ex, "application/xml", () -> update(baseUrl)));

        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE_DN);
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", lo, ldapPort, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
        // The directory holds only the base entry, ou=people and one inetOrgPerson each for SIGNER
        // and REVOKED, each carrying its certificate in userCertificate;binary.
        ldap.add(new Entry(BASE_DN, new Attribute("objectClass", "top", "domain"), new Attribute("dc", "test")));
        ldap.add(new Entry("ou=people," + BASE_DN, new Attribute("objectClass", "top", "organizationalUnit"),
                new Attribute("ou", "people")));
        for (String alias : new String[] {TestPki.SIGNER, TestPki.REVOKED}) {
            X509Certificate c = pki.certificate(alias);
            X500Name name = new JcaX509CertificateHolder(c).getSubject();
            String cn = IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
            ldap.add(new Entry("cn=" + cn + ",ou=people," + BASE_DN,
                    new Attribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson"),
                    new Attribute("cn", cn), new Attribute("sn", IETFUtils.valueToString(name.getRDNs(BCStyle.SURNAME)[0].getFirst().getValue())),
                    new Attribute("mail", TestPki.mail(alias)), new Attribute("userCertificate;binary", c.getEncoded())));
        }
        ldap.startListening();
        http.start();
        log.info("Usługi zastępcze: {} i LDAP na porcie {}", baseUrl, ldap.getListenPort());
        return new StandInServices(pki, http, ldap, baseUrl);
    }

    public void stop() {
        http.stop(0);
        ldap.shutDown(true);
    }

    public TestPki pki() {
        return pki;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public int ldapPort() {
        return ldap.getListenPort();
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** Żądanie OCSP z treści POST albo, dla GET, z końca ścieżki (Base64, RFC 6960 A.1). */
    private static byte[] ocspRequest(HttpExchange ex) throws IOException {
        if ("GET".equals(ex.getRequestMethod())) {
            String path = ex.getRequestURI().getPath();
            return Base64.getDecoder().decode(path.substring(path.lastIndexOf('/') + 1));
        }
        return body(ex);
    }

    private static void reply(HttpExchange ex, String contentType, Callable<byte[]> content) throws IOException {
        byte[] b;
        int code = 200;
        try {
            b = content.call();
        } catch (Exception e) {
            log.error("Błąd obsługi " + ex.getRequestURI(), e);
            b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            contentType = "text/plain";
            code = 500;
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Lista zaufania (ETSI TS 119 612) z certyfikatem głównym jako usługą CA/QC pod nadzorem. */
    static byte[] tsl(X509Certificate root) throws Exception {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String svc = "http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/";
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<tsl:TrustServiceStatusList xmlns:tsl=\"http://uri.etsi.org/02231/v2#\""
                + " xmlns:ecc=\"" + svc + "SvcInfoExt/\" xmlns:xades=\"http://uri.etsi.org/01903/v1.3.2#\""
                + " TSLTag=\"http://uri.etsi.org/19612/TSLTag\" Id=\"TSL\">\n"
                + "<tsl:SchemeInformation><tsl:TSLVersionIdentifier>5</tsl:TSLVersionIdentifier>"
                + "<tsl:TSLSequenceNumber>1</tsl:TSLSequenceNumber>"
                + "<tsl:TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric</tsl:TSLType>"
                + "<tsl:SchemeOperatorName><tsl:Name xml:lang=\"pl\">Test PKI</tsl:Name></tsl:SchemeOperatorName>"
                + "<tsl:SchemeTerritory>PL</tsl:SchemeTerritory>"
                + "<tsl:ListIssueDateTime>" + now + "</tsl:ListIssueDateTime>"
                + "<tsl:NextUpdate><tsl:dateTime>" + now.plus(1, ChronoUnit.DAYS) + "</tsl:dateTime></tsl:NextUpdate>"
                + "</tsl:SchemeInformation>\n<tsl:TrustServiceProviderList><tsl:TrustServiceProvider>"
                + "<tsl:TSPInformation><tsl:TSPName><tsl:Name xml:lang=\"pl\">Test PKI</tsl:Name></tsl:TSPName></tsl:TSPInformation>"
                + "<tsl:TSPServices><tsl:TSPService><tsl:ServiceInformation>"
                + "<tsl:ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/CA/QC</tsl:ServiceTypeIdentifier>"
                + "<tsl:ServiceName><tsl:Name xml:lang=\"pl\">Test Root CA</tsl:Name></tsl:ServiceName>"
                + "<tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>"
                + Base64.getEncoder().encodeToString(root.getEncoded())
                + "</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity>"
                + "<tsl:ServiceStatus>" + svc + "Svcstatus/undersupervision</tsl:ServiceStatus>"
                + "<tsl:StatusStartingTime>" + root.getNotBefore().toInstant() + "</tsl:StatusStartingTime>"
                + "<tsl:ServiceInformationExtensions><tsl:Extension Critical=\"true\"><ecc:Qualifications>"
                + "<ecc:QualificationElement><ecc:Qualifiers><ecc:Qualifier uri=\"" + svc + "SvcInfoExt/QCWithSSCD\"/>"
                + "</ecc:Qualifiers><ecc:CriteriaList assert=\"atLeastOne\"><ecc:PolicySet><ecc:PolicyIdentifier>"
                + "<xades:Identifier>" + TestPki.QUALIFIED_POLICY + "</xades:Identifier>"
                + "</ecc:PolicyIdentifier></ecc:PolicySet></ecc:CriteriaList></ecc:QualificationElement>"
                + "</ecc:Qualifications></tsl:Extension></tsl:ServiceInformationExtensions>"
                + "</tsl:ServiceInformation></tsl:TSPService></tsl:TSPServices>"
                + "</tsl:TrustServiceProvider></tsl:TrustServiceProviderList>\n</tsl:TrustServiceStatusList>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** Plik wersji czytany przez UpdateChecker (configuration.latest.version/location). */
    static byte[] update(String baseUrl) {
        // The answer is the same whatever the request asks: the version from
        // standin.update.version, default 1.0.0, and the service root followed by a slash as
        // location.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update><configuration><latest><version>"
                + System.getProperty("standin.update.version", "1.0.0") + "</version><location>" + baseUrl
                + "/</location></latest></configuration></update>\n").getBytes(StandardCharsets.UTF_8);
    }
}
