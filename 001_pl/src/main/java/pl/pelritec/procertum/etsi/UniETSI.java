package pl.pelritec.procertum.etsi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Podpis CAdES (CMS, ETSI TS 101 733): tworzenie, dokładanie podpisów równoległych i kontrasygnat,
 * weryfikacja i rozszerzanie do wyższych formatów. Instancję zwraca {@link UniETSIFactory#getInstance()}.
 * <p>
 * Identyfikatory podpisów to kolejne liczby (od 0) nadawane podpisom i ich kontrasygnatom w porządku
 * drzewa (podpis, jego kontrasygnaty, następny podpis...), takie jak zwraca
 * {@link SignatureInfo#getId()}; "-1" oznacza wszystkie podpisy.
 */
public interface UniETSI {

    /** Tworzy podpis danych ze strumienia {@code is}, zapisuje strukturę CMS do {@code os}. */
    void sign(InputStream is, X509Certificate cert, PrivateKey key, SignatureType type, OutputStream os) throws IOException, PKIException;

    /** Jak {@link #sign}, wymagając certyfikatu kwalifikowanego. */
    void signQualified(InputStream is, X509Certificate cert, PrivateKey key, SignatureType type, OutputStream os) throws IOException, PKIException;

    /** Dokłada podpis równoległy do podpisu {@code signature} nad danymi {@code content}. */
    void addSign(InputStream signature, InputStream content, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException;

    void addSignQualified(InputStream signature, InputStream content, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException;

    /** Dokłada kontrasygnatę do podpisu o identyfikatorze {@code signatureId} ("-1": do wszystkich podpisów). */
    void counterSign(InputStream signature, String signatureId, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException;

    void counterSignQualified(InputStream signature, String signatureId, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException;

    /** Sprawdza integralność wszystkich podpisów i kontrasygnat; {@code content} to dane podpisu zewnętrznego (lub null). */
    void validate(InputStream signature, InputStream content) throws IOException, PKIException;

    /** Sprawdza integralność podpisu o podanym identyfikatorze (i jego kontrasygnat). */
    void validate(InputStream signature, String signatureId, InputStream content) throws IOException, PKIException;

    /**
     * Weryfikuje wszystkie podpisy (integralność, polityka, ścieżka certyfikacji, status) i uzupełnia je
     * do formatu {@code format}; wynikową strukturę zapisuje do {@code os}.
     */
    void verify(InputStream signature, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException;

    /** Jak {@link #verify(InputStream, InputStream, ValidationDataFormat, OutputStream)} dla jednego podpisu. */
    void verify(InputStream signature, String signatureId, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException;

    void verifyQualified(InputStream signature, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException;

    void verifyQualified(InputStream signature, String signatureId, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException;

    /** Opisy podpisów (z zagnieżdżonymi kontrasygnatami). */
    List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException;

    /** Rodzaj podpisu: IMPLICIT, jeśli treść jest w strukturze CMS, inaczej EXPLICIT. */
    SignatureType getSignatureType(InputStream signature) throws IOException, PKIException;

    /** Kopiuje treść podpisu wewnętrznego do {@code os}. */
    void getContent(InputStream signature, OutputStream os) throws IOException, PKIException;

    /** Polityka podpisu (RFC 3125, DER). */
    void setSignaturePolicy(byte[] policy) throws IOException, PKIException;

    void setSignaturePolicy(InputStream policy) throws IOException, PKIException;

    SignProperties getSignProperties();

    void setSignProperties(SignProperties signProperties);

    void setVerifyProperties(VerifyProperties verifyProperties);
}
