/*
 * Verifies signed files in ETSI, XAdES and PDF formats for the GUI, and supplies helpers for
 * exporting signed content, choosing temporary files and loading a CLIDE certificate with its
 * private key. verify picks a format method from the file's signature type. Each format method
 * first lists signature ids, countersignatures included, through getSignatureIds, then validates
 * and verifies each id on freshly opened streams, recording success, incomplete or negative in a
 * SingleVerificationStatus. Results go to the FileToVerify's status, OK flag and message, and to
 * the StatsResult counters. The ETSI and PDF paths write an upgraded signature to a temporary file
 * and swap it in when its bytes differ; the XAdES path writes an in-memory buffer back for levels
 * above XADES. The static message bundle, the static report flag and the per-session warning
 * setting in SmartSignVerifyContext are shared by all calls.
 */
package pl.pelritec.pcja.gui;

import be.cardon.cryptoapi.provider.CryptoAPIPrivateKey;
import be.cardon.nativecall.cryptoapi.CryptoAPIException;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.util.CertificateEntryAndPrivateKey;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.etsi.ValidationDataFormat;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.UniXAdESUtils;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.filefilters.AcceptAllFileFilter;
import pl.pelritec.swing.table.FileToVerify;
import pl.pelritec.swing.table.SignatureVerificationReport;
import pl.pelritec.swing.table.SingleVerificationStatus;

/**
 * All members are static and keep no per-file state, so results pass only through the
 * FileToVerify, StatsResult and SmartSignVerifyContext arguments.
 */
public class PkiUtils {

	/** logger. */
	private static final Logger log = LogManager.getLogger(PkiUtils.class);
	
    /**
     * Holds every dialog, status and report text used here; it loads when the class initialises,
     * so a missing bundle makes loading the class fail.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * When true, writeEtsiVerificationReport writes an XML summary after PDF and XAdES
     * verification; it starts false and no code in this class assigns it.
     */
    private static boolean generateEtsiVerificationReport = false;

    /**
     * Metoda sluzaca do weryfikacji podpisanego pliku.
     */
    public static void verify(FileToVerify fileToVerify,
    						  StatsResult sr,
    						  Configuration conf,
    						  SmartSignVerifyContext vctx) {
    	// The total grows before dispatch, so each call adds one to it; success or failed is added
    	// by the format method or by the catch below, but an unrecognised format adds to neither.
    	log.debug("Rozpoczynanie weryfikacji pliku: "+fileToVerify);
        sr.incTotal();
        try {
            // The signature type must already be set on the FileToVerify; the switch throws
            // NullPointerException on null, which the catch below turns into a failed count.
            SignatureUtils.SignFormat type = fileToVerify.getSignatureType();
            switch(type) {
                case ETSI:
                    {
                    	// Each branch converts the same configured verification type into its own
                    	// format's enum, so one setting drives all three libraries.
                    	ValidationDataFormat vType = SignatureUtils.convertToETSIValidationDataFormat(conf.getVerifySelectedVerifyType());
                    	log.debug("Typ weryfikacji: "+vType);
                        // The ETSI, XAdES and PDF engines come from the context, so the same
                        // instances serve every file of one session.
                        verifyEtsi(vctx.getEtsi(),
                                   fileToVerify,
                                   vType,
                                   sr,
                                   conf,
                                   vctx);
                        break;
                    }
                case XADES:
                    {
                    	pl.pelritec.procertum.xades.ValidationDataFormat vType = SignatureUtils.convertToXAdESValidationDataFormat(conf.getVerifySelectedVerifyType());
                    	log.debug("Typ weryfikacji: "+vType);
                        verifyXAdES(vctx.getXades(),
                                    fileToVerify,
                                    vType,
                                    sr,
                                    conf,
                                    vctx);
                        break;
                    }
                case PDF:
                    {
                    	pl.pelritec.procertum.pdf.ValidationDataFormat vType = SignatureUtils.convertToPAdESValidationDataFormat(conf.getVerifySelectedVerifyType());
                    	log.debug("Typ weryfikacji: "+vType);
	                    verifyPDF(vctx.getPdf(),
	                              fileToVerify,
	                              vType,
	                              sr,
	                              conf,
	                              vctx);
                        break;
                    }
                default:
                {
                    // An unknown format shows an error but does not mark the file as verified or
                    // failed.
                    Dialogs.getInstance().showErrorDialog(bundle.getString("VerifyPanel.verify.incorrectSignFormat"));
                    break;
                }
            }
        } catch (Throwable fatal)
        {
        	log.error("Wystapił błąd podczas weryfikacji", fatal);
            Dialogs.getInstance().showErrorDialog(bundle.getString("Wystapił błąd podczas weryfikacji"), fatal);
            // The fault text replaces any report text, and the status keeps the notVerified value
            // the format method set before it failed.
            fileToVerify.setErrorMessage(FaultUtils.getFaultString(fatal));
            sr.incFailed();
            return;
        }
        // Reached only when no throwable escaped the switch.
        log.debug("Plik został zweryfikowany: "+fileToVerify);
    }

