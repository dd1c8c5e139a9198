package pl.pelritec.procertum.pdf;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;

/**
 * Signing, verification and timestamping of PDF documents. sign variants create a signature, and
 * addSign variants add one next to existing signatures.
 */
public interface UniPDF {
	/**
	 * PAdES profile names.
	 */
	String PADES_PROFILE_BASIC = "Basic";
	String PADES_PROFILE_ENHANCED = "Enhanced";

	/**
	 * Składa niekwalifikowany podpis na PDF
	 *
	 * @param in      - źródłowy PDF
	 * @param cert    - certyfikat podpisującego
	 * @param key     - klucz prywatny podpisującego
	 * @param out     - podpisany PDF
	 */
	void sign(InputStream in, X509Certificate cert, PrivateKey key, OutputStream out) throws IllegalArgumentException, IOException, UniPDFException, TokenException;

	/**
	 * Składa podpis zakwalifikowany na PDF
	 *
	 * @param in      - źródłowy PDF
	 * @param cert    - certyfikat podpisującego
	 * @param key     - klucz prywatny podpisującego
	 * @param out     - podpisany PDF
 	 */
	void signQualified(InputStream in, X509Certificate cert, PrivateKey key, OutputStream out) throws IllegalArgumentException, IOException, UniPDFException, TokenException;

	/**
	 * Dodaje niekwalifikowany podpis do istniejących
	 *
	 * @param in      - źródłowy PDF
	 * @param cert    - certyfikat podpisującego
	 * @param key     - klucz prywatny podpisującego
	 * @param out     - podpisany PDF
	 */
	void addSign(InputStream in, X509Certificate cert, PrivateKey key, OutputStream out) throws IOException, UniPDFException, TokenException;

	/**
	 * Dodaje podpis zakwalifikowany do istniejących
	 *
	 * @param in      - źródłowy PDF
	 * @param cert    - certyfikat podpisującego
	 * @param key     - klucz prywatny podpisującego
	 * @param out     - podpisany PDF
	 */
	void addSignQualified(InputStream in, X509Certificate cert, PrivateKey key, OutputStream out) throws IOException, UniPDFException, TokenException;

	/**
	 * Waliduje PDF (szuka wszystkich podpisów w dokumencie).
	 *
	 * @param in - weryfikowany PDF
	 */
	void validate(InputStream in) throws IllegalArgumentException, IOException, UniPDFException;

	/**
	 * Waliduje podpis w dokumencie PDF.
	 *
	 * @param in          - weryfikowany PDF
	 * @param signatureId - id podpisu
	 */
	void validate(InputStream in, String signatureId) throws IllegalArgumentException, IOException, UniPDFException;

	/**
	 * Weryfikuje PDF (szuka wszystkich podpisów w dokumencie)
	 *
	 * @param pdf - weryfikowany PDF
	 */
	void verify(InputStream pdf) throws IOException, UniPDFException;

	/**
	 * Weryfikuje PDF (szuka wszystkich podpisów w dokumencie)
	 *
	 * @param pdf - weryfikowany PDF
	 */
	void verifyQualified(InputStream pdf) throws IOException, UniPDFException;

	/**
	 * Weryfikuje podpis w dokumencie PDF
	 *
	 * @param in          - weryfikowany PDF
	 * @param signatureId - id podpisu
	 */
	void verify(InputStream in, String signatureId) throws IOException, UniPDFException;

	/**
	 * Weryfikuje podpis zakwalifikowany w dokumencie PDF
	 *
	 * @param in          - weryfikowany PDF
	 * @param signatureId - id podpisu
	 */
	void verifyQualified(InputStream in, String signatureId) throws IOException, UniPDFException;

	/**
	 * Weryfikuje podpis w dokumencie PDF.
	 *
	 * @param in          - weryfikowany PDF
	 * @param signatureId - id podpisu
	 * @param podpisany   - podpisany PDF
	 */
	void verify(InputStream in, String signatureId, ValidationDataFormat vdf, OutputStream podpisany) throws UniPDFException;

	/**
	 * Weryfikuje podpis w dokumencie PDF
	 *
	 * @param in  - weryfikowany PDF
	 * @param out - podpisany PDF
	 */
	void verify(InputStream in, ValidationDataFormat vdf, OutputStream out) throws UniPDFException;

	/**
	 * Weryfikuje podpis zakwalifikowany w dokumencie PDF
	 */
	void verifyQualified(InputStream in, String signatureId, ValidationDataFormat vdf, OutputStream out) throws UniPDFException;

	/**
	 * Weryfikuje podpis zakwalifikowany w dokumencie PDF
	 */
	void verifyQualified(InputStream in, ValidationDataFormat vdf, OutputStream out) throws UniPDFException;
	/**
     * Ustawia wlaściwości podpisu.
     */
    void setSignProperties(SignProperties prop);

    /**
     * Zwraca właściwości podpisu.
     */
    SignProperties getSignProperties();

    /**
     * Ustawia wlaściwości weryfikacji.
     */
    void setVerifyProperties(VerifyProperties prop);

    /**
	 * Zwraca właściwości weryfikacji.
     */
    VerifyProperties getVerifyProperties();

    /**
     * Zwraca listę podpisów
     */
    List<SignatureInfo> getSignatures(InputStream in) throws IllegalArgumentException, IOException, UniPDFException;

    /**
     * Zwraca politykę podpisu.
     */
    byte[] getSignaturePolicy();

	/**
	 * Ustawia politykę podpisu.
	 */
	void setSignaturePolicy(byte[] signaturePolicy) throws UniPDFException;

    /**
     * Dodaje do dokumentu znacznik czasu dokumentu
     *
     * @param pdfIn wejściowy PDF
     * @param pdfOut wyjściowy PDF
     */
    void addDocumentTimeStamp(InputStream pdfIn, OutputStream pdfOut) throws IllegalArgumentException, IOException, UniPDFException;
}
