// Stands in for iaik.cms.SignedDataStream of the IAIK CMS library: a CMS SignedData that is parsed,
// extended and written with BouncyCastle's ASN.1 classes (written from the project's callers).
package iaik.cms;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetStringGenerator;
import org.bouncycastle.asn1.BERSequenceGenerator;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

/**
 * A CMS SignedData (RFC 5652). Parsed from a ContentInfo (or a bare SignedData), or made over a
 * content stream to be signed. The content is read through {@link #getInputStream()}, which digests
 * it with every digest algorithm in use (those of the SignedData, of its SignerInfos and of the
 * listener); in EXPLICIT (detached) mode the caller supplies it with {@link #setInputStream} and
 * reads it before encoding or verifying, or it is read when needed.
 * <p>
 * Encoding ({@link ContentInfoStream#writeTo}) writes the content first, then calls the listener's
 * beforeComputeSignature, computes the signatures of new SignerInfos (and pending
 * counter-signatures) through the installed {@link SecurityProvider}, calls afterComputeSignature
 * and writes certificates, CRLs and SignerInfos. Existing SignerInfos, certificates and CRLs are
 * written back as they were, in their order.
 */
public class SignedDataStream {

    /** The content is carried inside the SignedData. */
    public static final int IMPLICIT = 1;
    /** The content is not carried (detached signature). */
    public static final int EXPLICIT = 2;

    private int mode = IMPLICIT;
    private int version = 1;
    private ObjectID contentType = ObjectID.cms_data;
    private final List<AlgorithmID> digestAlgorithms = new ArrayList<>();
    /** CertificateChoices and RevocationInfoChoice values, as encoded. */
    private final List<ASN1Encodable> certificates = new ArrayList<>();
    private final List<ASN1Encodable> crls = new ArrayList<>();
    private final List<SignerInfo> signerInfos = new ArrayList<>();
    private InputStream inputStream;
    private DigestingStream contentStream;
    private SDSEncodeListener listener;
    private int blockSize = 2048;

    public SignedDataStream() {
    }

    /** A new SignedData to be signed over the data, IMPLICIT or EXPLICIT. */
    public SignedDataStream(InputStream data, int mode) {
        this.inputStream = data;
        this.mode = mode;
    }

    /** Parses an encoded ContentInfo holding a SignedData. */
    public SignedDataStream(InputStream is) throws CMSParsingException, DerInputException, IOException {
        decode(readObject(is));
    }

    /** Reads one DER/BER value; bytes after it (such as zero padding) are ignored. */
    static ASN1Primitive readObject(InputStream is) throws DerInputException, IOException {
        byte[] bytes = is.readAllBytes();
        try (org.bouncycastle.asn1.ASN1InputStream in = new org.bouncycastle.asn1.ASN1InputStream(bytes)) {
            ASN1Primitive p = in.readObject();
            if (p == null) {
                throw new DerInputException("No ASN.1 data");
            }
            return p;
        } catch (EOFException e) {
            throw new DerInputException("Truncated ASN.1 data: " + e.getMessage());
        } catch (IOException | RuntimeException e) {
            throw new DerInputException("Invalid ASN.1 data: " + e.getMessage());
        }
    }

