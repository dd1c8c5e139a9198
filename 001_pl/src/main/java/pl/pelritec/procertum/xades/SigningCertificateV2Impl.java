/*
 * Builds the signed signature properties of a XAdES signature: a SigningCertificateV2 with one
 * certificate identifier for the signer's certificate, digested with the algorithm SignatureUtil
 * picks from the sign properties, plus an optional production place and signer role.
 * createSignedSignatureProperties reads its switches from SignProperties and PolicyInfo and hands
 * the optional parts to the two static helpers, each returning null when neither policy nor
 * configuration asks for its element. The signature policy identifier slot is always passed as
 * null. Each call creates its own factories with a new XSecProvider, so only the static logger is
 * shared between calls.
 */
package pl.pelritec.procertum.xades;

import iaik.x509.attr.AttributeCertificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.SignatureProductionPlace;
import iaik.xml.crypto.xades.SignatureProductionPlaceV2;
import iaik.xml.crypto.xades.SignerRoleV2;
import iaik.xml.crypto.xades.SigningCertificateV2;
import iaik.xml.crypto.xades.SigningTime;
import iaik.xml.crypto.xades.impl.dom.properties.X509AttributeCertificateImpl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.policy.PolicyInfo;

public class SigningCertificateV2Impl implements SignedSignatureProperties {

	private static final Logger logger = LogManager.getLogger(SigningCertificateV2Impl.class);

  /**
   * id is the suffix for the element Id built by SignatureUtil.buildId and is also handed to the
   * signer role helper for the CertifiedRole Id. policyInfo is dereferenced on every path, in the
   * condition below or inside the helpers, so it must not be null. Factory and helper exceptions
   * are not caught here.
   */
  @Override
  public iaik.xml.crypto.xades.SignedSignatureProperties createSignedSignatureProperties(SigningTime signingTime, SignProperties signProps, PolicyInfo policyInfo, String id, X509Certificate signingCertificate) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, PKIException, ParserConfigurationException {
	    XMLSignatureFactory xmlSigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
	    QualifyingPropertiesFactory qualProsFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
	    SignerRoleV2 signerRole = null;
	    SignatureProductionPlace signatureProductionPlace = null;
	    SignatureProductionPlaceV2 signatureProductionPlaceV2 = null; 

	    logger.debug("Tworzenie elementu podpisu: SigningCertificateV2");
	    DigestMethod digestMethod = xmlSigFactory.newDigestMethod(SignatureUtil.getDigestAlgorithmUri(signProps), null);
	    
	    String uri = signProps.getProperty("pl.pelritec.xades.signingCertificate.uri", null);    
	    // The list holds exactly one CertIDV2, for the signing certificate alone; no issuer
	    // certificates are added, and a null uri from the property default is passed on as is.
	    List certIdList = new ArrayList();
	    certIdList.add(qualProsFactory.newCertIDV2(uri, signingCertificate, digestMethod, false));
	    SigningCertificateV2 sigCertV2 = qualProsFactory.newSigningCertificateV2(certIdList);

		// This defaults to true, so the production place and signer role are considered unless the
		// property is set to false and neither the policy nor the production-place flag asks for them.
		// Each helper can still return null.
		boolean addHint = BooleanUtils.toBoolean(signProps.getProperty("pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided", "true"));
		boolean addLocation = BooleanUtils.toBoolean(signProps.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace", "false"));
	 	// BooleanUtils.toBoolean treats values such as true, yes or on as true and anything else
	 	// as false. Example: with the content hint property set to no, the production place
	 	// property unset and a policy requiring neither signer location nor signer attributes, the
	 	// block is skipped and both optional elements stay null.
	 	if(addHint || addLocation || policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerLocation) || policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr)) {
		  // create the signature production place and the signer role, each only if required
		  String city = signProps.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city");
		  String state = signProps.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince");
		  String code = signProps.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode");
		  String country = signProps.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName");
		  // The helper reads its flag from a new SignProperties, not from signProps, so it can
		  // return null even when addLocation is true; the check below then builds the place
		  // directly from the same four values.
		  signatureProductionPlaceV2 = createSignatureProductionPlaceV2(policyInfo, city, state, code, country);
		  if (signatureProductionPlaceV2 == null && addLocation) {
			  signatureProductionPlaceV2 = qualProsFactory.newSignatureProductionPlaceV2(city, state, code, country, null);
		  }
		  signerRole = createSignerRoleV2(policyInfo, signProps, id);
	  }
	    
