/*
 * Verifies a CAdES signer info or counter-signature and extends it with validation data up to the
 * requested format. verify checks integrity first, either through the superclass or, for a
 * counter-signature, against its parent. verifyAndExtend then runs a fixed order of steps: key
 * usage, policy, signature time stamp, path and revocation status, references, values, ES-X stamps
 * and archive stamp. certVals, crlVals and ocspVals are either rebuilt from the embedded values or
 * passed to the policy revocation check. Later steps then read them to write references and
 * values, so those steps depend on running after the status check. Protected hooks let subclasses
 * take these data from elsewhere.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.tsp.TimeStampToken;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.esf.CrlIdentifier;
import org.bouncycastle.asn1.esf.CrlListID;
import org.bouncycastle.asn1.esf.CrlOcspRef;
import org.bouncycastle.asn1.esf.CrlValidatedID;
import org.bouncycastle.asn1.esf.OcspIdentifier;
import org.bouncycastle.asn1.esf.OcspListID;
import org.bouncycastle.asn1.esf.OcspResponsesID;
import org.bouncycastle.asn1.esf.OtherHash;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;

import pelritec.x509.attr.CertificateValues;
import pelritec.x509.attr.RevocationValues;
import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.tst.UniTSTUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * Pełna weryfikacja podpisu CAdES z uzupełnieniem danych walidacyjnych do żądanego formatu.
 * <p>
 * Po sprawdzeniu integralności ({@link SignatureVerifier}) sprawdza przeznaczenie certyfikatu,
 * zgodność z polityką podpisu, znacznik czasu podpisu (dodaje go dla formatów od ES-T), ścieżkę
 * certyfikacji i status certyfikatów na czas znacznika (na danych zapisanych w podpisie, jeśli je
 * zawiera, inaczej pobierając je z OCSP/CRL), referencje (ES-C), wartości (ES-X-L) i znaczniki
 * czasu ES-X i archiwalny znacznik czasu (ES-A). Dodane atrybuty niepodpisane trafiają do
 * weryfikowanego SignerInfo.
 * <p>
 * Metody chronione są punktami rozszerzeń (np. dla podpisu PAdES, którego dane walidacyjne
 * przechowuje słownik DSS dokumentu).
 */
public class ETSI_X_LVerifier extends SignatureVerifier {

    private static final Logger logger = LogManager.getLogger(ETSI_X_LVerifier.class);

    /**
     * Target formats that carry complete certificate and revocation references; ES_A is not among
     * them.
     */
    private static final EnumSet<ValidationDataFormat> WITH_REFS = EnumSet.of(ValidationDataFormat.ES_C, ValidationDataFormat.ES_X_TYPE_1,
            ValidationDataFormat.ES_X_TYPE_2, ValidationDataFormat.ES_X_LONG, ValidationDataFormat.ES_X_LONG_TYPE_1, ValidationDataFormat.ES_X_LONG_TYPE_2);
    /**
     * Target formats that carry embedded certificate and revocation values; ES_A is among them,
     * while ES_C and the plain ES-X types are not.
     */
    private static final EnumSet<ValidationDataFormat> WITH_VALUES = EnumSet.of(ValidationDataFormat.ES_X_LONG,
            ValidationDataFormat.ES_X_LONG_TYPE_1, ValidationDataFormat.ES_X_LONG_TYPE_2, ValidationDataFormat.ES_A);

    /**
     * Supplies the time-stamp settings and the policy-check switch; it is never null after
     * construction.
     */
    protected VerifyProperties verifyProperties;
    private final boolean addCompleteRefsEnabled;
    /**
     * Set through setEncapsulatedContentInfo; the archive time stamp cannot be made without it.
     */
    private byte[] encapsulatedContentInfo;

    /**
     * @param verifyQualified wymagany certyfikat kwalifikowany
     * @param verifyProperties właściwości weryfikacji
     * @param validationDataFormat format, do którego podpis jest uzupełniany
     * @param addCompleteRefsEnabled czy dodawać brakujące referencje (ES-C)
     */
    public ETSI_X_LVerifier(boolean verifyQualified, VerifyProperties verifyProperties, ValidationDataFormat validationDataFormat,
            boolean addCompleteRefsEnabled) {
        super(verifyQualified);
        // Null arguments fall back to empty properties and the plain ES format, for which no
        // validation data is added.
        this.verifyProperties = verifyProperties != null ? verifyProperties : new VerifyProperties();
        this.validationDataFormat = validationDataFormat != null ? validationDataFormat : ValidationDataFormat.ES;
        this.addCompleteRefsEnabled = addCompleteRefsEnabled;
    }