    /**
     * Verifies every signature in a PDF in order. Each signature gets a temporary output file for
     * the upgraded document, which replaces the original only after a successful verification that
     * changed its bytes.
     */
    private static void verifyPDF(UniPDF pdf, FileToVerify fileToVerify, pl.pelritec.procertum.pdf.ValidationDataFormat type, StatsResult sr, Configuration conf, SmartSignVerifyContext vctx) throws FileNotFoundException, IOException, PKIException, OperationCancelled
    {
        // Stays null only if getSignatureIds throws, in which case the method exits before the map
        // is used.
        Map<String, X509Certificate> ids = null; 
        SignatureVerificationReport report = new SignatureVerificationReport();
        int successCount = 0;
        int allCount = 0;

        FileOutputStream verifiedSignatureStream = null;
        FileInputStream signatureStream = null;

        // Flags are reset before any I/O, so an exception leaves the file marked as verified, not
        // OK and notVerified.
        fileToVerify.setVerified(true);
        fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.notVerified"));
        fileToVerify.setOk(false);

        try
        {
            // A separate stream is used only to list signatures; validation and verification each
            // open the file again because the library consumes the stream.
            signatureStream = new FileInputStream(fileToVerify);
            ids = getSignatureIds(signatureStream, SignatureUtils.SignFormat.PDF);
        }
        finally
        {
            IOUtils.closeQuietly(signatureStream);
        }
            
        // The map keeps insertion order, so signatures are processed before their
        // countersignatures, as getIds adds them.
        Iterator<Map.Entry<String, X509Certificate>> iterator = ids.entrySet().iterator();
        // weryfikacja wszystkich podpisow
        while (iterator.hasNext())
        {
        	// tworzenie pliku dla sygnatury
        	File verifiedSignatureFile = getVerifiedSignatureFile(fileToVerify);
            // Opened outside the try, so a failure here propagates to verify before any status is
            // recorded for this signature.
            verifiedSignatureStream = new FileOutputStream(verifiedSignatureFile);
            
            // pobranie id separnie dla kazdego obiegu
            Map.Entry<String, X509Certificate> entry = iterator.next();
            X509Certificate cert = entry.getValue();
            String id = entry.getKey();
            log.debug("Weryfikacja podpisu o ID = " + entry.getKey());
            // A new status carries no outcome flag; the finally block below requires exactly one
            // of success, incomplete or negative to be set.
            SingleVerificationStatus status = new SingleVerificationStatus(cert);
            try
            {
            	// wykonanie walidacji
                signatureStream = new FileInputStream(fileToVerify);
            	try
            	{
                    log.debug("Walidacja podpisu");
            		pdf.validate(signatureStream, id);
                    log.debug("Walidacja podpisu zakończona");
            		// Passing structural validation alone counts only as incomplete; the status
            		// becomes successful only after verification and the file swap below.
            		status.setVerifiedIncomplete(true);
            	}
            	catch (Exception e)
            	{
                    log.error("Błąd podczas walidacji podpisu", e);
            		status.setVerifiedNegatively(true);
            		status.setErrorMessage(FaultUtils.getFaultString(e));
            		report.addStatus(status);
            		IOUtils.closeQuietly(verifiedSignatureStream);
            		FileUtils.deleteQuietly(verifiedSignatureFile);
            		continue;
            	}
            	finally
            	{
            		IOUtils.closeQuietly(signatureStream);
            	}

                // wykonanie weryfikacji
            	signatureStream = new FileInputStream(fileToVerify);
            	try
            	{
            		// weryfikacja kwalifikowana
                    log.debug("Weryfikacja podpisu");
            		// The qualified variant is chosen from configuration for every signature of
            		// the file alike.
            		if(conf.isVerifyQualifiedRequired())
            		{
            			// The verifier writes the document with added validation data to
            			// verifiedSignatureStream, which is compared with the original below.
            			pdf.verifyQualified(signatureStream, id, type, verifiedSignatureStream);
            		}
            		else
            		{
                        pdf.verify(signatureStream, id, type, verifiedSignatureStream);
            		}
                    log.debug("Weryfikacja podpisu zakończona");
            	}
            	catch(PKIException e)
            	{
                    // Only INVALID_HASH_VALUE marks the signature negative; every other PKI error
                    // code, such as missing revocation data, leaves it incomplete. Non-PKI
                    // exceptions are not caught here and leave the method.
                    log.error("Błąd podczas weryfikacji podpisu", e);
            		status.setErrorMessage(FaultUtils.getFaultString(e));
            		if(PKIErrorCode.INVALID_HASH_VALUE.equals(e.getErrorCode()))
            		{
	            		status.setVerifiedNegatively(true);
            		}
            		else
            		{
            		    status.setVerifiedIncomplete(true);
            		}
            		report.addStatus(status);
            		IOUtils.closeQuietly(verifiedSignatureStream);
            		FileUtils.deleteQuietly(verifiedSignatureFile);
            		continue;
          		}
            	finally
            	{
            		IOUtils.closeQuietly(signatureStream);
            		// Closing the output here flushes it, so the byte comparison below sees the
            		// complete upgraded file.
            		IOUtils.closeQuietly(verifiedSignatureStream);
            	}
            	
        		// zastapienie pliku podpisu po przeprowadzonej weryfikacji
        		try
        		{
	            	// The original is replaced only when the bytes differ. The old file is deleted
	            	// first because FileUtils.moveFile refuses an existing destination; identical
	            	// output is just discarded.
	            	if (!FileUtils.contentEquals(fileToVerify, verifiedSignatureFile))
	            	{
	            		FileUtils.deleteQuietly(fileToVerify);
	            		FileUtils.moveFile(verifiedSignatureFile, fileToVerify);
        		    }
	            	else
	            	{
	            		FileUtils.deleteQuietly(verifiedSignatureFile);
	            	}
            	}
            	catch (IOException ex)
            	{
                    log.error("Nie udało się zapisać nowego pliku podpisu", ex);
                    Dialogs.getInstance().showErrorDialog(bundle.getString("VerifyPanel.verifyEtsi.signWriteError"), ex);
            	}
                status.setVerifiedSuccessfully(true);
            	report.addStatus(status);
            }
        	finally
        	{
        		IOUtils.closeQuietly(signatureStream);
            	// successCount grows only for full success; a status with no flag at all is
            	// treated as a processing error and aborts the whole file.
            	if(status.isVerifiedSuccessfully())
            	{
            		successCount++;
            	}
            	else if(!status.isVerifiedNegatively() && !status.isVerifiedIncomplete())
            	{
            		throw new IllegalStateException(bundle.getString("Plik nie został poprawnie przetworzony"));
            	}
                // liczone rowniez dla podpisow zweryfikowanych negatywnie
                allCount++;
        	}
        }
        
        // A file is OK only when every signature succeeded, e.g. 3 signatures with 2 successes
        // gives 2 != 3 and counts the file as failed; a file with no signatures gives 0 == 0 and
        // counts as success.
        if(successCount == allCount)
        {
            sr.incSuccess();
            fileToVerify.setOk(true);
            fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verified"));
        }
        else
        {
            sr.incFailed();
            fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verifiedNegative"));
        }

        log.debug(report.toString());
        // Writes the XML summary only when the static flag is set; errors there are logged and
        // never reach the caller.
        writeEtsiVerificationReport(fileToVerify, report);

        // The report text is stored as the message on success as well, so the table can show
        // per-signature results.
        fileToVerify.setErrorMessage(report.toString());
    }

	/**
	 * For example /in/case1/sig.p7s gives Verification_of_case1_sig.xml. It is written to
	 * /in/UNIS/, or to the directory in the pl.pelritec.smartsign.raport.path property when that is
	 * set. The file always needs a parent directory, and also a grandparent when the property is
	 * unset.
	 */
	private static File generateEtsiReportFileName(FileToVerify fileToVerify)
	{
		String filename = "Verification_of_"+fileToVerify.getParentFile().getName()+"_"+fileToVerify.getName();
		// getBaseName strips the last extension, e.g. Verification_of_case1_sig.p7s becomes
		// Verification_of_case1_sig before .xml is added.
		filename = FilenameUtils.getBaseName(filename)+".xml";
		
		File reportFile;
		// Read on every call, so the system property can be changed at runtime.
		String raportPath = System.getProperty("pl.pelritec.smartsign.raport.path", null);

		if (raportPath != null) {
			log.info("Tworzenie katalogu w lokalizacji z parametru: {}", raportPath);
			// Neither directory is created here; FileUtils.writeStringToFile creates missing
			// parent directories when the report is saved.
			reportFile = new File(raportPath, filename);
		} else
			reportFile = new File(fileToVerify.getParentFile().getParentFile().getAbsolutePath(), "UNIS/"+filename);
		return reportFile;
	}

