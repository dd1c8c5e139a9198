// Stands in for iaik.x509.X509Certificate of the IAIK X.509 library: a certificate that hands every
// standard member on to the JDK's X.509 certificate (written from the project's callers).
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1OctetString;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.extensions.AuthorityInfoAccess;

/**
 * An X.509 certificate. Equal to any java.security.cert.X509Certificate with the same encoding.
 * getIssuerDN()/getSubjectDN() return {@link Name}.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    /** Extension classes getExtension knows, by OID. */
    private static final Map<String, Supplier<V3Extension>> EXTENSIONS = Map.of(
            AuthorityInfoAccess.oid.getID(), AuthorityInfoAccess::new);

    private final java.security.cert.X509Certificate cert;

    public X509Certificate(byte[] encoding) throws CertificateException {
        cert = parse(new ByteArrayInputStream(encoding));
    }

    public X509Certificate(InputStream in) throws CertificateException, IOException {
        cert = parse(in);
    }

    private static java.security.cert.X509Certificate parse(InputStream in) throws CertificateException {
        return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /** The digest of the DER encoding with the given algorithm ("SHA1", "SHA-256"...). */
    public byte[] getFingerprint(String digestAlgorithm) throws NoSuchAlgorithmException {
        try {
            return MessageDigest.getInstance(digestAlgorithm).digest(cert.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SHA-1 fingerprint. */
    public byte[] getFingerprintSHA() {
        try {
            return getFingerprint("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The algorithm the issuer signed with, with its parameters. */
    public AlgorithmID getSignatureAlgorithm() {
        AlgorithmID id = new AlgorithmID(new ObjectID(cert.getSigAlgOID()));
        byte[] params = cert.getSigAlgParams();
        if (params != null) {
            try {
                id.setAlgorithmParameters(DerCoder.decode(params));
            } catch (CodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return id;
    }

    /**
     * The extension with the given OID, or null when the certificate has none or no class for it is
     * known here.
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        byte[] value = cert.getExtensionValue(oid.getID());
        // Only AuthorityInfoAccess has a class in this stub, so every other extension the
        // certificate carries gives null here, unlike IAIK, which implements many standard
        // extensions and returns an object for them.
        Supplier<V3Extension> factory = EXTENSIONS.get(oid.getID());
        if (value == null || factory == null) {
            return null;
        }
        V3Extension extension = factory.get();
        try {
            extension.init(DerCoder.decode(ASN1OctetString.getInstance(value).getOctets()));
        } catch (CodingException | X509ExtensionException | IllegalArgumentException e) {
            throw new X509ExtensionInitException("Cannot read extension " + oid.getName() + ": " + e.getMessage());
        }
        Set<String> critical = cert.getCriticalExtensionOIDs();
        extension.setCritical(critical != null && critical.contains(oid.getID()));
        return extension;
    }

    static Name toName(X500Principal principal) {
        try {
            return new Name(DerCoder.decode(principal.getEncoded()));
        } catch (CodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity();
    }

    @Override
    public void checkValidity(Date d) throws CertificateExpiredException, CertificateNotYetValidException {
        cert.checkValidity(d);
    }

    @Override
    public int getVersion() {
        return cert.getVersion();
    }

    @Override
    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    @Override
    public Principal getIssuerDN() {
        return toName(cert.getIssuerX500Principal());
    }

    @Override
    public Principal getSubjectDN() {
        return toName(cert.getSubjectX500Principal());
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return cert.getIssuerX500Principal();
    }

    @Override
    public X500Principal getSubjectX500Principal() {
        return cert.getSubjectX500Principal();
    }

    @Override
    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    @Override
    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    @Override
    public byte[] getTBSCertificate() throws CertificateEncodingException {
        return cert.getTBSCertificate();
    }

    @Override
    public byte[] getSignature() {
        return cert.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }

    @Override
    public boolean[] getIssuerUniqueID() {
        return cert.getIssuerUniqueID();
    }

    @Override
    public boolean[] getSubjectUniqueID() {
        return cert.getSubjectUniqueID();
    }

    @Override
    public boolean[] getKeyUsage() {
        return cert.getKeyUsage();
    }

    @Override
    public List<String> getExtendedKeyUsage() throws CertificateParsingException {
        return cert.getExtendedKeyUsage();
    }

    @Override
    public int getBasicConstraints() {
        return cert.getBasicConstraints();
    }

    @Override
    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException {
        return cert.getSubjectAlternativeNames();
    }

    @Override
    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException {
        return cert.getIssuerAlternativeNames();
    }

    @Override
    public byte[] getEncoded() throws CertificateEncodingException {
        return cert.getEncoded();
    }

    @Override
    public void verify(PublicKey k) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        cert.verify(k);
    }

    @Override
    public void verify(PublicKey k, String p) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        cert.verify(k, p);
    }

    @Override
    public void verify(PublicKey k, Provider p) throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        cert.verify(k, p);
    }

    @Override
    public String toString() {
        return cert.toString();
    }

    @Override
    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return cert.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return cert.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return cert.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return cert.getExtensionValue(oid);
    }
}
