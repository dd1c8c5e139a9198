// Stands in for iaik.xml.crypto.xades.timestamp.TimeStampProcessor of the IAIK XAdES library: the
// callback that obtains a time-stamp token. The project implements it and puts it into the
// DOMExtensionContext under this interface's name; the XAdESSignature append*TimeStamp methods call
// it (written from the project's callers).
package iaik.xml.crypto.xades.timestamp;

public interface TimeStampProcessor {

    /**
     * Obtains a time-stamp token over the given time-stamp input: the canonicalized octets the
     * XAdES property covers. The processor chooses the hash algorithm and the authority.
     */
    TimeStampToken timeStamp(byte[] timeStampInput) throws TimeStampTokenException;
}
