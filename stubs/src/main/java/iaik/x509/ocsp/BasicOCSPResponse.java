// Stands in for iaik.x509.ocsp.BasicOCSPResponse of the IAIK X.509 library: a signed basic OCSP
// response, read and verified by BouncyCastle's BasicOCSPResp (written from the project's callers).
package iaik.x509.ocsp;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

/**
 * The basic OCSP response (RFC 6960 4.2.1): the responder, the time it was produced, one single
 * response per certificate, an optional nonce, the signature and the certificates sent with it.
 */
public class BasicOCSPResponse extends Response {

    private final BasicOCSPResp resp;

    BasicOCSPResponse(org.bouncycastle.asn1.ocsp.BasicOCSPResponse asn1) {
        resp = new BasicOCSPResp(asn1);
    }

    /**
     * Decodes a BasicOCSPResponse. The encoding of a whole successful OCSPResponse is taken as well
     * (the project stores responses that way): its basic response is read.
     */
    public BasicOCSPResponse(byte[] encoding) throws CodingException {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(encoding);
            if (seq.size() > 0 && seq.getObjectAt(0) instanceof ASN1Enumerated) {
                org.bouncycastle.asn1.ocsp.ResponseBytes bytes = org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(seq).getResponseBytes();
                if (bytes == null || !OCSPObjectIdentifiers.id_pkix_ocsp_basic.equals(bytes.getResponseType())) {
                    throw new CodingException("OCSPResponse without a basic response");
                }
                seq = ASN1Sequence.getInstance(bytes.getResponse().getOctets());
            }
            resp = new BasicOCSPResp(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(seq));
            resp.getResponses();
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
            throw new CodingException("Not a BasicOCSPResponse: " + e.getMessage());
        }
    }

    /** The DER encoding of this basic response. */
    public byte[] getEncoded() {
        try {
            return resp.getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getName() {
        return "BasicOCSPResponse";
    }

    public ResponderID getResponderID() {
        return new ResponderID(resp.getResponderId().toASN1Primitive());
    }

    public Date getProducedAt() {
        return resp.getProducedAt();
    }

    /** The nonce octets the responder repeated, or null when the response has no nonce. */
    public byte[] getNonce() {
        Extension ext = resp.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        return ext == null ? null : OCSPRequest.nonceOctets(ext.getExtnValue().getOctets());
    }

    public boolean containsCertificates() {
        return resp.getCerts().length > 0;
    }

    /**
     * Verifies the signature with the certificates sent in the response and returns the one whose
     * key it verifies with. Whether that certificate may sign for the responder is left to the
     * caller.
     *
     * @throws SignatureException when no certificate's key verifies the signature
     * @throws InvalidKeyException when a certificate's key cannot be used for the signature algorithm
     * @throws OCSPException when the response holds no certificate or the signature cannot be processed
     */
    public X509Certificate verify() throws SignatureException, InvalidKeyException, OCSPException {
        X509CertificateHolder[] certs = resp.getCerts();
        if (certs.length == 0) {
            throw new OCSPException("The response contains no certificate to verify its signature with");
        }
        boolean mismatch = false;
        Exception error = null;
        for (X509CertificateHolder holder : certs) {
            try {
                if (resp.isSignatureValid(new JcaContentVerifierProviderBuilder().build(holder))) {
                    return new X509Certificate(holder.getEncoded());
                }
                mismatch = true;
            } catch (org.bouncycastle.cert.ocsp.OCSPException | OperatorCreationException | CertificateException | IOException e) {
                error = e;
            }
        }
        if (mismatch || error == null) {
            throw new SignatureException("The response signature does not verify with any certificate it contains");
        }
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof InvalidKeyException) {
                throw new InvalidKeyException(t.getMessage(), error);
            }
        }
        throw (OCSPException) new OCSPException("Cannot verify the response signature: " + error.getMessage()).initCause(error);
    }

    /** The single response for the certificate reqCert names, or null when there is none. */
    public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
        for (SingleResp r : resp.getResponses()) {
            if (reqCert.equals(new ReqCert(0, new CertID(r.getCertID())))) {
                return new SingleResponse(r);
            }
        }
        return null;
    }

    /**
     * The single response for cert, issued by issuer, or null when there is none. hashAlg, when not
     * null, is the hash algorithm the entry's CertID must use; otherwise any is accepted.
     */
    public SingleResponse getSingleResponse(X509Certificate cert, X509Certificate issuer, AlgorithmID hashAlg) throws OCSPException {
        BigInteger serial = cert.getSerialNumber();
        try {
            X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
            DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
            for (SingleResp r : resp.getResponses()) {
                CertificateID id = r.getCertID();
                if (hashAlg != null && !id.getHashAlgOID().getId().equals(hashAlg.getAlgorithm().getID())) {
                    continue;
                }
                if (id.getSerialNumber().equals(serial) && id.matchesIssuer(issuerHolder, digests)) {
                    return new SingleResponse(r);
                }
            }
            return null;
        } catch (CertificateException | OperatorCreationException | org.bouncycastle.cert.ocsp.OCSPException e) {
            throw (OCSPException) new OCSPException("Cannot match the single responses: " + e.getMessage()).initCause(e);
        }
    }
}
