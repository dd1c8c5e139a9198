package pl.pelritec.procertum.dialogs;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Collection;

import pl.pelritec.procertum.pkcs11.CertificateEntry;

/**
 * Source of a fresh certificate list, asked when the user presses Refresh in a certificate chooser.
 */
public interface RefreshCertificatesListener {

	Collection<CertificateEntry> getCertificates() throws IOException, CertificateException;
}