	// The Id is built from the "SignedSignatureProperties" prefix and id; a null place or role
	// from the steps above is passed through unchanged.
	return  qualProsFactory.newSignedSignatureProperties
	    	(
	    		signingTime,
	    		sigCertV2,	    		
	    		null,	// null -> signaturePolicyId
	    		signatureProductionPlaceV2,
	    		signerRole,	// signerRole
	    		SignatureUtil.buildId("SignedSignatureProperties", id)
	    	);

	}

  /**
   * Returns a production place when the policy requires the signer location attribute or the
   * production place flag is true, and null otherwise; the four address strings go to the factory
   * unchanged, with null as the last argument.
   */
  public static SignatureProductionPlaceV2 createSignatureProductionPlaceV2(PolicyInfo policyInfo, String city, String stateOrProvince, String postalCode, String countryName) throws NoSuchMechanismException, PKIException {
    	
	// A newly constructed SignProperties is read here, so the caller's signProps play no part in
	// this decision.
	SignProperties props = new SignProperties();
	SignatureProductionPlaceV2 result = null;
	boolean isLocationRequired;
	boolean addEmtpyLocation = BooleanUtils.toBoolean
		    (props.getProperty("pl.pelritec.procertum.sign.signatureProductionPlace", "false"));
 
	isLocationRequired = policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerLocation);
	if (isLocationRequired || addEmtpyLocation) {
		logger.debug("Tworzenie elementu podpisu: SignatureProductionPlace");
		
	    // provide a signature production place if required by policy or enabled in the configuration
		QualifyingPropertiesFactory qualProsFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
		result = qualProsFactory.newSignatureProductionPlaceV2(city, stateOrProvince, postalCode, countryName, null);
	}
	return result;		
  }

  /**
   * Returns null unless the policy requires signer attributes or an attribute certificate is
   * configured; otherwise the claimed list is filled only on the policy requirement and the
   * certified list only when the certificate decodes and parses, so either list, or both, may be
   * null.
   */
  public static SignerRoleV2 createSignerRoleV2(PolicyInfo policyInfo, SignProperties signProps, String objectId) throws NoSuchMechanismException, ParserConfigurationException, PKIException {
    SignerRoleV2 result = null;
    String role = signProps.getProperty("pl.pelritec.procertum.sign.role", "");    
    String certAttrStr = signProps.getProperty("pl.pelritec.procertum.sign.attribute.certificate", "");
    List signerRoleList = null;
    List certifiedRoleList = null;
    // a signer role is created when the policy requires signer attributes or an attribute certificate is configured
    if (policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr) || StringUtils.isNotBlank(certAttrStr)) {
		QualifyingPropertiesFactory qualProsFactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
    	// A configured attribute certificate alone does not produce a claimed role; only the
    	// policy requirement does.
    	if (policyInfo.isSignedPropertyRequired(ObjectID.id_aa_ets_signerAttr)) {
        	logger.debug("Tworzenie elementu podpisu: SignerRole z wartości: {}", role);
        	DOMStructure role_DOM;
        	// the role is taken as an XML document, or as plain text if it cannot be parsed
        	try {
        		Document doc = DOMUtils.parse(new ByteArrayInputStream(role.getBytes(StandardCharsets.UTF_8)));            		
        		role_DOM = new DOMStructure(doc.getDocumentElement());
        	}
        	catch (Exception e) {
        		logger.debug("Błąd parsowania roli z wartości: {} jako dokumentu XML", role, e);
        		// A fresh empty document serves only as owner of the text node. Example: a role of
        		// plain Manager is not well-formed XML, so the parse throws and the claimed role
        		// becomes the text Manager.
        		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        		role_DOM = new DOMStructure(doc.createTextNode(role));
        	}
    		signerRoleList = Collections.singletonList(qualProsFactory.newClaimedRole(Collections.nCopies(1, role_DOM)));  
		}
       	if (StringUtils.isNotBlank(certAttrStr)) {
    		try {
    	        byte[] certAttr = Base64.decode(certAttrStr);
            	// The CertifiedRole Id is derived from objectId, the id passed down from
            	// createSignedSignatureProperties.
            	String id = SignatureUtil.buildId("CertifiedRole", objectId);
	         	X509AttributeCertificateImpl acers = new X509AttributeCertificateImpl(new AttributeCertificate(certAttr), id, "http://uri.etsi.org/01903/v1.2.2#DER");
	                       
        	   certifiedRoleList = Collections.singletonList(qualProsFactory.newCertifiedRoleV2(acers));
    		}
    		catch (Exception e) {
    	        logger.debug("Błąd parsowania certyfikatu atrybutów: {}", certAttrStr, e);        		
    		}
    	}
    	
    	result = qualProsFactory.newSignerRoleV2
    		(
    			signerRoleList,
    			certifiedRoleList,
    			null
    		);
    }
	return result;
  }
}
