/*
 * Queue entry for one file to encrypt. Because it is a File itself, it carries the path. On
 * construction it sets the localized pending status and computes a SHA1 digest of the whole file.
 * The remaining fields (recipient certificates, envelope format and type, envelope and cryptogram
 * files, signature data and the encrypted flag) start unset and are filled only through setters.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.EnvelopeUtils;

/**
 * klasa reprezentuje plik do zaszyfrowania 
 *
 */
public class FileToEncrypt extends FileToProcess {
	
	private static final Logger							log		= LogManager
																		.getLogger(FileToEncrypt.class);
	/**
	 * Digest of the file contents taken at construction; it does not follow later changes to the
	 * file.
	 */
	private byte[] sha1Hash;
	private List<X509Certificate> recipientsCertificates;
	private EnvelopeUtils.EnvelopeFormat cipherDataFormat;
	private EnvelopeUtils.EnvelopeType cipherType;
	private File envelopeFile;
	private File cryptogramFile;
	/**
	 * False until setEncrypted is called.
	 */
	private boolean	encrypted;
	private List<SignatureInfo>							signatureInfo;
	private File 										signatureFile;
	
	public FileToEncrypt(String file) throws FileNotFoundException,
													IOException, PKIException, NoSuchAlgorithmException {
		super(file);
		// The status text comes from the Bundle resource shared through FileToProcess.
		setStatus(bundle.getString("FileToEncrypt.toEncrypt"));
		
		// obliczanie skrotu zaznaczonego pliku
		log.debug("Liczenie skrótu z pliku: " + file + "...");
		// This local variable shadows the field until the digest is complete.
		byte[] sha1Hash;
		// try-with-resources closes the stream before the field is set. A missing or unreadable
		// file throws out of the constructor, so no object is created.
		try (FileInputStream fis = new FileInputStream(file)) {
			sha1Hash = Digest.digest(fis, "SHA1");
		}
		log.debug("Liczenie skrótu z pliku: " + file + " zakończone");
		this.sha1Hash = sha1Hash;
	}

	/**
	 * Delegates by path, so both constructors do the same hashing.
	 */
	public FileToEncrypt(File f) throws FileNotFoundException,
									IOException, PKIException, NoSuchAlgorithmException {
		this(f.getPath());
	}
	
	public List<X509Certificate> getRecipientsCertificates() {
		return recipientsCertificates;
	}

	public void setRecipientsCertificates(
			List<X509Certificate> recipientsCertificates) {
		this.recipientsCertificates = recipientsCertificates;
	}

	/**
	 * Returns the stored array itself, so a caller that modifies it changes this object's hash.
	 */
	public byte[] getSha1Hash() {
		return sha1Hash;
	}

	public void setSha1Hash(byte[] sha1Hash) {
		this.sha1Hash = sha1Hash;
	}

	public File getEnvelopeFile() {
		return envelopeFile;
	}

	public void setEnvelopeFile(File envelopeFile) {
		this.envelopeFile = envelopeFile;
	}

	public File getCryptogramFile() {
		return cryptogramFile;
	}

	public void setCryptogramFile(File cryptogramFile) {
		this.cryptogramFile = cryptogramFile;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public void setEnvelopeFormat(EnvelopeUtils.EnvelopeFormat cryptogramDataFormat) {
		this.cipherDataFormat = cryptogramDataFormat;
	}

	public EnvelopeUtils.EnvelopeFormat getEnvelopeFormat() {
		return cipherDataFormat;
	}

	public void setEnvelopeType(EnvelopeUtils.EnvelopeType cipherType) {
		this.cipherType = cipherType;
	}

	public EnvelopeUtils.EnvelopeType getEnvelopeType() {
		return cipherType;
	}

	public void setSignatureInfos(List<SignatureInfo> signatureInfo) {
		this.signatureInfo = signatureInfo;
	}

	public List<SignatureInfo> getSignatureInfos() {
		return signatureInfo;
	}

	public void setSignatureFile(File signatureFile) {
		this.signatureFile = signatureFile;
	}

	public File getSignatureFile() {
		return signatureFile;
	}

}
