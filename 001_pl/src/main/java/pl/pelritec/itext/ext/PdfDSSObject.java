package pl.pelritec.itext.ext;

import iaik.x509.ocsp.OCSPResponse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Dane weryfikacyjne odczytane ze słownika DSS dokumentu PDF (ETSI TS 102 778-4): całego słownika
 * albo wpisu VRI jednego podpisu.
 */
public class PdfDSSObject {

	private final List<X509Certificate> certList;
	private final List<X509CRL> crlList;
	private final List<OCSPResponse> ocspList;

	PdfDSSObject(List<X509Certificate> certList, List<X509CRL> crlList, List<OCSPResponse> ocspList) {
		this.certList = certList;
		this.crlList = crlList;
		this.ocspList = ocspList;
	}

	public List<X509Certificate> getCertList() {
		return certList;
	}

	public List<X509CRL> getCrlList() {
		return crlList;
	}

	public List<OCSPResponse> getOcspList() {
		return ocspList;
	}
}
