package pl.pelritec.procertum.tst;

import iaik.tsp.TimeStampToken;

import java.security.cert.X509Certificate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManager;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Base64;

/**
 * Klasa pomocnicza do certyfikatów TSA.
 */

public class UniTSTUtils {
	private static final Logger logger = LogManager.getLogger(UniTSTUtils.class);

	/**
	 * Zwraca certyfikat podpisujący znacznik czasu - zawarty w tokenie lub odszukany w magazynie certyfikatów - i
	 * sprawdza, czy jest on zaufany.
	 * 
	 * UWAGA: Metoda nie weryfikuje podpisu znacznika czasu.
	 * 
	 * @param token
	 *            obiekt reprezentujący TST
	 * @return certyfikat podpisujący token
	 * @throws UniTSTException
	 */
	public static X509Certificate getSigningCertificate(TimeStampToken token) throws UniTSTException,
			UniCertificateStoreManagerException, PKIException {

		X509Certificate tSCert = null;
		UniCertificateStoreManager csman = UniCertificateStoreManagerFactory.getInstance();

		logger.debug("Pobieranie certyfikatu podpisującego znacznik czasu");

		logger.debug("Pobieranie certyfikatu zawartego w znaczniku czasu");
		// A certificate embedded in the token takes precedence; the store is consulted only when
		// the token has none.
		tSCert = token.getSigningCertificate();

		// jeśli w tokenie nie ma certyfikatu
		if (null == tSCert) {
			logger.debug("Znacznik czasu nie zawiera certyfikatu podpisującego");
			logger.debug("Szukamy w magazynie certyfikatów certyfkatu identyfikowanego przez pole SignerIdentifier pola SignerInfo znacznika czasu");
			// The store is searched by signer identifier; a miss is reported as signer certificate
			// not found.
			tSCert = csman.getCertificate(token.getSignerInfo().getSignerIdentifier());

			// jeśli w magazynie certyfikatów nie ma certyfikatu
			if (null == tSCert) {
				logger.debug("Nie znaleziono certyfikatu w magazynie certyfikatów");
				throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_NOT_FOUND);
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Znaleziono certyfikat w magazynie certyfikatów");
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Znacznik czasu zawiera certyfikat podpisujący");
				try {
					// Encoding errors are caught so that debug logging can never change the
					// result.
					logger.debug("Certyfikat: " + Base64.encode(tSCert.getEncoded()));
				} catch (Exception e) {
					logger.debug("Błąd podczas kodowania certyfikatu TSA", e);
				}
			}
		}

		// sprawdzenie czy certyfikat jest zaufany
		logger.debug("Sprawdzenie czy certyfikat podpisujący jest zaufany");
		try {
			// The returned path is not used: building one without an exception is what counts as
			// trusted.
			csman.getCertificationPath(tSCert);
			logger.debug("Certyfikat podpisujący jest zaufany");
		} catch (UniCertificateStoreManagerException e) {
			// jesli błąd nie jest spowodowany niezaufaniem wyrzuć dalej wyjątek
			if (e.getErrorCode() != PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND) {
				throw e;
			}
			// zwiróc błąd że certyfikat podpisujący nie jest zaufany
			logger.debug("Certyfikat podpisujący nie jest zaufany");
			throw new UniTSTException(PKIErrorCode.UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_IS_NOT_TRUSTED);
		}
		logger.debug("Pobieranie certyfikatu podpisującego znacznik czasu zakończone powodzeniem");
		return tSCert;
	}

}
