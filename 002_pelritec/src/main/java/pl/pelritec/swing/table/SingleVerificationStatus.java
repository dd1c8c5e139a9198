/*
 * Holds the result of checking one signature: the signer's certificate, which of three outcomes
 * applies (successful, negative or incomplete), and an optional error text. A new status starts as
 * incomplete, and each setter rewrites the other two flags, so setting one flag true clears the
 * rest. toString builds a localized line from the certificate's friendly subject name and the
 * outcome, followed by the error text when there is one.
 */
package pl.pelritec.swing.table;

import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 *
 * Statusem pojedynczej weryfikacji elektronicznego podpisu jest
 * zarówno wynik weryfikacji (pozytywny lub negatywny) oraz komunikat o ewentualnym bledzie.
 */
public class SingleVerificationStatus {

	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	private boolean verifiedSuccessfully = false;
	private boolean verifiedNegatively = false;
	private boolean verifiedIncomplete = true;
	private String errorMessage;
	private X509Certificate certificate;
	
	public SingleVerificationStatus(X509Certificate certificate) {
		// A certificate is required because toString always describes it.
		if (certificate == null) throw new IllegalArgumentException("certificate can't be null");
		this.certificate = certificate;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String message) {
		// The message is trimmed when stored; a null message throws NullPointerException from
		// trim.
		this.errorMessage = message.trim();
	}

	public boolean isVerifiedSuccessfully() {
		return verifiedSuccessfully;
	}

	public void setVerifiedSuccessfully(boolean verifiedSuccessfully) {
		this.verifiedSuccessfully = verifiedSuccessfully;
		// Setting a flag false sets both others true; for example, setVerifiedSuccessfully(false)
		// leaves negatively and incomplete both true, and toString then reports incomplete.
		verifiedIncomplete = !this.verifiedSuccessfully;
		verifiedNegatively = !this.verifiedSuccessfully;
	}

	public boolean isVerifiedNegatively() {
		return verifiedNegatively;
	}

	public void setVerifiedNegatively(boolean verifiedNegatively) {
		this.verifiedNegatively = verifiedNegatively;
		verifiedIncomplete = !this.verifiedNegatively;
		verifiedSuccessfully = !this.verifiedNegatively;
	}

	public boolean isVerifiedIncomplete() {
		return verifiedIncomplete;
	}

	public void setVerifiedIncomplete(boolean verifiedIncomplete) {
		this.verifiedIncomplete = verifiedIncomplete;
		verifiedNegatively = !this.verifiedIncomplete;
		verifiedSuccessfully = !this.verifiedIncomplete;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(bundle.getString("Certyfikat")+": "+CertificateInfoUtil.getSubjectFriendlyName(certificate));
		sb.append(" - ");
		// Success is checked first and incomplete second, so negative is shown only when both are
		// false.
		if (this.isVerifiedSuccessfully()) {
			sb.append(bundle.getString("pozytywnie zweryfikowany"));
		}
		else if (this.isVerifiedIncomplete()) {
			sb.append(bundle.getString("niekompletnie zweryfikowany"));
		}
		else {
			sb.append(bundle.getString("negatywnie zweryfikowany"));
		}
		
		if (!StringUtils.isBlank(errorMessage)) {
			sb.append("\n\n");
			sb.append(this.getErrorMessage());
		}
		
		return sb.toString();
	}
	
}
