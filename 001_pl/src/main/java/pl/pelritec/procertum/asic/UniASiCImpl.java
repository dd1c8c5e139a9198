package pl.pelritec.procertum.asic;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;

class UniASiCImpl implements UniASiC {

    @Override
    public byte[] getXAdESSignature(InputStream container) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void validate(InputStream container) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public List<SignatureInfo> getSignatures(InputStream container) throws IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }
}
