package pl.pelritec.procertum.etsi;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;

/**
 * Klasa odpowiedzialna za tworzenie nowego podpisu CAdES
 */
class CadesSigner extends AbstractCmsSigner {

    /**
     * Constructors and callbacks share this logger; it records each signing step at debug level.
     */
    private static final Logger logger = LogManager.getLogger(CadesSigner.class);

    /**
     * Certyfikat podpisującego
     */
    X509Certificate certificate;

    /**
     * Klucz prywatny podpisującego
     */
    PrivateKey privateKey;

    /**
     * Polityka podpisu do wykorzystania
     */
    SignaturePolicy signaturePolicy;

    /**
     * Czy generować atrybuty niepodpisane
     */
    private boolean addUnsigned = false;

    /**
     * Algorytm skrótu wykorzystywany do podpisu
     */
    AlgorithmID digestAlgorithm;

    /**
     * Algorytm wykorzystywany do generowania podpisu
     */
    AlgorithmID signatureAlgorithm;

    /**
     * Poziom weryfikacji podpisu
     */
    int validationLevel = 1;

    /**
     * Konstruktor ustawiający domyślne algorytmy
     */
    CadesSigner() {
        // Defaults used when no algorithm is given: RSA signature with SHA-1 digest. The
        // three-argument-free constructor is the base every other constructor starts from.
        signatureAlgorithm = AlgorithmID.rsaEncryption;
        digestAlgorithm = AlgorithmID.sha1;
        // Registers the digest list with the base class so it matches digestAlgorithm.
        setDigestAlgorithms(new AlgorithmID[]{
                 digestAlgorithm,
        });
    }

    /**
     * Konstruktor z parametrami do utworzenia własnego SignedDataStream.
     *
     * @param signingCertificate certyfikat wykorzystywany do podpisu
     * @param privateKey klucz prywatny używany do podpisu
     * @param validationLevel poziom sprawdzania parametrów podpisu
     * @param signaturePolicy polityka podpisu
     * @param addUnsigned czy dodawać atrybuty niepodpisane
     * @param digestAlgIdentifier identyfikator algorytmu skrótu
     */
    public CadesSigner(X509Certificate signingCertificate, PrivateKey privateKey, int validationLevel, SignaturePolicy signaturePolicy, boolean addUnsigned, AlgorithmID digestAlgIdentifier) {
        // Runs the defaults first, so the fields below override them and signatureAlgorithm stays
        // RSA unless the longer constructor replaces it.
        this();
        this.signaturePolicy = signaturePolicy;
        this.addUnsigned = addUnsigned;
        this.certificate = signingCertificate;
        this.digestAlgorithm = digestAlgIdentifier;
        this.privateKey = privateKey;
        this.validationLevel = validationLevel;
        // Re-registers the digest list, because this() registered SHA-1 and the list must hold
        // exactly the chosen digestAlgorithm.
        setDigestAlgorithms(new AlgorithmID[]{
                  digestAlgorithm
        });
    }

    /**
     * Konstruktor z parametrami do utworzenia własnego SignedDataStream.
     *
     * @param signingCertificate certyfikat wykorzystywany do podpisu
     * @param privateKey klucz prywatny używany do podpisu
     * @param validationLevel poziom sprawdzania parametrów podpisu
     * @param signaturePolicy polityka podpisu
     * @param addUnsigned czy dodawać atrybuty niepodpisane
     * @param digestAlgIdentifier identyfikator algorytmu skrótu
     * @param signatureAlgId identyfikator algorytmu używanego do podpisania
     */
    public CadesSigner(X509Certificate signingCertificate, PrivateKey privateKey, int validationLevel, SignaturePolicy signaturePolicy, boolean addUnsigned, AlgorithmID digestAlgIdentifier, AlgorithmID signatureAlgId) {
        this(signingCertificate, privateKey, validationLevel, signaturePolicy, addUnsigned, digestAlgIdentifier);

        // A null signatureAlgId keeps the RSA default instead of clearing it.
        if (signatureAlgId != null) {
            signatureAlgorithm = signatureAlgId;
        }

        setDigestAlgorithms(new AlgorithmID[]{
                digestAlgorithm
        });
    }

    /**
     * Invoked before actual signing takes place.
     * This is the place where SignerInfo is defined and added to the SignedDataStream.
     * @throws CMSException if an error occurs.
     */
    @Override
    protected void beforeComputeSignature(SignedDataStream sigDataStr) throws CMSException {
        // Any failure is kept in lastException and rethrown as CMSException carrying only the
        // message, so callers wanting the cause read lastException.
        try {
            logger.debug("Dodawanie certyfikatów do podpisu");
            // dodanie stosownych certyfikatów
            CertificateAdder.addCertificates(sigDataStr, certificate, signaturePolicy);

            // Signed attributes are added below before addSignerInfo, so they are covered by the
            // signature computed after this method returns.
            SignerInfo si = new SignerInfo(new IssuerAndSerialNumber(certificate), digestAlgorithm, privateKey);

            logger.debug("Dodawanie atrybutów podpisanych");
            // dodaj odpowiednie atrybuty podpisane
            SignedAttributesAdder.addSignedAttributes(si, signaturePolicy, certificate, properties);

            // zamieszczenie SignerInfo
            sigDataStr.addSignerInfo(si);

        } catch (Exception e) {
            lastException = e;
            throw new CMSException(e.getMessage());
        }
    }

    /**
     * Invoked after the signature is computed.
     * This is the place where other parts of the SignerInfo are added before
     * the verification takes place.
     */
    @Override
    protected void afterComputeSignature(SignedDataStream signedDataStream) throws CMSException {

        // Only the first SignerInfo is handled here; this class produces a single signer.
        SignerInfo signedInfo = signedDataStream.getSignerInfos()[0];

        try {
            logger.debug("Sprawdzanie zgodności parametrów podpisu z polityką podpisu");
            // The policy check runs unless the property reads as true (for example "true", "yes"
            // or "on"); a missing property means the check runs.
            if(!BooleanUtils.toBoolean(properties.getProperty("pl.pelritec.procertum.etsi.disableSignaturePolicyCheck", "false"))) {
                SignaturePolicyVerifier.checkSignatureAgainstPolicy(signaturePolicy, signedDataStream,
                signedDataStream.getSignerInfos()[0], certificate, validationLevel, properties, null, null);
            }
            // Unsigned attributes come after the signature exists, since they are not part of the
            // signed content.
            logger.debug("Dodawanie atrybutów niepodpisanych");
            SignedAttributesAdder.addUnsignedAttributes( signedDataStream, signedInfo, signaturePolicy, addUnsigned, certificate, properties );
            // weryfikacja podpisu
            signedDataStream.verify(certificate.getPublicKey(), 0);

        } catch (Exception e) {
            // A failed policy check, attribute addition or the final verification of signer 0
            // against the certificate's public key all end here.
            lastException = e;
            throw new CMSException(e.getMessage());
        }
    }
}
