/*
 * Extends the iText CMS builder so the signed attributes also carry a commitment-type indication.
 * The order of calls matters: setCommitmentTypeIndication, then getAuthenticatedAttributeBytes,
 * whose result the caller signs, then getEncodedPKCS7. The second call stores the extended
 * attribute set in a field, and the third swaps those stored bytes into the SignerInfo of the
 * finished structure. With no commitment type set, both overrides return the superclass result
 * unchanged.
 */
package pl.pelritec.itext.ext;

import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.TSAClient;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Calendar;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.esf.CommitmentTypeIndication;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * PdfPKCS7 z atrybutem podpisanym commitment-type-indication (RFC 5126): atrybut jest dodawany do
 * atrybutów podpisywanych i do zakodowanej struktury CMS.
 */
public class PdfPKCS7Ext extends PdfPKCS7 {

	/**
	 * Null means no extra attribute is added.
	 */
	private ASN1ObjectIdentifier commitmentType;
	/**
	 * DER set produced by the latest getAuthenticatedAttributeBytes call; it stays null until
	 * then, and getEncodedPKCS7 leaves its output unchanged while it is null.
	 */
	private byte[] signedAttributes;

	public PdfPKCS7Ext(PrivateKey privKey, Certificate[] certChain, CRL[] crlList, String hashAlgorithm,
			String provider, boolean hasRSAdata) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException {
		super(privKey, certChain, crlList, hashAlgorithm, provider, hasRSAdata);
	}

	public void setCommitmentTypeIndication(ASN1ObjectIdentifier commitmentType) {
		this.commitmentType = commitmentType;
	}

	@Override
	public byte[] getAuthenticatedAttributeBytes(byte[] secondDigest, Calendar signingTime, byte[] ocsp) {
		byte[] attrs = super.getAuthenticatedAttributeBytes(secondDigest, signingTime, ocsp);
		if (commitmentType == null) {
			return attrs;
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		// The superclass attributes are parsed as a SET and kept, and the commitment attribute is
		// appended after them.
		for (ASN1Encodable a : ASN1Set.getInstance(attrs)) {
			v.add(a);
		}
		v.add(new Attribute(PKCSObjectIdentifiers.id_aa_ets_commitmentType, new DERSet(new CommitmentTypeIndication(commitmentType))));
		try {
			// DER encoding of a SET orders its elements, so these bytes are what must be signed,
			// not the superclass bytes plus a new element.
			signedAttributes = new DERSet(v).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new ExceptionConverter(e);
		}
		// A copy is returned so the caller cannot alter the bytes that getEncodedPKCS7 later
		// inserts.
		return signedAttributes.clone();
	}

	/**
	 * Po {@link #getAuthenticatedAttributeBytes} wstawia do podpisu atrybuty, nad którymi liczono
	 * wartość podpisu (z commitment-type-indication).
	 */
	@Override
	public byte[] getEncodedPKCS7(byte[] secondDigest, Calendar signingTime, TSAClient tsaClient, byte[] ocsp) {
		byte[] cms = super.getEncodedPKCS7(secondDigest, signingTime, tsaClient, ocsp);
		if (signedAttributes == null) {
			return cms;
		}
		try {
			// Only the first SignerInfo is replaced; the structure is expected to hold a single
			// signer.
			SignedData sd = SignedData.getInstance(ContentInfo.getInstance(cms).getContent());
			SignerInfo si = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
			// The signature value was computed by the caller over the bytes returned earlier, so
			// the signed attributes must be exactly those bytes; the superclass set lacks the
			// commitment attribute and would not match the signature.
			si = new SignerInfo(si.getSID(), si.getDigestAlgorithm(), ASN1Set.getInstance(signedAttributes),
					si.getDigestEncryptionAlgorithm(), si.getEncryptedDigest(), si.getUnauthenticatedAttributes());
			// Every other part of SignedData is kept; only the signer set is rebuilt.
			sd = new SignedData(sd.getDigestAlgorithms(), sd.getEncapContentInfo(), sd.getCertificates(), sd.getCRLs(), new DERSet(si));
			return new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new ExceptionConverter(e);
		}
	}
}
