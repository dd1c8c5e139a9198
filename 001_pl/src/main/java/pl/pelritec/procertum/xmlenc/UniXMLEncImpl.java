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

class UniXMLEncImpl implements UniXMLEnc {

    @Override
    public void encryptBinary(InputStream data, List<X509Certificate> recipients, OutputStream envelope) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void encryptBinary(InputStream data, List<X509Certificate> recipients, URI cryptogramLocation, OutputStream envelope) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void decryptBinary(InputStream envelope, PrivateKey key, OutputStream out) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void decryptBinary(InputStream envelope, InputStream cryptogram, PrivateKey key, OutputStream out) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<EncryptedDataInfo> getEncryptedDataElements(InputStream envelope) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }
}
