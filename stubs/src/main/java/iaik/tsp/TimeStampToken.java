// Stands in for iaik.tsp.TimeStampToken of the IAIK TSP library: an RFC 3161 time-stamp token read
// with BouncyCastle's TSP classes (written from the project's callers).
package iaik.tsp;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.cms.SignerInfo;

/**
 * A time-stamp token: a SignedData whose content is a TSTInfo. Its signature is not checked here.
 */
public class TimeStampToken {

    private final org.bouncycastle.tsp.TimeStampToken token;
    private SignerInfo signerInfo;

    /** Parses the DER encoded token (a ContentInfo). */
    public TimeStampToken(byte[] encoding) throws CodingException {
        try {
            token = new org.bouncycastle.tsp.TimeStampToken(new CMSSignedData(encoding));
        } catch (org.bouncycastle.cms.CMSException | TSPException | IOException | IllegalArgumentException | IllegalStateException e) {
            throw new CodingException("Not a time-stamp token: " + e.getMessage());
        }
    }

    public TSTInfo getTSTInfo() {
        return new TSTInfo(token.getTimeStampInfo());
    }

    public byte[] getEncoded() {
        try {
            return token.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SignerInfo of the time-stamping authority. */
    public SignerInfo getSignerInfo() {
        if (signerInfo == null) {
            try {
                signerInfo = new SignerInfo(ASN1Object.create(
                        token.toCMSSignedData().getSignerInfos().getSigners().iterator().next().toASN1Structure()));
            } catch (CodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return signerInfo;
    }

    /** The certificate of the signer carried in the token, or null when it holds none. */
    @SuppressWarnings("unchecked")
    public iaik.x509.X509Certificate getSigningCertificate() {
        Collection<X509CertificateHolder> matches = token.getCertificates().getMatches(token.getSID());
        if (matches.isEmpty()) {
            return null;
        }
        try {
            return new iaik.x509.X509Certificate(matches.iterator().next().getEncoded());
        } catch (CertificateException | IOException e) {
            throw new IllegalStateException("Invalid certificate in time-stamp token", e);
        }
    }
}