    /** Reads the SignedData from a ContentInfo or a bare SignedData SEQUENCE. */
    void decode(ASN1Primitive p) throws CMSParsingException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(p);
            ASN1Encodable sdObject = seq;
            if (seq.size() > 0 && seq.getObjectAt(0) instanceof ASN1ObjectIdentifier) {
                ContentInfo ci = ContentInfo.getInstance(seq);
                if (!CMSObjectIdentifiers.signedData.equals(ci.getContentType())) {
                    throw new CMSParsingException("Not a SignedData but " + ci.getContentType().getId());
                }
                sdObject = ci.getContent();
            }
            org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(sdObject);
            version = sd.getVersion().intValueExact();
            for (ASN1Encodable a : sd.getDigestAlgorithms()) {
                digestAlgorithms.add(new AlgorithmID(ASN1Object.create(a)));
            }
            ContentInfo eci = sd.getEncapContentInfo();
            contentType = new ObjectID(eci.getContentType().getId());
            if (eci.getContent() != null) {
                mode = IMPLICIT;
                inputStream = new ByteArrayInputStream(ASN1OctetString.getInstance(eci.getContent()).getOctets());
            } else {
                mode = EXPLICIT;
            }
            addAll(certificates, sd.getCertificates());
            addAll(crls, sd.getCRLs());
            for (ASN1Encodable a : sd.getSignerInfos()) {
                signerInfos.add(new SignerInfo(ASN1Object.create(a)));
            }
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException | ArithmeticException | CodingException e) {
            throw new CMSParsingException("Not a CMS SignedData: " + e.getMessage());
        }
    }

    private static void addAll(List<ASN1Encodable> list, ASN1Set set) {
        if (set != null) {
            for (ASN1Encodable a : set) {
                list.add(a);
            }
        }
    }

    /** IMPLICIT or EXPLICIT. */
    public int getMode() {
        return mode;
    }

    /** Supplies the content (the detached data of an EXPLICIT SignedData). */
    public void setInputStream(InputStream is) {
        inputStream = is;
        contentStream = null;
    }

    /**
     * The content, digested while it is read; the same stream on every call. Null when an EXPLICIT
     * SignedData has been given no content.
     */
    public InputStream getInputStream() {
        if (contentStream == null && inputStream != null) {
            Map<String, AlgorithmID> algorithms = new LinkedHashMap<>();
            for (AlgorithmID a : digestAlgorithmsInUse()) {
                algorithms.putIfAbsent(a.getAlgorithm().getID(), a);
            }
            contentStream = new DigestingStream(inputStream, algorithms.values());
        }
        return contentStream;
    }

    private List<AlgorithmID> digestAlgorithmsInUse() {
        List<AlgorithmID> all = new ArrayList<>(digestAlgorithms);
        if (listener != null) {
            all.addAll(List.of(listener.getDigestAlgorithms()));
        }
        for (SignerInfo si : signerInfos) {
            all.add(si.getDigestAlgorithm());
        }
        return all;
    }

    /** The digest of the whole content; the rest of the content stream is read first. */
    private byte[] contentDigest(AlgorithmID algorithm) throws CMSException, IOException {
        DigestingStream content = (DigestingStream) getInputStream();
        if (content == null) {
            throw new CMSException("No content given for the detached signature");
        }
        content.drain();
        byte[] digest = content.digests.get(algorithm.getAlgorithm().getID());
        if (digest == null) {
            throw new CMSException("The content was not digested with " + algorithm.getName());
        }
        return digest.clone();
    }

    public SignerInfo[] getSignerInfos() {
        return signerInfos.toArray(new SignerInfo[0]);
    }

    /** Adds a signer; its signature is computed when this SignedData is encoded. */
    public void addSignerInfo(SignerInfo si) throws NoSuchAlgorithmException {
        SecurityProvider.messageDigest(si.getDigestAlgorithm());
        signerInfos.add(si);
        if (digestAlgorithms.stream().noneMatch(a -> a.getAlgorithm().equals(si.getDigestAlgorithm().getAlgorithm()))) {
            digestAlgorithms.add(si.getDigestAlgorithm());
        }
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize > 0 ? blockSize : 2048;
    }

    public void setSDSEncodeListener(SDSEncodeListener l) {
        listener = l;
    }

    public AlgorithmID[] getDigestAlgorithms() {
        return digestAlgorithms.toArray(new AlgorithmID[0]);
    }

    /** Replaces the certificates. */
    public void setCertificates(Certificate[] certs) throws CertificateEncodingException {
        certificates.clear();
        addCertificates(certs);
    }

    /** Adds the certificates not held yet. */
    public void addCertificates(Certificate[] certs) throws CertificateEncodingException {
        for (Certificate c : certs) {
            ASN1Primitive p = org.bouncycastle.asn1.x509.Certificate.getInstance(c.getEncoded()).toASN1Primitive();
            if (!certificates.contains(p)) {
                certificates.add(p);
            }
        }
    }

    /** The X.509 certificates (other certificate types are left out). */
    public iaik.x509.X509Certificate[] getX509Certificates() {
        List<iaik.x509.X509Certificate> list = new ArrayList<>();
        for (ASN1Encodable c : certificates) {
            if (c.toASN1Primitive() instanceof ASN1Sequence) {
                try {
                    list.add(new iaik.x509.X509Certificate(c.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
                } catch (CertificateException | IOException e) {
                    throw new IllegalStateException("Invalid certificate in SignedData", e);
                }
            }
        }
        return list.toArray(new iaik.x509.X509Certificate[0]);
    }

    /** The certificate the identifier names. */
    public iaik.x509.X509Certificate getCertificate(CertificateIdentifier id) throws CertificateNotFoundException {
        for (iaik.x509.X509Certificate c : getX509Certificates()) {
            if (id.identifiesCert(c)) {
                return c;
            }
        }
        throw new CertificateNotFoundException("No certificate for " + id);
    }

    /**
     * Verifies the signature of the SignerInfo at the index against the content (read to its end
     * here when needed).
     *
     * @return the SignerInfo
     * @throws InvalidContentHashException when the content digest differs from the signed one
     * @throws InvalidSignatureValueException when the signature value is wrong (a key that cannot
     *         verify gives a CMSSignatureException as well)
     */
    public SignerInfo verify(PublicKey publicKey, int signerInfoIndex) throws CMSSignatureException {
        if (signerInfoIndex < 0 || signerInfoIndex >= signerInfos.size()) {
            throw new CMSSignatureException("No SignerInfo at index " + signerInfoIndex);
        }
        SignerInfo si = signerInfos.get(signerInfoIndex);
        try {
            si.verifyDigest(publicKey, contentDigest(si.getDigestAlgorithm()));
        } catch (CMSSignatureException e) {
            throw e;
        } catch (CMSException | IOException | InvalidKeyException e) {
            throw new CMSSignatureException(e.getMessage(), si.getSignerIdentifier(), e);
        }
        return si;
    }

    /** Writes the ContentInfo, computing the new signatures (see the class comment). */
    void encode(OutputStream out) throws CMSException, IOException {
        for (AlgorithmID a : listener == null ? new AlgorithmID[0] : listener.getDigestAlgorithms()) {
            if (digestAlgorithms.stream().noneMatch(d -> d.getAlgorithm().equals(a.getAlgorithm()))) {
                digestAlgorithms.add(a);
            }
        }
        // a detached SignedData can be encoded without its content (to countersign it); a new
        // signer then fails for want of the content digest
        DigestingStream content = (DigestingStream) getInputStream();
        if (content == null && mode == IMPLICIT) {
            throw new CMSException("No content given for the signature");
        }
        BERSequenceGenerator contentInfo = new BERSequenceGenerator(out);
        contentInfo.addObject(CMSObjectIdentifiers.signedData);
        BERSequenceGenerator signedData = new BERSequenceGenerator(contentInfo.getRawOutputStream(), 0, true);
        signedData.addObject(new ASN1Integer(ObjectID.cms_data.equals(contentType) ? Math.max(version, 1) : Math.max(version, 3)));
        ASN1EncodableVector algorithms = new ASN1EncodableVector();
        for (AlgorithmID a : digestAlgorithms) {
            algorithms.add(a.toAlgorithmIdentifier());
        }
        signedData.addObject(new DERSet(algorithms));
        BERSequenceGenerator encapContentInfo = new BERSequenceGenerator(signedData.getRawOutputStream());
        encapContentInfo.addObject(new ASN1ObjectIdentifier(contentType.getID()));
        if (mode == IMPLICIT) {
            BEROctetStringGenerator octets = new BEROctetStringGenerator(encapContentInfo.getRawOutputStream(), 0, true);
            try (OutputStream os = octets.getOctetOutputStream(new byte[blockSize])) {
                content.transferTo(os);
            }
        }
        if (content != null) {
            content.drain();
        }
        encapContentInfo.close();

        if (listener != null) {
            listener.beforeComputeSignature(this);
        }
        for (SignerInfo si : signerInfos) {
            if (si.needsContentDigest()) {
                si.sign(contentDigest(si.getDigestAlgorithm()), contentType);
            }
        }
        if (listener != null) {
            listener.afterComputeSignature(this);
        }

        OutputStream raw = signedData.getRawOutputStream();
        if (!certificates.isEmpty()) {
            raw.write(new DLTaggedObject(false, 0, new DLSet(certificates.toArray(new ASN1Encodable[0]))).getEncoded(ASN1Encoding.DL));
        }
        if (!crls.isEmpty()) {
            raw.write(new DLTaggedObject(false, 1, new DLSet(crls.toArray(new ASN1Encodable[0]))).getEncoded(ASN1Encoding.DL));
        }
        ASN1EncodableVector infos = new ASN1EncodableVector();
        for (SignerInfo si : signerInfos) {
            try {
                infos.add(si.toASN1Object().toASN1Primitive());
            } catch (CodingException e) {
                throw new CMSException("Cannot encode SignerInfo: " + e.getMessage());
            }
        }
        raw.write(new DLSet(infos).getEncoded(ASN1Encoding.DL));
        signedData.close();
        contentInfo.close();
    }

    /** Digests what is read through it; the digests are kept once the end is reached. */
    private static final class DigestingStream extends FilterInputStream {
        private final Map<String, MessageDigest> running = new LinkedHashMap<>();
        final Map<String, byte[]> digests = new LinkedHashMap<>();
        private boolean eof;

        DigestingStream(InputStream in, Iterable<AlgorithmID> algorithms) {
            super(in);
            for (AlgorithmID a : algorithms) {
                try {
                    running.put(a.getAlgorithm().getID(), SecurityProvider.messageDigest(a));
                } catch (NoSuchAlgorithmException e) {
                    // not digested: a signer needing it fails with "not digested"
                }
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (eof) {
                return -1;
            }
            int n = in.read(b, off, len);
            if (n < 0) {
                eof = true;
                running.forEach((oid, md) -> digests.put(oid, md.digest()));
            } else {
                running.values().forEach(md -> md.update(b, off, n));
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            byte[] buf = new byte[(int) Math.min(n, 8192)];
            int r = read(buf, 0, buf.length);
            return Math.max(r, 0);
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        void drain() throws IOException {
            byte[] buf = new byte[8192];
            while (read(buf, 0, buf.length) >= 0) {
                // digest the rest
            }
        }
    }
}
