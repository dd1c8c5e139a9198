package pl.pelritec.pcja.gui;

import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfReader;

import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.exceptions.PinSelectionCancelled;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.SignatureSelectionDialog;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.internet.MimetypesFileTypeMap;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.table.FileToSign;

/**
 * Panel that signs files and records the outcome of each attempt on its FileToSign.
 */
public class SignPanel extends JXPanel implements Saveable, TimingTarget {
	
	private static final Logger log = LogManager.getLogger(SignPanel.class);
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	private final Dialogs dlgs;
	private Configuration conf;
	private SignatureTree signatureTree;

	private CertificateEntry certEntry = null;
	private PrivateKey privateKey = null;

	UniETSI etsi = null;
	UniXAdES xades = null;
	UniPDF pdf = null;
	

	
	private Overridable.Action globalAction = Overridable.Action.DO_NOTHING;

	/*
	 * Proces podpisywania pliku.
	 */
	private void sign(FileToSign fileToSign, StatsResult statsResult) throws Throwable {
		// Signs one file according to the chosen action, then extends the signature to the
		// configured level when one is selected. The total count is always increased, and success
		// or skipped is counted by outcome.
		File signatureFile = null;
		statsResult.incTotal();
		String signFormat="";
		String certName="";
		String status ="OK";
		
		LoggerFile loggerFile=null;

		// Status is reset before any attempt, so a failure leaves the file marked as not signed
		// and not OK.
		fileToSign.setSigned(true);
		fileToSign.setStatus(bundle.getString("SignPanel.sign.notSigned"));		
		fileToSign.setStatusNr(0);
		fileToSign.setOk(false);
		fileToSign.setSignerCertificate(null);
		signatureFile = fileToSign.getSignatureFile();
		boolean opCallOnce = false;
		Overridable.Action action = Overridable.Action.OVERRIDE_ONCE;
		// The loop repeats only when the outer handler caught OperationCancelled.
		do{
			opCallOnce = false;
			if (signatureFile != null) {		//.. jeżeli ustawiony jest plik podpisu
				if (signatureFile.exists()) {	// .. i faktycznie istnieje
					log.info("Plik podpisu: " + signatureFile.getAbsolutePath() +  " istnieje");
					action = selectAction(fileToSign);	// .. to wybierz akcję
				}
			}
			
			// These ids are captured only when the action keeps the existing signature file. After
			// an override the file holds only the new signature, so this stays null and the
			// extension step below works on the whole file without a signature id.
			List<String> signaturesIds = null;// identyfikatory podpisów sprzed podpisywania
			if(false == action.equals(Overridable.Action.OVERRIDE_ONCE) && 
			   false == action.equals(Overridable.Action.OVERRIDE_ALL)) {

				// The ids come from the signature tree as currently displayed, so they must
				// describe the same file that is read again at the extension step.
				signaturesIds = getSignaturesIds(signatureTree.getSignatures());
			}

			try{
				// W zależności od akcji....
				switch (action) {

					case SKIP_ONCE:
					{	// .. jeżeli pomijamy plik..
						// .. to nie ustawiaj nic ani nie podpisuj
						log.info("Pominięto podpisywanie pliku: " + fileToSign.getPath());
						fileToSign.setStatus(bundle.getString("SignPanel.sign.fileSkipped"));
						fileToSign.setStatusNr(1);
						fileToSign.setSigned(false);
						statsResult.incSkipped();

					} return;

					case OVERRIDE_ONCE:
					{	// .. jeżeli akcja to nadpisanie.. 
						// .. to jeżeli plik z podpisem istnieje..
						if (signatureFile != null) {
							try {
								// The old signature is removed before re-signing. A failed delete
								// is only logged, and signing continues.
								org.apache.commons.io.FileUtils.forceDelete(signatureFile);	// .. to usuń go
							} catch (IOException ex) {
								log.warn("Bład podczas usuwania nadpisywanego pliku podpisu", ex);
							}
							fileToSign.setSignatureFile(null);			// .. i unset plik podpisu
						}
						

						InputStream isFileToSign = null;
						FileOutputStream sfos = null;
						SignatureOutput signatureOutput = new SignatureOutput();

						try{
							log.info("Podpisywanie pliku: " + fileToSign.getPath());

							// The type left on the file by an earlier signature decides whether it
							// may be overridden; enveloped and mixed ones are refused.
							if(fileToSign.getSignatureType() != null) {	
								if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
									throw new UnsupportedOperationException(bundle.getString("SignPane.sign.overrideOnce.overridingEnvelopedUnsupported"));
								}
								
								if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED)) {
									throw new UnsupportedOperationException(bundle.getString("SignPane.sign.overrideOnce.overridingMixedUnsupported"));
								}
							}
							
							SignatureUtils.SignFormat sigType = null;

							// A ".pdf" name in any letter case takes precedence over the
							// configured signature type, provided PDF signing is enabled both
							// globally and in the configuration.
							if(Config.isSignPdfEnabled() && conf.isPdfSignAllowed() && fileToSign.getName().toUpperCase().endsWith(".PDF")) {
								log.debug("Wykonywanie podpisu PDF");
								sigType = SignatureUtils.SignFormat.PDF;
							} else if(conf.getSelectedSigType().isEtsi()) {
								log.debug("Wykonywanie podpisu ETSI");
								sigType = SignatureUtils.SignFormat.ETSI;
							} else if(conf.getSelectedSigType().isXades()) {
								log.debug("Wykonywanie podpisu XADES");
								sigType = SignatureUtils.SignFormat.XADES;
							}

							SignatureUtils.SignType sigContentType = conf.getSigContentType();
							
							// poniższe parametry są brane tylko i wyłącznie podczas podpisywania a nie mogą być `wspólne` ze względu
							// na to ze jeden moze typu XADES inny np ETSI.
							SignatureType signatureModeXades = null;
							pl.pelritec.procertum.etsi.SignatureType signatureModeEtsi = null;
							
							if(sigType.isPdf()){
								fileToSign.setSignatureFormat(SignatureUtils.SignFormat.PDF);
								fileToSign.setSignatureType(SignatureUtils.SignType.IMPLICIT);
							} else if(sigType.isXades()) {
								fileToSign.setSignatureFormat(SignatureUtils.SignFormat.XADES);
								switch(sigContentType){
									// DETACHED and EXPLICIT both produce a detached XAdES
									// signature.
									case DETACHED:
									case EXPLICIT:
										signatureModeXades = SignatureType.DETACHED;
										fileToSign.setSignatureType(SignatureUtils.SignType.DETACHED);
									break;

									case ENVELOPED:
									case ENVELOPING:
									case IMPLICIT:
										// Enveloped output is produced only for XML files, and
										// only when either enveloped option is enabled. Everything
										// else falls back to an enveloping signature.
										if(!fileToSign.isXml() || (!conf.isEnvelopedSignAllowed() && !conf.isEnvelopedSignEkrsAllowed())){
											signatureModeXades = SignatureType.ENVELOPING;
											fileToSign.setSignatureType(SignatureUtils.SignType.ENVELOPING);
										} else {
											// sigContentType is rewritten so that the generated
											// file name and the modifying-original flag below
											// follow the enveloped choice.
											sigContentType = SignatureUtils.SignType.ENVELOPED;
											signatureModeXades = SignatureType.ENVELOPED;
											fileToSign.setSignatureType(SignatureUtils.SignType.ENVELOPED);
											
											// With JPK signing allowed, enveloped XAdES signatures
											// get the force.sha1 property on the engine's sign
											// properties.
											if(conf.isSignJpkAllowed()) {
												SignProperties props = xades.getSignProperties();
												props.setProperty("force.sha1", "true");																
											}
										}
									break;
									
									default:
										throw new IllegalArgumentException(bundle.getString("SignPane.sign.overrideOnce.incorrectSignFormat"));
								}
							} else {
								fileToSign.setSignatureFormat(SignatureUtils.SignFormat.ETSI);
								switch(sigContentType){
									// DETACHED and EXPLICIT map to an explicit ETSI signature, and
									// the three attached kinds map to implicit.
									case DETACHED:
									case EXPLICIT:
										signatureModeEtsi = pl.pelritec.procertum.etsi.SignatureType.EXPLICIT;
										fileToSign.setSignatureType(SignatureUtils.SignType.EXPLICIT);
									break;
									
									case ENVELOPED:
									case ENVELOPING:
									case IMPLICIT:
										signatureModeEtsi = pl.pelritec.procertum.etsi.SignatureType.IMPLICIT;
										fileToSign.setSignatureType(SignatureUtils.SignType.IMPLICIT);
									break;
									
									default:
										throw new IllegalArgumentException(bundle.getString("SignPane.sign.overrideOnce.incorrectSignFormat"));
								}
							}

							isFileToSign = openFast(fileToSign);
							verifyFileToSignHash(fileToSign);
							signatureFile = new File(generateSignatureFileName(fileToSign, sigType, sigContentType));
							
							// PDF and enveloped XAdES output is the signed document itself, so the
							// output is marked as modifying the original file.
							if (sigType.isPdf() || (sigType.isXades() && sigContentType == SignatureUtils.SignType.ENVELOPED)) {
								signatureOutput.setModifyingOriginalFile(true);
							}
							
							signatureOutput.setOriginalDestination(signatureFile); 
							signatureOutput.setDestination(signatureFile); 
							
							createFileOutputStream(signatureOutput);
							sfos = signatureOutput.getOutput();
							
							if(sigType.isPdf()) {
								String mimeType = "aplication/octet-stream"; 
								mimeType = MimetypesFileTypeMap.getContentType(fileToSign.toString());
								SignProperties props = pdf.getSignProperties();
								props.setProperty("content.filename", fileToSign.getName());								
								props.setProperty("content.type", mimeType);
								pdf.setSignProperties(props);
								
								// Failures in this block, including the owner-permission check,
								// are caught below and only logged, so signing proceeds either
								// way. Visualization details are set only when iText reports full
								// permissions.
								try{
									PDDocument document = Loader.loadPDF(fileToSign);
									AccessPermission currentAccessPermission = document.getCurrentAccessPermission();
						
									// Sprawdzenie czy dokument zawiera zabezpieczenie permission przed podpisem
									if (!currentAccessPermission.isOwnerPermission()) {
										log.info("Plik nie posiada pełnych uprawnień zezwalających na podpis");
										throw new UniPDFException(new BadPasswordException("File secured"), PKIErrorCode.UNI_PDF_DOCUMENT_IS_PROTECTED, new String[0]);
									}		
									document.isAllSecurityToBeRemoved();
									
									PdfReader pdfFile = new PdfReader(fileToSign.toString());
									pdfFile.removeUsageRights();// Usuwanie praw użytkowania dokumentu
									if (pdfFile.isOpenedWithFullPermissions()) {
										log.info("Plik ma pełne uprawnienia");
										configureSignatureVisualizationDetails(fileToSign, certEntry.getCertificate());
									} else {
										log.info("Plik nie posiada pełnych uprawnień zezwalających na podpis");
									}
								} catch (BadPasswordException e) {
									log.info("Plik jest zabezpieczony przez hasło");
								} catch (Exception e) {
									log.error("Komunikat błędu: ", e);
								}
								
								preparePrivateKey(certEntry);
								
								if(isCertQualified()){
									pdf.signQualified(isFileToSign, certEntry.getCertificate(), privateKey, sfos);
								} else {
									pdf.sign(isFileToSign, certEntry.getCertificate(), privateKey, sfos);									
								}								
							} else {
								if(sigType.isXades()) {
									preparePrivateKey(certEntry);
									if(isCertQualified()){
										if(fileToSign.isXml()){
											xades.signXMLQualified(fileToSign.toURI(), certEntry.getCertificate(), privateKey, signatureModeXades, sfos);
										}	else {
											xades.signBinaryQualified(fileToSign.toURI(), certEntry.getCertificate(), privateKey, signatureModeXades, sfos);
										}																		
									} else {
										if(fileToSign.isXml()){
											xades.signXML(fileToSign.toURI(), certEntry.getCertificate(), privateKey, signatureModeXades, sfos);
										}	else {
											xades.signBinary(fileToSign.toURI(), certEntry.getCertificate(), privateKey, signatureModeXades, sfos);
										}
									}
								} else {
									String mimeType = "aplication/octet-stream"; 
									mimeType = MimetypesFileTypeMap.getContentType(fileToSign.toString());
									SignProperties props = etsi.getSignProperties();
									props.setProperty("content.filename", fileToSign.getName());		
									props.setProperty("content.type", mimeType);
									etsi.setSignProperties(props);
									
									preparePrivateKey(certEntry);
									
									if(isCertQualified()){
										etsi.signQualified(isFileToSign, certEntry.getCertificate(), privateKey, signatureModeEtsi, sfos);
									} else {
										etsi.sign(isFileToSign, certEntry.getCertificate(), privateKey, signatureModeEtsi, sfos);
									}
								}
							}
							
							// With a temporary destination, the result is written there and moved
							// over the destination only after the signing call returned. Both
							// streams are closed first, so neither file is still open while it is
							// replaced.
							if (signatureOutput.getDestinationTmp() != null) {
								IOUtils.closeQuietly(isFileToSign);
								IOUtils.closeQuietly(sfos);
								
								moveFile(signatureOutput.getDestinationTmp(), signatureOutput.getDestination());
							}

							fileToSign.setSignatureFile(signatureOutput.getDestination());
							signatureFile = signatureOutput.getDestination();
							fileToSign.setStatus(bundle.getString("SignPanel.sign.signed"));
							fileToSign.setStatusNr(2);
							fileToSign.setOk(true);
							fileToSign.setSignerCertificate(certEntry.getCertificate());
							statsResult.incSuccess();
						} catch (Throwable e) {
							IOUtils.closeQuietly(isFileToSign);
							IOUtils.closeQuietly(sfos);
							
							try{
								// The partial output is deleted only when PDF signing is allowed
								// in the configuration and outside the cases that write into the
								// signed document. PDF names, and XML files while either enveloped
								// option is enabled, are kept, as are files whose signature is
								// being changed.
								if(false == fileToSign.isChangingSign() &&
									signatureFile != null &&
									signatureFile.exists() &&
									signatureFile.isFile() &&
									false == FilenameUtils.isExtension(fileToSign.getName().toLowerCase(), "pdf") && 
									conf.isPdfSignAllowed() == true &&
									(false == fileToSign.isXml() || 
									(conf.isEnvelopedSignAllowed().equals(false) && 
											conf.isEnvelopedSignEkrsAllowed().equals(false)))
								) {
									org.apache.commons.io.FileUtils.forceDelete(signatureFile);
								}
							} catch (IOException ex) {
								log.error("Nie udało się usunąć błędnego pliku z podpisem", ex);
							}
							
							fileToSign.setErrorMessage(FaultUtils.getFaultString(e));
							
							// break leaves the action switch, not the retry loop. Any other
							// Throwable goes to the outer handler.
							if (e instanceof OperationCancelled) break;
							else throw e;
						} finally {
							IOUtils.closeQuietly(isFileToSign);
							IOUtils.closeQuietly(sfos);
							
							// FileUtils.deleteQuietly accepts null and missing files, so this is
							// harmless when no temporary file was used or it has already been
							// moved.
							org.apache.commons.io.FileUtils.deleteQuietly(signatureOutput.getDestinationTmp());
						}
					} break;

					case ADD_TO_EXISTING_SIGNATURE_ONCE:
						
							{
								InputStream sfis = null;
								InputStream ftsis = null;
								SignatureOutput signatureOutput = new SignatureOutput();
								// Adding writes back into the existing signature file, so it is
								// marked as modifying the original.
								signatureOutput.setModifyingOriginalFile(true);
								signatureOutput.setOriginalDestination(signatureFile); 
								signatureOutput.setDestination(signatureFile); 
								createFileOutputStream(signatureOutput);
								FileOutputStream sfos = signatureOutput.getOutput();

								try{
									log.info("Dodawanie podpisu do istniejącego pliku podpisu: " + signatureFile.getPath());
	
									if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED) &&
										fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.ETSI)) {
										throw new UnsupportedOperationException(bundle.getString("SignPane.sign.addToExistingSignatureOnce.etsiMixedUnsupported"));
									}
	
