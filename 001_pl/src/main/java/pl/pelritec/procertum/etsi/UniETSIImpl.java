/*
 * Implements the CAdES operations by routing each call through a fresh EtsiSigner,
 * SignatureVerifier or ETSI_X_LVerifier. The sign, verify and policy state is held per instance
 * and read by every later operation. Every signing path first checks the certificate's key usage
 * and then resolves the policy: the one set through setSignaturePolicy, or else a default from the
 * classpath picked by the qualified flag. Signatures are addressed by their position in the
 * [signature, parent] list from UniETSIUtils.getSignaturesWithParents. Checked library exceptions
 * are converted to PKIException by wrap.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.ContentInfoStream;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Implementacja {@link UniETSI}: podpisy tworzy {@link EtsiSigner}, integralność sprawdza
 * {@link SignatureVerifier}, pełną weryfikację z uzupełnieniem danych walidacyjnych
 * {@link ETSI_X_LVerifier}. Bez ustawionej polityki podpisu używana jest polityka domyślna z zasobu
 * {@code policy/cades.spol} ({@code policy/cades_qualified.spol} dla podpisu kwalifikowanego).
 */
class UniETSIImpl implements UniETSI {

    private static final Logger logger = LogManager.getLogger(UniETSIImpl.class);

    /**
     * Shared by every later sign call on this instance. setSignProperties replaces it with a copy.
     */
    private SignProperties signProperties = new SignProperties();
    private VerifyProperties verifyProperties = new VerifyProperties();
    /**
     * Null means the default policy resource is loaded on each call that needs a policy.
     */
    private SignaturePolicy signaturePolicy;

    public void sign(InputStream is, java.security.cert.X509Certificate cert, PrivateKey key, SignatureType type, OutputStream os) throws IOException, PKIException {
        sign(is, cert, key, type, os, false);
    }

    public void signQualified(InputStream is, java.security.cert.X509Certificate cert, PrivateKey key, SignatureType type, OutputStream os) throws IOException, PKIException {
        sign(is, cert, key, type, os, true);
    }

    /**
     * The certificate is checked before any input is read, so a wrong key usage fails without
     * consuming the stream. The type's IAIK mode is what EtsiSigner receives.
     */
    private void sign(InputStream is, java.security.cert.X509Certificate cert, PrivateKey key, SignatureType type, OutputStream os, boolean qualified)
            throws IOException, PKIException {
        checkCertificateUsage(cert, qualified);
        try {
            new EtsiSigner().createSignature(is, cert, key, type.getMode(), getPolicy(qualified), qualified, signProperties, os);
        } catch (GeneralSecurityException | CMSException | CodingException e) {
            throw wrap(e);
        }
    }

    public void addSign(InputStream signature, InputStream content, java.security.cert.X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        addSign(signature, content, cert, key, os, false);
    }

    public void addSignQualified(InputStream signature, InputStream content, java.security.cert.X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        addSign(signature, content, cert, key, os, true);
    }

    private void addSign(InputStream signature, InputStream content, java.security.cert.X509Certificate cert, PrivateKey key, OutputStream os, boolean qualified)
            throws IOException, PKIException {
        checkCertificateUsage(cert, qualified);
        try {
            new EtsiSigner().addSignature(signature, content, cert, key, getPolicy(qualified), qualified, signProperties, os);
        } catch (GeneralSecurityException | CMSException e) {
            throw wrap(e);
        }
    }

    public void counterSign(InputStream signature, String signatureId, java.security.cert.X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        counterSign(signature, signatureId, cert, key, os, false);
    }

    public void counterSignQualified(InputStream signature, String signatureId, java.security.cert.X509Certificate cert, PrivateKey key, OutputStream os) throws IOException, PKIException {
        counterSign(signature, signatureId, cert, key, os, true);
    }

    /**
     * The id is parsed here, so "-1" reaches EtsiSigner as -1, and a non-numeric id fails with
     * SIGNATURE_NOT_FOUND before signing.
     */
    private void counterSign(InputStream signature, String signatureId, java.security.cert.X509Certificate cert, PrivateKey key, OutputStream os, boolean qualified)
            throws IOException, PKIException {
        checkCertificateUsage(cert, qualified);
        try {
            new EtsiSigner().createCountersignature(signature, cert, key, getPolicy(qualified), qualified, parseId(signatureId), signProperties, os);
        } catch (GeneralSecurityException | CMSException e) {
            throw wrap(e);
        }
    }

