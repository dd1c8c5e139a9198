package pl.pelritec.procertum.tst;

import iaik.tsp.TimeStampToken;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Klient usługi znacznika czasu (RFC 3161): pobiera znaczniki czasu z serwera TSA i weryfikuje je.
 * Zwracane i przyjmowane znaczniki to zakodowane (DER) struktury TimeStampToken.
 */
public interface UniTST {

	/**
	 * Ustawia adres serwera znacznika czasu (HTTP).
	 *
	 * @param url adres serwera TSA
	 */
	void setTSAURL(String url);

	/**
	 * Pobiera znacznik czasu dla danych: liczy skrót SHA-256 danych i wysyła żądanie do serwera TSA.
	 *
	 * @param data oznaczane dane
	 * @return zakodowany TimeStampToken
	 */
	byte[] getTimeStamp(InputStream data) throws UniTSTException;

	/**
	 * Pobiera znacznik czasu dla gotowego skrótu. Algorytm skrótu wynika z jego długości (SHA-1,
	 * SHA-224, SHA-256, SHA-384, SHA-512).
	 *
	 * @param hash skrót oznaczanych danych
	 * @return zakodowany TimeStampToken
	 */
	byte[] getTimeStampFromHash(byte[] hash) throws UniTSTException;

	/**
	 * Pobiera znacznik czasu dla skrótu żądaniem podpisanym certyfikatem klienta (uwierzytelnienie
	 * klienta w serwerze TSA). Żądanie RFC 3161 jest wysyłane jako treść struktury CMS SignedData.
	 *
	 * @param hash       skrót oznaczanych danych
	 * @param clientCert certyfikat klienta
	 * @param clientKey  klucz prywatny klienta
	 * @return zakodowany TimeStampToken
	 */
	byte[] getTimeStampTokenFromHashAuth(byte[] hash, X509Certificate clientCert, PrivateKey clientKey)
			throws UniTSTException;

	/**
	 * Weryfikuje znacznik czasu dla danych: zgodność skrótu, podpis TSA i zaufanie do certyfikatu TSA.
	 *
	 * @param token zakodowany TimeStampToken
	 * @param data  oznaczone dane
	 * @return zweryfikowany znacznik czasu
	 */
	TimeStampToken verifyTimeStamp(byte[] token, byte[] data) throws UniTSTException;

	/**
	 * Weryfikuje znacznik czasu dla danych czytanych ze strumienia.
	 *
	 * @see #verifyTimeStamp(byte[], byte[])
	 */
	TimeStampToken verifyTimeStamp(byte[] token, InputStream data) throws UniTSTException;
}
