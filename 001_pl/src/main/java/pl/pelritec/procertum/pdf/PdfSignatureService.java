/*
 * Signs, validates and verifies PDF documents with PAdES signatures, and adds RFC 3161 document
 * timestamps. Signing opens the input with a PdfReader, using owner or user password bytes from
 * the sign properties. It then stamps an incremental signature field and reserves a fixed hex slot
 * for the CMS container. That container is built either locally (Basic profile,
 * adbe.pkcs7.detached) or by the UniETSI library (ETSI.CAdES.detached), then written into the
 * slot. Verification checks each selected non-timestamp signature for integrity and certificate
 * usage, then hands its CMS to PAdES_LTV_Verifier, which may append validation data and, through a
 * property-change event, ask for a closing document timestamp. Sign and verify properties are
 * created lazily on first read, and the timestamp-request flag is instance state reset at the
 * start of each verification.
 */
package pl.pelritec.procertum.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.exceptions.InvalidPdfException;
import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfRevisionObject;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClient;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.SignedData;
import iaik.cms.SignerInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.smime.ess.utils.ESSUtil;
import iaik.x509.ocsp.OCSPException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.esf.CommitmentTypeIdentifier;
import org.bouncycastle.tsp.TimeStampToken;

import pl.pelritec.itext.ext.PdfDSSObject;
import pl.pelritec.itext.ext.PdfPKCS7Ext;
import pl.pelritec.itext.ext.SignaturePDFUtil;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.etsi.SignatureType;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Usluga podpisu cyfrowego dokumentów w formacie PDF (PAdES).
 */
class PdfSignatureService implements PropertyChangeListener, UniPDF {

    /**
     * messages translate
     */
    private final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/Messages"); //$NON-NLS-1$

    /**
     * Fallback digest used when pl.pelritec.procertum.pdf.defaultDigestAlg is blank or missing; it
     * is already a JCA name, so computeDigest passes it through normalizeDigestName unchanged.
     */
    private static final String DEFAULT_DIGEST_ALG = "SHA-256";

    /**
     * Logger
     */
    private static final Logger logger = LogManager.getLogger(PdfSignatureService.class);

    
    /**
     * Value of pl.pelritec.procertum.pdf.pades.profile, compared ignoring case, that selects the
     * adbe.pkcs7.detached path in signInternal; any other value selects the ETSI.CAdES.detached
     * path built by UniETSI.
     */
    private static final String PROFILE_BASIC = "Basic";
    
    /**
     * Passed as the PDF version to every PdfStamper call; in iText the character '\0' keeps the
     * source document's version instead of raising it.
     */
    private final char NUL_CHAR = (char) 0;
    
    /**
     * Właściwości podpisu.
     */
    private SignProperties signProperties;

    /**
     * Raw signature policy bytes, possibly null; they are read only in the CAdES branch of
     * signInternal, where they are handed to UniETSI, and the Basic profile ignores them.
     */
    private byte[] signaturePolicy;

    /**
     * Właściwości weryfikacji podpisu.
     */
    private VerifyProperties verifyProperties;

    /**
     * Żądanie znacznika czasu dla kontenera dokumentu PDF.
     */
    private boolean documentTimeStampRequested;
    
    private List<PdfRevisionObject> revisions;

