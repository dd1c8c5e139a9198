/*
 * Downloads a trust status list XML from a URL, unmarshals it with JAXB, and turns its
 * qualified-CA service entries into CAInfo objects, each holding one certificate and the policy
 * identifiers found in its service's extensions. loadQCAInfosFromTSL stores the URL in the
 * instance, parses it through a SAX reader that resolves no external entities or DTDs, then keeps
 * only services with the expected type and one of three statuses. Helper methods fold the
 * collected policies into a deduplicated set, array or comma-joined string. registerQualified
 * publishes that policy set to CertPoliciesProcessor and replaces the "QCA-TSL" store in the
 * certificate store manager with a fresh in-memory JKS holding every collected certificate.
 */
package pl.pelritec.procertum.tsl;

import iaik.x509.X509Certificate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.tsl.generated.DigitalIdentityType;
import pl.pelritec.procertum.tsl.generated.ExtensionType;
import pl.pelritec.procertum.tsl.generated.ExtensionsListType;
import pl.pelritec.procertum.tsl.generated.TSPServiceInformationType;
import pl.pelritec.procertum.tsl.generated.TSPServiceType;
import pl.pelritec.procertum.tsl.generated.TSPType;
import pl.pelritec.procertum.tsl.generated.TrustStatusListType;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.certpolicies.CertPoliciesProcessor;

/**
 * 
 * Przechowywanie informacji o kwalifikowanych CA zawartej w TSL, jej pobieranie i publikacja.
 * 
 */
public class UniTSL {

	/**
	 * Read by loadTrustStatusList; starts as defaultUrl and is overwritten by setUrlTSL and, as a
	 * side effect, by loadQCAInfosFromTSL.
	 */
	private URL urlTSL;
	private static final URL defaultUrl;
	static {
		try {
			defaultUrl = new URL("https://www.nccert.pl/tsl/PL_TSL.xml");
		} catch (MalformedURLException e) {
			// A malformed literal fails class initialisation, so no UniTSL method can run.
			throw new RuntimeException("Nieprawidłowy adres domyślnej listy TSL", e);
		}
	}

	private static final Logger logger = LogManager.getLogger(UniTSL.class);

	private UniTSL() {
		urlTSL = defaultUrl;
	}

	/**
	 * @return URL TSL, który ma być pobierany.
	 */
	public URL getUrlTSL() {
		return urlTSL;
	}

	/**
	 * @param urlTSL
	 *            URL TSL, który ma być pobierany.
	 */
	public void setUrlTSL(URL urlTSL) {
		this.urlTSL = urlTSL;
	}

	/**
	 * Zwraca instancję UniTSL.
	 * 
	 * @return instancja UniTSL.
	 */
	public static UniTSL getInstance() {
		// Not a singleton: every call returns a new object with the default URL, so changing one
		// instance's URL never affects another.
		return new UniTSL();
	}

	/**
	 * Pobiera wszystkie obiekty listy zaufania z TSL identyfikowanego polem urlTSL.
	 * 
	 * @return TrustStatusListType wszystkie obiekty listy zaufania z TSL.
	 * @throws JAXBException
	 * @throws MalformedURLException
	 * @throws FileNotFoundException
	 */
	private TrustStatusListType loadTrustStatusList() throws JAXBException, MalformedURLException, FileNotFoundException {
		// The context is rebuilt on every call, and the casts assume the document's root maps to
		// TrustStatusListType; any other root ends in ClassCastException.
		JAXBContext ctx = JAXBContext.newInstance("pl.pelritec.procertum.tsl.generated");
		Unmarshaller u = ctx.createUnmarshaller();
		JAXBElement<?> jaxbType = (JAXBElement<?>) u.unmarshal(createSecureSource(urlTSL));
		return (TrustStatusListType) jaxbType.getValue();
	}

