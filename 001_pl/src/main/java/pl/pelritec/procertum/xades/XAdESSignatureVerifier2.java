/*
 * Extends the XAdES verifier so that, after the base verification, the signature must have passed
 * integrity verification before more checks run. It then checks the signature policy, support for
 * the XAdES attributes and the certificate path. Each stage records its result as a task status in
 * the shared check list.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

class XAdESSignatureVerifier2 extends XAdESSignatureVerifier {

	protected static final Logger logger3 = LogManager.getLogger(XAdESSignatureVerifier2.class);
	
	/**
	 * Any exception from the policy, attribute or path checks propagates before the next task is
	 * marked SUCCEEDED, so the check list shows how far verification got.
	 */
	private void verifySignature( XMLSignaturePolicy policy, boolean byDates, boolean limitedMode )
			throws IOException, PKIException
	{
		logger3.info( "Weryfikacja sygnatury id: " + signature.getId() );
	
		logger3.info( "Sprawdzenie zgodno\u015bci sygnatury id: " + signature.getId() +
			" z polityk\u0105 podpisu" );
	
		policyChecker.checkSignatureWithPolicy( signature, policy, byDates );
	
		checkAttributeSupport( signature );
	
		SigVerCheckList t = getCheckList();
	
		t.putTask( SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, Status.SUCCEEDED );
	
		// Passing null as the last argument is what this path check uses; the outcome is recorded
		// only as the current-status task.
		verifyCertificatePath( policy, byDates, null );
	
		t.putTask( SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED );
		
		logger3.debug( "Weryfikacja sygnatury id: " + signature.getId() + " zako\u0144czona" );
	}
	
	// Po weryfikacji integralności sprawdza obsługę atrybutów XAdES,
	// zgodność z polityką podpisu i ścieżkę certyfikacji.
	@Override
	protected  void verify( Element signatureElement, boolean limitedMode,
			XMLSignaturePolicy policy, boolean byDates )
			throws IOException, UniXAdESVerifyException, PKIException {
		// Exceptions from the base verification are held rather than thrown, so the integrity task
		// status decides what happens next. Non-PKI exceptions are wrapped in a PKIException.
		PKIException pkiException = null;
		try {
			super.verify(signatureElement, limitedMode, policy, byDates);
		} catch (PKIException ex) {
			pkiException = ex;
		} catch(Exception ex) {
			pkiException = new PKIException( ex );
		}
	
		// Należy sprawdzić, czy weryfikacja integralności zakończyła się
		// powodzeniem.
		
		try {
			// When integrity succeeded, any held exception is discarded and verification
			// continues. Otherwise the held exception is thrown, or a RuntimeException if the base
			// verification failed without raising one.
			getCheckList().require( Status.SUCCEEDED, new SigVerTask[] { SigVerTask.INTEGRITY_VERIFICATION } );
		} catch ( TaskStatusRequirementException e ) {
			/*
			 * Nie powiodło się jedno z wymaganych zadań.
			 */
			if ( null == pkiException ) {
				/*
				 * Zadanie nie powiodło się, a wyjątek nie został rzucony.
				 */
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			}
			/*
			 * Rzuć wyjątek, który odpowiada niespełnionemu zadaniu.
			 */
			throw pkiException;
		}
	
		// Registers the three remaining tasks before verifySignature marks them one by one.
		getCheckList().putTasks(new SigVerTask[] {
			SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, 
			SigVerTask.SIGNER_CERT_PATH_BUILDING, 
			SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION
		});
		verifySignature( policy, byDates, limitedMode );
	}

	private static void checkAttributeSupport(XAdESSignature signature)
	  throws SignatureAttributeSupportException
	{
	  // Checks the signature's properties against the supported signature-property and
	  // data-object-property sets, and throws if any are unsupported.
	  UniXAdESUtils.checkAttrSupport(
	      signature,
	      new XAdESSignaturePropertiesSupport(),
	      new XAdESDataObjectPropertiesSupport() );
	}

	public XAdESSignatureVerifier2(InputStream in, VerifyProperties verifyProperties) throws IOException, PKIException {
		super(in, verifyProperties);
		// Set after the base constructor runs, which overrides any format value the base
		// constructor assigned.
		validationDataFormat = ValidationDataFormat.XADES;
	}
}