    /**
     * Konstruktor domyślny.
     */
    PdfSignatureService() {
        // Próba załadowania iText
        try {
            // Fails fast at construction with a RuntimeException when the iText classes are not on
            // the classpath, instead of failing on the first sign or verify call.
            Class.forName("com.lowagie.text.Document");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the arguments and the digital-signature key usage, then signs with append set to
     * true. The result is an incremental revision, so an already signed input is accepted; the
     * calls made match addSign one for one.
     */
    @Override
    public void sign(InputStream documentInputStream, X509Certificate signingCertificate, PrivateKey privateKey,
            OutputStream signedDocumentOutputStream) throws IOException, UniPDFException, IllegalArgumentException,
            TokenException {

        checkDigitalSignatureCert(documentInputStream, signingCertificate, privateKey, signedDocumentOutputStream);
        signInternal(documentInputStream, signingCertificate, privateKey, signedDocumentOutputStream, true, false);
    }

    /**
     * Same flow as sign, but it requires a qualified certificate. The qualified flag changes
     * signInternal only in a non-Basic profile, where UniETSI.signQualified is called instead of
     * sign.
     */
    @Override
    public void signQualified(InputStream documentInputStream, X509Certificate signingCertificate, PrivateKey privateKey,
            OutputStream signedDocumentOutputStream) throws IOException, UniPDFException, TokenException {

        checkQualifiedCert(documentInputStream, signingCertificate, privateKey, signedDocumentOutputStream);
        signInternal(documentInputStream, signingCertificate, privateKey, signedDocumentOutputStream, true, true);
    }

    /**
     * Adds a signature as a new incremental revision, so the byte ranges of existing signatures
     * stay untouched and they remain verifiable.
     */
    @Override
    public void addSign(InputStream documentInputStream, X509Certificate signingCertificate, PrivateKey privateKey,
            OutputStream signedDocumentOutputStream) throws IOException, UniPDFException, TokenException {

        checkDigitalSignatureCert(documentInputStream, signingCertificate, privateKey, signedDocumentOutputStream);
        signInternal(documentInputStream, signingCertificate, privateKey, signedDocumentOutputStream, true, false);
    }

    /**
     * Qualified counterpart of addSign; the certificate must pass CertificateUsage.isQualified
     * before anything is read from the document.
     */
    @Override
    public void addSignQualified(InputStream documentInputStream, X509Certificate signingCertificate,
            PrivateKey privateKey, OutputStream signedDocumentOutputStream) throws IOException,
            UniPDFException, TokenException {

        checkQualifiedCert(documentInputStream, signingCertificate, privateKey, signedDocumentOutputStream);
        signInternal(documentInputStream, signingCertificate, privateKey, signedDocumentOutputStream, true, true);
    }

    /**
     * Wykonuje podpis PDF
     *
     * @param documentInputStream strumień dokumentu źródłowego
     * @param signingCertificate  certyfikat podpisu
     * @param privateKey          klucz prywatny
     * @param signedDocumentOutputStream strumień dokumentu wynikowego
     * @param append              tryb dopisywania podpisu do dokumentu (append)
     * @param qualified           określenie znaczenia podpisu
     * @throws UniPDFException      wyjątek podpisu
     * @throws TokenException       wyjątek podpisu inicjowanego z karty
     */
    @SuppressWarnings("deprecation")
	protected void signInternal(InputStream documentInputStream, X509Certificate signingCertificate,
            PrivateKey privateKey, OutputStream signedDocumentOutputStream, boolean append, boolean qualified)
            throws UniPDFException, TokenException {

        // Resolved before the try block, so an invalid algorithm name reaches the caller as
        // IllegalArgumentException instead of being wrapped in UniPDFException.
        String digestAlgorithm = getDigestAlgorithm();

        // The same name is passed to setCrypto and used as the /Filter of the signature dictionary
        // built below, so both agree on the handler name.
        PdfName sigName = PdfSignatureAppearance.WINCER_SIGNED;
        // Określenie właściwości SignatureAppearance
        CRL[] crl = null;
        // Stays null, so PdfPKCS7Ext receives no extra signed attribute bytes in either call that
        // takes it.
        byte[] sigAttribute = null;
        
        // Failures inside are converted as follows. InvalidPdfException becomes
        // IllegalArgumentException, and BadPasswordException becomes the protected-document code.
        // TSA errors are unwrapped to their cause, and PIN errors become TokenException. Anything
        // else becomes UniPDFException, including the IllegalArgumentException thrown for an
        // already signed document.
        try {

            // Pobranie łańcucha certyfiaktów dla podpisywanego certyfikatu
            Certificate[] certPath = UniCertificateStoreManagerFactory.getInstance()
                    .getCertificationPath(signingCertificate).getPath().toArray(new Certificate[0]);
            // Passwords are taken from the sign properties only when stored as byte arrays; see
            // getUserPassword and getOwnerPassword.
            byte[] tmpUserPwd = getUserPassword();
            byte[] tmpOwnerPwd = getOwnerPassword();
            PdfReader pdfReader;
            // The owner password takes precedence when both are set, and the user password is
            // tried only when no owner password exists; without either the document is opened as
            // is.
            if (null != tmpOwnerPwd)
            {
            	pdfReader = new PdfReader(documentInputStream, tmpOwnerPwd);
            } 
            else if (null != tmpUserPwd)
            {
            	pdfReader = new PdfReader(documentInputStream, tmpUserPwd);
            } else {
            	pdfReader = new PdfReader(documentInputStream);
            }

            // When not appending, a document that already has signature fields is refused, because
            // a full rewrite would change the bytes that the existing signatures cover.
            if (!append) {
                AcroFields acroFields = pdfReader.getAcroFields();
                if (acroFields.getSignatureNames().size() > 0) {
                    throw new IllegalArgumentException("Can't sign signed PDF with sign() method. Please use addSign() method.");
                }
            }

            // Inicjacja klasy PdfStamper w trybie podpisu; poza trybem append dokument
            // zabezpieczony hasłem jest ponownie szyfrowany
            PdfStamper pdfStamper;
            // In append mode, or when no password was supplied, no encryption is configured on the
            // stamper; the two branches below only run for a full rewrite of a protected document.
            if (append || (null == tmpUserPwd && null == tmpOwnerPwd)) {
                pdfStamper = PdfStamper.createSignature(pdfReader, signedDocumentOutputStream, NUL_CHAR, null, append);
            }
            else
            {
            	// With only a user password it is used as both user and owner password, so the
            	// output's owner password equals the user password; the permission value 1 and
            	// 128-bit strength are fixed.
            	if (null == tmpOwnerPwd)
            	{
            		pdfStamper = PdfStamper.createSignature(pdfReader, signedDocumentOutputStream, NUL_CHAR, null, append);
            		pdfStamper.setEncryption(tmpUserPwd, tmpUserPwd, 1, true);
            	} else {
            		pdfStamper = PdfStamper.createSignature(pdfReader, signedDocumentOutputStream, NUL_CHAR, null, append);
            		pdfStamper.setEncryption(tmpUserPwd, tmpOwnerPwd, 1, true);  
            	}
            }

            PdfSignatureAppearance signatureAppearance = pdfStamper.getSignatureAppearance();

            // The TrueType font at font/times.ttf is embedded with Identity-H encoding, so layer-2
            // text can show characters outside Latin-1, such as Polish diacritics.
            BaseFont bf = BaseFont.createFont("font/times.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            signatureAppearance.setLayer2Font(new Font(bf));

            // Przypisnie danych dla podpisu do SignatureAppearance
            signatureAppearance.setCrypto(privateKey, certPath, crl, sigName);
            // The declaration becomes the /Reason entry and is copied into the crypto dictionary
            // below; it is null when the property is missing.
            signatureAppearance.setReason(getSignerDeclaration());

            // This reads the field directly, not through getSignProperties. By this point
            // getDigestAlgorithm has already passed through getSignProperties, so the field is
            // not null.
            if (BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided", "true"))) {
                // The location string is built from the production place parts, and it is set only
                // while this property is true, which is its default.
                signatureAppearance.setLocation(getSignatureProductionPlace());
            }

            // Dodanie wizualizacji
            if (isVisibleSignature()) {
                // Runs only when pdf.signature.visible is the text true; otherwise the signature
                // field gets no visible rectangle or graphic.
                addVisibleSignature(signatureAppearance);
            }

            // Read through getSignProperties with the Basic default, so a missing property selects
            // adbe.pkcs7.detached.
            String formatProfile = getSignProperties().getProperty("pl.pelritec.procertum.pdf.pades.profile", PROFILE_BASIC);
            PdfSignature pdfSignature;
            // The same comparison is repeated below to choose who builds the CMS, so the subfilter
            // written here and the container format stay consistent.
            if (formatProfile.equalsIgnoreCase(PROFILE_BASIC)) {
                pdfSignature = new PdfSignature(sigName, PdfName.ADBE_PKCS7_DETACHED);
            } else {
                pdfSignature = new PdfSignature(sigName, PdfNames.ETSI_CADES_DETACHED);
            }

            // Reason, location and date are copied from the appearance into the dictionary
            // installed by setCryptoDictionary; the date comes from getSignDateNullSafe.
            pdfSignature.setReason(signatureAppearance.getReason());
            pdfSignature.setLocation(signatureAppearance.getLocation());
            pdfSignature.setDate(new PdfDate(signatureAppearance.getSignDateNullSafe()));
            
            signatureAppearance.setCryptoDictionary(pdfSignature);

            // Inicjacja podpisu w dokumencie - rezerwacja miesca na podpis
            int contentEstimated = 15000;
            // Reserves a slot for 15000 signature bytes. In hex each byte takes two characters,
            // plus the two angle brackets of the hex string, so /Contents gets 15000 * 2 + 2 =
            // 30002 characters. Every later digest covers the file except this slot.
            HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
            exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
            // After preClose the byte ranges are fixed and the dictionaries can no longer change,
            // so all appearance and dictionary setup above must come first.
            signatureAppearance.preClose(exc);

            byte[] encodedPkcs7;
            
            // Basic profile: PdfPKCS7Ext assembles the CMS container locally from the private key
            // and certificate path, without CRLs and with no extra signed attribute.
            if (formatProfile.equalsIgnoreCase(PROFILE_BASIC)) {
               
                // Wykonanie właściwego podpisu PKCS#7 (CMS)
                PdfPKCS7Ext sgn = new PdfPKCS7Ext(privateKey, certPath, crl, digestAlgorithm, null, false);
                
                // The same content-hint property also decides whether a commitment type indication
                // from pl.pelritec.procertum.sign.commitmentTypeIndication is added to the
                // container.
                if (BooleanUtils.toBoolean(signProperties.getProperty("pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided", "true"))) {
                    setCommitmentType(sgn);
                }
                
                // Digest of the byte range, that is everything outside the reserved /Contents
                // slot, computed with the configured algorithm.
                byte[] hash = digestRange(signatureAppearance, digestAlgorithm);

                // One Calendar instance feeds both getAuthenticatedAttributeBytes and
                // getEncodedPKCS7, so the signing time that was signed equals the one encoded in
                // the container.
                Calendar cal = Calendar.getInstance();
                // Stays null unless pdf.signature.use.timestamp is true; a null client yields a
                // container without a signature timestamp.
                UniTSAClient tsc = null;
                if (isTimestampRequested()) {
                    logger.debug("Using timestamp");
                    tsc = new UniTSAClient(getSignProperties());
                }

                // Builds the signed attributes from the hash and the calendar; these bytes, not
                // the document, are fed to update, so the signature value covers them.
                byte sh[] = sgn.getAuthenticatedAttributeBytes(hash, cal, sigAttribute);

                sgn.update(sh, 0, sh.length);
     
                // Must receive the same hash, calendar and attribute bytes as
                // getAuthenticatedAttributeBytes, or the attributes re-encoded here would differ
                // from the ones already signed.
                encodedPkcs7 = sgn.getEncodedPKCS7(hash, cal, tsc, sigAttribute);
                
                // Kontrolna weryfikacja utworzonego podpisu
                SignedData cmsSignedData = new SignedData(DerCoder.decode(encodedPkcs7));
                // The range stream is the detached content, so verify recomputes the digest over
                // it and checks the signature against the signing certificate; a mismatch throws
                // and aborts before the slot is filled.
                cmsSignedData.setInputStream(signatureAppearance.getRangeStream());
                cmsSignedData.verify(ESSUtil.convertCertificate(signingCertificate));
                
            } else { // Rozszerzony profil CAdES - podpis CMS budowany przez libę ETSI
                
                // Inicjacja klasy obsługującej wystawianie podpisów ETSI
                UniETSI ets = UniETSIFactory.getInstance();
                // A copy is used so that switching off the content hint for UniETSI does not
                // change the caller's sign properties.
                SignProperties etsiSignProperties = new SignProperties();
                
                etsiSignProperties.putAll(getSignProperties());
                etsiSignProperties.setProperty("pl.pelritec.procertum.etsi.addContentHintIfContentFilenameProvided", "false");

                ets.setSignProperties(etsiSignProperties);
                // Policy bytes given through setSignaturePolicy, possibly null.
                ets.setSignaturePolicy(getSignaturePolicy());

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                if (qualified) {
                    // The range stream is the signed content; the qualified flag from the public
                    // method selects signQualified or sign.
                    ets.signQualified(signatureAppearance.getRangeStream(), signingCertificate, privateKey, SignatureType.EXPLICIT, outputStream);
                } else {
                    ets.sign(signatureAppearance.getRangeStream(), signingCertificate, privateKey, SignatureType.EXPLICIT, outputStream);
                }
                // The CMS produced by UniETSI is buffered in memory and then handled exactly like
                // the Basic result.
                encodedPkcs7 = outputStream.toByteArray();
            }

            // Size check against the reserved slot. The container is then copied into a
            // zero-filled 15000-byte array, so the unused tail of /Contents holds zero bytes.
            if ((contentEstimated + 2) < encodedPkcs7.length) {
                throw new Exception("Not enough space");
            }

            byte[] paddedSig = new byte[contentEstimated];
            System.arraycopy(encodedPkcs7, 0, paddedSig, 0, encodedPkcs7.length);

            PdfDictionary dic2 = new PdfDictionary();

            // Hex writing matches the length reserved before preClose; close writes this value
            // into the slot and finishes the output stream.
            dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
            signatureAppearance.close(dic2);

        } 
        catch (InvalidPdfException e) 
        {
        	throw new IllegalArgumentException("Unsupported PDF file", e);
        } catch (BadPasswordException pwdexc) { 
        	throw new UniPDFException(pwdexc, PKIErrorCode.UNI_PDF_DOCUMENT_IS_PROTECTED);
        } catch (ExceptionConverter exc) {
            // The iText wrapper hides the real exception; TSA failures are unwrapped one more
            // level so the reported cause is the underlying TSA error.
            Exception rootCause = exc.getException();
            if (rootCause instanceof TSAClientException) {
                TSAClientException tsaException = (TSAClientException) rootCause;
                throw new UniPDFException(tsaException.getCause());
            } 
            
            throw new UniPDFException(exc.getException());
        }
        catch (SignatureException exc)
        {
        	String message = exc.getMessage();
        	// A PKCS#11 token reports a wrong PIN only through the exception message. This text
        	// check turns it into a TokenException with the localized ckrPinIncorrect message; a
        	// null or other message becomes UniPDFException.
        	if (message != null && message.contains("CKR_PIN_INCORRECT")) {
                throw new TokenException(messages.getString("ckrPinIncorrect"), exc);
            }
        	throw new UniPDFException(exc);
        }
        catch (Exception e) {
            throw new UniPDFException(e);
        }
    }

    /**
     * Maps the property text to one of six ESF commitment type OIDs. The comparisons are
     * case-sensitive, so 'proof_of_origin', an unknown value or a missing property leaves the
     * container without a commitment type. The field is read directly.
     */
    private void setCommitmentType(PdfPKCS7Ext pdfPkcs7) {
        String commitmentTypeIndication = signProperties.getProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", null);
        ASN1ObjectIdentifier commitmentId = null;

        if ("PROOF_OF_APPROVAL".equals(commitmentTypeIndication)) {
            commitmentId = CommitmentTypeIdentifier.proofOfApproval;
        }
        if ("PROOF_OF_CREATION".equals(commitmentTypeIndication)) {
            commitmentId = CommitmentTypeIdentifier.proofOfCreation;
        }
        if ("PROOF_OF_DELIVERY".equals(commitmentTypeIndication)) {
            commitmentId = CommitmentTypeIdentifier.proofOfDelivery;
        }
        if ("PROOF_OF_ORIGIN".equals(commitmentTypeIndication)) {
            commitmentId = CommitmentTypeIdentifier.proofOfOrigin;
        }
        if ("PROOF_OF_RECEIPT".equals(commitmentTypeIndication)) {
            commitmentId = CommitmentTypeIdentifier.proofOfReceipt;
        }
        if ("PROOF_OF_SENDER".equals(commitmentTypeIndication)) {
            commitmentId = CommitmentTypeIdentifier.proofOfSender;
        }
        if (commitmentId != null) {
            pdfPkcs7.setCommitmentTypeIndication(commitmentId);
        }
    }

    /**
     * Dodaje do pola podpisu grafikę oraz pole tekstowe.
     *
     * @param sap
     */
    protected void addVisibleSignature(PdfSignatureAppearance sap) {
        // Docelowa lokalizacja grafiki podpisu (x1, y1, x2, y2)
        sap.setVisibleSignature(getSignatureRectangle(), getSignaturePageNo(), "Signature-"+UUID.randomUUID().toString());
        // The random UUID in the field name set above gives each visible signature a distinct
        // field, so repeated appends do not reuse a name.
        addSignatureImage(sap);
    }

    /**
     * Grafiki podpisu.
     *
     * @param sap
     */
    protected void addSignatureImage(PdfSignatureAppearance sap) {
        // Grafika podpisu
        Image image = loadSignatureImage();
        // Without an image the appearance keeps iText's default rendering, and the info-text
        // setting is not applied.
        if (image == null) {
            return;
        }

        sap.setAcro6Layers(true);

        // Clearing the layer-2 text hides the description. The render mode below still asks for
        // graphic and description, so the description area stays empty.
        if (!isSignatureInfoTextVisible()) {
            sap.setLayer2Text("");
        }

        // Zastosowanie grafiki
        sap.setSignatureGraphic(image);
        sap.setRender(PdfSignatureAppearance.SignatureRenderGraphicAndDescription);
    }

    private boolean isSignatureInfoTextVisible() {
        // A missing property counts as true, so the text shows by default; BooleanUtils.toBoolean
        // also treats values such as yes or on as true.
        return BooleanUtils.toBoolean(getSignProperties().getProperty("pl.pelritec.procertum.pdf.signatureInfoTextVisible", "true"));
    }

    /**
     * Accepts pdf.signature.image as a String passed to Image.getInstance, as a URL or as raw
     * image bytes, and ignores any other type. Load failures are logged and yield null, so signing
     * continues without a graphic.
     */
    protected Image loadSignatureImage() {
        Object imageObject = getSignProperties().get("pdf.signature.image");
        Image image = null;
        if (imageObject != null) {
            try {
                if (imageObject instanceof String) {
                    String signatureImageFilename = (String) imageObject;
                    image = Image.getInstance(signatureImageFilename);
                } else if (imageObject instanceof URL) {
                    image = Image.getInstance((URL) imageObject);
                } else if (imageObject instanceof byte[]) {
                    image = Image.getInstance((byte[]) imageObject);
                }
            } catch (Exception e) {
                logger.warn("Nie można załadować grafiki do wyświetlenia w polu wizualizacji podpisu", e);
            }
        }
        return image;
    }

    /**
     * Pages are numbered from 1, which is the default. A String is parsed and a Number is
     * truncated by intValue: 2.7 gives 2, 'x' keeps 1 after a warning, and 0 or -3 are replaced by
     * 1. No upper bound against the page count is checked here.
     */
    protected int getSignaturePageNo() {
        Object pageNoObject = getSignProperties().get("pdf.signature.page.no");
        Integer pageNo = 1;
        if (pageNoObject != null) {
            boolean warn = true;
            if (pageNoObject instanceof String) {
                try {
                    pageNo = Integer.parseInt((String) pageNoObject);
                } catch (NumberFormatException e) {
                    logger.warn("Niepoprawna wartość parametru pdf.signature.page.no"
                            + ". Oczekiwano wartości liczbowej, a otrzymano inną. Przekazana wartość: "
                            + pageNoObject);
                }
            } else if (pageNoObject instanceof Number) {
                pageNo = ((Number) pageNoObject).intValue();
            } else {
                logger.warn("Niepoprawna wartość parametru pdf.signature.page.no"
                        + ". Oczekiwano wartości liczbowej, a otrzymano inną. Przekazana wartość: "
                        + pageNoObject);
            }
            if (pageNo == null || pageNo <= 0) {
                pageNo = 1;
                if (warn) {
                    logger.warn("Ustawiam parametr pdf.signature.page.no na wartość domyślną (1).");
                }
            }
        }
        return pageNo;
    }

    /**
     * Checks cryptographic integrity only: validateSignatures runs validateSignature on each
     * signature, with no certificate usage or LTV checks.
     */
    @Override
    public void validate(InputStream documentInputStream) throws IOException, UniPDFException {
        // Sprawdzenie parametrów wejściowych
        if (documentInputStream == null) {
            throw new IllegalArgumentException("Document input stream is null");
        }

        // Weryfikacja podpisów dokumentu
        validateSignatures(documentInputStream, null);
    }

    @Override
    public void validate(InputStream documentInputStream, String signatureId) throws IOException, UniPDFException {
        // Sprawdzenie parametrów wejściowych
        if (documentInputStream == null) {
            throw new IllegalArgumentException("Document input stream is null");
        }
        // A blank id is rejected here because validateSignatures treats a blank id as a request to
        // check all signatures.
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null");
        }

        // Weryfikacja podpisów dokumentu
        validateSignatures(documentInputStream, signatureId);
    }

    /**
     * Wykonuje weryfikację wybranego podpisu.
     *
     * @param documentInputStream strumień dokumentu źródłowego
     * @param targetSignatureId   identyfikator weryfikowanego podpisu
     * @throws IllegalArgumentException niepoprawny dokument lub brak podpisów
     * @throws IOException              błąd odczytu dokumentu
     * @throws UniPDFException          błąd weryfikacji podpisu
     */
    protected void validateSignatures(InputStream documentInputStream, String targetSignatureId) 
            throws IllegalArgumentException, IOException, UniPDFException {

        try {
            // Opened without a password; any failure other than InvalidPdfException or
            // IllegalArgumentException is wrapped in UniPDFException.
            PdfReader reader = new PdfReader(documentInputStream);

            AcroFields acroFields = reader.getAcroFields();
            // This set is not filtered for document timestamps, so validate also checks those
            // through the RFC 3161 branch of validateSignature.
            Set<String> signatureIdSet = SignaturePDFUtil.getSignatureNames(acroFields);

            // An unsigned document is reported as an argument error, not as a validation failure.
            if (signatureIdSet.isEmpty()) {
                throw new IllegalArgumentException("PDF document doesn't have any signatures to be validate");
            }

            if (StringUtils.isNotBlank(targetSignatureId)) {
                // nie sprawdzono obecności podpisu o targetSignatureId
                // w takiej sytuacji wyjątek  IllegalArgumentException
                validateSignature(acroFields, targetSignatureId);
            } else {
                for (String signatureName : signatureIdSet) {
                    validateSignature(acroFields, signatureName);
                }
            }
        } catch (InvalidPdfException e) {
        	throw new IllegalArgumentException("Unsupported PDF file", e);
        } catch (IllegalArgumentException ia) {
            // Rethrown as is so the generic handler below does not wrap it; this covers both the
            // no-signatures case and a signature name that is not found.
            throw ia;
        } catch (Exception e) {
            throw new UniPDFException(e);
        }
    }

    /**
     * Pobiera kontener PKCS7 (SignatureObject) i na jego podstawie przeprowadza sprawdzenie.
     *
     * @param acroFields    struktura stanowiąca rodzaj drzewa dla obiektu PDF
     * @param signatureName nazwa podpisu zgodna z nazwą obiektu PDF
     * @return Certyfikat podpisywający.
     * @throws UniPDFException          - błąd walidacji podpisu cyfrowego
     */
    protected X509Certificate validateSignature(AcroFields acroFields, String signatureName)
            throws UniPDFException {

        try {
            logger.debug("Signature name: " + signatureName);
            logger.debug("Signature covers whole document: "
                    + acroFields.signatureCoversWholeDocument(signatureName));
            logger.debug("Document revision: " + acroFields.getRevision(signatureName)
                    + " of " + acroFields.getTotalRevisions());

            // Pobranie obiektu podpisu PKCS7 i weryfikacja
            PdfPKCS7 pkcs7 = acroFields.verifySignature(signatureName);
            // A name without a signature dictionary gives null here; it is reported as
            // IllegalArgumentException, which the callers pass on unwrapped.
            if (pkcs7 == null) {
                throw new IllegalArgumentException("Signature '" + signatureName + "' not found");
            }

            logger.debug("Subject: " + PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()));
            
            // Weryfikacja podpisu dokumentu; znacznik czasu dokumentu (ETSI.RFC3161) jako token RFC 3161
            if (PdfNames.ETSI_RFC3161.equals(acroFields.getSignatureDictionary(signatureName).get(PdfName.SUBFILTER))
                    ? !SignaturePDFUtil.verifyDocumentTimeStamp(acroFields, signatureName, pkcs7.getSigningCertificate())
                    : !pkcs7.verify()) {
                // Document timestamps (ETSI.RFC3161 subfilter) are checked as timestamp tokens
                // over the document; every other subfilter uses PdfPKCS7.verify. A false result
                // becomes an integrity error naming the signature.
                throw new UniPDFException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR,signatureName);
            }

            // Zwrócenie certyfikatu podpisującego
            return pkcs7.getSigningCertificate();

        } catch (SignatureException e) {
        	// A SignatureException raised while checking is reported with the same integrity code
        	// as a failed check.
        	throw new UniPDFException(e,PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR,signatureName);
        } 
    }