    public void validate(InputStream signature, InputStream content) throws IOException, PKIException {
        validate(signature, null, content);
    }

    /**
     * Each selected pair is [signature, parent]; the parent is null for a top-level signature.
     */
    public void validate(InputStream signature, String signatureId, InputStream content) throws IOException, PKIException {
        SignedDataStream sds = UniETSIUtils.inputStream2SignedDataStream(signature, content);
        SignatureVerifier verifier = new SignatureVerifier();
        List<SignerInfo[]> selected = selectSignatures(UniETSIUtils.getSignaturesWithParents(sds), signatureId);
        for (SignerInfo[] pair : selected) {
            SignerInfo sig = pair[0];
            // Only when no id is given are countersignatures skipped, because the else branch
            // below checks each one under its top-level signature. With an explicit id, a
            // countersignature is checked alone against its parent.
            if (signatureId == null && pair[1] != null) {
                continue; // sprawdzona razem z podpisem nadrzędnym
            }
            X509Certificate cert = signerCertificate(sds, sig);
            try {
                // kontrasygnata (z zagnieżdżonymi) jest sprawdzana wobec podpisu nadrzędnego
                if (pair[1] instanceof CounterSignature) {
                    verifier.verifyCounterSignature(sds, (CounterSignature) sig, cert, (CounterSignature) pair[1]);
                } else if (pair[1] != null) {
                    verifier.verifyCounterSignature(sds, (CounterSignature) sig, cert, pair[1]);
                } else {
                    verifier.verify(sds, sig, null, cert, null);
                    for (CounterSignature cs : UniETSIUtils.getCounterSignatures(sig)) {
                        verifier.verifyCounterSignature(sds, cs, signerCertificate(sds, cs), sig);
                    }
                }
            } catch (CMSException | SignatureException e) {
                logger.error("Błąd weryfikacji integralności podpisu", e);
                // Integrity failures are reported with the signer identifier. Other security and
                // coding errors go through wrap instead.
                throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, sig.getSignerIdentifier().toString());
            } catch (GeneralSecurityException | CodingException e) {
                throw wrap(e);
            }
        }
    }

    public void verify(InputStream signature, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException {
        verify(signature, null, content, format, os, false);
    }

    public void verify(InputStream signature, String signatureId, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException {
        verify(signature, signatureId, content, format, os, false);
    }

    public void verifyQualified(InputStream signature, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException {
        verify(signature, null, content, format, os, true);
    }

    public void verifyQualified(InputStream signature, String signatureId, InputStream content, ValidationDataFormat format, OutputStream os) throws IOException, PKIException {
        verify(signature, signatureId, content, format, os, true);
    }

    /**
     * Weryfikuje wskazane podpisy (wszystkie, gdy id jest null) i uzupełnia je do formatu; wynik
     * (z dodanymi atrybutami i certyfikatami) zapisuje do os.
     */
    private void verify(InputStream signature, String signatureId, InputStream content, ValidationDataFormat format, OutputStream os, boolean qualified)
            throws IOException, PKIException {
        // The whole signature is buffered because it is parsed twice: once for verification and
        // once to write the result.
        byte[] encoded = IOUtils.toByteArray(signature);
        SignedDataStream sds = UniETSIUtils.inputStream2SignedDataStream(new ByteArrayInputStream(encoded), content);
        SignaturePolicy policy = getPolicy(qualified);
        List<SignerInfo[]> all = UniETSIUtils.getSignaturesWithParents(sds);
        // Only the ES_A format gets the encapContentInfo encoding; every other format passes null
        // to the verifier.
        byte[] encapContentInfo = format == ValidationDataFormat.ES_A ? encapContentInfo(encoded) : null;
        for (SignerInfo[] pair : selectSignatures(all, signatureId)) {
            SignerInfo sig = pair[0];
            // Each signature gets its own verifier, which receives the policy through its field.
            ETSI_X_LVerifier verifier = new ETSI_X_LVerifier(qualified, verifyProperties, format, true);
            verifier.signaturePolicy = policy;
            verifier.setEncapsulatedContentInfo(encapContentInfo);
            try {
                verifier.verify(sds, sig, pair[1], signerCertificate(sds, sig), null);
                if (sig instanceof CounterSignature) {
                    // The verifier may add attributes to a countersignature, so the object is put
                    // back into the tree at its position in the full list.
                    UniETSIUtils.replaceCounterSignature(sds, indexOf(all, sig), (CounterSignature) sig);
                }
            } catch (CMSException | SignatureException e) {
                logger.error("Błąd weryfikacji podpisu", e);
                throw new UniETSIVerifyException(e, PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, sig.getSignerIdentifier().toString());
            } catch (GeneralSecurityException | CodingException e) {
                throw wrap(e);
            }
        }
        if (os != null) {
            // treść podpisu wewnętrznego została odczytana przy weryfikacji, więc zapisywana jest
            // na nowo odczytana struktura z przeniesionymi atrybutami niepodpisanymi i certyfikatami
            SignedDataStream result = UniETSIUtils.inputStream2SignedDataStream(new ByteArrayInputStream(encoded), null);
            SignerInfo[] verified = sds.getSignerInfos();
            SignerInfo[] written = result.getSignerInfos();
            for (int i = 0; i < written.length; i++) {
                written[i].setUnsignedAttributes(verified[i].getUnsignedAttributes());
            }
            try {
                // Certificates collected during verification go into the written structure along
                // with the attributes.
                result.addCertificates(sds.getX509Certificates());
                new ContentInfoStream(result).writeTo(os);
            } catch (CMSException | CertificateException e) {
                throw wrap(e);
            }
        }
    }

    /** Kodowanie DER encapContentInfo z zakodowanego ContentInfo z SignedData. */
    private static byte[] encapContentInfo(byte[] encoded) {
        // A parse failure is only logged and returns null, so archive verification continues
        // without the encapContentInfo.
        try {
            ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(encoded));
            return org.bouncycastle.asn1.cms.SignedData.getInstance(ci.getContent()).getEncapContentInfo().getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException e) {
            logger.warn("Nie można odczytać encapContentInfo podpisu", e);
            return null;
        }
    }

    /**
     * Compares by reference, which matches the exact SignerInfo object taken from the list.
     * Returns -1 when the object is not in the list.
     */
    private static int indexOf(List<SignerInfo[]> all, SignerInfo sig) {
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i)[0] == sig) {
                return i;
            }
        }
        return -1;
    }

    public List<SignatureInfo> getSignatures(InputStream signature) throws IOException, PKIException {
        SignedDataStream sds = UniETSIUtils.inputStream2SignedDataStream(signature, null);
        List<SignatureInfo> result = new ArrayList<SignatureInfo>();
        // A one-element array works as a mutable counter shared across constructor calls. Each
        // CAdESSignatureInfo can then continue the numbering the previous one left, giving the
        // tree-order ids UniETSI describes.
        int[] nextId = { 0 };
        for (SignerInfo si : sds.getSignerInfos()) {
            result.add(new CAdESSignatureInfo(sds, si, nextId));
        }
        return result;
    }

    public SignatureType getSignatureType(InputStream signature) throws IOException, PKIException {
        // forMode maps every mode other than EXPLICIT to IMPLICIT.
        return SignatureType.forMode(UniETSIUtils.inputStream2SignedDataStream(signature, null).getMode());
    }

    public void getContent(InputStream signature, OutputStream os) throws IOException, PKIException {
        SignedDataStream sds = UniETSIUtils.inputStream2SignedDataStream(signature, null);
        // A detached signature has no content to copy, so it is rejected instead of writing an
        // empty stream.
        if (sds.getMode() == SignedDataStream.EXPLICIT) {
            throw new UniETSIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "podpis zewnętrzny nie zawiera podpisanych danych");
        }
        IOUtils.copy(sds.getInputStream(), os);
    }

    /** Polityka podpisu (DER); null przywraca politykę domyślną. */
    public void setSignaturePolicy(byte[] policy) throws IOException, PKIException {
        // Null clears the set policy, so getPolicy falls back to the bundled default again.
        if (policy == null) {
            signaturePolicy = null;
            return;
        }
        try {
            // The bytes are parsed immediately, so malformed DER fails here rather than at signing
            // time.
            signaturePolicy = new SignaturePolicy(policy);
        } catch (CodingException e) {
            throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
        }
    }

    public void setSignaturePolicy(InputStream policy) throws IOException, PKIException {
        setSignaturePolicy(policy == null ? null : IOUtils.toByteArray(policy));
    }

    public SignProperties getSignProperties() {
        return signProperties;
    }

    /** Zapamiętuje kopię: klucze dopisane później do przekazanego obiektu (np. przez silnik PDF) nie trafiają do podpisu CAdES. */
    public void setSignProperties(SignProperties signProperties) {
        // A fresh object with putAll copies only the entries present now. Passing null yields
        // empty defaults.
        this.signProperties = new SignProperties();
        if (signProperties != null) {
            this.signProperties.putAll(signProperties);
        }
    }

    public void setVerifyProperties(VerifyProperties verifyProperties) {
        // Null restores empty default verification properties instead of storing null.
        this.verifyProperties = verifyProperties != null ? verifyProperties : new VerifyProperties();
    }

    /** Ustawiona polityka podpisu albo domyślna z zasobów. */
    private SignaturePolicy getPolicy(boolean qualified) throws IOException, PKIException {
        // The default policy is not cached: the resource is read and parsed again on every call
        // while no policy is set.
        if (signaturePolicy == null) {
            String resource = qualified ? "policy/cades_qualified.spol" : "policy/cades.spol";
            InputStream in = UniETSIImpl.class.getClassLoader().getResourceAsStream(resource);
            if (in == null) {
                throw new UniETSIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "brak polityki podpisu " + resource);
            }
            try {
                return new SignaturePolicy(IOUtils.toByteArray(in));
            } catch (CodingException e) {
                throw new UniETSIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getMessage());
            } finally {
                // The resource stream is closed even when parsing the policy fails.
                in.close();
            }
        }
        return signaturePolicy;
    }

    /** Podpisy wskazane identyfikatorem (null lub "-1": wszystkie), z podpisami nadrzędnymi. */
    private static List<SignerInfo[]> selectSignatures(List<SignerInfo[]> all, String signatureId) throws UniETSIException {
        // Ids index the tree-order list from getSignaturesWithParents. With three entries, "2"
        // selects the last one, "3" or "-2" throws SIGNATURE_NOT_FOUND, and a non-numeric id
        // throws from parseId.
        if (signatureId == null || parseId(signatureId) == -1) {
            return all;
        }
        int id = parseId(signatureId);
        if (id < 0 || id >= all.size()) {
            throw new UniETSIException(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_FOUND, signatureId);
        }
        List<SignerInfo[]> one = new ArrayList<SignerInfo[]>();
        one.add(all.get(id));
        return one;
    }

    private static int parseId(String signatureId) throws UniETSIException {
        try {
            // Surrounding whitespace is trimmed, so " 1 " is accepted. A null id is reported as
            // "null" with SIGNATURE_NOT_FOUND.
            return Integer.parseInt(signatureId.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_FOUND, String.valueOf(signatureId));
        }
    }

    /**
     * Signatures whose signer certificate is not in the structure cannot be checked, so they fail
     * with CERTIFICATE_NOT_FOUND.
     */
    private static X509Certificate signerCertificate(SignedDataStream sds, SignerInfo sig) throws UniETSIException {
        X509Certificate cert = UniETSIUtils.getCertificate(sds, sig.getSignerIdentifier());
        if (cert == null) {
            throw new UniETSIException(PKIErrorCode.CERTIFICATE_NOT_FOUND, sig.getSignerIdentifier().toString());
        }
        return cert;
    }

    /** Certyfikat musi służyć do podpisu niezaprzeczalnego (kwalifikowanego) lub cyfrowego. */
    private static void checkCertificateUsage(java.security.cert.X509Certificate cert, boolean qualified) throws PKIException {
        // Qualified operations need a certificate that CertificateUsage.isQualified accepts. All
        // others need digital-signature usage. Each failure carries its own error code and the
        // subject and serial text.
        try {
            if (qualified && !CertificateUsage.isQualified(cert)) {
                throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
            if (!qualified && !CertificateUsage.isForDigitalSignature(cert)) {
                throw new UniETSIException(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        } catch (CertificateException e) {
            throw wrap(e);
        }
    }

    /**
     * A PKIException is returned unchanged. Anything else becomes EXTERNAL_EXCEPTION, with the
     * exception class name and message as its parameter.
     */
    private static PKIException wrap(Exception e) {
        if (e instanceof PKIException) {
            return (PKIException) e;
        }
        return new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName() + ": " + e.getMessage());
    }
}
