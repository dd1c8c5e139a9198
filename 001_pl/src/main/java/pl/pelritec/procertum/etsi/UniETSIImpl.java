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
 * Implementacja {@link UniETSI}.
 */
class UniETSIImpl implements UniETSI {

    private SignProperties signProperties = new SignProperties();
    private VerifyProperties verifyProperties = new VerifyProperties();

    public void sign(InputStream is, X509Certificate cert, PrivateKey key, SignatureType type, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void signQualified(InputStream is, X509Certificate cert, PrivateKey key, SignatureType type, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void addSign(InputStream signature, InputStream content, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void addSignQualified(InputStream signature, InputStream content, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void counterSign(InputStream signature, String signatureId, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void counterSignQualified(InputStream signature, String signatureId, X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void validate(InputStream signature, InputStream content) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void validate(InputStream signature, String signatureId, InputStream content) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void verify(InputStream signature, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void verify(InputStream signature, String signatureId, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void verifyQualified(InputStream signature, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void verifyQualified(InputStream signature, String signatureId, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public SignatureType getSignatureType(InputStream signature) throws IOException, PKIException {
        return SignatureType.forMode(UniETSIUtils.inputStream2SignedDataStream(signature, null).getMode());
    }

    public void getContent(InputStream signature, OutputStream os) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void setSignaturePolicy(byte[] policy) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public void setSignaturePolicy(InputStream policy) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    public SignProperties getSignProperties() {
        return signProperties;
    }

    public void setSignProperties(SignProperties signProperties) {
        this.signProperties = signProperties;
    }

    public void setVerifyProperties(VerifyProperties verifyProperties) {
        this.verifyProperties = verifyProperties;
    }
}
