package pl.pelritec.procertum.etsi;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSException;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.util.HexUtil;

/**
 * Klasa odpowiedzialna za dołożenie kolejnego podpisu do podpisu CAdES
 */
class MultiSigner extends AbstractCmsSigner {

    /**
     * Records each step of adding a further signature at debug level.
     */
    private static final Logger logger = LogManager.getLogger(MultiSigner.class);

    /**
     * Certyfikat wykorzystywany do podpisu
     */
    X509Certificate certificate;

    /**
     * Klucz prywatny wykorzystywany do podpisania podpisu
     */
    PrivateKey privateKey;

    /**
     * Czy dodawać atrybuty niepodpisane
     */
    private boolean addUnsigned = false;

    /**
     * Polityka podpisu która ma być wykorzystana
     */
    SignaturePolicy signaturePolicy;

    /**
     * Algorytm skrótu wykorzystywany do tworzenia podpisu
     */
    AlgorithmID digestAlgorithm;

    /**
     * Wykorzystywany algorytm podpisu
     */
    AlgorithmID signatureAlgorithm;

    /**
     * Poziom weryfikacji podpisu
     */
    int validationLevel = 1;

    /**
     * SignerInfo dołożonego podpisu
     */
    private SignerInfo signerInfo;

    /*
     * Konstruktor z parametrami potrzebnymi do dołożenia podpisu CAdES.
     *
     * @param signingCertificate - certyfikat wykorzystywany do podpisu
     * @param privateKey - klucz prywatny używany do podpisu
     * @param validationLevel - poziom sprawdzania parametrów podpisu (nieużywany)
     * @param signaturePolicy - polityka podpisu
     * @param addUnsigned - czy dodawać atrybuty niepodpisane
     * @param digestAlgIdentifier - identyfikator algorytmu skrótu
     */
    public MultiSigner(X509Certificate signingCertificate, PrivateKey privateKey, int validationLevel, SignaturePolicy signaturePolicy, boolean addUnsigned, AlgorithmID digestAlgIdentifier) {

        // validationLevel is not stored, so verification later uses the field default of 1. No
        // setDigestAlgorithms call is made here, and signatureAlgorithm stays null unless the
        // longer constructor sets it.
        this.signaturePolicy = signaturePolicy;
        this.addUnsigned = addUnsigned;
        this.certificate = signingCertificate;
        this.digestAlgorithm = digestAlgIdentifier;
        this.privateKey = privateKey;

    }

    /**
     * Konstruktor z parametrami do dołożenia podpisu CAdES.
     *
     * @param signingCertificate certyfikat wykorzystywany do podpisu
     * @param privateKey klucz prywatny używany do podpisu
     * @param validationLevel poziom sprawdzania parametrów podpisu (nieużywany)
     * @param signaturePolicy polityka podpisu
     * @param addUnsigned czy dodawać atrybuty niepodpisane
     * @param digestAlgIdentifier identyfikator algorytmu skrótu
     * @param signatureAlgId identyfikator algorytmu używanego do podpisu
     */
    public MultiSigner(X509Certificate signingCertificate, PrivateKey privateKey, int validationLevel, SignaturePolicy signaturePolicy, boolean addUnsigned, AlgorithmID digestAlgIdentifier, AlgorithmID signatureAlgId) {

        this(signingCertificate, privateKey, validationLevel, signaturePolicy, addUnsigned, digestAlgIdentifier);

        // A null signatureAlgId leaves signatureAlgorithm unchanged.
        if (signatureAlgId != null) {
            signatureAlgorithm = signatureAlgId;
        }

    }

