// Stands in for iaik.cms.SignedData of the IAIK CMS library (written from the project's callers).
package iaik.cms;

import java.io.IOException;
import java.io.InputStream;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerInputException;

/**
 * A SignedData parsed as a whole (see {@link SignedDataStream}); the detached content of an
 * EXPLICIT one is given with setInputStream.
 */
public class SignedData extends SignedDataStream {

    public SignedData(InputStream is) throws CMSParsingException, IOException {
        try {
            decode(readObject(is));
        } catch (DerInputException e) {
            throw new CMSParsingException(e.getMessage());
        }
    }

    public SignedData(ASN1Object obj) throws CMSParsingException {
        decode(obj.toASN1Primitive());
    }

    /**
     * Verifies the signature of the signer the certificate identifies.
     *
     * @return that signer's SignerInfo
     */
    public SignerInfo verify(iaik.x509.X509Certificate signerCert) throws CMSSignatureException {
        SignerInfo[] infos = getSignerInfos();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].getSignerIdentifier().identifiesCert(signerCert)) {
                return verify(signerCert.getPublicKey(), i);
            }
        }
        throw new CMSSignatureException("No signer for certificate " + signerCert.getSubjectX500Principal());
    }
}