    @Override
    public void verify(SignedDataStream sds, Object signer, Object firstSigner, X509Certificate signerCert, MessageDigest dataDigest)
            throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {
        // A non-null firstSigner marks signer as a counter-signature, whose integrity is checked
        // against that parent instead of dataDigest.
        if (firstSigner != null) {
            // kontrasygnata: integralność wobec podpisu nadrzędnego
            verifyCounterSignatureIntegrity(sds, signer, firstSigner, signerCert);
        } else {
            super.verify(sds, signer, firstSigner, signerCert, dataDigest);
        }
        try {
            // Checked crypto, key store and CRL exceptions from the extension phase are wrapped as
            // PKIException with EXTERNAL_EXCEPTION.
            verifyAndExtend(sds, (SignerInfo) signer, signerCert);
        } catch (InvalidKeyException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | CRLException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }

    private void verifyCounterSignatureIntegrity(SignedDataStream sds, Object signer, Object firstSigner, X509Certificate signerCert)
            throws CertificateException, CodingException, IOException, PKIException, CMSException, SignatureException {
        // Set before the optional check so that later steps have the signing certificate even when
        // integrity checking is disabled.
        this.signingCertificate = signerCert;
        if (isVerifyIntegrityEnabled()) {
            try {
                // The parent's type selects the overload: a counter-signature of a
                // counter-signature, or of a top-level signer.
                if (firstSigner instanceof CounterSignature) {
                    verifyCounterSignature(sds, (CounterSignature) signer, signerCert, (CounterSignature) firstSigner);
                } else {
                    verifyCounterSignature(sds, (CounterSignature) signer, signerCert, (SignerInfo) firstSigner);
                }
            } catch (InvalidKeyException | KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
            }
        }
        // Recorded as succeeded also when integrity checking is disabled.
        getCheckList().putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);
    }

    private void verifyAndExtend(SignedDataStream sds, SignerInfo signer, X509Certificate signerCert) throws CertificateException, CodingException,
            IOException, PKIException, CMSException, SignatureException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, CRLException {
        SignaturePolicy policy = signaturePolicy != null ? signaturePolicy : defaultPolicy();

        // In qualified mode a qualified certificate is required, otherwise digital-signature key
        // usage; the error code names the requirement that failed.
        if (verifyQualified ? !CertificateUsage.isQualified(signerCert) : !CertificateUsage.isForDigitalSignature(signerCert)) {
            throw new UniETSIVerifyException(verifyQualified ? PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION
                    : PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateInfoUtil.getSubjectAndSerialNumberString(signerCert));
        }
        if (!BooleanUtils.toBoolean(verifyProperties.getProperty("pl.pelritec.procertum.etsi.disableSignaturePolicyCheck", "false"))) {
            // The policy checker takes SignProperties, so the verify properties are copied into a
            // fresh instance.
            SignProperties signProperties = new SignProperties();
            signProperties.putAll(verifyProperties);
            SignaturePolicyVerifier.checkSignatureAgainstPolicy(policy, sds, signer, signerCert, sds.getMode(), signProperties, verifyProperties,
                    getOtherAttributesValues());
        }
        getCheckList().putTask(SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, Status.SUCCEEDED);

        // czas weryfikacji: czas znacznika czasu podpisu (dodanego w razie potrzeby), inaczej czas
        // znacznika spoza podpisu, który podaje getFirstSignatureTimeStampToken (np. znacznika
        // czasu dokumentu PDF), inaczej bieżący
        Date now = new Date();
        // Only a stamp whose imprint matches the signature value and whose time is not after now
        // counts. If a timeStampToken attribute exists but none qualifies, verification fails
        // instead of falling back.
        TimeStampToken tst = getFirstValidSignatureTimeStampToken(signer, now);
        if (tst == null && has(signer, ObjectID.timeStampToken)) {
            throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, "timeStampToken");
        }
        boolean signatureTimeStamp = tst != null;
        // A token found this way leaves signatureTimeStamp false, so its imprint is not checked
        // against the signature value below.
        if (tst == null) {
            tst = getFirstSignatureTimeStampToken(signer);
        }
        // For any format other than ES, a missing stamp is added. It is re-read with a fresh
        // current time because its generation time is later than now.
        if (tst == null && validationDataFormat != ValidationDataFormat.ES) {
            addSignatureTimeStamp(signer);
            timeStampAdded = true;
            tst = getFirstValidSignatureTimeStampToken(signer, new Date());
            signatureTimeStamp = tst != null;
        }
        Date verifyTime = now;
        if (tst != null) {
            // From here on, path status is judged at the token's generation time, while now is
            // still passed separately to the embedded-data check.
            verifyTime = tst.getTSTInfo().getGenTime();
            if (signatureTimeStamp) {
                // podpis urzędu znacznika czasu i skrót wartości podpisu
                UniTSTFactory.getInstance().verifyTimeStamp(tst.getEncoded(), signer.getSignatureValue());
            }
            // The TSA certificate is checked against the policy and then verified at the token's
            // own time.
            SignaturePolicyVerifier.checkTimestampCertificate(policy, verifyQualified, tst);
            verifyTimeStampCertificate(UniTSTUtils.getSigningCertificate(tst), policy, verifyQualified, verifyTime);
        }