    /**
     * Full verification with the PADES format and no output stream, so no enriched document or
     * document timestamp is produced.
     */
    @Override
    public void verify(InputStream documentInputStream) throws IOException, UniPDFException {

        checkStream(documentInputStream);
        verifyDocument(documentInputStream, false, null, ValidationDataFormat.PADES, null);
    }

    @Override
    public void verify(InputStream documentInputStream, String signatureId) 
    		throws IOException, UniPDFException {

        // Sprawdzenie parametrów wejściowych
    	checkStream(documentInputStream);
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null or empty");
        }

        // Walidacja i weryfikacja wskazanego podpisu
        verifyDocument(documentInputStream, false, signatureId, ValidationDataFormat.PADES, null);
    }

    @Override
    public void verifyQualified(InputStream documentInputStream)
            throws IOException, UniPDFException {

        // Sprawdzenie parametrów wejściowych
    	checkStream(documentInputStream);

        // Walidacja i weryfikacja wskazanego podpisu
        verifyDocument(documentInputStream, true, null, ValidationDataFormat.PADES, null);
    }

    @Override
    public void verifyQualified(InputStream documentInputStream, String signatureId)
            throws IOException, UniPDFException {

        // Sprawdzenie parametrów wejściowych
    	checkStream(documentInputStream);
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null or empty");
        }

        // Walidacja i weryfikacja wskazanego podpisu
        verifyDocument(documentInputStream, true, signatureId, ValidationDataFormat.PADES, null);
    }

    /**
     * With an output stream, the newest document version is always written: the enriched copy if a
     * check produced one, otherwise the original, with a document timestamp appended when the
     * verifier requested one.
     */
    @Override
    public void verify(InputStream documentInputStream, String signatureId,
            ValidationDataFormat validationDataformat, OutputStream verifiedDocumentOutputStream)
            throws UniPDFException {

        // Sprawdzenie parametrów wejściowych
    	checkStream(documentInputStream);
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null or empty");
        }

        // Walidacja i weryfikacja wskazanego podpisu
        verifyDocument(documentInputStream, false, signatureId, validationDataformat, verifiedDocumentOutputStream);
    }

    @Override
    public void verify(InputStream documentInputStream,
            ValidationDataFormat validationDataformat, OutputStream verifiedDocumentOutputStream)
            throws UniPDFException {

        // Sprawdzenie parametrów wejściowych
    	checkStream(documentInputStream);

        // Walidacja i weryfikacja wskazanego podpisu
        verifyDocument(documentInputStream, false, null, validationDataformat, verifiedDocumentOutputStream);
    }

    @Override
    public void verifyQualified(InputStream documentInputStream, String signatureId,
            ValidationDataFormat validationDataformat, OutputStream verifiedDocumentOutputStream)
            throws UniPDFException {

        // Sprawdzenie parametrów wejściowych
    	checkStream(documentInputStream);
        if (StringUtils.isBlank(signatureId)) {
            throw new IllegalArgumentException("Signature id is null or empty");
        }

        // Walidacja i weryfikacja wskazanego podpisu
        verifyDocument(documentInputStream, true, signatureId, validationDataformat, verifiedDocumentOutputStream);
    }

    @Override
    public void verifyQualified(InputStream documentInputStream,
            ValidationDataFormat validationDataformat, OutputStream verifiedDocumentOutputStream)
            throws UniPDFException {

        // Sprawdzenie parametrów wejściowych
    	checkStream(documentInputStream);

        // Walidacja i weryfikacja wskazanego podpisu
        verifyDocument(documentInputStream, true, null, validationDataformat, verifiedDocumentOutputStream);
    }

    /**
     * @param documentInputStream        strumień dokumentu źródłowego
     * @param qualified                  jakość podpisu, jeżeli true to oczekujemy certyfikatu kwalifikowanego.
     * @param signatureId                identyfikator wybranego podpsu (null - walidacja wszystkich)
     * @param dataFormat                 format danych do wygenerowania
     * @param verifiedDocumentOutputStream strumień docelowego wyjściowego dokumentu
     * @throws UniPDFException          propagowane wyjątki kryptograficzne, pozostałe zaś propagowane są jako PKIException
     */
    @SuppressWarnings("deprecation")
	protected void verifyDocument(InputStream documentInputStream, boolean qualified,
            String signatureId, ValidationDataFormat dataFormat, OutputStream verifiedDocumentOutputStream)
            throws UniPDFException {

        try {
            // Reset on each call; PAdES_LTV_Verifier sets it through propertyChange while
            // verifySignatureEntry runs.
            documentTimeStampRequested = false;
            
        	ByteArrayOutputStream tmpBySOutputStream = new ByteArrayOutputStream();
            ByteArrayOutputStream support = new ByteArrayOutputStream();
            
        	// The input is buffered once so it can be read again by several PdfReader instances.
        	IOUtils.copy(documentInputStream, support);
        	PdfReader loadedreader = new PdfReader(support.toByteArray());
        	
        	// Document timestamps are excluded, so only ordinary signatures are verified here.
        	List<String> sigNames = getNonTimestampSignatureNames(loadedreader);

            if (sigNames.isEmpty()) {
                throw new IllegalArgumentException("PDF document doesn't have any signatures to verify");
            }
            
            // Signatures are verified in order, each against the newest version. Example with LTV:
            // A writes v1, so B is read from v1. If B writes nothing, tmpBySOutputStream ends
            // empty and support ends as v1, which is what gets output or timestamped.
            if (StringUtils.isBlank(signatureId)) 
            {
            	PdfReader pdfReader = loadedreader;
            	ByteArrayOutputStream support22 = new ByteArrayOutputStream();
            	IOUtils.write(support.toByteArray(), support22);
            	for (String sigName : sigNames) 
            	{
            		// Reset is needed because the stream accumulates; without it a second enriched
            		// copy would be appended to the first and the bytes would not form one PDF.
            		tmpBySOutputStream.reset();
            		verifySignatureEntry(pdfReader, sigName, qualified, dataFormat, tmpBySOutputStream);
            		if (tmpBySOutputStream.toByteArray().length > 0)
            		{
            			pdfReader = new PdfReader(tmpBySOutputStream.toByteArray());
            			support22 = new ByteArrayOutputStream();
            			IOUtils.write(tmpBySOutputStream.toByteArray(), support22);
            		}
            		else 
            		{
            			pdfReader = new PdfReader(support22.toByteArray());
            		}
                }
            	support = support22;
            } else {
            	// A single named signature is checked against the original bytes;
            	// tmpBySOutputStream gets content only when the LTV path stamps.
            	verifySignatureEntry(loadedreader, signatureId, qualified, dataFormat, tmpBySOutputStream);
            }

            // Jeśli żądano dopisania znacznika czasu dla całego kontenera
            if (documentTimeStampRequested && verifiedDocumentOutputStream != null) {

            	// The timestamp goes on the newest version: the enriched copy if present,
            	// otherwise the buffered document.
            	PdfReader timestampPDFReader;
            	
            	if (tmpBySOutputStream.toByteArray().length > 0)
            	{
            		timestampPDFReader = new PdfReader(tmpBySOutputStream.toByteArray());
            	}
            	else
            	{
            		timestampPDFReader = new PdfReader(support.toByteArray());
            	}
                
            	// Append mode keeps all earlier revisions and signatures intact; addTimeStamp
            	// closes the appearance, which completes writing to the caller's stream.
            	PdfStamper stamper = PdfStamper.createSignature(timestampPDFReader, verifiedDocumentOutputStream, NUL_CHAR, null, true);
            	
                PdfSignatureAppearance timestampSignatureAppearance = stamper.getSignatureAppearance();

                BaseFont bf = BaseFont.createFont("font/times.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                timestampSignatureAppearance.setLayer2Font(new Font(bf));

            	// The TSA client is configured from the verify properties here, while
            	// addDocumentTimeStamp uses the sign properties.
            	addTimeStamp(timestampSignatureAppearance, null, new UniTSAClient(getVerifyProperties()));
            
            } 
            else if (verifiedDocumentOutputStream != null) 
            {
            	// Without a timestamp request the newest version is copied unchanged to the
            	// caller's stream.
            	if (tmpBySOutputStream.toByteArray().length > 0)
            	{
            		IOUtils.write(tmpBySOutputStream.toByteArray(), verifiedDocumentOutputStream);
            	}
            	else
            	{
                    IOUtils.write(support.toByteArray(), verifiedDocumentOutputStream);
            	}
            }
        } catch (InvalidPdfException e) {
        	throw new IllegalArgumentException("Unsupported PDF file", e);
        } catch (IllegalArgumentException ia) {
            throw ia;
        } catch (UniPDFException e) {
            throw e;
        } catch (PKIException pkie) {
            // The error code and its parameters are carried over into the new UniPDFException.
            throw new UniPDFException(pkie, pkie.getErrorCode(), pkie.getErrorCodeParams());
        } catch (Exception e) {
            throw new UniPDFException(e);
        }
    }

    /**
     * Weryfikacja pojedynczego podpisu w kontenerze.
     *
     * @param pdfReader                  reader pliku pdf
     * @param signatureId                identyfikator podpisu
     * @param qualified                  jakość podpisu (kwalifikowany lub nie)
     * @param dataFormat                 żądany profil
     * @param verifiedDocumentOutputStream strumień dokumentu wynikowego
     */
    protected void verifySignatureEntry(PdfReader pdfReader, String signatureId, boolean qualified, 
    		ValidationDataFormat dataFormat, OutputStream verifiedDocumentOutputStream) 
    		throws CertificateException, PKIException, 
            InvalidKeyException, KeyStoreException, SignatureException, 
            NoSuchProviderException, NoSuchAlgorithmException, IOException, 
            OCSPException, CodingException, CRLException, DocumentException, CMSException {

        AcroFields acroFields = pdfReader.getAcroFields();

        // Integrity is checked first, so the certificate usage and LTV checks only run on an
        // intact signature.
        X509Certificate signingCertificate = validateSignature(acroFields, signatureId);

        // Qualified verification requires a qualified certificate; the error names its subject and
        // serial number.
        if (qualified && !CertificateUsage.isQualified(signingCertificate)) {
            throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, 
            		CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
        }

        PdfDictionary dict = acroFields.getSignatureDictionary(signatureId);
        // The /Type entry separates document timestamps from ordinary signatures: the former need
        // a time-stamping certificate, the latter a digital-signature one.
        PdfName subFilter = (PdfName)dict.get(PdfName.TYPE);
        
        if (PdfNames.DOCUMENT_TIMESTAMP.equals(subFilter)) {
        	if (!CertificateUsage.isForTimeStamping(ESSUtil.convertCertificate(signingCertificate))) {
                throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_TSA, 
                		CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            }
        } else {
        	// Certyfikat przeznaczony do zastosowań w podpisach cyfrowych
            if (!CertificateUsage.isForDigitalSignature(signingCertificate)) {
                throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, 
                		CertificateInfoUtil.getSubjectAndSerialNumberString(signingCertificate));
            }
        }

        // Różnicowanie na poziomie atrybutów SignerInfo zależnie od żądanego profilu wyjścia
        boolean timestamped = false;
        // Output format mapping: PADES gives ES, PADES_T gives ES_T and PADES_LTV gives ES_X_LONG;
        // any other value keeps ES.
        pl.pelritec.procertum.etsi.ValidationDataFormat etsFormat = pl.pelritec.procertum.etsi.ValidationDataFormat.ES;
        boolean stamp = false;
        if (ValidationDataFormat.PADES_T.equals(dataFormat)) {
            etsFormat = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_T;
        } else if (ValidationDataFormat.PADES_LTV.equals(dataFormat)) {
            etsFormat = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG;
            // Only LTV output for a signature with no DSS certificates triggers stamping; if the
            // DSS already lists certificates, no new revision is written.
            if (!hasDss(pdfReader, signatureId)) {// brak certyfikatów w DSS - dokument zostanie uzupełniony
        		stamp = true;
        	}
        }
        PdfStamper ps = null;
        if (stamp) {
        	// Append mode writes a new revision into the given stream, which verifyDocument then
        	// uses as the next document version.
        	ps = new PdfStamper(pdfReader, verifiedDocumentOutputStream, NUL_CHAR, true);
        }
            
        // postać adbe.pkcs7.detached nie niesie atrybutu signing-certificate: polityka sprawdza ją
        // w trybie zgodności (atrybut obecny w podpisie jest sprawdzany); inne postaci bez zmian
        VerifyProperties verifyProperties = getVerifyProperties();
        // A copy is made so the compatibility flag stays limited to this signature and is not left
        // in the shared verifyProperties.
        if (PdfName.ADBE_PKCS7_DETACHED.equals(dict.get(PdfName.SUBFILTER))) {
            verifyProperties = new VerifyProperties();
            verifyProperties.putAll(getVerifyProperties());
            verifyProperties.setProperty("pl.pelritec.procertum.etsi.compatibilityMode", "true");
        }
        PAdES_LTV_Verifier verifier = 
        		new PAdES_LTV_Verifier(pdfReader, ps, signatureId, timestamped, 
        				qualified, verifyProperties, etsFormat, false);

        // Registering this instance lets the verifier raise ADD_DOCUMENT_TIME_STAMP, which
        // propertyChange records.
        verifier.addPropertyChangeListener(this);

        // The raw CMS from /Contents is parsed again with IAIK, because PAdES_LTV_Verifier takes
        // IAIK SignedData and SignerInfo rather than iText's PdfPKCS7.
        byte[] cms = PDFUtil.getSignature(pdfReader, signatureId);
        SignedData signedData = new SignedData(new ByteArrayInputStream(cms));
        // Liczba podpisów powinna być równa 1,
        // do weryfikacji przekazywany jest tylko SignerInfo[0]
        SignerInfo[] signerInfo = signedData.getSignerInfos();
        if (signerInfo.length != 1) {
            throw new IllegalArgumentException("PDF signature SignerInfo length != 1");
        }

        verifier.verify(signedData, signerInfo[0], null, ESSUtil.convertCertificate(signingCertificate), null);
        
        // The stamper given to the verifier is closed only after verify has finished, which writes
        // the new revision to the stream.
        if (stamp) {
        	ps.close();
        }

    }

    /**
     * True only when a DSS is found for the signature and its certificate list is non-empty; a DSS
     * with a missing or empty certificate list counts as absent.
     */
    private boolean hasDss(PdfReader pdfReader, String signatureName) throws NoSuchAlgorithmException, IOException {

    	PdfDSSObject dss = SignaturePDFUtil.getDSSFromPDF(pdfReader, signatureName);
    	
    	if (dss != null && dss.getCertList() != null && dss.getCertList().size() > 0) {
    		return true;
    	}
    	return false;
    }

    /**
     * Dodaje znacznik czasu całego dokumentu.
     *
     * @param tsr PdfSignatureAppearance
     * @param pk  PdfPKCS7
     * @param tsc TSAClient
     * @throws Exception Exception
     */
    private void addTimeStamp(PdfSignatureAppearance tsr, PdfPKCS7 pk, TSAClient tsc) throws Exception 
    {
        // The slot size comes from the TSA client's estimate; for example, an estimate of 4096
        // reserves 4096 * 2 + 2 = 8194 hex characters.
        int contentEstimated = tsc.getTokenSizeEstimate();
        // Adobe.PPKLite filter and ETSI.RFC3161 subfilter, with /Type set to the document
        // timestamp name; getNonTimestampSignatureNames and verifySignatureEntry recognize
        // timestamps by that /Type.
        PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfNames.ETSI_RFC3161);
        dic.put(PdfName.TYPE, PdfNames.DOCUMENT_TIMESTAMP);

        tsr.setCryptoDictionary(dic);
        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
        exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));

        tsr.preClose(exc);

        // The document timestamp digest always uses DEFAULT_DIGEST_ALG, whatever
        // pl.pelritec.procertum.pdf.defaultDigestAlg is set to.
        byte[] hash = computeDigest(tsr.getRangeStream(), DEFAULT_DIGEST_ALG);

        // The TSA token itself becomes the /Contents value, so no local private key is involved;
        // both callers pass a null PdfPKCS7.
        byte[] tsImprint = tsc.getTimeStampToken(pk, hash);

        if ((contentEstimated + 2) < tsImprint.length) {
            throw new Exception("Not enough space");
        }

        byte[] paddedSig = new byte[contentEstimated];
        System.arraycopy(tsImprint, 0, paddedSig, 0, tsImprint.length);

        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        tsr.close(dic2);
    }

    @Override
    public void setSignProperties(SignProperties signProperties) {
        this.signProperties = signProperties;
    }

    @Override
    public SignProperties getSignProperties() {
        // Created lazily on first read, so callers never get null; after setSignProperties(null)
        // the next read creates fresh PDFSignProperties.
        if (signProperties == null) {
            signProperties = new PDFSignProperties();
        }
        return signProperties;
    }

    @Override
    public void setVerifyProperties(VerifyProperties verifyProperties) {
        this.verifyProperties = verifyProperties;
    }

    @Override
    public VerifyProperties getVerifyProperties() {
        // Same lazy creation as getSignProperties, with a plain VerifyProperties default.
        if (verifyProperties == null) {
            verifyProperties = new VerifyProperties();
        }

        return verifyProperties;
    }

    /**
     * Keeps the order of SignaturePDFUtil.getSignatureNames; verifyDocument verifies signatures in
     * this order.
     */
    public List<String> getNonTimestampSignatureNames(PdfReader pdfReader) {
        List<String> signatureNames = new ArrayList<String>();

        AcroFields acroFields = pdfReader.getAcroFields();

        for (String sigName : SignaturePDFUtil.getSignatureNames(acroFields)) {
            PdfDictionary dict = acroFields.getSignatureDictionary(sigName);
            PdfName subFilter = (PdfName) dict.get(PdfName.TYPE);
            if (!PdfNames.DOCUMENT_TIMESTAMP.equals(subFilter)) {
                signatureNames.add(sigName);
            }
        }
        
        return signatureNames;
    }

    @Override
    public List<SignatureInfo> getSignatures(InputStream documentInputStream) 
    		throws IOException, UniPDFException, IllegalArgumentException {

        // Reports each non-timestamp signature. The verifySignature result is used only to read
        // the certificate, dates and token; whether it verifies is not checked here.
        List<SignatureInfo> signatures = new ArrayList<SignatureInfo>();

        try {
            byte[] bytes = IOUtils.toByteArray(documentInputStream);
            PdfReader pdfReader = new PdfReader(bytes);
            AcroFields acroFields = pdfReader.getAcroFields();

            List<String> sigNames = getNonTimestampSignatureNames(pdfReader);
            
            for (String sigName : sigNames) {

                PdfPKCS7 pkcs7 = acroFields.verifySignature(sigName);

                PDFSignatureInfo si = new PDFSignatureInfo();
                si.setId(sigName);
                si.setCertificate(pkcs7.getSigningCertificate());

                // The signing time comes from the container and is set only when present.
                Calendar signingTime = pkcs7.getSignDate();
                if (signingTime != null) {
                    si.setSigningTime(signingTime.getTime());
                }

                // A signature timestamp token is stored both as the first timestamp and in the
                // timestamp list, in encoded form.
                TimeStampToken tst = pkcs7.getTimeStampToken();
                if (tst != null) {
                    byte[] b = tst.getEncoded();
                    si.setFirstTimeStamp(b);
                    si.getSignatureTimeStamps().add(b);
                }

                // The signed data is referenced with an empty URI and no further details.
                si.getSignedDataReferences().add(new SignedDataReference(new URI(""), null, null));
                signatures.add(si);
            }
        } catch (InvalidPdfException e) {
        	throw new IllegalArgumentException("Unsupported PDF file", e);
        } catch (IllegalArgumentException ia) {
            throw ia;
        } catch (Exception e) {
            logger.error("Błąd podczas pobierania informacji o podpisie PDF", e);
            throw new UniPDFException(e);
        }

        return signatures;
    }

    /**
     * Zwraca nazwę algorytmu skrótu używanego do tworzenia podpisu elektronicznego.
     * <p>
     * Nazwa algorytmu skrótu jest zwracana na podstawie parametru dokumentu: pl.pelritec.procertum.pdf.defaultDigestAlg.
     * </p>
     * <p>
     * Jeśli parametr nie został ustawiony, wówczas używany jest domyślny algorytm skrótu.
     * </p>
     *
     * @return algorytm skrótu
     * @throws IllegalArgumentException wartość parametru pl.pelritec.procertum.pdf.defaultDigestAlg
     *                                  nie jest nazwą algorytmu skrótu
     */
    public String getDigestAlgorithm() throws IllegalArgumentException {

        String alg = StringUtils.trimToNull((String) getSignProperties().get("pl.pelritec.procertum.pdf.defaultDigestAlg"));
        if (alg == null) {
            logger.debug("Using default hash algorithm: " + DEFAULT_DIGEST_ALG);
            return DEFAULT_DIGEST_ALG;
        }

        // Example: ' sha512 ' trims to 'sha512', passes if the IAIK AlgorithmID lookup knows it,
        // and is later mapped by computeDigest to 'SHA-512'.
        if (AlgorithmID.getAlgorithmID(alg) == null) {
            throw new IllegalArgumentException("Invalid PDF signature algorithm name: " + alg);
        }

        return alg;
    }

    /**
     * Zwraca miejsce, w którym został utworzony podpis elektroniczny.
     * <p>
     * Miejsce utworzenia podpisu obejmuje:<br>
     * - nazwę miejscowości,<br>
     * - kod pocztowy,<br>
     * - jednostkę administracyjną,<br>
     * - nazwę kraju.<br>
     * </p>
     *
     * @return miejsce utworzenia podpisu elektronicznego
     */
    public String getSignatureProductionPlace() {

        SignProperties properties = getSignProperties();
        String city = (String) properties.get("pl.pelritec.procertum.sign.signatureProductionPlace.city");
        String postalCode = (String) properties.get("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode");
        String stateOrProvince = (String) properties.get("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince");
        String countryName = (String) properties.get("pl.pelritec.procertum.sign.signatureProductionPlace.countryName");

        // Parts are joined in the order city, postal code, region, country, with '; ' between
        // non-blank ones. Example: city Gdansk, blank postal code, country PL gives 'Gdansk; PL';
        // all parts blank gives null.
        StringBuilder sb = new StringBuilder();

        appendPlacePart(sb, city);
        appendPlacePart(sb, postalCode);
        appendPlacePart(sb, stateOrProvince);
        appendPlacePart(sb, countryName);

        return StringUtils.trimToNull(sb.toString());
    }

    
    private StringBuilder appendPlacePart(StringBuilder sb, String c) {
        // No separator is added when the buffer already ends with ';', so a city 'X;' followed by
        // country 'Y' gives 'X;Y'.
        if (StringUtils.isNotBlank(c)) {
            if (sb.length() > 0 && !sb.toString().endsWith(";")){
                sb.append("; ");
            }
            sb.append(c);
        }
        return sb;
    }

    /**
     * Zwraca deklarację podpisującego zapisaną we właściwościach podpisu.
     *
     * @return deklaracja podpisującego
     */
    public String getSignerDeclaration() {
        return (String) signProperties.get("pl.pelritec.procertum.sign.signer.declaration");
    }

    /**
     * Zwraca prostokąt wizualizacji podpisu lub prostokąt domyślny.
     *
     * @return Rectangle
     */
    protected Rectangle getSignatureRectangle() throws ClassCastException {
        Object rectangleObject = getSignProperties().get("pdf.signature.rectangle");
        Rectangle signatureRectangle = null;

        // Only an iText Rectangle is honored; any other type falls back to the default box from
        // (100, 100) to (300, 200), 200 units wide and 100 high.
        if (rectangleObject != null && rectangleObject instanceof Rectangle) {
            signatureRectangle = (Rectangle) rectangleObject;
        }

        if (signatureRectangle == null) {
            logger.debug("Using default signature rectangle dimmenstions");
            signatureRectangle = new Rectangle(100, 100, 300, 200);
        }

        return signatureRectangle;
    }

    /**
     * Metoda sprawdzająca poprawność przekazanych parametrów metod z rodziny sign.
     * <p>
     * W przypadku niepoprawnych parametrów zgłaszany jest wyjątek IllegalArgumentException.
     * </p>
     *
     * @param srcStream źródłowy strumień dokumentu
     * @param pubKey    certyfikat podpisu
     * @param signKey   klucz do podpisu
     * @param dstStream docelowy strumień dokumentu
     */
    private void checkSignParams(InputStream srcStream, X509Certificate pubKey,
            PrivateKey signKey, OutputStream dstStream) throws IllegalArgumentException {

        // Checks run in argument order, so the first null argument decides the message.
        if (srcStream == null) {
            throw new IllegalArgumentException("document input stream is null");
        }

        if (pubKey == null) {
            throw new IllegalArgumentException("signing certificate is null");
        }

        if (signKey == null) {
            throw new IllegalArgumentException("privateKey is null");
        }

        if (dstStream == null) {
            throw new IllegalArgumentException("document output stream is null");
        }
    }

    /**
     * Metoda sprawdzająca poprawność przekazanych parametrów oraz certyfikatu podpisu elektronicznego.
     * <p>
     * W przypadku niepoprawnych parametrów zgłaszany jest wyjątek IllegalArgumentException.
     * </p>
     * <p>
     * Metoda sprawdza, czy certyfikat jest przeznaczony do podpisu cyfrowego.
     * </p>
     *
     * @param srcStream źródłowy strumień dokumentu
     * @param pubKey    certyfikat podpisu
     * @param signKey   klucz do podpisu
     * @param dstStream docelowy strumień dokumentu
     * @throws UniPDFException błąd sprawdzania certyfikatu
     */
    private void checkDigitalSignatureCert(InputStream srcStream, X509Certificate pubKey,
            PrivateKey signKey, OutputStream dstStream) throws IllegalArgumentException, UniPDFException {

        // The argument checks run before the usage check, so a null certificate is reported as
        // such rather than failing inside CertificateUsage.
        checkSignParams(srcStream, pubKey, signKey, dstStream);

        try {
            if (!CertificateUsage.isForDigitalSignature(pubKey)) {
                // A certificate without digital-signature usage is an argument error here, while
                // checkQualifiedCert reports a non-qualified certificate as UniPDFException with
                // an error code.
                throw new IllegalArgumentException("Certificate is not for digital signature purpose");
            }
        } catch (CertificateException e) {
            throw new UniPDFException(e);
        } catch (PKIException e) {
            throw new UniPDFException(e);            
        }
    }

    /**
     * Metoda sprawdzająca poprawność przekazanych parametrów metod z rodziny signQualifed.
     * <p>
     * W przypadku niepoprawnych parametrów zgłaszany jest wyjątek IllegalArgumentException.
     * </p>
     * <p>
     * Metoda sprawdza, czy certyfikat jest kwalifikowany.
     * </p>
     *
     * @param srcStream źródłowy strumień dokumentu
     * @param pubKey    certyfikat podpisu
     * @param signKey   klucz do podpisu
     * @param dstStream docelowy strumień dokumentu
     * @throws UniPDFException certyfikat nie jest kwalifikowany lub błąd jego sprawdzania
     */
    private void checkQualifiedCert(InputStream srcStream, X509Certificate pubKey,
            PrivateKey signKey, OutputStream dstStream) throws IllegalArgumentException, UniPDFException {

        checkSignParams(srcStream, pubKey, signKey, dstStream);

        try {
            if (!CertificateUsage.isQualified(pubKey)) {
                throw new UniPDFException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, 
                		CertificateInfoUtil.getSubjectAndSerialNumberString(pubKey));
            }
        } catch (CertificateException e) {
            throw new UniPDFException(e);
        }
    }

    protected void checkStream(InputStream srcStream) {

        if (srcStream == null) {
            throw new IllegalArgumentException("document input stream is null");
        }
    }

    /**
     * Informacja, czy podpisanie dokumentu wymaga obecności znacznika czasu.
     *
     * @return wartość true, jeśli wymagany jest znacznik czasu
     */
    protected boolean isTimestampRequested() {
        // Only the text true, in any case and after trimming, enables the timestamp; a missing
        // property means false.
        return getBooleanProperty("pdf.signature.use.timestamp");
    }

    protected boolean isVisibleSignature() {
        return getBooleanProperty("pdf.signature.visible");
    }

    protected boolean getBooleanProperty(String key) {
        Boolean requested = readBooleanProperty(key);
        // A missing property maps to false.
        if (requested == null) {
            return false;
        }
        return requested;
    }

    private Boolean readBooleanProperty(String key) {
        SignProperties sp = getSignProperties();
        if (sp == null){
            return null;
        }
        Object o = sp.get(key);
        if (o == null){
            return null;
        }
        // Any object is converted with toString, so Boolean.TRUE and ' TRUE ' both give true,
        // while yes gives false, unlike the BooleanUtils checks used for other properties.
        return StringUtils.trimToEmpty(o.toString()).equalsIgnoreCase("true");
    }

    /**
     * Wylicza skrót danych objętych podpisem (rangeStream).
     *
     * @param sap       PdfSignatureAppearance
     * @param algorithm String
     * @return byte tablica
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws IOException              IOException
     * @throws NoSuchProviderException  NoSuchProviderException
     */
    protected byte[] digestRange(PdfSignatureAppearance sap, String algorithm) 
    		throws NoSuchAlgorithmException, IOException, NoSuchProviderException {

        InputStream data = null;
        try {
            // The range stream covers the document except the reserved /Contents slot; it is
            // closed quietly even when digesting fails.
            data = sap.getRangeStream();
            byte[] b = computeDigest(data, algorithm);
            return b;
        } finally {
            IOUtils.closeQuietly(data);
        }
    }

    /**
     *
     * @param data InputStream
     * @param algorithm String
     * @return byte tablica
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws IOException              IOException
     * @throws NoSuchProviderException  NoSuchProviderException
     */
    protected byte[] computeDigest(InputStream data, String algorithm) 
    		throws NoSuchAlgorithmException, IOException, NoSuchProviderException {

        // The SUN provider is required, and a JVM without it raises NoSuchProviderException; the
        // name is normalized first, so 'sha256' becomes 'SHA-256'.
        MessageDigest messageDigest = MessageDigest.getInstance(normalizeDigestName(algorithm), "SUN");

        // Copying through the DigestInputStream into a discarding sink feeds every byte to the
        // digest without holding the data in memory.
        IOUtils.copy(new DigestInputStream(data, messageDigest), new NullOutputStream());

        return messageDigest.digest();
    }

    /**
     *
     * @param algorithm String
     * @return String
     */
    private String normalizeDigestName(String algorithm) {
        // Only sha256, sha384 and sha512 written without a hyphen are rewritten, ignoring case;
        // any other name, such as sha1, reaches MessageDigest unchanged.
        if (algorithm.equalsIgnoreCase("sha256")) {
            return "SHA-256";
        } else if (algorithm.equalsIgnoreCase("sha384")) {
            return "SHA-384";
        } else if (algorithm.equalsIgnoreCase("sha512")) {
            return "SHA-512";
        } else {
            return algorithm;
        }
    }

    @Override
    public byte[] getSignaturePolicy() {
        return signaturePolicy;
    }

    @Override
    public void setSignaturePolicy(byte[] signaturePolicy) throws UniPDFException {
        this.signaturePolicy = signaturePolicy;
    }

    /**
     * Dodaje do istniejącego kontenera PDF znacznik czasu całego dokumentu.
     *
     * @param documentInputStream strumień dokumentu PDF
     * @param tsOutputStream      strumień wyjściowy z wzbogaconym dokumentem
     * @throws IllegalArgumentException niepoprawne parametry
     * @throws IOException błąd odczytu dokumentu
     * @throws UniPDFException błąd dodawania znacznika czasu
     *
     */
    @Override
    public void addDocumentTimeStamp(InputStream documentInputStream, OutputStream tsOutputStream) 
    		throws IllegalArgumentException, IOException, UniPDFException {

        PdfStamper stp = null;
        // The document is parsed before the try, so an unreadable input surfaces as IOException
        // rather than UniPDFException.
        PdfReader pdfReader = new PdfReader(documentInputStream);

        try {
            // Incremental signature mode keeps existing signatures valid; addTimeStamp closes the
            // appearance and so completes the output.
            stp = PdfStamper.createSignature(pdfReader, tsOutputStream, NUL_CHAR, null, true);

            PdfSignatureAppearance timestampSignatureAppearance = stp.getSignatureAppearance();

            BaseFont bf = BaseFont.createFont("font/times.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
            timestampSignatureAppearance.setLayer2Font(new Font(bf));

            // The TSA client is configured from the sign properties.
            addTimeStamp(timestampSignatureAppearance, null, new UniTSAClient(getSignProperties()));

        } catch (DocumentException de) {
            throw new UniPDFException(de);
        } catch (Exception ex) {
            throw new UniPDFException(ex);
        } 
    }

	/**
	 * Informacja z PAdES_LTV_Verifier o konieczności dodania znacznika czasu dokumentu.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent prc) {
		// Only the ADD_DOCUMENT_TIME_STAMP event is acted on; the flag is never cleared here, only
		// at the start of verifyDocument.
		if (prc.getPropertyName().equals("ADD_DOCUMENT_TIME_STAMP")) {
			documentTimeStampRequested = true;
		}
	}
	
	/**
	 *
	 * @return array of bytes
	 */
	public byte[] getUserPassword()
	{
		byte[] result = null;
		Object objTmp = getSignProperties().get("pdf.user.password");
		// Only a byte[] value counts; a String password is ignored, and the document is then
		// opened without it.
		if (null != objTmp && objTmp instanceof byte[])
		{
			result = (byte[]) objTmp;
		} 
		return result;
	}

	/**
	 *
	 * @return array of bytes
	 */
	public byte[] getOwnerPassword()
	{
		byte[] result = null;
		Object objTmp = getSignProperties().get("pdf.owner.password");
		// Same rule as getUserPassword: only a byte[] value under pdf.owner.password is returned,
		// otherwise null.
		if (null != objTmp && objTmp instanceof byte[])
		{
			result = (byte[]) objTmp;
		} 
		return result;
	}
	
}
