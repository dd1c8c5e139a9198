package pl.pelritec.procertum.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIException;

class UniX509Impl implements UniX509 {

    @Override
    public void verifyCertificationPath(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date checkDate,
            Date cautionDate) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException, KeyStoreException, IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void verifyCertificationPath(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date checkDate,
            Date cautionDate) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException, KeyStoreException, IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void verifyCertificationPath(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date checkDate,
            Date cautionDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals) throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void verifyCertificationPathExt(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date cautionDate,
            Date checkDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals) throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void verifyCertificationPathOnGivenData(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caRevReq,
            Date validationDate, Date extValidationDate, Date cautionDate, List<X509Certificate> certs,
            List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses) throws CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public void verifyCertificationPathOnGivenData(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caRevReq,
            Date validationDate, Date extValidationDate, Date cautionDate, Collection<X509Certificate> certs,
            Collection<X509CRL> crls, Collection<byte[]> ocspResponses) throws CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IOException, PKIException {
        throw new UnsupportedOperationException("not yet");
    }
}