	/**
	 * Builds the report text, wrapped in a Verified element when every status is OK and a Failed
	 * element otherwise. It holds the time of the check, a SHA1 digest of the file as it is now,
	 * after any swap, and one signer entry per status in report order.
	 */
	private static String getEtsiReportFile(FileToVerify fileToVerify, SignatureVerificationReport report) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		if(report.isAllOk())
		{
			sb.append("<Verified>\n");
		}
		else
		{
			sb.append("<Failed>\n");			
		}
		sb.append("<VerifiedAt>");
		// The time zone is GMT so that the literal Z in the pattern matches the printed time, e.g.
		// 2 pm in UTC+2 is written as 12:00:00Z.
		sb.append(DateFormatUtils.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("GMT")));
		sb.append("</VerifiedAt>\n");
		sb.append("<Hash>");
		// try-with-resources closes the stream even when the digest fails; the exception then
		// reaches writeEtsiVerificationReport, which only logs it.
		try (FileInputStream fis = new FileInputStream(fileToVerify)) {
			sb.append(Util.toString(Digest.digest(fis, "SHA1")));
		}
		sb.append("</Hash>\n");
		
		List<SingleVerificationStatus> statuses = report.getStatuses();
		for(SingleVerificationStatus status : statuses)
		{
			sb.append("<signer>\n");
			if(status.isVerifiedSuccessfully())
			{
				sb.append("<status>OK</status>\n");
			}
			else
			{
				// Non-successful signers get their error message inside the status element in
				// place of OK.
				sb.append("<status>").append(status.getErrorMessage()).append("</status>\n");
			}
			sb.append("</signer>\n");
		}
		if(report.isAllOk())
		{
			sb.append("</Verified>\n");
		}
		else
		{
			sb.append("</Failed>\n");			
		}
		return sb.toString();
	}

    /**
     * Verifies every signature in a XAdES file. It optionally exports enveloped content first,
     * then chooses the validation and verification calls by content type: internal, external with
     * a referenced document file, or any other type with references resolved from the signature's
     * directory.
     */
    private static void verifyXAdES(UniXAdES xades, FileToVerify fileToVerify, pl.pelritec.procertum.xades.ValidationDataFormat type, StatsResult sr, Configuration conf, SmartSignVerifyContext vctx) throws FileNotFoundException, IOException, PKIException, OperationCancelled
    {
        ByteArrayOutputStream verifiedSignatureOutputStream = null;
        FileInputStream signatureStream = null;
        FileInputStream detachedDataStream = null;
        FileOutputStream contentOutputStream = null;
        FileOutputStream outputStream = null;
        
        // Same reset as the other formats, so a thrown exception leaves the file verified but not
        // OK.
        fileToVerify.setVerified(true);
        fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.notVerified"));
        fileToVerify.setOk(false);

        Map<String, X509Certificate> ids = null;
        SignatureVerificationReport report = new SignatureVerificationReport(); 
        int successCount = 0;
        int allCount = 0;

        try
        {
            // Export runs only for ENVELOPING signatures when export is enabled; MIXED signatures
            // are checked only to decide whether to warn.
            if(fileToVerify.getSignatureContentType().equals(SignatureUtils.SignType.ENVELOPING) && conf.getExportDataAfterVerify())
            {
            	log.debug("Podpis wewnętrzny. Wybrano eksportowanie danych z podpisu wewnętrznego");

            	File file = null;
            	File tmpFile = null;
	            try
	            {
		            // przypadek wewnetrzny
	                file = getSignedDocumentFile(conf, fileToVerify);
	                // A new target is written directly. An existing one is replaced through a .tmp
	                // file, so a failed export leaves the old document in place.
	                if(!file.exists())
	                {
		            	fileToVerify.exportSignatureContent(file);
	                }
	                else
	                {
	                	tmpFile = new File(file.getPath() + ".tmp");
	                	fileToVerify.exportSignatureContent(tmpFile);
	                	moveDocumentFile(tmpFile, file);
	                }
	                // Recorded on the file even when the move in moveDocumentFile failed, since
	                // that method only reports the error.
	                fileToVerify.setSignedDocumentFile(file);
		        }
		        catch (PKIException e)
		        {
		            // blad gdy wypakowanie danych nie jest mozliwe
		            if(!e.getErrorCode().equals(PKIErrorCode.UNSUPPORTED_SIGNATURE))
		            {
		                throw e;
		            }
		            showExportNotAvailableWarning(vctx);
		        }
		        catch (OperationCancelled e)
		        {
		            // A cancelled export is only logged; verification goes on without exported
		            // content.
		            log.info("Operacja wypakowania dokumentu z podpisu anulowana przez użytkownika");
		            if(e.isForAll())
		            {
		            	
		            }
		        }
		        finally
		        {
		        	// deleteQuietly accepts null and a missing file, so this covers both the
		        	// direct-export case and a .tmp already moved away.
		        	FileUtils.deleteQuietly(tmpFile);
		        }
            }
            else if(fileToVerify.getSignatureContentType().equals(SignatureUtils.SignType.MIXED) && conf.getExportDataAfterVerify())
            {
		    	// Only the first signature's info is inspected, so the list from getSignatureInfos
		    	// must not be empty here.
		    	boolean hasEnvelopingReferences = UniXAdESUtils.hasEnvelopingReference(fileToVerify.getSignatureInfos().get(0));
            	if(hasEnvelopingReferences)
            	{
            		showExportNotAvailableWarning(vctx);
                }
            }
        }
        finally
        {
            // At this point the streams have not been opened in this method and closeQuietly
            // ignores null; the same variables are reused in the loop below.
            IOUtils.closeQuietly(signatureStream);
            IOUtils.closeQuietly(detachedDataStream);
            IOUtils.closeQuietly(verifiedSignatureOutputStream);
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(contentOutputStream);
        }
        
        
        
        try
        {
            // The ids come from a separate stream so that each later call can reopen the file from
            // its start.
            signatureStream = new FileInputStream(fileToVerify);
            ids = getSignatureIds(signatureStream, SignatureUtils.SignFormat.XADES);
        }
        finally
        {
            IOUtils.closeQuietly(signatureStream);
        }
            
        Iterator<Map.Entry<String, X509Certificate>> iterator = ids.entrySet().iterator();
        // weryfikacja wszystkich podpisow
        while (iterator.hasNext())
        {
        	// bufor dla sygnatury
            verifiedSignatureOutputStream = new ByteArrayOutputStream();
            
            // pobranie id separnie dla kazdego obiegu
            Map.Entry<String, X509Certificate> entry = iterator.next();
            X509Certificate cert = entry.getValue();
            String id = entry.getKey();
            log.debug("Weryfikacja podpisu o ID = " + entry.getKey());
            SingleVerificationStatus status = new SingleVerificationStatus(cert);
        	// XADES_C is rejected before the try, so no status is recorded and the exception goes
        	// to verify; with zero signatures the loop body never runs and nothing is rejected.
        	if (type.getLevel() == pl.pelritec.procertum.xades.ValidationDataFormat.XADES_C.getLevel())
        	{
        		throw new IllegalStateException("Nieobsługiwany format podpisu XAdES");
        	}
            try
            {
            	// Exactly one branch runs, in this order: internal types, then external types,
            	// then any remaining type.
            	if(fileToVerify.getSignatureContentType().isInternal())
        		{
                    // wykonanie walidacji
	        		signatureStream = new FileInputStream(fileToVerify);
	            	try
	            	{
	                    log.debug("Walidacja podpisu");
	            		xades.validate(id, signatureStream);
                        log.debug("Walidacja podpisu zakończona");
	            		// Validation success alone gives an incomplete status; it becomes success
	            		// only after verify passes and the buffer is handled.
	            		status.setVerifiedIncomplete(true);
	            	}
	            	catch (Exception e)
	            	{
	                    log.error("Błąd podczas walidacji podpisu", e);
	            		status.setVerifiedNegatively(true);
	            		status.setErrorMessage(FaultUtils.getFaultString(e));
	            		report.addStatus(status);
	    				// The file keeps only the status most recently set, so after the loop it
	    				// reflects the last signature processed.
	    				fileToVerify.setVerificationStatus(status);
	            		continue;
	            	}
	            	finally
	            	{
	            		IOUtils.closeQuietly(signatureStream);
	            	}
                    // wykonanie weryfikacji
	            	signatureStream = new FileInputStream(fileToVerify);
	            	try
	            	{
	            		// weryfikacja kwalifikowana
                        log.debug("Weryfikacja podpisu");
	            		if (conf.isVerifyQualifiedRequired())
	            		{
	            			xades.verifyQualified(id, signatureStream, type, verifiedSignatureOutputStream);
	            		}
	            		else
	            		{
	            			xades.verify(id, signatureStream, type, verifiedSignatureOutputStream);
	            		}
                        log.debug("Weryfikacja podpisu zakończona");
	            	}
	            	catch(PKIException e)
	            	{
	                    log.error("Błąd podczas weryfikacji podpisu", e);
	            		status.setErrorMessage(FaultUtils.getFaultString(e));
	            		// These seven codes mean the status could not be fully decided
	            		// (undetermined or unknown revocation, certificate on hold, caution
	            		// period, unsupported unsigned attribute) and give an incomplete status;
	            		// any other PKI code is negative.
	            		if(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode())
	            			|| PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode()))
	            		{
	            			status.setVerifiedIncomplete(true);
	            		}
	            		else
	            		{
    					    status.setVerifiedNegatively(true);
	            		}
    					report.addStatus(status);
	    				fileToVerify.setVerificationStatus(status);
	            		continue;
	            	}
	            	finally
	            	{
	            		IOUtils.closeQuietly(signatureStream);
	            	}
        		}
        		else if(fileToVerify.getSignatureContentType().isExternal())
        		{
    				// ustawienie pliku zewnetrznego do walidacji
        			File signedDocumentFile = fileToVerify.getSignedDocumentFile();
    				FileReferenceDataSource frds = new FileReferenceDataSource("", signedDocumentFile);
                    log.debug("Podpisywany plik: "+signedDocumentFile);
    				
                    // wykonanie walidacji
	        		signatureStream = new FileInputStream(fileToVerify);
	            	try
	            	{
                        log.debug("Walidacja podpisu");
	            		// The external document is passed as the single reference data source for
	            		// both validation and verification.
	            		xades.validate(id, signatureStream, new ReferenceDataSource[]{frds});
                        log.debug("Walidacja podpisu zakończona");
	            		status.setVerifiedIncomplete(true);
	            	}
	            	catch (Exception e)
	            	{
	                    log.error("Błąd podczas walidacji podpisu", e);
	            		status.setVerifiedNegatively(true);
	            		status.setErrorMessage(FaultUtils.getFaultString(e));
	            		report.addStatus(status);
	    				fileToVerify.setVerificationStatus(status);
	            		continue;
	            	}
	            	finally
	            	{
	            		IOUtils.closeQuietly(signatureStream);
	            	}
                    // wykonanie weryfikacji
	            	signatureStream = new FileInputStream(fileToVerify);
	            	try
	            	{
	            		// weryfikacja kwalifikowana
                        log.debug("Weryfikacja podpisu");
	            		if (conf.isVerifyQualifiedRequired())
	            		{
	            			xades.verifyQualified(id, signatureStream, type, verifiedSignatureOutputStream, new ReferenceDataSource[]{frds});
	            		}
	            		else
	            		{
	            			xades.verify(id, signatureStream, type, verifiedSignatureOutputStream, new ReferenceDataSource[]{frds});
	            		}
                        log.debug("Weryfikacja podpisu zakończona");
	            	}
	            	catch(PKIException e)
	            	{
	                    log.error("Błąd podczas weryfikacji podpisu", e);
	            		status.setErrorMessage(FaultUtils.getFaultString(e));
	            		if(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode())
	            			|| PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode())
	            			|| PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode())
	            			)
	            		{
	            			status.setVerifiedIncomplete(true);
	            		}
	            		else
	            		{
    					    status.setVerifiedNegatively(true);
	            		}
    					report.addStatus(status);
	    				fileToVerify.setVerificationStatus(status);
	            		continue;
	            	}
	            	finally
	            	{
	            		IOUtils.closeQuietly(signatureStream);
	            	}
        		}
        		else
        		{
        			// przypadek domyślny
        			String baseDir = fileToVerify.getParent();
        			
                    // wykonanie walidacji
	        		signatureStream = new FileInputStream(fileToVerify);
	            	try
	            	{
	                    log.debug("Walidacja podpisu");
	            		// With a base directory, relative references in the signature resolve
	            		// against the signature's own folder.
	            		if (baseDir != null)
	            		{
                            log.debug("Walidacja z uwzględnieniem baseDir podpisu: "+id);
	            			xades.validate(id, signatureStream, baseDir);
	            		}
	            		else
	            		{
                            log.debug("Walidacja bez baseDir podpisu: "+id);
	            			xades.validate(id, signatureStream);
	            		}
                        log.debug("Walidacja podpisu zakończona");
	            		status.setVerifiedIncomplete(true);
	            	}
	            	catch (Exception e)
	            	{
	                    log.error("Błąd podczas walidacji podpisu", e);
	            		status.setVerifiedNegatively(true);
	            		status.setErrorMessage(FaultUtils.getFaultString(e));
	            		report.addStatus(status);
	    				fileToVerify.setVerificationStatus(status);
	            		continue;
	            	}
	            	finally
	            	{
	            		IOUtils.closeQuietly(signatureStream);
	            	}
        			
                    // wykonanie weryfikacji
	            	signatureStream = new FileInputStream(fileToVerify);
	            	try
	            	{
	            		// weryfikacja kwalifikowana
                        log.debug("Weryfikacja podpisu");
	            		if (conf.isVerifyQualifiedRequired())
	            		{
	            			// Four combinations cover qualified or plain verification, each with
	            			// or without a base directory.
	            			if (baseDir != null)
	            			{
                                log.debug("Weryfikacja z uwzględnieniem baseDir podpisu kwalifikowanego: "+id);
	            				xades.verifyQualified(id, signatureStream, baseDir, type, verifiedSignatureOutputStream);
	            			}
	            			else
	            			{
                                log.debug("Weryfikacja bez baseDir podpisu kwalifikowanego: "+id);
	            				xades.verifyQualified(id, signatureStream, type, verifiedSignatureOutputStream);
	            			}
	            		}
	            		else
	            		{
	            			if (baseDir != null)
	            			{
                                log.debug("Weryfikacja z uwzględnieniem baseDir podpisu: "+id);
	            				xades.verify(id, signatureStream, baseDir, type, verifiedSignatureOutputStream);
	            			}
	            			else
	            			{
                                log.debug("Weryfikacja bez baseDir podpisu: "+id);
	            				xades.verify(id, signatureStream, type, verifiedSignatureOutputStream);
	            			}
	            		}
                        log.debug("Weryfikacja podpisu zakończona");
	            	}
	            	catch(PKIException e)
	            	{
	                    log.error("Błąd podczas weryfikacji podpisu", e);
	            		status.setErrorMessage(FaultUtils.getFaultString(e));
	            		if(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode())
	                			|| PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())
	                			|| PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())
	            			    || PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode())
	                			|| PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode())
	                			|| PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode())
	                			|| PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode())
	            			)
	            		{
	            			status.setVerifiedIncomplete(true);
	            		}
	            		else
	            		{
    					    status.setVerifiedNegatively(true);
	            		}
    					report.addStatus(status);
	    				fileToVerify.setVerificationStatus(status);
	            		continue;
	            	}
	            	finally
	            	{
	            		IOUtils.closeQuietly(signatureStream);
	            	}
        		}

	            // zastapienie pliku podpisu po przeprowadzonej weryfikacji (jesli poziom weryfikacji jest wyzszy niz XADES)
            	if (type.getLevel() > pl.pelritec.procertum.xades.ValidationDataFormat.XADES.getLevel())
            	{
            		FileUtils.writeByteArrayToFile(fileToVerify, verifiedSignatureOutputStream.toByteArray());
            	}
                status.setVerifiedSuccessfully(true);
            	report.addStatus(status);
				fileToVerify.setVerificationStatus(status);
            }
        	finally
        	{
        		IOUtils.closeQuietly(signatureStream);
                IOUtils.closeQuietly(verifiedSignatureOutputStream);
                IOUtils.closeQuietly(detachedDataStream);
            	IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(contentOutputStream);
            	// As in the other formats, a status with no outcome flag aborts the file with
            	// IllegalStateException.
            	if(status.isVerifiedSuccessfully())
            	{
            		successCount++;
            	}
            	else if(!status.isVerifiedNegatively() && !status.isVerifiedIncomplete())
            	{
            		throw new IllegalStateException(bundle.getString("Plik nie został poprawnie przetworzony"));
            	}
                // liczone rowniez dla podpisow zweryfikowanych negatywnie
                allCount++;
        	}
        }
        
        // Same rule as PDF: every signature must succeed, and zero signatures count as success.
        if(successCount == allCount)
        {
            sr.incSuccess();
            fileToVerify.setOk(true);
            fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verified"));
        }
        else
        {
            sr.incFailed();
            fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verifiedNegative"));
        }

        log.debug(report.toString());
        writeEtsiVerificationReport(fileToVerify, report);

        fileToVerify.setErrorMessage(report.toString());
    }

	/**
	 * Wraps report writing so that any failure is only logged and cannot change the verification
	 * outcome.
	 */
	private static void writeEtsiVerificationReport(FileToVerify fileToVerify,
			SignatureVerificationReport report)
	{
		if(generateEtsiVerificationReport)
		{
            try {
                File etsiReportFile = generateEtsiReportFileName(fileToVerify);
                log.info("Zapisywanie raportu ETSI Plug Tests w pliku: {}", etsiReportFile.getAbsolutePath());
                // This writeStringToFile overload uses the platform default encoding.
                FileUtils.writeStringToFile(etsiReportFile, getEtsiReportFile(fileToVerify, report));
			} catch (Exception e) 
			{
                log.error("Błąd podczas generowania raportu XML z wynikiem weryfikacji", e);
			}
		}
	}

	/**
	 * Shows a modal warning that content cannot be exported. Ticking the checkbox sets a flag in
	 * the context, so later calls in the same session return at once; without the tick it appears
	 * again for the next file.
	 */
	private static void showExportNotAvailableWarning(SmartSignVerifyContext vctx)
	{
		if(vctx.isExportNotAvailableWarningShown())
		{
			return;
		}
	    JOptionPane optionPane = new JOptionPane();
	    final JCheckBox checkBox = new JCheckBox(bundle.getString("Zastosuj dla wszystkich"));
	    Object[] msg = new Object[]{bundle.getString("PkiUtils.exportNotAvailableWarning"), checkBox};
	    optionPane.setMessage(msg);
	    optionPane.setMessageType(JOptionPane.WARNING_MESSAGE);
	    JDialog dialog = optionPane.createDialog(Dialogs.getInstance().getGlobalParent(), bundle.getString("Ostrzeżenie"));
	    dialog.setLocationRelativeTo(dialog.getParent());
	    // setVisible blocks until the modal dialog closes, so the checkbox state read below is
	    // final.
	    dialog.setVisible(true);
	    if(checkBox.isSelected())
	    {
	    	vctx.setExportNotAvailableWarningShown(true);
	    }
	}

    /**
     * Verifies every signature in an ETSI file. Each signature is written to a temporary file that
     * replaces the original when the bytes differ, and external signatures get a fresh stream over
     * the signed document for each pass.
     */
    private static void verifyEtsi(UniETSI etsi, FileToVerify fileToVerify, ValidationDataFormat type, StatsResult sr, Configuration conf, SmartSignVerifyContext vctx) throws FileNotFoundException, UniETSIException, IOException, PKIException, OperationCancelled
    {
        Map<String, X509Certificate> ids = null; 
        SignatureVerificationReport report = new SignatureVerificationReport();
        int successCount = 0;
        int allCount = 0;

        FileOutputStream verifiedSignatureStream = null;
        FileInputStream signatureStream = null;
        FileInputStream explicitDataStream = null;
        FileOutputStream outputStream = null;
        FileOutputStream contentOutputStream = null;

        fileToVerify.setVerified(true);
        fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.notVerified"));
        fileToVerify.setOk(false);

        try
        {
            // Unlike XAdES, export applies to any internal content type, not only ENVELOPING.
            if(fileToVerify.getSignatureContentType().isInternal() && conf.getExportDataAfterVerify())
            {
            	log.debug("Podpis wewnętrzny. Wybrano eksportowanie danych z podpisu wewnętrznego");

            	File file = null;
            	File tmpFile = null;
	            try
	            {
		            // przypadek wewnetrzny
	                file = getSignedDocumentFile(conf, fileToVerify);
	                if(!file.exists())
	                {
		            	fileToVerify.exportSignatureContent(file);
	                }
	                else
	                {
	                	tmpFile = new File(file.getPath() + ".tmp");
	                	fileToVerify.exportSignatureContent(tmpFile);
	                	moveDocumentFile(tmpFile, file);
	                }
	                fileToVerify.setSignedDocumentFile(file);
		        }
		        catch (PKIException e)
		        {
		            // blad gdy wypakowanie danych nie jest mozliwe
		            if(!e.getErrorCode().equals(PKIErrorCode.UNSUPPORTED_SIGNATURE))
		            {
		                throw e;
		            }
		            showExportNotAvailableWarning(vctx);
		        }
		        catch (OperationCancelled e)
		        {
		            log.info("Operacja wypakowania dokumentu z podpisu anulowana przez użytkownika");
		            if(e.isForAll())
		            {
		            	
		            }
		        }
		        finally
		        {
		        	FileUtils.deleteQuietly(tmpFile);
		        }
            }
        }
        finally
        {
            IOUtils.closeQuietly(signatureStream);
            IOUtils.closeQuietly(explicitDataStream);
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(contentOutputStream);
        }
        
        
        
        try
        {
            signatureStream = new FileInputStream(fileToVerify);
            // Signature ids are listed with a separate stream closed right after.
            ids = getSignatureIds(signatureStream, SignatureUtils.SignFormat.ETSI);
        }
        finally
        {
            IOUtils.closeQuietly(signatureStream);
        }
            
        Iterator<Map.Entry<String, X509Certificate>> iterator = ids.entrySet().iterator();
        // weryfikacja wszystkich podpisow
        while (iterator.hasNext())
        {
        	// tworzenie pliku dla sygnatury
        	File verifiedSignatureFile = getVerifiedSignatureFile(fileToVerify);
            // Opened before the try; if it fails, the exception goes to verify and no status is
            // recorded for this signature.
            verifiedSignatureStream = new FileOutputStream(verifiedSignatureFile);
            
            // pobranie id separnie dla kazdego obiegu
            Map.Entry<String, X509Certificate> entry = iterator.next();
            X509Certificate cert = entry.getValue();
            String id = entry.getKey();
            log.debug("Weryfikacja podpisu o ID = " + entry.getKey());
            SingleVerificationStatus status = new SingleVerificationStatus(cert);
            try
            {
    			signatureStream = new FileInputStream(fileToVerify);
    			// For internal signatures explicitDataStream stays null and is passed as null to
    			// the library.
    			if(fileToVerify.getSignatureContentType().isExternal())
    			{
                	explicitDataStream = new FileInputStream(fileToVerify.getSignedDocumentFile());
    			}
    			
            	try
            	{
                    log.debug("Walidacja podpisu");
            		etsi.validate(signatureStream, id, explicitDataStream);
                    log.debug("Walidacja podpisu zakończona");
            		// Structural validation success only makes the status incomplete until
            		// verification completes.
            		status.setVerifiedIncomplete(true);
            	}
            	catch (Exception e)
            	{
                    log.error("Błąd podczas walidacji podpisu", e);
            		status.setVerifiedNegatively(true);
            		status.setErrorMessage(FaultUtils.getFaultString(e));
            		report.addStatus(status);
            		IOUtils.closeQuietly(verifiedSignatureStream);
            		FileUtils.deleteQuietly(verifiedSignatureFile);
            		continue;
            	}
            	finally
            	{
        			IOUtils.closeQuietly(signatureStream);
        			// Both input streams are closed after validation, so verification below must
        			// reopen them.
        			IOUtils.closeQuietly(explicitDataStream);
            	}

                    // wykonanie weryfikacji
            	signatureStream = new FileInputStream(fileToVerify);
    			// A new detached-data stream is opened because the one used for validation is
    			// already closed.
    			if(fileToVerify.getSignatureContentType().isExternal())
    			{
                	explicitDataStream = new FileInputStream(fileToVerify.getSignedDocumentFile());
    			}
    			
            	try
            	{
            		// weryfikacja kwalifikowana
                    log.debug("Weryfikacja podpisu");
            		if(conf.isVerifyQualifiedRequired())
            		{
            			etsi.verifyQualified(signatureStream, id, explicitDataStream, type, verifiedSignatureStream);
            		}
            		else
            		{
                        etsi.verify(signatureStream, id, explicitDataStream, type, verifiedSignatureStream);
            		}
                    log.debug("Weryfikacja podpisu zakończona");
            	}
            	catch(PKIException e)
            	{
                    log.error("Błąd podczas weryfikacji podpisu", e);
            		status.setErrorMessage(FaultUtils.getFaultString(e));
            		// The same seven undecided-status codes as XAdES give an incomplete result;
            		// every other PKI code is negative.
            		if(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode())
                			|| PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())
                			|| PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode())
                			|| PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())
                			|| PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode())
                			|| PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode())
                			|| PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode())
            			)
            		{
            		    status.setVerifiedIncomplete(true);
            		}
            		else
            		{
        			    status.setVerifiedNegatively(true);
            		}
					report.addStatus(status);
            		IOUtils.closeQuietly(verifiedSignatureStream);
            		FileUtils.deleteQuietly(verifiedSignatureFile);
            		continue;
            	}
            	finally
            	{
            		IOUtils.closeQuietly(signatureStream);
            		IOUtils.closeQuietly(explicitDataStream);
            		// Closing the output flushes it before the byte comparison with the original.
            		IOUtils.closeQuietly(verifiedSignatureStream);
            	}
            	
        		// zastapienie pliku podpisu po przeprowadzonej weryfikacji
        		try
        		{
	            	// The original is deleted and the temp file moved into place only when
	            	// verification changed the bytes.
	            	if (!FileUtils.contentEquals(fileToVerify, verifiedSignatureFile))
	            	{
	            		FileUtils.deleteQuietly(fileToVerify);
	            		FileUtils.moveFile(verifiedSignatureFile, fileToVerify);
	            	}
	            	else
	            	{
	            		FileUtils.deleteQuietly(verifiedSignatureFile);
	            	}
            	}
            	catch (IOException ex)
            	{
                    log.error("Nie udało się zapisać nowego pliku podpisu", ex);
                    Dialogs.getInstance().showErrorDialog(bundle.getString("VerifyPanel.verifyEtsi.signWriteError"), ex);
            	}
                status.setVerifiedSuccessfully(true);
            	report.addStatus(status);
            }
        	finally
        	{
        		IOUtils.closeQuietly(signatureStream);
        		IOUtils.closeQuietly(explicitDataStream);
                IOUtils.closeQuietly(verifiedSignatureStream);
            	IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(contentOutputStream);
        		// After a move or an earlier delete the temp file no longer exists; this removes
        		// it only when an exception left it behind.
        		FileUtils.deleteQuietly(verifiedSignatureFile);
            	
            	if(status.isVerifiedSuccessfully())
            	{
            		successCount++;
            	}
            	else if(!status.isVerifiedNegatively() && !status.isVerifiedIncomplete())
            	{
            		throw new IllegalStateException(bundle.getString("Plik nie został poprawnie przetworzony"));
            	}
                // liczone rowniez dla podpisow zweryfikowanych negatywnie
                allCount++;
        	}
        }
        
        if(successCount == allCount)
        {
            sr.incSuccess();
            fileToVerify.setOk(true);
            fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verified"));
        }
        else
        {
            sr.incFailed();
            fileToVerify.setStatus(bundle.getString("VerifyPanel.verify.verifiedNegative"));
        }

        // No XML report is written for this format.
        log.debug(report.toString());

        fileToVerify.setErrorMessage(report.toString());
    }

	/**
	 * Replaces file with tmpFile by deleting the target and moving the temp file into place.
	 * Failures are shown in a dialog and swallowed, so the caller goes on as if the move had
	 * worked.
	 */
	private static void moveDocumentFile(File tmpFile, File file)
	{
		try
		{
			FileUtils.deleteQuietly(file);
			FileUtils.moveFile(tmpFile, file);
		}
		catch(Exception e)
		{
			// The bundle text is used as a String.format pattern with the target file as its
			// argument.
			String msg = String.format(bundle.getString("PkiUtils.exportFailed"), file);
            log.error(msg);
            Dialogs.getInstance().showErrorDialog(msg, e);
		}
	}

	/**
	 * Lists all signatures with their certificates for one format; any format other than PDF and
	 * ETSI is parsed as XAdES. The stream is read but not closed here, so the caller owns it.
	 */
	public static Map<String, X509Certificate> getSignatureIds(InputStream signature, SignatureUtils.SignFormat format) throws IOException, PKIException
	{
        List<SignatureInfo> siList = null;
        if(format.equals(SignatureUtils.SignFormat.PDF))
        {
            UniPDF pdf = UniPDFFactory.getInstance();
            siList = pdf.getSignatures(signature);        	
        }
        else if(format.equals(SignatureUtils.SignFormat.ETSI))
        {
        	UniETSI etsi = UniETSIFactory.getInstance();
        	siList = etsi.getSignatures(signature);
        }
        else
        {
        	UniXAdES xades = UniXAdESFactory.getInstance();
            siList = xades.getSignatures(signature);
        }
        
        // A LinkedHashMap keeps discovery order. A duplicate id keeps its first position, but its
        // certificate is replaced by the later one.
        LinkedHashMap<String, X509Certificate> ids = new LinkedHashMap<String, X509Certificate>();
        getIds(siList, ids);
        return ids;
	}

    /**
     * Depth-first, pre-order walk: for A with countersignature A1, followed by B, the order is A,
     * A1, B; recursion depth equals the nesting depth of countersignatures.
     */
    private static void getIds(List<SignatureInfo> siList, LinkedHashMap<String, X509Certificate> ids)
    {
    	for (SignatureInfo si : siList)
    	{
    		ids.put(si.getId(), si.getCertificate());
    		if (si.getCounterSignatures().size() > 0)
    			getIds(si.getCounterSignatures(), ids);
    	}
    }

    private static File getVerifiedSignatureFile(FileToVerify fileToVerify) {
		// For /data/x.pdf the first choice is /data/x.pdf.tmp; createOrCheckWritable creates it
		// empty when it does not exist.
		File verifiedSignatureFile = new File(fileToVerify.getPath()+".tmp");
		if(false == createOrCheckWritable(verifiedSignatureFile))
		{
			// The fallback in java.io.tmpdir, e.g. x.pdf.tmp, is returned without checking that it
			// can be written.
			verifiedSignatureFile = new File(SystemUtils.JAVA_IO_TMPDIR, fileToVerify.getName()+".tmp");
        }
		return verifiedSignatureFile;
	}

    /**
     * Picks where exported signed content goes: the signature's folder or the configured export
     * folder, named after the signature minus its last extension, e.g. doc.pdf.xades becomes
     * doc.pdf. It keeps asking until a writable file is chosen and throws OperationCancelled when
     * the user stops.
     */
    private static File getSignedDocumentFile(Configuration conf, FileToVerify fileToVerify) throws OperationCancelled
	{
	    String baseDir = null;
        if(conf.getExportDataToSignatureDir())
        {
            baseDir = fileToVerify.getParent();
        }
        else
        {
            baseDir = conf.getExportDataSelectedDir();
        }
        File file = new File(FilenameUtils.concat(baseDir,
        		                                  FilenameUtils.removeExtension(fileToVerify.getName())));
        // createOrCheckWritable may leave an empty file at the target; the export later overwrites
        // it, or replaces it through a .tmp file when it already exists.
        while(!createOrCheckWritable(file))
        {
        	log.error("Brak możliwości zapisu do pliku " + file.getPath());
                JOptionPane optionPane = new JOptionPane();
                Object[] msg = new Object[]{String.format(bundle.getString("PkiUtils.exportFailedError"), file.getPath())};
                optionPane.setMessage(msg);
                optionPane.setMessageType(JOptionPane.WARNING_MESSAGE);
                optionPane.setOptionType(JOptionPane.OK_CANCEL_OPTION);
                JDialog dialog = optionPane.createDialog(Dialogs.getInstance().getGlobalParent(), bundle.getString("Ostrzeżenie"));
                dialog.setLocationRelativeTo(dialog.getParent());
                dialog.setVisible(true);
                Object value = optionPane.getValue();
                // The chosen option is an Integer; 0 is OK_OPTION, and any other integer choice,
                // such as Cancel, ends the loop with OperationCancelled.
                int i = (Integer) value;

                if(i != 0)
                {
					throw new OperationCancelled();
                }

                // The save dialog proposes the same file name and the loop checks the new choice
                // again.
                file = Dialogs.getInstance().
                    showSaveAsDialog(null,
                                     file.getName(),
                                     new AcceptAllFileFilter());
    			if(file == null)
    			{
    			    throw new OperationCancelled();
    			}
        }
		return file;
	}
    
    /**
     * Returns whether the file can be written. A missing file is created empty as a side effect
     * and false is returned if creation fails or throws, e.g. for a missing folder; an existing
     * file is judged by canWrite.
     */
    private static boolean createOrCheckWritable(File file)
    {
    	if (!file.exists())
    	{
    		try
    		{
    			boolean created = file.createNewFile();
    			return created;
    		}
    		catch(Exception re)
    		{
    			return false;
    		}
    	}
    	else
    	{
    		return file.canWrite();
    	}
    }
    
    /**
	 * Czyści pamięć podręczną kodu PIN dla klucza prywatnego CryptoAPI.
	 */
	public static void flushPinCache(PrivateKey privateKey)
	{
		// Only CryptoAPI keys have a PIN cache to clear; other key types are ignored.
		if (privateKey instanceof CryptoAPIPrivateKey) {
			CryptoAPIPrivateKey capiPrivateKey = (CryptoAPIPrivateKey) privateKey;
			try {
				capiPrivateKey.flushPinCache();
			} catch (CryptoAPIException e) {
				// A failure is only logged, so callers continue as if the cache were cleared.
				log.error("Nie udało się wyczyścić cache kodu PIN", e);
			}
		}
	}

	/**
	 * Metoda pomocnicza do obsługi wyboru certyfikatu dla CLIDE
	 */
	public static CertificateEntryAndPrivateKey getClideCertificateAndKey(MultiInfoProgressDialog progress,
																	Crypto crypto,
																	Configuration conf)
	{
		// Both stay null until found; any failure path below returns null, so callers must handle
		// a null result.
		CertificateEntry clideCertEntry = null;
		PrivateKey clidePrivateKey = null;

		Dialogs dlgs = Dialogs.getInstance();
		try
		{
			X509Certificate cert = null;
			// The configured default timestamp certificate is tried first; the interactive choice
			// from crypto is only a fallback.
			if((cert = conf.getDefaultTimestampCertificate()) != null)
			{
				boolean isCertValid = false;

				try
				{
					// checkValidity compares against the current time, so an expired or
					// not-yet-valid certificate only triggers a warning and the fallback below.
					cert.checkValidity();
					isCertValid = true;
				}
				catch(CertificateExpiredException | CertificateNotYetValidException e)
				{
					// no-op
				}

				if(isCertValid)
				{
					try
					{
						// The certificate must match an entry crypto can reach; any failure shows
						// a warning and falls through to the fallback.
						clideCertEntry = crypto.getCertificateEntryForCertificate(cert);
					}
					catch (Exception e)
					{
						log.error("Błąd podczas wyszukiwania obiektu powiązanego z certyfikatem", e);
						JOptionPane.showMessageDialog(
								dlgs.getGlobalParent(),
								bundle.getString("SignPanel.signTimestampRequest.useDefaultCertificate.certificateNotFound.message"),
								bundle.getString("SignPanel.signTimestampRequest.useDefaultCertificate.certificateNotFound.title"),
								JOptionPane.WARNING_MESSAGE);
					}
				}
				else
				{
					JOptionPane.showMessageDialog(
							dlgs.getGlobalParent(),
							bundle.getString("SignPanel.signTimestampRequest.useDefaultCertificate.certificateNotValid.message"),
							bundle.getString("SignPanel.signTimestampRequest.useDefaultCertificate.certificateNotValid.title"),
							JOptionPane.WARNING_MESSAGE);
				}
			}
			else
			{
				// With no default certificate configured, the user is told before the CLIDE
				// certificate is chosen.
				dlgs.showInformationDialog(bundle.getString("SignPanel.signFiles.clideInfo"));
			}

			// Also reached after an invalid or missing default certificate, so a warning is always
			// followed by the fallback choice.
			if(clideCertEntry == null)
			{
				// getClideCertificate may prompt the user and throws OperationCancelled on cancel,
				// which the catch below handles.
				clideCertEntry = crypto.getClideCertificate();
			}
		}
		catch(OperationCancelled ex)
		{
			log.debug("Operacja anulowana", ex);

			// progress is optional; when present, it is moved to its final step before any dialog.
			if(progress != null)
			{
				progress.finalStep(bundle.getString("Kończenie operacji"));
			}
			dlgs.showOperationCanceledDialog();

			return null;
		}
		catch(Throwable t)
		{
			log.error("Błąd podczas wybierania certyfikatu dla CLIDE Client", t);
			if(progress != null)
			{
				progress.finalStep(bundle.getString("Kończenie operacji"));
			}
			dlgs.showErrorDialog(t);

			return null;
		}

		try
		{
			// Fetching the key may ask for a PIN, so cancellation and a wrong PIN are handled
			// apart from other errors.
			clidePrivateKey = crypto.getPrivateKey(clideCertEntry);
		}
		catch(OperationCancelled ex)
		{
			log.debug("Operacja anulowana", ex);

			if(progress != null)
			{
				progress.finalStep(bundle.getString("Kończenie operacji"));
			}
			dlgs.showOperationCanceledDialog();

			return null;
		}
		catch (IAIKPkcs11AuthenticationException ex)
		{
			// clideCertEntry is non-null here, because the first try either set it or returned.
			log.error("Wprowadzono nieprawidłowy kod PIN podczas próby pobrania klucza prywatnego powiązanego z certyfikatem "+CertificateInfoUtil.getSubjectAndSerialNumberString(clideCertEntry.getCertificate()), ex);

			if(progress != null)
			{
				progress.finalStep(bundle.getString("Kończenie operacji"));
			}
			dlgs.showErrorDialog(ex);

			return null;
		}
		catch (UnrecoverableKeyException ex)
		{
			log.error("Wystąpił błąd podczas pobierania klucza prywatnego powiązanego z certyfikatem "+CertificateInfoUtil.getSubjectAndSerialNumberString(clideCertEntry.getCertificate()), ex);

			if(progress != null)
			{
				progress.finalStep(bundle.getString("Kończenie operacji"));
			}

			String message = bundle.getString("SignPanel.signTimestampRequest.errorWhileGettingPrivateKeyForSelectedCertificate");
			// Without token information the message adds a hint to check that the card is in the
			// reader.
			if(clideCertEntry.getTokenInfo() != null)
			{
				dlgs.showErrorDialog(message, ex);
			}
			else
			{
				message += SystemUtils.LINE_SEPARATOR + bundle.getString("SignPanel.signFiles.checkIsCardInReader") + SystemUtils.LINE_SEPARATOR;
				dlgs.showErrorDialog(message, ex);
			}

			return null;
		}
		catch(Throwable t)
		{
			log.error("Błąd podczas pobierania klucza prywatnego", t);

			if(progress != null)
			{
				progress.finalStep(bundle.getString("Kończenie operacji"));
			}
			// The generic error names the certificate by subject and serial number through the
			// bundle's format pattern.
			dlgs.showErrorDialog(
				String.format(
						bundle.getString("SignPanel.signFiles.errorWhileGettingPrivateKey"),
						CertificateInfoUtil.getSubjectAndSerialNumberString(
								clideCertEntry.getCertificate())),
				t);

			return null;
		}

		// Reached only when both the certificate entry and the private key were obtained.
		return new CertificateEntryAndPrivateKey(clideCertEntry, clidePrivateKey);
	}
}
