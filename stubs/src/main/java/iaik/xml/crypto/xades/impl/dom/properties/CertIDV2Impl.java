// Stands in for iaik.xml.crypto.xades.impl.dom.properties.CertIDV2Impl of the IAIK XAdES library: a
// xades:Cert element of SigningCertificateV2 (CertDigest and optional IssuerSerialV2) (written from
// the project's callers).
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertIDV2;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.IssuerSerialV2;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Element;

public class CertIDV2Impl extends XAdESStructure implements CertIDV2 {

    public CertIDV2Impl(Element e, DOMXAdESSignature s) {
        super(e, s);
    }

    @Override
    public IssuerSerialV2 getIssuerSerialV2() {
        return XAdESTypes.wrap(child("IssuerSerialV2"), e -> new XAdESTypes.IssuerSerialV2Impl(e, signature));
    }

    @Override
    public DigestAlgAndValue getCertDigest() {
        return XAdESTypes.wrap(child("CertDigest"), e -> new XAdESTypes.DigestAlgAndValueImpl(e, signature));
    }

    /** True when the certificate octets match the digest (and the issuer and serial, when present). */
    public boolean validate(XMLCryptoContext ctx, Data certData) throws XMLSignatureException {
        IssuerSerialV2 is = getIssuerSerialV2();
        return XAdESTypes.validateCert(element, certData, is == null ? null : is.getSerialNumber(),
                is == null ? null : is.getIssuerName());
    }
}