    /**
     * Invoked before actual signing takes place.
     * This is the place where SignerInfo is defined and added to the SignedDataStream.
     *
     * @throws CMSException
     *         if an error occurs.
     */
    @Override
    protected void beforeComputeSignature(SignedDataStream sigDataStr)
            throws CMSException {

        logger.debug("beforeComputeSignature");
        try {

            // Adding a signature needs an existing one; its digest is compared below.
            logger.debug("Sprawdzanie czy w podpisie jest conajmniej jeden podpis");
            // sprawdzenie, czy podpis jest w ogóle podpisany
            int signerCounter = sigDataStr.getSignerInfos().length;
            if (signerCounter < 1) {
                throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
            }

            // Runs before anything is added, so a digest mismatch leaves the stream unchanged.
            verifyDataDigest(sigDataStr);

            logger.debug("Dodawanie certyfikatów do podpisu");
            // dodanie stosownych certyfikatów
            CertificateAdder.addCertificates(sigDataStr, certificate, signaturePolicy);

            SignerInfo si = new SignerInfo( new IssuerAndSerialNumber( certificate ), digestAlgorithm, privateKey );

            logger.debug("Dodawanie atrybutów podpisanych");
            // dodaj odpowiednie atrybuty podpisane
            SignedAttributesAdder.addSignedAttributes(si, signaturePolicy, certificate, properties);

            // zamieszczenie SignerInfo
            sigDataStr.addSignerInfo(si);

            // Kept so afterComputeSignature works on the newly added signer rather than on signer
            // 0.
            signerInfo = si;
        } catch (Exception e) {
            // The original exception stays in lastException; the CMSException carries only its
            // message.
            lastException = e;
            throw new CMSException(e.getMessage());
        }
    }

    /**
     * Invoked after the signature is computed.
     * This is the place where other parts of the SignerInfo are added before
     * the verification takes place.
     *
     * @throws CMSException if an error occurs.
     */
    @Override
    protected void afterComputeSignature(SignedDataStream sigDataStr)
            throws CMSException {

        try {

            logger.debug("Sprawdzanie zgodności paramterów podpisu z polityką");
            // The policy check always runs here, with null properties; there is no property to
            // switch it off.
            SignaturePolicyVerifier.checkSignatureAgainstPolicy(signaturePolicy, sigDataStr,
                    signerInfo, certificate, validationLevel, null, null, null);

            logger.debug("Dodawanie atrybutów niepodpisanych");

            SignedAttributesAdder.addUnsignedAttributes(sigDataStr, signerInfo, signaturePolicy, addUnsigned, certificate, properties);
            int ix;
            // The index assumes the new SignerInfo is the last one in the array.
            ix = sigDataStr.getSignerInfos().length;
            // weryfikacja ostatnio dodanego podpisu
            sigDataStr.verify(certificate.getPublicKey(), ix - 1);
        } catch (Exception e) {
            lastException = e;
            throw new CMSException(e.getMessage());
        }
    }

    /**
     * Metoda porównuje hash danych podpisu pierwszego i podpisu
     * dokładanego i zapisuje oba w logu.
     *
     * @param sigDataStr strumień do podpisu
     * @throws IllegalArgumentException gdy dataDigest nie został ustawiony
     * @throws CMSException w przypadku błędów krytycznych
     */
    private void verifyDataDigest(SignedDataStream sigDataStr)
            throws UniETSIVerifyException, CMSException {
        // dataDigest musi zostać ustawiony przed dokładaniem podpisu
        if (dataDigest == null) {
            // Thrown inside beforeComputeSignature's try block, so it reaches callers as a
            // CMSException.
            throw new IllegalArgumentException("dataDigest is null");
        }

        // Compared against the first signer only, whatever the number of existing signers.
        SignerInfo firstSignerInfo = sigDataStr.getSignerInfos()[0];
        byte[] firstSignHash = firstSignerInfo.getSignedDigest();
        logger.debug("First signature hash: {}", HexUtil.bytesToHex(firstSignHash));
        logger.debug("Next signature hash:  {}", HexUtil.bytesToHex(dataDigest));
        // A mismatch is an error only when both signers use the same digest algorithm; with
        // different or unknown algorithms the digests cannot match and the mismatch is tolerated.
        if (!Arrays.equals(firstSignHash, dataDigest)
                && sameDigestAlgorithm(firstSignerInfo.getDigestAlgorithm(), digestAlgorithm)) {
            // przy tym samym algorytmie skrótu niezgodność skrótów jest zgłaszana
            throw new CMSException("Data digest does not match the digest of the first signature");
        }
    }

    /**
     * Sprawdza czy oba identyfikatory wskazują ten sam algorytm skrótu.
     */
    private static boolean sameDigestAlgorithm(AlgorithmID first, AlgorithmID second) {
        // Null-safe: any null identifier or OID means "not the same". Only the algorithm OIDs are
        // compared, not their parameters.
        return first != null && second != null
                && first.getAlgorithm() != null
                && first.getAlgorithm().equals(second.getAlgorithm());
    }
}
