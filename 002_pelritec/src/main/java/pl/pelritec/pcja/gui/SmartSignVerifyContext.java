/*
 * Holds the XAdES, ETSI and PDF tool instances used for signing and verification, and configures
 * them once. On the first initialize it builds one VerifyProperties set and installs that same
 * object into all three tools. The set holds the TSA address, fixed flags, and, when timestamping
 * with client credentials applies, the certificate and private key obtained through a Crypto
 * instance. isSignatureWithTimestamp decides whether a timestamp is used and may prompt the user.
 * destroy releases the Crypto.
 */
package pl.pelritec.pcja.gui;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.util.CertificateEntryAndPrivateKey;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.Dialogs;

/**
 * Kontekst podpisywania i weryfikacji
 */
public class SmartSignVerifyContext
{
	private static final Logger log = LogManager.getLogger(SmartSignVerifyContext.class);
	
	// gotowe narzedzia
	UniXAdES xades = UniXAdESFactory.getInstance();
	/**
	 * These start as the factories' instances and can be replaced through the setters. A tool set
	 * after a successful initialize does not receive the verify properties, because initialize
	 * will not run its body again.
	 */
	UniETSI etsi = UniETSIFactory.getInstance();
	UniPDF pdf = UniPDFFactory.getInstance();
	
	// parametry podpisu
	Crypto crypto = null;

    /**
     * Once true, later initialize calls return true immediately without reading the configuration
     * again.
     */
    private boolean initialized = false;
	private boolean exportNotAvailableWarningShown;
	private Configuration conf;
	private Dialogs dlgs;
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	
	public UniXAdES getXades()
    {
        return xades;
    }

	public void setXades(UniXAdES xades)
    {
        this.xades = xades;
    }

	public UniETSI getEtsi()
    {
        return etsi;
    }

	public void setEtsi(UniETSI etsi)
    {
        this.etsi = etsi;
    }

	public UniPDF getPdf()
    {
        return pdf;
    }

	public void setPdf(UniPDF pdf)
    {
        this.pdf = pdf;
    }

	/**
	 * Returns false for the BES verify type. For any other type, it returns true unless the
	 * configured TSA address equals the free domain, ignoring case, and that server is offline. In
	 * that case the user is asked: YES returns false (continue without a timestamp), NO throws
	 * OperationCancelled, and closing the prompt falls through to false. The method also replaces
	 * the conf field with the configuration singleton, overwriting the value initialize just
	 * stored.
	 */
	private boolean isSignatureWithTimestamp() throws OperationCancelled {
		try {
			conf = Configuration.getInstance();
		} catch (ConfigurationException ex) {
			log.error("Nie mozna wczytac ustawien aplikacji",ex);
		}
		dlgs = Dialogs.getInstance();
		if (conf.getVerifySelectedVerifyType() != SignatureUtils.VerifyType.BES)
		{
			// The online check sends an HTTP request on every non-BES call, even when the
			// configured address is not the free domain.
			boolean online = TSAAddressRegistry.isFreeFomainServerOnline();
			if(conf.getTimestampTsaAddress().toString().equalsIgnoreCase(TSAAddressRegistry.getFreeDomain()) && !online)
			{
				int ans = JOptionPane.showConfirmDialog(null, 
                    bundle.getString("SignPanel.isSignatureWithTimestamp.messageDialog"), 
                    bundle.getString("SignPanel.isSignatureWithTimestamp.messageDialogTitle"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
			
				if(ans == JOptionPane.YES_OPTION)
				{
					return false;
				}
				else if (ans == JOptionPane.NO_OPTION)
				{
					throw new OperationCancelled();
				}
			}
			else
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns false, leaving initialized unset, when no client certificate and key are obtained.
	 * OperationCancelled from the timestamp check also propagates before the flag is set. In both
	 * cases a later call starts again from the beginning. Client credentials are loaded only when
	 * a timestamp is used and the configuration asks for signed timestamp requests; any previous
	 * Crypto is destroyed first.
	 */
	public boolean initialize(Configuration conf) throws ConfigurationException, IOException, PKIException, OperationCancelled {
		if(!initialized) {
			// parametry uzywane przy wydawaniu podpisu
			VerifyProperties verifyProperties = new VerifyProperties();
			String tsaURL = conf.getTimestampTsaAddress();
			verifyProperties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", tsaURL);
			
			this.conf = conf;
			boolean signatureWithTimestamp = isSignatureWithTimestamp();
			if (signatureWithTimestamp && conf.getSignTimestampRequest()) {
				if (crypto != null) destroy();
				crypto = new Crypto(conf.isPkcs11Enabled(), conf.isMsCryptoApiEnabled());
				CertificateEntryAndPrivateKey clideCertificateAndKey = PkiUtils.getClideCertificateAndKey(null,crypto,conf);
				if (clideCertificateAndKey == null) return false;
				verifyProperties.set("pl.pelritec.procertum.tst.clide.certificate", clideCertificateAndKey.getCertificateEntry().getCertificate());
				verifyProperties.set("pl.pelritec.procertum.tst.clide.privateKey", clideCertificateAndKey.getPrivateKey());
			}
			// These two flags are set regardless of which branch ran above.
			verifyProperties.setProperty("pl.pelritec.procertum.allowUnsafeExternalReferenceDereferencing", Boolean.FALSE.toString());
			verifyProperties.setProperty("pdf.signature.use.timestamp",Boolean.TRUE.toString());
			// All three tools share this single VerifyProperties object, not separate copies.
			xades.setVerifyProperties(verifyProperties);
			etsi.setVerifyProperties(verifyProperties);
			pdf.setVerifyProperties(verifyProperties);
            this.initialized = true;
			return true;
        }
		return true;
	}
	
	/**
	 * Any exception from crypto.destroy is logged as a warning and swallowed. The crypto field
	 * keeps its reference afterwards.
	 */
	public void destroy() {
		if(crypto != null) {
			// po zniszczeniu nie nalezy juz dluzej uzywac obiektu 'crypto'
			try
            {
	            crypto.destroy();
            }
            catch (Exception e)
            {
				log.warn("",e);
            }
		}
	}

	public boolean isExportNotAvailableWarningShown() {
		return exportNotAvailableWarningShown;
	}

	public void setExportNotAvailableWarningShown(
			boolean exportNotAvailableWarningShown) {
		this.exportNotAvailableWarningShown = exportNotAvailableWarningShown;
	}
}
