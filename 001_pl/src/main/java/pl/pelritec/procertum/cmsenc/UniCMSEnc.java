package pl.pelritec.procertum.cmsenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.List;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Koperty CMS (PKCS#7 EnvelopedData): odczyt odbiorców i deszyfrowanie kluczem prywatnym odbiorcy.
 */
public class UniCMSEnc {

    /** Każde wywołanie zwraca nowy obiekt. */
    public static UniCMSEnc getInstance() {
        return new UniCMSEnc();
    }

    protected UniCMSEnc() {
    }

    /**
     * Odczytuje kopertę: jeden element z odbiorcami (RecipientInfos).
     *
     * @throws PKIException gdy dane nie są kopertą CMS
     */
    public List<EncryptedDataInfo> getEncryptedDataElements(InputStream envelope) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * Deszyfruje kopertę.
     *
     * @param envelope koperta EnvelopedData
     * @param cryptogram zaszyfrowana treść z osobnego pliku albo null, gdy jest w kopercie
     * @param key klucz prywatny odbiorcy
     * @param out strumień na odszyfrowane dane
     */
    public void decrypt(InputStream envelope, InputStream cryptogram, PrivateKey key, OutputStream out) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }
}
