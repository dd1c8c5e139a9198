/*
 * Declares a XAdES service interface: signing over references, XML or binary input given as
 * streams or URIs, adding and counter-signing, validating, verifying with output written to a
 * stream, and reading signatures, XML objects, content and OCSP values from a signed document.
 * Nearly every operation is a family of overloads that differ in which of a signature id, object
 * id, separate content stream or ReferenceDataSource items are passed and in their order. Each
 * Qualified method has a plain twin with the same parameters, though declared exceptions can
 * differ. Signing settings, verification settings and a signature policy are exposed through get
 * and set methods.
 */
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

public interface UniXAdES {

	// -----------------SIGN METHODS--------------------/

	void sign(X509Certificate cert, PrivateKey key, OutputStream os,  Reference... refs) throws IOException, PKIException;
	
	/**
	 * Takes the same parameters and declares the same exceptions as sign.
	 */
	void signQualified(X509Certificate cert, PrivateKey key, OutputStream os,  Reference... refs) throws IOException, PKIException;
	
	/**
	 * Unlike sign, takes an existing document stream and an id, and declares UniTSTException and
	 * UniXAdESException besides IOException and PKIException.
	 */
	void addSign(InputStream is, String id, X509Certificate cert, PrivateKey key, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniTSTException, UniXAdESException, PKIException; 
	
	void addSignQualified(InputStream is, String id, X509Certificate cert, PrivateKey key, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	// -----------------VALIDATION METHODS--------------------/
	
	void validate(InputStream is, ReferenceDataSource... refsData)  throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
    /**
     * The id and stream swap places between this overload and the one taking the stream first, so
     * a call with the arguments swapped still compiles and simply binds to the other overload.
     */
    void validate(String id, InputStream is, ReferenceDataSource... refsData)  throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

    /**
     * The only data-source validate overload that also takes a VerifyProperties for the single
     * call.
     */
    void validate(VerifyProperties verifyProps, String id, InputStream is, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(InputStream is, String id, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * validate(id, is, objectId) with no data sources binds to the three-parameter overload taking
	 * signature id, stream and object id, not to this one.
	 */
	void validate(String id, InputStream is, String objectId, ReferenceDataSource... refsData) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * These verify overloads add a ValidationDataFormat and an OutputStream to the data-source
	 * forms; with no data sources, verify(is, format, os) binds to the fixed-arity verify further
	 * down.
	 */
	void verify(InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(String id, InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(InputStream is, String id, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * These three verifyQualified overloads take exactly the parameters of the three verify
	 * overloads above, in the same order.
	 */
	void verifyQualified(InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	void verifyQualified(String id, InputStream is, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	void verifyQualified(InputStream is, String id, ValidationDataFormat contentFormat, OutputStream os, ReferenceDataSource... refsDataSources) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	// EXTERNAL REFERENCE TYPE SIGN METHODS
	
	void signXML(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException;

	void signXML(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException;
	
	void signXML(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException;
	
	void signXML(URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException;
	
	void signXML(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException;
	
	/**
	 * The only signXML form that takes a stream, a reference URI and a signature id together.
	 */
	void signXML(InputStream is, URI referenceURI, String signatureId, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException;
	
	/**
	 * The URIs form a trailing varargs array, so a call may pass none, one or many; the signer,
	 * key, type and output come first.
	 */
	void signXML(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException;
	
	/**
	 * signBinary repeats the signXML stream, URI, stream-plus-URI and varargs forms but has no
	 * signature-id overloads.
	 */
	void signBinary(InputStream is, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException;

	void signBinary(URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException;
	
	void signBinary(InputStream is, URI referenceURI, X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os) throws IOException, PKIException;
	
	void signBinary(X509Certificate signer, PrivateKey key, SignatureType signatureType, OutputStream os, URI... referenceURI) throws IOException, PKIException;
	
	/**
	 * signXMLQualified declares UniCertificateStoreManagerException on all forms except the
	 * stream-plus-URI one without an id and the varargs one, which declare only IOException and
	 * PKIException.
	 */
	void signXMLQualified(InputStream is, X509Certificate signer, PrivateKey key,
			SignatureType signatureType, OutputStream os)
			throws IOException, UniCertificateStoreManagerException, PKIException;

	void signXMLQualified(URI referenceURI, X509Certificate signer,
			PrivateKey key, SignatureType signatureType, OutputStream os)
			throws IOException, UniCertificateStoreManagerException, PKIException;

	void signXMLQualified(InputStream is, String signatureId,
			X509Certificate signer, PrivateKey key, SignatureType signatureType,
			OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signXMLQualified(URI referenceURI, String signatureId,
			X509Certificate signer, PrivateKey key, SignatureType signatureType,
			OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signXMLQualified(InputStream is, URI referenceURI,
			X509Certificate signer, PrivateKey key, SignatureType signatureType,
			OutputStream os) throws IOException, PKIException;

	void signXMLQualified(InputStream is, URI referenceURI, String signatureId,
			X509Certificate signer, PrivateKey key, SignatureType signatureType,
			OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signXMLQualified(X509Certificate signer, PrivateKey key,
			SignatureType signatureType, OutputStream os, URI... referenceURI)
			throws IOException, PKIException;

	/**
	 * signBinaryQualified declares UniCertificateStoreManagerException on every form except the
	 * varargs one.
	 */
	void signBinaryQualified(InputStream is, X509Certificate signer,
			PrivateKey key, SignatureType signatureType, OutputStream os)
			throws IOException, UniCertificateStoreManagerException, PKIException;

	void signBinaryQualified(URI referenceURI, X509Certificate signer,
			PrivateKey key, SignatureType signatureType, OutputStream os)
			throws IOException, UniCertificateStoreManagerException, PKIException;

	void signBinaryQualified(InputStream is, URI referenceURI,
			X509Certificate signer, PrivateKey key, SignatureType signatureType,
			OutputStream os) throws IOException, UniCertificateStoreManagerException, PKIException;

	void signBinaryQualified(X509Certificate signer, PrivateKey key,
			SignatureType signatureType, OutputStream os, URI... referenceURI)
			throws IOException, PKIException;


	
	/**
	 * counterSign takes the document stream with an optional signature id; its qualified twins
	 * declare UniCertificateStoreManagerException in place of UniTSTException.
	 */
	void counterSign(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void counterSign(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void counterSignQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException,  UniXAdESException, PKIException;
	
	void counterSignQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException,  UniXAdESException, PKIException;
	
	

	void addSignXML(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignXML(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	/**
	 * Passing null as the second argument fails to compile as ambiguous between this overload and
	 * the one taking a String signatureId, since InputStream and String are unrelated.
	 */
	void addSignXML(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	/**
	 * With no refs, addSignXML(is, signer, key, os) binds to the four-parameter overload above
	 * rather than this varargs one.
	 */
	void addSignXML(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignXML(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	
	
	/**
	 * addSignBinary repeats the five addSignXML forms with identical parameters and exceptions.
	 */
	void addSignBinary(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinary(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignBinary(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinary(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinary(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException;

	
	
	/**
	 * The qualified add-sign forms without data sources declare
	 * UniCertificateStoreManagerException instead of UniTSTException, while the varargs forms
	 * declare UniTSTException like the plain ones.
	 */
	void addSignXMLQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignXMLQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignXMLQualified(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignXMLQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException;

	void addSignXMLQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	
	void addSignBinaryQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignBinaryQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;

	void addSignBinaryQualified(InputStream is, InputStream content, X509Certificate signer, PrivateKey key, OutputStream os) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;
	
	void addSignBinaryQualified(InputStream is, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException;
	
	void addSignBinaryQualified(InputStream is, String signatureId, X509Certificate signer, PrivateKey key, OutputStream os, ReferenceDataSource... refs) throws IOException, UniTSTException, UniXAdESException, PKIException;

	
	/**
	 * These validate overloads have no varargs, so for matching arguments they win over the
	 * data-source forms declared earlier.
	 */
	void validate(InputStream is) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(VerifyProperties verifyProps, InputStream is) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

    void validate(String signatureId, InputStream is) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(InputStream is, String signatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * validate(is, null) does not compile, since null fits both this content overload and the
	 * String signatureId overload.
	 */
	void validate(InputStream is, InputStream content) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void validate(InputStream is, InputStream content, String signatureId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(String signatureId, InputStream is, String objectId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	/**
	 * Takes the same three values as the stream, content and signature id overload, with the
	 * signature id moved to the front.
	 */
	void validate(String signatureId, InputStream is, InputStream content) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void validate(String signatureId, InputStream is, InputStream content, String objectId) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	/**
	 * A call verify(id, is, format, os) binds here, not to the data-source overload with the same
	 * leading parameters.
	 */
	void verify(String signatureId, InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(InputStream is, String signatureId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(String signatureId, InputStream is, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	
	
	void verify(InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(String signatureId, InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verify(InputStream is, InputStream content, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	/**
	 * Seven verifyQualified overloads follow, each matching one of the seven fixed-arity verify
	 * overloads above in parameter order.
	 */
	void verifyQualified(InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(String signatureId, InputStream is, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(InputStream is, String signatureId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(String signatureId, InputStream is, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	
	
	void verifyQualified(InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;
	
	void verifyQualified(String signatureId, InputStream is, InputStream content, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	void verifyQualified(InputStream is, InputStream content, String objectId, ValidationDataFormat contentFormat, OutputStream os) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

	byte[] getSignaturePolicy();

	/**
	 * setSignaturePolicy(null) does not compile, as null fits both this byte array setter and the
	 * InputStream one below.
	 */
	void setSignaturePolicy(byte[] policy) throws UniXAdESException;

	void setSignaturePolicy(InputStream policy) throws UniXAdESException;

	/**
	 * The reading methods from here on take the signed document as a stream and declare only
	 * IOException and PKIException, none of the verification exceptions.
	 */
	List<SignatureInfo> getSignatures(InputStream is) throws IOException, PKIException;

	XMLObject getXMLObjectById(InputStream is, String objectId) throws IOException, PKIException;

	void getContent(InputStream is, OutputStream os) throws IOException, PKIException;

	/**
	 * Takes both a signature id and an object id, in that order, after the stream; the plain
	 * getContent has neither.
	 */
	void getContent(InputStream is, String signatureId, String objectId, OutputStream os) throws IOException, PKIException;

	void checkDataAndSignature(InputStream is, InputStream content) throws IOException, PKIException;

	/**
	 * OCSP values come back as raw byte arrays in a list, not as a parsed response type.
	 */
	List<byte[]> getOCSPValues(InputStream is) throws IOException, PKIException;

	/**
	 * The property setters declare no checked exceptions, unlike setSignaturePolicy, which
	 * declares UniXAdESException.
	 */
	void setSignProperties(SignProperties signProps);

	SignProperties getSignProperties();

	void setVerifyProperties(VerifyProperties verifyProps);

	VerifyProperties getVerifyProperties();

}
