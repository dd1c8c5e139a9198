/*
 * Converts the value of the revocation-values attribute between lists of IAIK CRLs and basic OCSP
 * responses and its ASN.1 form. Both directions go through the Bouncy Castle RevocationValues
 * structure, with each element re-encoded as DER and parsed by the other library. Only the CRL and
 * OCSP fields are carried: otherRevVals is dropped on decode and written as absent on encode. The
 * lists are copied on construction and on every getter call.
 */
package pelritec.x509.attr;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.x509.X509CRL;
import iaik.x509.ocsp.BasicOCSPResponse;

import java.io.IOException;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.CertificateList;

/**
 * Wartość atrybutu id-aa-ets-revocationValues (RFC 5126):
 * {@code RevocationValues ::= SEQUENCE { crlVals [0] SEQUENCE OF CertificateList OPTIONAL,
 * ocspVals [1] SEQUENCE OF BasicOCSPResponse OPTIONAL, otherRevVals [2] OtherRevVals OPTIONAL }}.
 * Pole otherRevVals nie jest obsługiwane.
 */
public class RevocationValues {

	private final List<X509CRL> crlVals;
	private final List<BasicOCSPResponse> ocspVals;

	public RevocationValues(List<X509CRL> crlVals, List<BasicOCSPResponse> ocspVals) {
		// A null list is treated as empty, so both fields are non-null from here on.
		this.crlVals = new ArrayList<>(crlVals == null ? List.of() : crlVals);
		this.ocspVals = new ArrayList<>(ocspVals == null ? List.of() : ocspVals);
	}

	/** Dekoduje wartość atrybutu. */
	public RevocationValues(ASN1Object obj) throws CodingException {
		crlVals = new ArrayList<>();
		ocspVals = new ArrayList<>();
		try {
			// The Bouncy Castle getters return empty arrays for absent [0] or [1] fields, so the
			// loops below simply add nothing.
			org.bouncycastle.asn1.esf.RevocationValues rv = org.bouncycastle.asn1.esf.RevocationValues.getInstance(obj.toASN1Primitive());
			for (CertificateList crl : rv.getCrlVals()) {
				crlVals.add(new X509CRL(crl.getEncoded(ASN1Encoding.DER)));
			}
			for (org.bouncycastle.asn1.ocsp.BasicOCSPResponse ocsp : rv.getOcspVals()) {
				ocspVals.add(new BasicOCSPResponse(ocsp.getEncoded(ASN1Encoding.DER)));
			}
		} catch (IllegalArgumentException | IOException | CRLException e) {
			throw new CodingException("Niepoprawna wartość RevocationValues: " + e.getMessage());
		}
	}

	public List<X509CRL> getCrlValues() {
		return new ArrayList<>(crlVals);
	}

	public List<BasicOCSPResponse> getOcspValues() {
		return new ArrayList<>(ocspVals);
	}

	public ASN1Object toASN1Object() throws CodingException {
		try {
			CertificateList[] crls = new CertificateList[crlVals.size()];
			for (int i = 0; i < crls.length; i++) {
				crls[i] = CertificateList.getInstance(crlVals.get(i).getEncoded());
			}
			org.bouncycastle.asn1.ocsp.BasicOCSPResponse[] ocsps = new org.bouncycastle.asn1.ocsp.BasicOCSPResponse[ocspVals.size()];
			for (int i = 0; i < ocsps.length; i++) {
				ocsps[i] = org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(ocspVals.get(i).getEncoded());
			}
			// Empty lists are passed as null so the optional field is left out instead of being
			// written as an empty sequence; with both empty the result is an empty SEQUENCE.
			return ASN1Object.create(new org.bouncycastle.asn1.esf.RevocationValues(
					crls.length == 0 ? null : crls, ocsps.length == 0 ? null : ocsps, null));
		} catch (CRLException e) {
			// Only CRL encoding failures are caught here, and the cause is reduced to its message.
			throw new CodingException("Błąd kodowania listy CRL: " + e.getMessage());
		}
	}
}
