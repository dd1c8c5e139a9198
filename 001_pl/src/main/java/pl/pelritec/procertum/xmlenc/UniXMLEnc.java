package pl.pelritec.procertum.xmlenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Koperty XML (W3C XML Encryption): szyfrowanie danych dla certyfikatów odbiorców, deszyfrowanie
 * kluczem prywatnym odbiorcy i odczyt informacji o kopercie.
 */
public interface UniXMLEnc {

    /**
     * Szyfruje dane; kryptogram jest wewnątrz koperty (koperta inkluzywna).
     *
     * @param data dane do zaszyfrowania
     * @param recipients certyfikaty odbiorców
     * @param envelope strumień na kopertę
     */
    void encryptBinary(InputStream data, List<X509Certificate> recipients, OutputStream envelope) throws IOException, PKIException;

    /**
     * Szyfruje dane; kryptogram jest zapisywany do pliku wskazanego przez URI, a koperta tylko
     * go wskazuje (koperta ekskluzywna).
     *
     * @param cryptogramLocation położenie kryptogramu (plik)
     */
    void encryptBinary(InputStream data, List<X509Certificate> recipients, URI cryptogramLocation, OutputStream envelope) throws IOException, PKIException;

    /** Deszyfruje kopertę inkluzywną. */
    void decryptBinary(InputStream envelope, PrivateKey key, OutputStream out) throws IOException, PKIException;

    /** Deszyfruje kopertę ekskluzywną, kryptogram z osobnego strumienia. */
    void decryptBinary(InputStream envelope, InputStream cryptogram, PrivateKey key, OutputStream out) throws IOException, PKIException;

    /**
     * Odczytuje zaszyfrowane elementy koperty.
     *
     * @throws PKIException gdy dane nie są kopertą XML
     */
    List<EncryptedDataInfo> getEncryptedDataElements(InputStream envelope) throws IOException, PKIException;
}
