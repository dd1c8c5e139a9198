// Stands in for iaik.tsp.TSTInfo of the IAIK TSP library (written from the project's callers).
package iaik.tsp;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.tsp.TimeStampTokenInfo;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;

/**
 * The TSTInfo of a time-stamp token (RFC 3161, 2.4.2).
 */
public class TSTInfo {

    private final TimeStampTokenInfo info;

    TSTInfo(TimeStampTokenInfo info) {
        this.info = info;
    }

    public int getVersion() {
        return info.toASN1Structure().getVersion().intValueExact();
    }

    public ObjectID getTSAPolicyID() {
        return new ObjectID(info.getPolicy().getId());
    }

    public MessageImprint getMessageImprint() {
        try {
            return new MessageImprint(new AlgorithmID(ASN1Object.create(info.getHashAlgorithm())), info.getMessageImprintDigest());
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public BigInteger getSerialNumber() {
        return info.getSerialNumber();
    }

    public Date getGenTime() {
        return info.getGenTime();
    }

    /** The accuracy, or null when the token gives none. */
    public Accuracy getAccuracy() {
        return info.getGenTimeAccuracy() == null ? null : new Accuracy(info.getGenTimeAccuracy());
    }

    public boolean getOrdering() {
        return info.isOrdered();
    }

    /** The nonce, or null. */
    public BigInteger getNonce() {
        return info.getNonce();
    }

    /** The name of the time-stamping authority, or null. */
    public GeneralName getTsa() {
        try {
            return info.getTsa() == null ? null : new GeneralName(ASN1Object.create(info.getTsa()));
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
