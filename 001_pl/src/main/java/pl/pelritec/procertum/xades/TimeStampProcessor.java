package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.policy.AbstractPolicyConditionsChecker;

/**
 * Dostarcza znaczniki czasu dla właściwości XAdES (SignatureTimeStamp, RefsOnlyTimeStamp,
 * SigAndRefsTimeStamp, ArchiveTimeStamp). Skrót danych wejściowych znacznika jest wysyłany do
 * urzędu znacznika czasu (ustawienie pl.pelritec.procertum.tst.tsaServerAddress), a otrzymany
 * token jest sprawdzany (skrót, podpis, punkty zaufania TSA z polityki). Błąd nie jest przekazywany
 * przez bibliotekę XAdES - zapamiętuje go {@link #getFailure()}.
 */
public class TimeStampProcessor implements iaik.xml.crypto.xades.timestamp.TimeStampProcessor {

	private static final Logger logger = LogManager.getLogger(TimeStampProcessor.class);

	private final UniTST tst;
	private final XMLSignaturePolicy policy;
	private final boolean changeWasDone;
	private final BaseProperties context;
	private Throwable failure;

	/**
	 * @param changeWasDone czy podpis został już zmieniony w tej samej operacji (tylko do dziennika)
	 */
	public TimeStampProcessor(UniTST tst, XMLSignaturePolicy policy, boolean changeWasDone, BaseProperties context) {
		this.tst = tst;
		this.policy = policy;
		this.changeWasDone = changeWasDone;
		this.context = context;
	}

	@Override
	public TimeStampToken timeStamp(byte[] timeStampInput) throws TimeStampTokenException {
		logger.debug("Pobieranie znacznika czasu (podpis zmieniony wcześniej w tej operacji: {})", changeWasDone);
		try {
			String tsaUrl = context.getProperty("pl.pelritec.procertum.tst.tsaServerAddress");
			if (StringUtils.isNotBlank(tsaUrl)) {
				tst.setTSAURL(tsaUrl);
			}
			byte[] hash = MessageDigest.getInstance(digestName(context.getProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256")))
					.digest(timeStampInput);
			Object clideCertificate = context.get("pl.pelritec.procertum.tst.clide.certificate");
			Object clideKey = context.get("pl.pelritec.procertum.tst.clide.privateKey");
			byte[] token;
			if (clideCertificate instanceof X509Certificate && clideKey instanceof PrivateKey) {
				token = tst.getTimeStampTokenFromHashAuth(hash, (X509Certificate) clideCertificate, (PrivateKey) clideKey);
			} else {
				token = tst.getTimeStampFromHash(hash);
			}
			iaik.tsp.TimeStampToken verified = tst.verifyTimeStamp(token, timeStampInput);
			if (policy != null && verified.getSigningCertificate() != null) {
				new AbstractPolicyConditionsChecker(policy, true).checkTtsCertificateTrustTrees(verified.getSigningCertificate());
			}
			return new TSPTimeStampTokenImpl(token);
		} catch (Exception e) {
			logger.error("Błąd podczas pobierania znacznika czasu", e);
			failure = new TimeStampTokenException(String.valueOf(e.getMessage()), e);
			throw (TimeStampTokenException) failure;
		}
	}

	/** Błąd ostatniego pobrania znacznika (przyczyną jest właściwy wyjątek) albo null. */
	public Throwable getFailure() {
		return failure;
	}

	private static String digestName(String alg) {
		String name = alg.trim().toUpperCase();
		return name.startsWith("SHA") && !name.contains("-") ? "SHA-" + name.substring(3) : name;
	}
}