        // ścieżka certyfikacji i status certyfikatów
        List<X509Certificate> embedded = new ArrayList<X509Certificate>(Arrays.asList(sds.getX509Certificates()));
        CertificateValues certificateValues = getCertificateValues(signer);
        RevocationValues revocationValues = getRevocationValues(signer);
        if (certificateValues != null) {
            for (java.security.cert.X509Certificate c : certificateValues.getCertificates()) {
                embedded.add(new X509Certificate(c.getEncoded()));
            }
        }
        CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(embedded, signerCert);
        getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_BUILDING, Status.SUCCEEDED);
        // Embedded data is used only when both values attributes exist. The path is then checked
        // against those CRLs and OCSP responses, and the shared lists are rebuilt from them with
        // one group each, every basic response wrapped in an OCSPResponse.
        if (certificateValues != null && revocationValues != null && isValidateRefsWithValuesEnabled()) {
            List<java.security.cert.X509CRL> crls = new ArrayList<java.security.cert.X509CRL>(revocationValues.getCrlValues());
            List<byte[]> ocsps = new ArrayList<byte[]>();
            for (BasicOCSPResponse r : revocationValues.getOcspValues()) {
                ocsps.add(r.getEncoded());
            }
            SignaturePolicyVerifier.checkCertificationPathOnGivenData(policy, path, verifyTime, now,
                    Arrays.asList(certificateValues.getCertificates()), crls, ocsps, verifyQualified);
            certVals = new ArrayList<java.security.cert.X509Certificate>(path);
            crlVals = new ArrayList<Collection<X509CRL>>();
            crlVals.add(revocationValues.getCrlValues());
            ocspVals = new ArrayList<Collection<OCSPResponse>>();
            List<OCSPResponse> ocspResponses = new ArrayList<OCSPResponse>();
            for (BasicOCSPResponse r : revocationValues.getOcspValues()) {
                ocspResponses.add(new OCSPResponse(r));
            }
            ocspVals.add(ocspResponses);
        } else {
            // Otherwise the policy revocation check receives the shared lists as they are.
            SignaturePolicyVerifier.checkRevocationData(policy, path, verifyTime, certVals, crlVals, ocspVals, verifyQualified);
        }
        // Set only after the status check has returned without an exception.
        signingCertificateVerified = true;
        getCheckList().putTask(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);

        // referencje, wartości i znaczniki czasu ES-X
        boolean hasRefs = signer.getUnsignedAttributes().length > 0
                && has(signer, pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs)
                && has(signer, pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs);
        // References are checked when both attributes exist; otherwise they are added only for
        // WITH_REFS formats and when the hook allows it.
        if (hasRefs) {
            verifyCompleteRefs(sds, signer, policy);
        } else if (WITH_REFS.contains(validationDataFormat) && isAddCompleteRefsEnabled()) {
            addCompleteRefs(signer, path);
        }
        // Values are added when either values attribute is missing, built from the shared lists of
        // the status check.
        if (WITH_VALUES.contains(validationDataFormat) && (certificateValues == null || revocationValues == null)) {
            addValues(sds, signer, policy);
        }
        // Type 1 stamps only the references, while type 2 also covers the signature value and the
        // signature time stamp. An existing stamp of the same type is left as it is.
        if ((validationDataFormat == ValidationDataFormat.ES_X_TYPE_1 || validationDataFormat == ValidationDataFormat.ES_X_LONG_TYPE_1)
                && !has(signer, pl.pelritec.procertum.ObjectID.id_aa_ets_certCRLTimestamp)) {
            addTimeStamp(signer, pl.pelritec.procertum.ObjectID.id_aa_ets_certCRLTimestamp, false);
        }
        if ((validationDataFormat == ValidationDataFormat.ES_X_TYPE_2 || validationDataFormat == ValidationDataFormat.ES_X_LONG_TYPE_2)
                && !has(signer, pl.pelritec.procertum.ObjectID.id_aa_ets_escTimeStamp)) {
            addTimeStamp(signer, pl.pelritec.procertum.ObjectID.id_aa_ets_escTimeStamp, true);
        }
        // The archive stamp comes last, so its input includes every attribute added above.
        if (validationDataFormat == ValidationDataFormat.ES_A && !has(signer, pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp)) {
            addArchiveTimeStamp(sds, signer);
        }
        logger.info("Weryfikacja podpisu {} zakończona (format docelowy: {})", signer.getSignerIdentifier(), validationDataFormat);
    }

    private SignaturePolicy defaultPolicy() throws IOException, PKIException {
        String resource = verifyQualified ? "policy/cades_qualified.spol" : "policy/cades.spol";
        InputStream in = ETSI_X_LVerifier.class.getClassLoader().getResourceAsStream(resource);
        // A missing resource is reported as an unimplemented feature rather than a null policy.
        if (in == null) {
            throw new UniETSIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "brak polityki podpisu " + resource);
        }
        try {
            return new SignaturePolicy(in);
        } catch (CodingException e) {
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
        } finally {
            // The stream is closed whether parsing succeeds or fails.
            in.close();
        }
    }

    private static boolean has(SignerInfo si, ObjectID type) {
        return first(si, type) != null;
    }

    /**
     * Linear scan that returns the first unsigned attribute of the type, or null; later duplicates
     * are ignored.
     */
    private static Attribute first(SignerInfo si, ObjectID type) {
        for (Attribute a : si.getUnsignedAttributes()) {
            if (a.getType().equals(type)) {
                return a;
            }
        }
        return null;
    }

    private static byte[] encodedValue(SignerInfo si, ObjectID type) throws IOException {
        Attribute a = first(si, type);
        // A missing attribute, or one with no values, yields an empty array so callers can
        // concatenate without checks. Otherwise the result is the DER encoding of the first value.
        return a == null || a.getValue().length == 0 ? new byte[0] : a.getValue()[0].toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }

    /** Wartości certyfikatów zapisane w podpisie (atrybut certValues) lub null. */
    protected CertificateValues getCertificateValues(Object signedData) throws CodingException {
        Attribute a = first((SignerInfo) signedData, pl.pelritec.procertum.ObjectID.id_aa_ets_certValues);
        // Only the first value of the attribute is read.
        return a == null ? null : new CertificateValues(a.getValue()[0]);
    }

    /** Wartości danych o unieważnieniach zapisane w podpisie (atrybut revocationValues) lub null. */
    protected RevocationValues getRevocationValues(Object signedData) throws CodingException {
        Attribute a = first((SignerInfo) signedData, pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues);
        return a == null ? null : new RevocationValues(a.getValue()[0]);
    }

    /** Pierwszy znacznik czasu podpisu (atrybut timeStampToken) lub null. */
    protected TimeStampToken getFirstSignatureTimeStampToken(Object signedData) throws CodingException, CMSParsingException {
        Attribute a = first((SignerInfo) signedData, ObjectID.timeStampToken);
        if (a == null) {
            return null;
        }
        try {
            // The value is re-encoded as DER and parsed; an IOException is turned into a
            // CodingException.
            return new TimeStampToken(a.getValue()[0].toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new CodingException(e.getMessage());
        }
    }

    /**
     * Pierwszy znacznik czasu podpisu wystawiony nad wartością podpisu nie później niż targetDate;
     * null, gdy takiego nie ma.
     */
    protected TimeStampToken getFirstValidSignatureTimeStampToken(Object signedData, Date targetDate) {
        SignerInfo si = (SignerInfo) signedData;
        for (Attribute a : si.getUnsignedAttributes()) {
            if (!ObjectID.timeStampToken.equals(a.getType())) {
                continue;
            }
            try {
                TimeStampToken tst = new TimeStampToken(a.getValue()[0].toASN1Primitive().getEncoded(ASN1Encoding.DER));
                // The expected imprint is recomputed with the token's own hash algorithm over the
                // signature value.
                byte[] expected = MessageDigest.getInstance(tst.getTSTInfo().getMessageImprint().getHashAlgorithm().getImplementationName())
                        .digest(si.getSignatureValue());
                // Tokens that fail either test, or cannot be parsed, are logged and skipped, and
                // the next timeStampToken attribute is tried.
                if (MessageDigest.isEqual(expected, tst.getTSTInfo().getMessageImprint().getHashedMessage())
                        && !tst.getTSTInfo().getGenTime().after(targetDate)) {
                    return tst;
                }
                logger.warn("Znacznik czasu podpisu nie odpowiada wartości podpisu");
            } catch (CodingException | IOException | NoSuchAlgorithmException e) {
                logger.warn("Niepoprawny znacznik czasu podpisu", e);
            }
        }
        return null;
    }

    /** Dodaje znacznik czasu podpisu (nad wartością podpisu). */
    protected void addSignatureTimeStamp(Object signedData) throws CodingException, PKIException, NoSuchAlgorithmException, IOException,
            CMSException, InvalidKeyException, CertificateException, KeyStoreException, SignatureException, NoSuchProviderException {
        SignerInfo si = (SignerInfo) signedData;
        logger.debug("Dodawanie znacznika czasu podpisu");
        // The stamp is requested over the raw signature value, with settings from
        // verifyProperties.
        si.addUnsignedAttribute(SignedAttributesAdder.timeStampAttribute(ObjectID.timeStampToken, si.getSignatureValue(), verifyProperties));
    }

    /** Dodaje atrybuty certValues i revocationValues z danych zebranych przy weryfikacji ścieżki. */
    protected void addValues(SignedDataStream sds, Object signedData, SignaturePolicy signaturePolicy) throws InvalidKeyException,
            CertificateException, KeyStoreException, UniCertificateStoreManagerException, NoSuchAlgorithmException, NoSuchProviderException,
            IOException, PKIException, CodingException, SignatureException, CMSException {
        SignerInfo si = (SignerInfo) signedData;
        logger.debug("Dodawanie atrybutów CertificateValues i RevocationValues");
        List<X509CRL> crls = new ArrayList<X509CRL>();
        // All groups are flattened into one list each, and every OCSP response is cast to its
        // basic response.
        for (Collection<X509CRL> c : crlVals) {
            crls.addAll(c);
        }
        List<BasicOCSPResponse> ocsps = new ArrayList<BasicOCSPResponse>();
        for (Collection<OCSPResponse> c : ocspVals) {
            for (OCSPResponse r : c) {
                ocsps.add((BasicOCSPResponse) r.getResponse());
            }
        }
        // certVals is written as it stands; after the embedded-data branch it holds the whole
        // certification path.
        si.addUnsignedAttribute(new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certValues,
                new ASN1Object[] { new CertificateValues(certVals.toArray(new java.security.cert.X509Certificate[0])).toASN1Object() }));
        si.addUnsignedAttribute(new Attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues,
                new ASN1Object[] { new RevocationValues(crls, ocsps).toASN1Object() }));
    }

    /**
     * Sprawdza, czy referencje certyfikatów w podpisie wskazują certyfikaty ścieżki (gdy
     * {@link #isValidateRefsWithValuesEnabled()}).
     */
    protected void verifyCompleteRefs(SignedDataStream sds, Object signedData, SignaturePolicy signaturePolicy) throws CodingException,
            UniETSIVerifyException {
        SignerInfo si = (SignerInfo) signedData;
        if (isValidateRefsWithValuesEnabled()) {
            try {
                // Only certificate references are compared here, not revocation references. Each
                // reference must match, by hash, some certificate in certVals.
                ASN1Sequence refs = ASN1Sequence.getInstance(first(si, pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs).getValue()[0]
                        .toASN1Primitive());
                for (ASN1Encodable ref : refs) {
                    OtherCertID id = OtherCertID.getInstance(ref);
                    if (!referencedInPath(id)) {
                        // The error detail is the referenced serial number in hexadecimal, or ?
                        // when the reference has no issuer serial.
                        throw new UniETSIVerifyException(PKIErrorCode.UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH, id.getIssuerSerial() == null
                                ? "?" : id.getIssuerSerial().getSerial().getValue().toString(16));
                    }
                }
            } catch (IllegalArgumentException | NoSuchAlgorithmException | CertificateException e) {
                throw new CodingException("Niepoprawne referencje certyfikatów: " + e.getMessage());
            }
        }
        // Marked as succeeded also when the comparison is disabled.
        getCheckList().putTask(SigVerTask.CERT_AND_REV_REFS_OK, Status.SUCCEEDED);
    }

    private boolean referencedInPath(OtherCertID id) throws NoSuchAlgorithmException, CertificateException {
        for (java.security.cert.X509Certificate c : certVals) {
            // The hash algorithm OID is taken from the reference, mapped to an IAIK implementation
            // name, and applied to each certificate's encoding. The first equal hash ends the
            // search.
            byte[] hash = MessageDigest.getInstance(new iaik.asn1.structures.AlgorithmID(new ObjectID(id.getAlgorithmHash().getAlgorithm().getId()))
                    .getImplementationName()).digest(c.getEncoded());
            if (MessageDigest.isEqual(hash, id.getCertHash())) {
                return true;
            }
        }
        return false;
    }

    /** Dodaje atrybuty completeCertificateRefs (certyfikaty CA ścieżki) i completeRevocationRefs. */
    private void addCompleteRefs(SignerInfo si, CertificationPath path) throws CertificateException, NoSuchAlgorithmException, CRLException {
        logger.debug("Dodawanie atrybutów CompleteCertificateRefs i CompleteRevocationRefs");
        List<OtherCertID> certRefs = new ArrayList<OtherCertID>();
        // Element 0 of the path is skipped, so a path of three certificates yields two references,
        // each a SHA-256 hash with issuer name and serial.
        for (java.security.cert.X509Certificate c : path.subList(1, path.size())) {
            certRefs.add(new OtherCertID(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
                    org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256), MessageDigest.getInstance("SHA-256").digest(c.getEncoded()),
                    new IssuerSerial(new GeneralNames(new GeneralName(X500Name.getInstance(c.getIssuerX500Principal().getEncoded()))),
                            new BigInteger(1, c.getSerialNumber().toByteArray()))));
        }
        List<CrlOcspRef> revRefs = new ArrayList<CrlOcspRef>();
        // One CrlOcspRef is made per index of the longer list, and the shorter list contributes
        // empty groups. For example, two CRL groups and one OCSP group give two refs, the second
        // holding CRLs only.
        int n = Math.max(crlVals.size(), ocspVals.size());
        for (int i = 0; i < n; i++) {
            Collection<X509CRL> crls = i < crlVals.size() ? crlVals.get(i) : Collections.<X509CRL>emptyList();
            Collection<OCSPResponse> ocsps = i < ocspVals.size() ? ocspVals.get(i) : Collections.<OCSPResponse>emptyList();
            List<CrlValidatedID> crlIds = new ArrayList<CrlValidatedID>();
            for (X509CRL crl : crls) {
                // A CRL is identified by its SHA-1 hash plus issuer and thisUpdate; an OCSP
                // response below is identified by responder ID, producedAt and SHA-1 hash.
                crlIds.add(new CrlValidatedID(new OtherHash(MessageDigest.getInstance("SHA-1").digest(crl.getEncoded())),
                        new CrlIdentifier(X500Name.getInstance(crl.getIssuerX500Principal().getEncoded()), new ASN1UTCTime(crl.getThisUpdate()))));
            }
            List<OcspResponsesID> ocspIds = new ArrayList<OcspResponsesID>();
            for (OCSPResponse r : ocsps) {
                BasicOCSPResponse basic = (BasicOCSPResponse) r.getResponse();
                ocspIds.add(new OcspResponsesID(new OcspIdentifier(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(basic.getEncoded())
                        .getTbsResponseData().getResponderID(), new ASN1GeneralizedTime(basic.getProducedAt())),
                        new OtherHash(MessageDigest.getInstance("SHA-1").digest(basic.getEncoded()))));
            }
            // Empty groups become absent fields, and otherRev is always null.
            revRefs.add(new CrlOcspRef(crlIds.isEmpty() ? null : new CrlListID(crlIds.toArray(new CrlValidatedID[0])),
                    ocspIds.isEmpty() ? null : new OcspListID(ocspIds.toArray(new OcspResponsesID[0])), null));
        }
        si.addUnsignedAttribute(SignedAttributesAdder.attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs,
                new DERSequence(certRefs.toArray(new ASN1Encodable[0]))));
        si.addUnsignedAttribute(SignedAttributesAdder.attribute(pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs,
                new DERSequence(revRefs.toArray(new ASN1Encodable[0]))));
    }

    /**
     * Znacznik czasu ES-X: nad referencjami (certCRLTimestamp) albo nad wartością podpisu, znacznikiem
     * czasu podpisu i referencjami (escTimeStamp).
     */
    private void addTimeStamp(SignerInfo si, ObjectID type, boolean withSignature) throws IOException, PKIException, NoSuchAlgorithmException {
        // Concatenation order is the optional signature value and signature time stamp, then
        // certificate references, then revocation references. Missing attributes contribute no
        // bytes.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (withSignature) {
            data.write(si.getSignatureValue());
            data.write(encodedValue(si, ObjectID.timeStampToken));
        }
        data.write(encodedValue(si, pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs));
        data.write(encodedValue(si, pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs));
        si.addUnsignedAttribute(SignedAttributesAdder.timeStampAttribute(type, data.toByteArray(), verifyProperties));
    }

    /**
     * Archiwalny znacznik czasu (id-aa-ets-archiveTimestamp, ETSI TS 101 733 / RFC 3126) nad
     * złączeniem: encapContentInfo, certyfikatów SignedData i wszystkich pól SignerInfo.
     */
    private void addArchiveTimeStamp(SignedDataStream sds, SignerInfo si) throws IOException, PKIException, NoSuchAlgorithmException,
            CodingException, CertificateException {
        // Fails unless setEncapsulatedContentInfo was called beforehand.
        if (encapsulatedContentInfo == null) {
            throw new UniETSIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "CAdES-A bez struktury encapContentInfo");
        }
        logger.debug("Dodawanie archiwalnego znacznika czasu");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(encapsulatedContentInfo);
        for (X509Certificate c : sds.getX509Certificates()) {
            data.write(c.getEncoded());
        }
        // Every field of the SignerInfo as it is now is DER-encoded and appended, including
        // unsigned attributes added earlier in this run.
        for (ASN1Encodable field : ASN1Sequence.getInstance(si.toASN1Object().toASN1Primitive())) {
            data.write(field.toASN1Primitive().getEncoded(ASN1Encoding.DER));
        }
        si.addUnsignedAttribute(SignedAttributesAdder.timeStampAttribute(pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp,
                data.toByteArray(), verifyProperties));
    }

    /** Kodowanie DER encapContentInfo weryfikowanego SignedData (wymagane dla formatu ES-A). */
    void setEncapsulatedContentInfo(byte[] encapsulatedContentInfo) {
        // Stored as given and written unchanged into the archive time stamp input.
        this.encapsulatedContentInfo = encapsulatedContentInfo;
    }

    /** Dodatkowe wartości atrybutów podpisanych dla sprawdzenia polityki (np. czas podpisu spoza CMS). */
    protected Map<ObjectID, Object> getOtherAttributesValues() {
        // By default no extra values are supplied; subclasses override this to add them.
        return Collections.emptyMap();
    }

    /** Czy dodawać brakujące referencje (ES-C). */
    protected boolean isAddCompleteRefsEnabled() {
        return addCompleteRefsEnabled;
    }

    /** Czy porównywać referencje i wartości zapisane w podpisie z danymi weryfikacji. */
    protected boolean isValidateRefsWithValuesEnabled() {
        // Always true here; a subclass returning false skips the comparison of embedded references
        // and the use of embedded values.
        return true;
    }
}