									verifyFileToSignHash(fileToSign);
	
									if(fileToSign.getSignatureFormat().isPdf()) {
										configureSignatureVisualizationDetails(fileToSign, certEntry.getCertificate());
										sfis = openFast(signatureFile);
										preparePrivateKey(certEntry);									
										
										if(isCertQualified()) {
											pdf.addSignQualified(sfis, certEntry.getCertificate(), privateKey, sfos);
										} else {
											pdf.addSign(sfis, certEntry.getCertificate(), privateKey, sfos);
										}
									} else if (fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) {
										if(false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED) &&
											false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
	
											sfis = openFast(signatureFile);
											ftsis = openFast(fileToSign);
											// Existing signatures are validated against the file
											// before a new one is added. The streams are closed
											// and reopened because validation consumes them.
											xades.validate(sfis, ftsis); // Weryfikacja poprawności podpisywanego pliku do bieżącego podpisu
	
											IOUtils.closeQuietly(sfis);
											IOUtils.closeQuietly(ftsis);
											preparePrivateKey(certEntry);										
	
											sfis = openFast(signatureFile);
											ftsis = openFast(fileToSign);
											if(isCertQualified()) {							
												xades.addSignBinaryQualified(sfis, ftsis, certEntry.getCertificate(), privateKey, sfos);
											} else {
												xades.addSignBinary(sfis, ftsis, certEntry.getCertificate(), privateKey, sfos);
											}
										} else {
											sfis = openFast(signatureFile);
											ftsis = openFast(fileToSign);
											List<SignatureInfo> signatures = xades.getSignatures(sfis);
											IOUtils.closeQuietly(sfis);
											IOUtils.closeQuietly(ftsis);
	
											List<ReferenceDataSource> dataSources = new ArrayList<ReferenceDataSource>();
	
											// References are read from the first signature only.
											// An empty signature list makes get(0) throw.
											List<SignedDataReference> signedDataReferences = signatures.get(0).getSignedDataReferences();

											for (SignedDataReference reference : signedDataReferences) {
	
												String referenceURI = reference.getURI().toString();
												validateSigningReferenceURI(referenceURI);
	
												// referencja wewnętrzna - dane szukane w pliku obok pliku podpisu
												if (referenceURI.startsWith("#")) {
													// A blank content file name cannot be resolved, so
													// it is rejected with a NullPointerException
													// carrying the message.
													if (StringUtils.isBlank(reference.getContentFileName())) {
														throw new NullPointerException(bundle.getString("SignPane.sign.addToExistingSignatureOnce.someDataCouldNotBeFound"));
													}
													File dataFile = new File(signatureFile.getParent(), reference.getContentFileName());
													if (dataFile.isFile() && isInsideDirectory(signatureFile.getAbsoluteFile().getParentFile(), dataFile)) {
														dataSources.add(new FileReferenceDataSource(dataFile, reference.getURI().toString()));
														continue;
													}
													else{
														URLCodec codec =  new URLCodec();
														try {
															String decodedFilename = codec.decode(reference.getContentFileName(),"UTF-8");
															dataFile = new File(signatureFile.getParent(), decodedFilename);
															if (dataFile.isFile() && isInsideDirectory(signatureFile.getAbsoluteFile().getParentFile(), dataFile)) {
																dataSources.add(new FileReferenceDataSource(dataFile, reference.getURI().toString()));
																continue;
															}
														} catch (Exception e) {
															log.warn("Błąd podczas dekodowania nazwy pliku", e);
														} 
														throw new FileNotFoundException(String.format("%s: %s", bundle.getString("SignPane.sign.addToExistingSignatureOnce.dataFileCouldNotBeFound"), reference.getContentFileName()));
													}
												}
												
												// An empty URI denotes the document holding the
												// signature, so it needs no separate data source.
												if (referenceURI.equals("")) continue;
												
												// Any other URI is resolved against the directory of
												// the signature file.
												URL url = resolveSafeReferenceURL(signatureFile.getParentFile(), referenceURI);
												dataSources.add(new URLReferenceDataSource(reference.getId(), url));
											}																	
	
											sfis = openFast(signatureFile);
											// The same data sources validate the existing
											// signatures and are then passed to the signing call,
											// so both see the same content.
											xades.validate(sfis, dataSources.toArray(new ReferenceDataSource[0]));
	
											IOUtils.closeQuietly(sfis);
	
											preparePrivateKey(certEntry);
										
											sfis = openFast(signatureFile);
											if(isCertQualified()) {							
												xades.addSignBinaryQualified(sfis, certEntry.getCertificate(), privateKey, sfos, dataSources.toArray(new ReferenceDataSource[0]));
											}
											else {
												xades.addSignBinary(sfis, certEntry.getCertificate(), privateKey, sfos, dataSources.toArray(new ReferenceDataSource[0]));
											}
										}
									} else{
										sfis = openFast(signatureFile);
										ftsis = openFast(fileToSign);
										etsi.validate(sfis, ftsis);
	
										IOUtils.closeQuietly(sfis);
										IOUtils.closeQuietly(ftsis);
	
										SignedDataStream signedData = null;
										InputStream sfis1 = null;
										try {
											sfis1 = openFast(signatureFile);
											signedData = new SignedDataStream(new ASN1InputStream(sfis1));
										} catch(CMSParsingException e) {
											throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED, new String[0]);
										} catch (DerInputException e) {
											throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED, new String[0]);
										} finally {	try{sfis1.close();} catch(Exception e){} }
	
										String alg = etsi.getSignProperties().getProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256");
										AlgorithmID digestAlgID = AlgorithmID.getAlgorithmID(alg);
										// Only the first digest algorithm of the existing CMS
										// structure is compared with the configured one, which
										// defaults to "SHA256". A mismatch is rejected, because
										// adding the new signature would mix digest algorithms.
										if (signedData != null && !signedData.getDigestAlgorithms()[0].getAlgorithm().equals(digestAlgID.getAlgorithm())) {
											throw new UnsupportedOperationException("Podpisy mieszane CADES nie sa obslugiwane");
										}
	
										preparePrivateKey(certEntry);
										sfis = openFast(signatureFile);
										ftsis = openFast(fileToSign);
										if(isCertQualified()) {
												etsi.addSignQualified(sfis, ftsis, certEntry.getCertificate(), privateKey, sfos);
										} else {
												etsi.addSign(sfis, ftsis, certEntry.getCertificate(), privateKey, sfos);
										}
	
	
									}
	
									if (signatureOutput.getDestinationTmp() != null) {
										IOUtils.closeQuietly(sfis);
										IOUtils.closeQuietly(sfos);
	
										moveFile(signatureOutput.getDestinationTmp(), signatureOutput.getDestination());
									}
									fileToSign.setSignatureFile(signatureOutput.getDestination());
									signatureFile = signatureOutput.getDestination();
	
									fileToSign.setStatus(bundle.getString("SignPanel.sign.signed"));
									fileToSign.setStatusNr(2);
									fileToSign.setOk(true);
									fileToSign.setSignerCertificate(certEntry.getCertificate());
	
									statsResult.incSuccess();
								} catch (Exception ex) {
									fileToSign.setErrorMessage(FaultUtils.getFaultString(ex));
									throw ex;
								} finally {
	
									IOUtils.closeQuietly(sfis);
									IOUtils.closeQuietly(ftsis);
									IOUtils.closeQuietly(sfos);
	
									org.apache.commons.io.FileUtils.deleteQuietly(signatureOutput.getDestinationTmp());
								}
							} break;

					case COUNTER_SIGNATURE_ONCE:
						{
							log.info("Kontrasygnowanie wybranego podpisu z pliku podpisu: " + signatureFile.getPath());

							SignatureSelectionDialog ssd = new SignatureSelectionDialog(dlgs.getGlobalParent(), signatureFile, true, false);
							ssd.setSignatureFileNameVisible(true);
							JFCUtils.centerOnParent(dlgs.getGlobalParent(), ssd);
							ssd.setLocationRelativeTo(ssd.getParent());
							ssd.setVisible(true);

							List<SignatureInfo> signatureInfos = ssd.getSelectedSignatures();

							// A null selection means the dialog was dismissed. The
							// OperationCancelled reaches the outer handler, which repeats the
							// loop.
							if (signatureInfos == null) throw new OperationCancelled(bundle.getString("SignPanel.userCancelledCountersigning"));
							// Choosing more than one signature switches to the call without a
							// signature id ("-1" for ETSI) instead of countersigning each chosen
							// signature separately. With a single choice, only that signature is
							// countersigned.
							boolean counterSignAllSigns = signatureInfos.size() > 1;
							SignatureInfo signatureInfo = signatureInfos.get(0);
							
							InputStream sfis = null;
							InputStream ftsis = null;
							SignatureOutput signatureOutput = new SignatureOutput();
							signatureOutput.setModifyingOriginalFile(true);
							signatureOutput.setOriginalDestination(signatureFile); 
							signatureOutput.setDestination(signatureFile); 
							createFileOutputStream(signatureOutput);
							FileOutputStream sfos = signatureOutput.getOutput();
							
							try {
								verifyFileToSignHash(fileToSign);
								if (fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) {
	
									if(false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED) &&
										false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
	
										sfis = openFast(signatureFile);
										ftsis = openFast(fileToSign);
										xades.validate(sfis, ftsis);
										IOUtils.closeQuietly(sfis);
										IOUtils.closeQuietly(ftsis);
									} else {
										sfis = openFast(signatureFile);
										// For mixed or enveloped XAdES, validation resolves
										// referenced data from the signature file's directory
										// instead of a single content stream.
										xades.validate(sfis, signatureFile.getParentFile().getAbsolutePath());
										IOUtils.closeQuietly(sfis);
									}
	
									preparePrivateKey(certEntry);
									
									sfis = openFast(signatureFile);
									if(isCertQualified()) {
										if (counterSignAllSigns) {
											xades.counterSignQualified(sfis, certEntry.getCertificate(), privateKey, sfos);
										} else {
											xades.counterSignQualified(sfis, signatureInfo.getId(), certEntry.getCertificate(), privateKey, sfos);
										}
									} else {
										if (counterSignAllSigns) {
											xades.counterSign(sfis, certEntry.getCertificate(), privateKey, sfos);
										} else {
											xades.counterSign(sfis, signatureInfo.getId(), certEntry.getCertificate(), privateKey, sfos);
										}
									}

								} else {
	
									// Mixed ETSI signatures are countersigned without validation
									// against the file.
									if(false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED)) {
										sfis = openFast(signatureFile);
										ftsis = openFast(fileToSign);
										etsi.validate(sfis, ftsis); // Weryfikacja poprawności podpisywanego pliku do bieżącego podpisu
										IOUtils.closeQuietly(sfis); // closing the input stream
										IOUtils.closeQuietly(ftsis); // closing the input stream
									}

									preparePrivateKey(certEntry);
									sfis = openFast(signatureFile);
									if(isCertQualified()){										
										if (counterSignAllSigns) {
											etsi.counterSignQualified(sfis, "-1", certEntry.getCertificate(), privateKey, sfos);
										} else {
											etsi.counterSignQualified(sfis, signatureInfo.getId(), certEntry.getCertificate(), privateKey, sfos);
										}										
									} else {										
										if (counterSignAllSigns) {
											etsi.counterSign(sfis, "-1", certEntry.getCertificate(), privateKey, sfos);
										} else {
											etsi.counterSign(sfis, signatureInfo.getId(), certEntry.getCertificate(), privateKey, sfos);
										}
									}
								} // ETSI
								
								if (signatureOutput.getDestinationTmp() != null) {
									IOUtils.closeQuietly(sfis);
									IOUtils.closeQuietly(sfos);
									
									moveFile(signatureOutput.getDestinationTmp(), signatureOutput.getDestination());
								}
								
								
								fileToSign.setSignatureFile(signatureOutput.getDestination());
								signatureFile = signatureOutput.getDestination();
	
								fileToSign.setStatus(bundle.getString("SignPanel.sign.signed"));
								fileToSign.setStatusNr(2);
								fileToSign.setOk(true);
								fileToSign.setSignerCertificate(certEntry.getCertificate());
	
								statsResult.incSuccess();
							} catch (Exception ex) {
								fileToSign.setErrorMessage(FaultUtils.getFaultString(ex));
								throw ex;
							} finally {
								IOUtils.closeQuietly(sfis);
								IOUtils.closeQuietly(ftsis);
								
								org.apache.commons.io.FileUtils.deleteQuietly(signatureOutput.getDestinationTmp());
							}
	
						}
						break;

					default:
						throw new OperationCancelled();
				}

				
				// rozszerzenie podpisu do wybranej postaci
				SignatureUtils.VerifyType signSelectedVerifyType = conf.getSignSelectedVerifyType();
				
				// Only these levels trigger the extension. Any other selection leaves the
				// signature as created.
				switch(signSelectedVerifyType) {
					case A:
					case XL:
					case X_Type_1:
					case X_Type_2:
					case XL_Type_1:
					case XL_Type_2:
					case C:
						{

							InputStream isFileToSign = null;
							InputStream isSign = null;
							FileOutputStream sfos = null;
							SignatureOutput signatureOutput = new SignatureOutput();
														
							try {								
								// id nowo dodanego podpisu, który ma zostać rozszerzony
								List<String> newSignaturesIds = null;
								String newSignatureId = null;
								// The id of the new signature is known only when ids were captured
								// before signing. Otherwise the extension applies to the file
								// without an id.
								if(signaturesIds != null) {
									// This reads the signature file that the signing step just
									// stored on fileToSign.
									isSign = openFast(fileToSign.getSignatureFile());
									if(fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) {
										newSignaturesIds = getSignaturesIds(xades.getSignatures(isSign));
									} else if(fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.ETSI)) {
										newSignaturesIds = getSignaturesIds(etsi.getSignatures(isSign));
									} else if(fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF)) {
										newSignaturesIds = getSignaturesIds(pdf.getSignatures(isSign));
									}
									IOUtils.closeQuietly(isSign);

									// The ids present after signing, minus those captured before,
									// leave only the signature just added. For example, before
									// [S1, S2] and after [S1, S2, S3] gives [S3]. If nothing new
									// is found, get(0) throws IndexOutOfBoundsException.
									List<String> subtract = ListUtils.subtract(newSignaturesIds, signaturesIds);
									newSignatureId = subtract.get(0);
								}
								
								log.info("Rozszerzanie podpisu o id = {} do postaci: {}", newSignatureId,  conf.getSignSelectedVerifyType());
								
								signatureOutput.setModifyingOriginalFile(true);
								signatureOutput.setOriginalDestination(signatureFile); 
								signatureOutput.setDestination(signatureFile); 
								createFileOutputStream(signatureOutput);
								sfos = signatureOutput.getOutput();
								isFileToSign = openFast(fileToSign);								
								isSign = openFast(fileToSign.getSignatureFile());
								
								// xades?
								if(fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) {

									ValidationDataFormat xadesLongType = null;
									switch(signSelectedVerifyType){
										case A:
											xadesLongType = ValidationDataFormat.XADES_A;
										break;
		
										case XL:
											xadesLongType = ValidationDataFormat.XADES_X_LONG;
										break;
		
										case X_Type_1:
											xadesLongType = ValidationDataFormat.XADES_X_TYPE_1;
										break;
		
										case X_Type_2:
											xadesLongType = ValidationDataFormat.XADES_X_TYPE_2;
										break;
		
										case XL_Type_1:
											xadesLongType = ValidationDataFormat.XADES_X_LONG_TYPE_1;
										break;
		
										case XL_Type_2:
											xadesLongType = ValidationDataFormat.XADES_X_LONG_TYPE_2;
										break;
		
										case C:
											xadesLongType = ValidationDataFormat.XADES_C;
										break;

										default:
										break;
									}


									if(isCertQualified()){
										if(newSignatureId != null) {
											// An enveloped signature holds its own data, so no
											// separate content stream is passed.
											if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
												xades.verifyQualified(newSignatureId, isSign, xadesLongType, sfos);
											} else {
												xades.verifyQualified(newSignatureId, isSign, isFileToSign, xadesLongType, sfos);												
											}
										} else {
											if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
												xades.verifyQualified(isSign, xadesLongType, sfos);
											} else {
												xades.verifyQualified(isSign, isFileToSign, xadesLongType, sfos);
											}
										}
									} else {
										if(newSignatureId != null) {
											if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
												xades.verify(newSignatureId, isSign, xadesLongType, sfos);
											} else {
												xades.verify(newSignatureId, isSign, isFileToSign, xadesLongType, sfos);
											}
										} else {
											if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
												xades.verify(isSign, xadesLongType, sfos);
											} else {
												xades.verify(isSign, isFileToSign, xadesLongType, sfos);
											}
										}
									}
								} else if(fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.ETSI)) {

									pl.pelritec.procertum.etsi.ValidationDataFormat etsiLongType = null;
									switch(signSelectedVerifyType){
										case A:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_A;
										break;
		
										case XL:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG;
										break;
		
										case X_Type_1:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_1;
										break;
		
										case X_Type_2:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_2;
										break;
		
										case XL_Type_1:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_1;
										break;
		
										case XL_Type_2:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_2;
										break;
		
										case C:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_C;
										break;

										default:
										break;
									}

									if(isCertQualified()){										
										if(newSignatureId != null) {
											etsi.verifyQualified(isSign, newSignatureId, isFileToSign, etsiLongType, sfos);
										} else {
											etsi.verifyQualified(isSign, isFileToSign, etsiLongType, sfos);
										}
									} else {
										if(newSignatureId != null) {
											etsi.verify(isSign, newSignatureId, isFileToSign, etsiLongType, sfos);
										} else {
											etsi.verify(isSign, isFileToSign, etsiLongType, sfos);
										}
									}
								}  else if(fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF)) {

									// PDF signatures are always extended to PAdES LTV, whatever
									// level is selected.
									pl.pelritec.procertum.pdf.ValidationDataFormat ltvType = pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_LTV;

									if(isCertQualified()){										
										if(newSignatureId != null) {
											pdf.verifyQualified(isSign, newSignatureId, ltvType, sfos);
										} else {
											pdf.verifyQualified(isSign, ltvType, sfos);
										}
									} else {										
										if(newSignatureId != null) {
											pdf.verify(isSign, newSignatureId, ltvType, sfos);
										} else {
											pdf.verify(isSign, ltvType, sfos);
										}
									}
								} 
								
								if (signatureOutput.getDestinationTmp() != null) {
									IOUtils.closeQuietly(isFileToSign);
									IOUtils.closeQuietly(isSign);									
									IOUtils.closeQuietly(sfos);
									
									moveFile(signatureOutput.getDestinationTmp(), signatureOutput.getDestination());
								}
								
								fileToSign.setSignatureFile(signatureOutput.getDestination());
								signatureFile = signatureOutput.getDestination();
							} catch (Exception ex) {
								fileToSign.setErrorMessage(FaultUtils.getFaultString(ex));
								throw ex;
							} finally {
								IOUtils.closeQuietly(isFileToSign);
								IOUtils.closeQuietly(isSign);
								IOUtils.closeQuietly(sfos);
								
								org.apache.commons.io.FileUtils.deleteQuietly(signatureOutput.getDestinationTmp());
							}
						} 
						break;
	
		
					default:
						break;
						
				}
				
				log.info("Plik {} został podpisany. Plik podpisu: {}", fileToSign, fileToSign.getSignatureFile());
			}
			catch(Exception e) {

				// A PIN cancellation is written to the history log when enabled. Its cause, not
				// the wrapper, is then rethrown, which ends the loop.
				if(e instanceof PinSelectionCancelled) {
					if (conf.isHistoryLogsSelected()) {
						status = FaultUtils.getFaultString(e);

						signFormat = fileToSign.getSignatureFormat().toString();
						certName = CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate());
						loggerFile = new LoggerFile();
						loggerFile.writeToFile(signFormat, "-", certName, status);
					}

					throw e.getCause();
				}
				else if(e instanceof OperationCancelled){
					opCallOnce = true;
					globalAction = Overridable.Action.DO_NOTHING;
				}
				else {

					if(conf.isHistoryLogsSelected()) {
						status = FaultUtils.getFaultString(e);
						// CKR_DEVICE_REMOVED is the PKCS#11 code for a removed token, and it is
						// replaced by a readable message.
						if(status.equalsIgnoreCase("CKR_DEVICE_REMOVED"))
							status = bundle.getString("SignPanel.sign.deviceRemoved");

						signFormat = fileToSign.getSignatureFormat().toString();
						certName = CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate());
						loggerFile = new LoggerFile();
						loggerFile.writeToFile(signFormat, "-", certName, status);
					}
					throw e;
				}
			}
		}while(opCallOnce);
		// This is reached only after the loop ends without an exception, so the history log
		// records the signature file name of a completed run.
		if(conf.isHistoryLogsSelected()) {
			signFormat = fileToSign.getSignatureFormat().toString();
			String signFile = fileToSign.getSignatureFile().toString();
			certName = CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate());
			loggerFile = new LoggerFile();
			loggerFile.writeToFile(signFormat, signFile, certName, status);
		}
	}

	/*
	 * Sprawdza, czy plik leży w podanym katalogu lub jego podkatalogach.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		// Canonical paths resolve "..", "." and symbolic links before the comparison, so a name
		// like "../other.xml" cannot pass as lying inside the directory.
		String base = directory.getCanonicalPath();
		// The trailing separator stops sibling names from matching as prefixes. For base
		// "/data/sig", the file "/data/signs/a.xml" would otherwise pass. The directory itself
		// never counts as inside.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
}
