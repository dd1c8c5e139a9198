// Stands in for iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl of the IAIK XAdES library:
// an RFC 3161 time-stamp token, read with BouncyCastle (written from the project's callers).
package iaik.xml.crypto.xades.timestamp.impl;

import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSSignedData;

public class TSPTimeStampTokenImpl implements TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;

    public TSPTimeStampTokenImpl(byte[] encoded) throws TimeStampTokenException {
        try {
            token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(ContentInfo.getInstance(encoded)));
        } catch (Exception e) {
            throw new TimeStampTokenException("Invalid time-stamp token: " + e.getMessage(), e);
        }
    }

    @Override
    public Date getTime() {
        return token.getTimeStampInfo().getGenTime();
    }

    @Override
    public byte[] getDEREncoded() throws TimeStampTokenException {
        try {
            return token.getEncoded("DER");
        } catch (IOException e) {
            throw new TimeStampTokenException(e.getMessage(), e);
        }
    }
}