	// Źródło XML, które nie rozwija zewnętrznych encji ani nie pobiera zewnętrznego DTD
	private static SAXSource createSecureSource(URL url) throws JAXBException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			// With these three features off, references to outside entities are not expanded and
			// no DTD is fetched while parsing; namespace awareness lets JAXB map the namespaced
			// elements.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			// The parser opens the URL itself when unmarshal runs, so network or missing-file
			// errors surface there, not here.
			return new SAXSource(reader, new InputSource(url.toExternalForm()));
		} catch (ParserConfigurationException | SAXException e) {
			// Parser setup errors are wrapped so callers handle a single JAXB exception type.
			throw new JAXBException(e);
		}
	}

	/**
	 * Pobiera o zwraca informacje o CA z certyfikatami kwalifiowanymi.
	 * 
	 * @return Lista CA Infos (CAInfo).
	 * @throws JAXBException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws MalformedURLException
	 */
	public List<CAInfo> getQCAInfos() throws JAXBException, CertificateException, FileNotFoundException, MalformedURLException {
		return loadQCAInfosFromTSL(getUrlTSL());
	}

	/**
	 * Pobiera o zwraca informacje o CA z certyfikatami kwalifiowanymi.
	 * 
	 * @param tslUrl
	 * @return Lista CA Infos (CAInfo).
	 * @throws JAXBException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws MalformedURLException
	 */
	public List<CAInfo> loadQCAInfosFromTSL(URL tslUrl) throws JAXBException, CertificateException, FileNotFoundException,
			MalformedURLException {
		// The URL stays on the instance after this call, so a later getQCAInfos reloads from it.
		setUrlTSL(tslUrl);
		List<CAInfo> qCAInfos = new ArrayList<CAInfo>();
		TrustStatusListType tslt = loadTrustStatusList();
		List<TSPType> tspt = tslt.getTrustServiceProviderList().getTrustServiceProvider();

		if (logger.isInfoEnabled()) {
			logger.info("Rozpoczęto pobieranie certyfikatów kwalifikowanych i polityk certyfikacji z listy TSL ({}).", getUrlTSL());
		}
		for (TSPType ts : tspt) {
			List<TSPServiceType> srv = ts.getTSPServices().getTSPService();
			for (TSPServiceType t : srv) {
				TSPServiceInformationType si = t.getServiceInformation();
				// Comparing from the literal side means a null type identifier is skipped rather
				// than throwing.
				if (!"http://uri.etsi.org/TrstSvc/Svctype/CA/QC".equals(si.getServiceTypeIdentifier())) {
					continue;
				}
				String sst = si.getServiceStatus();
				// Any status other than these three, including null, drops the whole service.
				if (!"http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/undersupervision".equals(sst)
						&& !"http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/supervisionincessation"
								.equals(sst)
						&& !"http://uri.etsi.org/TrstSvc/eSigDir-1999-93-EC-TrustedList/Svcstatus/accredited".equals(sst)) {
					continue;
				}
				List<DigitalIdentityType> d = si.getServiceDigitalIdentity().getDigitalId();
				// One CAInfo per digital identity that carries certificate bytes; identities
				// without them add nothing.
				for (DigitalIdentityType di : d) {
					byte[] certByte = di.getX509Certificate();
					if (certByte != null) {
						CAInfo qCAInfo = new CAInfo();
						// Bytes that do not parse as a certificate throw CertificateException and
						// abort the whole load, so no partial list is returned.
						X509Certificate cIAIK = new X509Certificate(certByte);
						qCAInfo.setX509Certificate(cIAIK);

						// Policies belong to the service, not the identity, so a service with two
						// certificates gives both CAInfos the same policy list.
						ExtensionsListType extensionsList = si.getServiceInformationExtensions();
						if (null != extensionsList) {
							List<ExtensionType> extension = extensionsList.getExtension();
							for (ExtensionType e : extension) {
								List<Object> content = e.getContent();
								for (Object c : content) {
									if (null == c) {
										continue;
									}
									if (c instanceof Element) {
										Element mappedPolicyTypeElement = (Element) c;
										// Only the first Identifier descendant of each extension
										// element counts, and non-Element content such as text
										// nodes is ignored.
										NodeList mappedPolicyIdList = mappedPolicyTypeElement.getElementsByTagNameNS(
												"http://uri.etsi.org/01903/v1.3.2#", "Identifier");
										if (null == mappedPolicyIdList || mappedPolicyIdList.getLength() == 0) {
											continue;
										}
										Element policyIdElem = (Element) mappedPolicyIdList.item(0);
										String policyId = policyIdElem.getTextContent();
										// Whitespace-only identifiers are dropped.
										if (!StringUtils.isBlank(policyId)) {
											qCAInfo.getPolicyList().add(policyId);
										}
									}
								}

							}
						}
						if (logger.isDebugEnabled()) {
							logger.debug("Dodanie certyfikatu: {}", CertificateInfoUtil.getSubjectAndSerialNumberString(qCAInfo
									.getX509Certificate()));
							if (!qCAInfo.getPolicyList().isEmpty()) {
								logger.debug("Dodanie polityki certyfikacji: {}\n",
										StringUtils.join(qCAInfo.getPolicyList().iterator(), ", ").trim());
							}
						}

						qCAInfos.add(qCAInfo);
					}

				}

			}
		}
		if (logger.isInfoEnabled()) {
			logger.info("Zakończono pobieranie certyfikatów kwalifikowanych i polityk certyfikacji z listy TSL ({}).", getUrlTSL());
		}
		return qCAInfos;
	}

	/**
	 * Zwraca zbiór polityk certyfikacji z podanych informacji o CA.
	 * 
	 * @return Lista polityk certyfikacji.
	 */
	public Set<String> qCAInfosToCertPolicySet(List<CAInfo> qCAInfos) {
		// Duplicates collapse: CA A with [p1, p2] and CA B with [p2] give {p1, p2}; an empty input
		// list gives an empty set, and iteration order is unspecified.
		Set<String> certPoliciesSet = new HashSet<String>();
		for (CAInfo qCAInfo : qCAInfos) {
			certPoliciesSet.addAll(qCAInfo.getPolicyList());
		}
		return certPoliciesSet;
	}

	/**
	 * Zwraca tablicę polityk certyfikacji z podanych informacji o CA.
	 * 
	 * @return Lista polityk certyfikacji.
	 */
	public String[] qCAInfosToCertPolicySetArray(List<CAInfo> qCAInfos) {
		Set<String> certPoliciesSet = qCAInfosToCertPolicySet(qCAInfos);
		return (String[]) certPoliciesSet.toArray(new String[certPoliciesSet.size()]);
	}

	/**
	 * Zwraca polityki certyfikacji z podanych informacji o CA w postaci rozdzielonej przecinkiem.
	 * 
	 * @return Lista polityk certyfikacji.
	 */
	public String qCAInfosToCertPolicySetStr(List<CAInfo> qCAInfos) {
		// For {p1, p2} this yields "p1, p2" or "p2, p1", since HashSet order is not fixed; an
		// empty set yields an empty string.
		return StringUtils.join(qCAInfosToCertPolicySet(qCAInfos).iterator(), ", ").trim();
	}

	/**
	 * Rejestruje w systemie certyfikaty kwalifikowane z listy ETSI/TS 102 231.
	 * 
	 * @throws JAXBException
	 * @throws CertificateException
	 * @throws UniCertificateStoreManagerException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public synchronized static void registerQualified() throws CertificateException, JAXBException, KeyStoreException,
			NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException {
		// Always uses the built-in default URL, never a URL set on some instance.
		registerQualified(defaultUrl);
	}

	/**
	 * Rejestruje w systemie certyfikaty kwalifikowane z listy ETSI/TS 102 231.
	 * 
	 * @throws JAXBException
	 * @throws CertificateException
	 * @throws UniCertificateStoreManagerException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */
	public synchronized static void registerQualified(URL u) throws CertificateException, JAXBException, KeyStoreException,
			NoSuchAlgorithmException, IOException, UniCertificateStoreManagerException {
		// Both overloads are static synchronized on the class, so two registrations cannot
		// interleave their store removal and addition.
		UniTSL uTsl = UniTSL.getInstance();
		uTsl.setUrlTSL(u);
		// Downloading happens before anything is changed, so a load or parse failure leaves the
		// previous policy set and store in place.
		List<CAInfo> qCAInfos = uTsl.getQCAInfos();
		Set<String> policySet = uTsl.qCAInfosToCertPolicySet(qCAInfos);
		// The policy set is published before the store is rebuilt; if a later step throws, the new
		// policies remain while the store may already be removed.
		CertPoliciesProcessor.setDefaultPolicySet(policySet);

		UniCertificateStoreManager csm = UniCertificateStoreManagerFactory.getInstance();
		csm.removeCertificateStore("QCA-TSL");

		KeyStore qCAKeyStore;

		qCAKeyStore = KeyStore.getInstance("JKS");
		// Loading with a null stream creates an empty in-memory keystore; entries cannot be added
		// until load has been called.
		qCAKeyStore.load(null, "".toCharArray());

		// The running index keeps aliases unique: three certificates become QCA-TSL0, QCA-TSL1 and
		// QCA-TSL2, and a certificate listed twice is stored twice.
		int i = 0;
		for (CAInfo qca : qCAInfos) {
			qCAKeyStore.setCertificateEntry("QCA-TSL" + (i++), qca.getX509Certificate());
		}

		if (logger.isInfoEnabled()) {
			logger.info("Rejestrajacja kwalifikowanych certyfikatów i polityk certyfikacji z TSL ({}).", uTsl.getUrlTSL());
		}
		csm.addCertificateStore(qCAKeyStore, "QCA-TSL", true);
	}

	/**
	 * Runs one download and parse against the default URL and discards the result; any failure
	 * propagates out of main.
	 */
	public static void main(String[] args) throws CertificateException, MalformedURLException, FileNotFoundException, JAXBException {
		UniTSL uTsl = new UniTSL();
		uTsl.getQCAInfos();
	}

}
