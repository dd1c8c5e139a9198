// Stands in for iaik.cms.SDSEncodeListener of the IAIK CMS library: the hooks a SignedDataStream
// calls while it is encoded (written from the project's callers).
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

/**
 * Listener of the encoding of a {@link SignedDataStream} (see {@link ContentInfoStream#writeTo}).
 * After the content has been written, {@link #beforeComputeSignature} adds SignerInfos (with their
 * signed attributes) and certificates; the stream then computes the signatures of the new
 * SignerInfos and calls {@link #afterComputeSignature}, where unsigned attributes can be added and
 * the result checked, before the certificates and SignerInfos are written.
 */
public abstract class SDSEncodeListener {

    private AlgorithmID[] digestAlgorithms;

    /**
     * The digest algorithms the SignerInfos added in beforeComputeSignature use; the stream digests
     * the content with them while it is read.
     */
    public void setDigestAlgorithms(AlgorithmID[] digestAlgorithms) {
        this.digestAlgorithms = digestAlgorithms == null ? null : digestAlgorithms.clone();
    }

    public AlgorithmID[] getDigestAlgorithms() {
        return digestAlgorithms == null ? new AlgorithmID[0] : digestAlgorithms.clone();
    }

    protected abstract void beforeComputeSignature(SignedDataStream sds) throws CMSException;

    protected abstract void afterComputeSignature(SignedDataStream sds) throws CMSException;
}
