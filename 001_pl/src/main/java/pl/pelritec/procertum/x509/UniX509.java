package pl.pelritec.procertum.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Weryfikacja ścieżki certyfikacji X.509 ze sprawdzeniem odwołania certyfikatów (lista CRL z punktu
 * dystrybucji, OCSP) według wymagań {@link EnuRevReq} osobno dla certyfikatu końcowego i dla
 * certyfikatów urzędów. Niepowodzenie sygnalizuje {@link UniX509StatusException} (status odwołany,
 * nieustalony, zawieszony) albo inny {@link PKIException} (brak ścieżki, certyfikat nieważny).
 * <p>
 * Listy {@code certVals}, {@code crlVals}, {@code ocspVals} (wszystkie null albo wszystkie różne od
 * null) zbierają dane użyte do weryfikacji: certyfikaty ścieżki, listy CRL i zakodowane odpowiedzi
 * OCSP (po jednym elemencie kolekcji na certyfikat ścieżki).
 */
public interface UniX509 {

    /**
     * Weryfikuje ścieżkę certyfikatu na datę {@code checkDate} (null: teraz).
     *
     * @param cautionDate początek okresu karencji: dane o odwołaniu muszą być późniejsze (może być null)
     */
    void verifyCertificationPath(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date checkDate,
            Date cautionDate) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException, KeyStoreException, IOException, PKIException;

    /** Jak wyżej dla zbudowanej już ścieżki. */
    void verifyCertificationPath(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date checkDate,
            Date cautionDate) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException, KeyStoreException, IOException, PKIException;

    /** Weryfikuje ścieżkę i zbiera użyte dane do list (zob. opis interfejsu). */
    void verifyCertificationPath(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date checkDate,
            Date cautionDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals) throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, IOException, PKIException;

    /** Buduje i weryfikuje ścieżkę certyfikatu, zbierając użyte dane do list. */
    void verifyCertificationPathExt(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date cautionDate,
            Date checkDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals) throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, IOException, PKIException;

    /**
     * Weryfikuje ścieżkę wyłącznie na podstawie przekazanych danych (bez sieci): certyfikatów,
     * list CRL i zakodowanych odpowiedzi OCSP.
     *
     * @param validationDate data, na którą certyfikaty mają być ważne
     * @param extValidationDate data, na którą sprawdzane jest odwołanie (null: validationDate)
     * @param cautionDate początek okresu karencji (może być null)
     */
    void verifyCertificationPathOnGivenData(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caRevReq,
            Date validationDate, Date extValidationDate, Date cautionDate, List<X509Certificate> certs,
            List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses) throws CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IOException, PKIException;

    /** Jak wyżej dla zbudowanej ścieżki, z płaskimi kolekcjami danych. */
    void verifyCertificationPathOnGivenData(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caRevReq,
            Date validationDate, Date extValidationDate, Date cautionDate, Collection<X509Certificate> certs,
            Collection<X509CRL> crls, Collection<byte[]> ocspResponses) throws CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException,
            KeyStoreException, IOException, PKIException;
}
