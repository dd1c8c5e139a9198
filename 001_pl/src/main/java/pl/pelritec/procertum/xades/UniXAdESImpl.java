package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.dsig.XMLObject;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.util.ReferenceDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementacja {@link UniXAdES}.
 */
class UniXAdESImpl implements UniXAdES {

	private static final Logger logger = LogManager.getLogger(UniXAdESImpl.class);

	@Override
	public void sign(X509Certificate cert, PrivateKey key, OutputStream os, Reference... refs) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signQualified(X509Certificate cert, PrivateKey key, OutputStream os, Reference... refs) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSign(InputStream is, String id, X509Certificate cert, PrivateKey key, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignQualified(InputStream is, String id, X509Certificate cert, PrivateKey key, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(InputStream is, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(String id, InputStream is, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(VerifyProperties verifyProps, String id, InputStream is, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(InputStream is, String id, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(String id, InputStream is, String objectId, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(String id, InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(InputStream is, String id, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(String id, InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(InputStream is, String id, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXML(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXML(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXML(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXML(URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXML(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXML(InputStream is, URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXML(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signBinary(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signBinary(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signBinary(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signBinary(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXMLQualified(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXMLQualified(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXMLQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXMLQualified(URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXMLQualified(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXMLQualified(InputStream is, URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signXMLQualified(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signBinaryQualified(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signBinaryQualified(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signBinaryQualified(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void signBinaryQualified(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void counterSign(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void counterSign(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void counterSignQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void counterSignQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXML(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXML(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXML(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXML(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXML(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinary(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinary(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinary(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinary(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinary(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXMLQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXMLQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXMLQualified(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXMLQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignXMLQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinaryQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinaryQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinaryQualified(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinaryQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void addSignBinaryQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(InputStream is) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(VerifyProperties verifyProps, InputStream is) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(String signatureId, InputStream is) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(InputStream is, String signatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(InputStream is, InputStream content) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(InputStream is, InputStream content, String signatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(String signatureId, InputStream is, String objectId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(String signatureId, InputStream is, InputStream content) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void validate(String signatureId, InputStream is, InputStream content, String objectId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(String signatureId, InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(InputStream is, String signatureId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(String signatureId, InputStream is, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(String signatureId, InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verify(InputStream is, InputStream content, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(String signatureId, InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(InputStream is, String signatureId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(String signatureId, InputStream is, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(String signatureId, InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void verifyQualified(InputStream is, InputStream content, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public byte[] getSignaturePolicy() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setSignaturePolicy(byte[] policy) throws UniXAdESException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setSignaturePolicy(InputStream policy) throws UniXAdESException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<SignatureInfo> getSignatures(InputStream is) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public XMLObject getXMLObjectById(InputStream is, String objectId) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void getContent(InputStream is, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void getContent(InputStream is, String signatureId, String objectId, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void checkDataAndSignature(InputStream is, InputStream content) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public List<byte[]> getOCSPValues(InputStream is) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setSignProperties(SignProperties signProps) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public SignProperties getSignProperties() {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public void setVerifyProperties(VerifyProperties verifyProps) {
		throw new UnsupportedOperationException("not yet");
	}

	@Override
	public VerifyProperties getVerifyProperties() {
		throw new UnsupportedOperationException("not yet");
	}
}
