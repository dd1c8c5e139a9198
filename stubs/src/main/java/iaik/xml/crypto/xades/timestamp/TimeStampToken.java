// Stands in for iaik.xml.crypto.xades.timestamp.TimeStampToken of the IAIK XAdES library: the
// time-stamp token of a XAdES time-stamp property (written from the project's callers).
package iaik.xml.crypto.xades.timestamp;

import java.util.Date;

public interface TimeStampToken {

    /** The time the token asserts (genTime). */
    Date getTime();

    /** The DER encoding of the token, as written into xades:EncapsulatedTimeStamp. */
    byte[] getDEREncoded() throws TimeStampTokenException;
}
