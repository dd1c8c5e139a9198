package pl.pelritec.procertum.ocsp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Sprawdzanie statusu certyfikatu w usłudze OCSP (RFC 6960).
 */
public interface UniOCSP {

    /** Zwraca implementację sprawdzania statusu OCSP. */
    static UniOCSP getInstance() {
        return new OcspStatusChecker();
    }

    /**
     * Status certyfikatu według serwera OCSP wskazanego w certyfikacie (AIA) albo w konfiguracji.
     *
     * @param cert certyfikat sprawdzany
     * @param validationDate początek okresu karencji (odpowiedź musi być późniejsza); może być null
     */
    CertStatus getOCSPStatus(X509Certificate cert, Date validationDate)
            throws CertificateException, UnknownHostException, IOException, PKIException;

    /** Jak {@link #getOCSPStatus(X509Certificate, Date)} dla zakodowanego certyfikatu. */
    CertStatus getOCSPStatus(byte[] cert, Date validationDate)
            throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /** Status certyfikatu według serwera OCSP pod podanym adresem (tylko http). */
    CertStatus getOCSPStatus(X509Certificate cert, String url, Date validationDate)
            throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /** Jak {@link #getOCSPStatus(X509Certificate, String, Date)} dla zakodowanego certyfikatu. */
    CertStatus getOCSPStatus(byte[] cert, String url, Date validationDate)
            throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /**
     * Status certyfikatu na podaną datę; zakodowana odpowiedź serwera jest zapisywana do strumienia
     * (gdy różny od null).
     */
    CertStatus getOCSPStatus(X509Certificate cert, Date checkDate, OutputStream ocspOutStream)
            throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /** Jak wyżej, z początkiem okresu karencji. */
    CertStatus getOCSPStatus(X509Certificate cert, Date checkDate, Date startValidationDate, OutputStream ocspOutStream)
            throws CertificateException, UnknownHostException, IOException, UniOCSPException, PKIException;

    /**
     * Status certyfikatu ustalany wyłącznie na podstawie przekazanych danych (certyfikatów, list CRL
     * i zakodowanych odpowiedzi OCSP), bez połączeń sieciowych.
     */
    CertStatus getOCSPStatusOnGivenData(X509Certificate cert, Date validationDate, Date extValidationDate,
            Date cautionDate, EnuRevReq endCertRevReq, EnuRevReq caRevReq, List<X509Certificate> certs,
            List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses)
            throws CertificateException, NoSuchAlgorithmException, PKIException;

    /**
     * Status certyfikatu z serwera OCSP, z weryfikacją ścieżki podpisującego odpowiedź według
     * wymagań odwołania; pobrane certyfikaty, listy CRL i odpowiedzi OCSP są dopisywane do list
     * (wszystkie trzy null albo wszystkie różne od null).
     */
    CertStatus getOCSPStatusExt(X509Certificate cert, Date checkDate, Date cautionDate, EnuRevReq endCertRevReq,
            EnuRevReq caRevReq, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals)
            throws CertificateException, NoSuchAlgorithmException, PKIException, UnknownHostException, IOException;
}
