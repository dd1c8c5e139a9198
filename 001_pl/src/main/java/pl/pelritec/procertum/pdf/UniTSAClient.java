/*
 * Supplies timestamp tokens to the PDF signing library through its TSAClient interface, handing
 * each request to a UniTST from UniTSTFactory. The constructor takes the TSA address and the
 * optional client certificate and key from the properties, and falls back to a built-in address
 * when none is set. Each request picks authenticated or plain mode by which credentials are
 * present, and the size of the last token received becomes the size estimate.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.TSAClient;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTFactory;

public class UniTSAClient implements TSAClient {
	private static final Logger logger = LogManager.getLogger(UniTSAClient.class);

	/**
	 * Fallback address, used when the properties are null or give a blank address.
	 */
	private final String defaultTsaAddress = "http://time.certum.pl";

	private String tsaServerAddress;

	private X509Certificate clientCertificate;
	private PrivateKey clientPrivateKey;
	/**
	 * The estimate is 4096 until a token has been fetched; getTimeStampToken then overwrites it
	 * with each token's real length.
	 */
	private int tokenSize = 4096;

	public UniTSAClient() {
		this(null);
	}
	
	public UniTSAClient(BaseProperties props) {		
		if (props != null) {
			// A value of another type fails these casts with ClassCastException in the
			// constructor.
			this.clientCertificate = (X509Certificate) props.get("pl.pelritec.procertum.tst.clide.certificate");
			this.clientPrivateKey = (PrivateKey) props.get("pl.pelritec.procertum.tst.clide.privateKey");
			this.tsaServerAddress = props.getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
		}

		if (StringUtils.isBlank(tsaServerAddress)) {
			logger.debug("Using default TSA address: " + defaultTsaAddress);
			tsaServerAddress = defaultTsaAddress;
		}
	}

	@Override
	public byte[] getTimeStampToken(PdfPKCS7 pdfPKCS7, byte[] bytes) throws TSAClientException {
		@SuppressWarnings("UnusedAssignment")
		Object b64 = null;
		try {
			UniTST unitst = UniTSTFactory.getInstance();
			unitst.setTSAURL(tsaServerAddress);

			byte[] tst;
			// The certificate and key must be both absent or both present; one without the other
			// throws IllegalArgumentException, which the catch below wraps in TSAClientException.
			if(clientCertificate == null && this.clientPrivateKey == null) {
				// znacznik czasu bez autoryzacji
				tst = unitst.getTimeStampFromHash(bytes);
			} else if (clientCertificate != null && this.clientPrivateKey != null){
				// znacznik czasu z autoryzacją
				tst = unitst.getTimeStampTokenFromHashAuth(bytes, clientCertificate, this.clientPrivateKey);
			} else {
				throw new IllegalArgumentException(
						"Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate lub " +
								"pl.pelritec.procertum.tst.clide.privateKey");
			}
			tokenSize = tst.length;
			return tst;
		} catch (Exception e) {
			logger.error("Błąd podczas pobierania znacznika czasu", e);
			throw new TSAClientException(e);
		}
	}

	@Override
	public MessageDigest getMessageDigest() throws GeneralSecurityException {
		// getInstance returns a new digest object on each call, so no digest state is shared
		// between callers.
		return MessageDigest.getInstance("SHA-256");
	}

	@Override
	public int getTokenSizeEstimate() {
		return tokenSize;
	}
}
