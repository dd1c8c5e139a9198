package pl.pelritec.pcja.gui;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.util.FileUtils;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.table.FileToSign;
import pl.pelritec.swing.table.SignTableModel;

public class SignPanel extends JXPanel implements Saveable, TimingTarget {
	private static final Logger log = LogManager.getLogger(SignPanel.class);
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	private final Dialogs dlgs;
	
	private Configuration conf;
	private JTextField algorithmTypeLabel;
	private JTextField fileSignatureDirectoryTextField;
	private JXTable filesTable;
	private JTextField signatureFormatLabel;
	private JCheckBox useDefaultCertificateCheckBox;

	private void filterTableByNotSignedFilesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_filterTableByNotSignedFilesActionPerformed
		SmartSign.runTask(new Task() {
			public void run() {
				SignTableModel tm = (SignTableModel) filesTable.getModel();
				tm.selectNotSignedFilesList();
				tm.setAllFilesButtonClicked(false);
				filesTable.updateUI();
				fillFileInfos();
				fillFilesStatusInfoForAll();
				requestFocusOnFilesTable();
				tm.setActiveTabList(SignTableModel.ActiveTabList.NOT_SIGNED);

			}
		});
	}//GEN-LAST:event_filterTableByNotSignedFilesActionPerformed

	private void allFilesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_allFilesActionPerformed
		SmartSign.runTask(new Task() {
			public void run() {
				SignTableModel tm = (SignTableModel) filesTable.getModel();
				tm.selectAllFilesList();
				tm.setAllFilesButtonClicked(true);
				filesTable.updateUI();
				fillFileInfos();
				fillFilesStatusInfo();
				requestFocusOnFilesTable();
		        tm.setActiveTabList(SignTableModel.ActiveTabList.ALL);

			}
		});
	}//GEN-LAST:event_allFilesActionPerformed

	private void toggleButtonFilterListMouseExited(MouseEvent evt) {//GEN-FIRST:event_toggleButtonFilterListMouseExited
	}//GEN-LAST:event_toggleButtonFilterListMouseExited

	private void toggleButtonFilterListFocusGained(FocusEvent evt) {//GEN-FIRST:event_toggleButtonFilterListFocusGained
	}//GEN-LAST:event_toggleButtonFilterListFocusGained

	private void toggleButtonFilterListFocusLost(FocusEvent evt) {//GEN-FIRST:event_toggleButtonFilterListFocusLost
	}//GEN-LAST:event_toggleButtonFilterListFocusLost

	private void toggleButtonFilterListKeyReleased(KeyEvent evt) {//GEN-FIRST:event_toggleButtonFilterListKeyReleased
	}//GEN-LAST:event_toggleButtonFilterListKeyReleased

	private void toggleButtonFilterList1MouseExited(MouseEvent evt) {//GEN-FIRST:event_toggleButtonFilterList1MouseExited
	}//GEN-LAST:event_toggleButtonFilterList1MouseExited

	private void toggleButtonFilterList1FocusGained(FocusEvent evt) {//GEN-FIRST:event_toggleButtonFilterList1FocusGained
	}//GEN-LAST:event_toggleButtonFilterList1FocusGained

	private void toggleButtonFilterList1FocusLost(FocusEvent evt) {//GEN-FIRST:event_toggleButtonFilterList1FocusLost
	}//GEN-LAST:event_toggleButtonFilterList1FocusLost

	private void toggleButtonFilterList1KeyReleased(KeyEvent evt) {//GEN-FIRST:event_toggleButtonFilterList1KeyReleased
	}//GEN-LAST:event_toggleButtonFilterList1KeyReleased

	private void toggleButtonFilterList2MouseExited(MouseEvent evt) {//GEN-FIRST:event_toggleButtonFilterList2MouseExited
		super.repaint();
	}//GEN-LAST:event_toggleButtonFilterList2MouseExited

	private void toggleButtonFilterList2FocusGained(FocusEvent evt) {//GEN-FIRST:event_toggleButtonFilterList2FocusGained
	}//GEN-LAST:event_toggleButtonFilterList2FocusGained

	private void toggleButtonFilterList2FocusLost(FocusEvent evt) {//GEN-FIRST:event_toggleButtonFilterList2FocusLost
	}//GEN-LAST:event_toggleButtonFilterList2FocusLost

	private void toggleButtonFilterList2KeyReleased(KeyEvent evt) {//GEN-FIRST:event_toggleButtonFilterList2KeyReleased
		super.repaint();
	}//GEN-LAST:event_toggleButtonFilterList2KeyReleased

	private void toggleButtonFilterListMouseEntered(MouseEvent evt) {//GEN-FIRST:event_toggleButtonFilterListMouseEntered
		super.repaint();
	}//GEN-LAST:event_toggleButtonFilterListMouseEntered

	private void toggleButtonFilterListStateChanged(ChangeEvent evt) {//GEN-FIRST:event_toggleButtonFilterListStateChanged

	}//GEN-LAST:event_toggleButtonFilterListStateChanged

	private void toggleButtonFilterList1MouseEntered(MouseEvent evt) {//GEN-FIRST:event_toggleButtonFilterList1MouseEntered
	}//GEN-LAST:event_toggleButtonFilterList1MouseEntered

	private void toggleButtonFilterList1StateChanged(ChangeEvent evt) {//GEN-FIRST:event_toggleButtonFilterList1StateChanged
	}//GEN-LAST:event_toggleButtonFilterList1StateChanged

	private void toggleButtonFilterList2StateChanged(ChangeEvent evt) {//GEN-FIRST:event_toggleButtonFilterList2StateChanged
	}//GEN-LAST:event_toggleButtonFilterList2StateChanged

	private void toggleButtonFilterList2MouseEntered(MouseEvent evt) {//GEN-FIRST:event_toggleButtonFilterList2MouseEntered
	}//GEN-LAST:event_toggleButtonFilterList2MouseEntered


	public void saveSettings() {
		log.debug("Zapisywanie ustawień podpisu");
	}

	/**
	 * Ładuje ustawienia z obiektu {@link Configuration} oraz aktualizuje
	 * informację o ustawieniach przy zaznaczonym pliku (o ile takie ustawienia 
	 * istniały)
	 */
	public void loadSettings() {
		log.debug("Ładowanie ustawień podpisu");
		FileToSign file = getSelectedFileToSign();
		updateSettingsInfo(file);
	}
	
	
	/**
	 * Aktualizuje informację o ustawieniach dla pliku z parametru
	 * @param fileToSign plik z informacją o sposobie podpisywania
	 */
	protected void updateSettingsInfo(FileToSign fileToSign) {
		SignatureUtils.SignFormat signatureFormat = null;
		SignatureUtils.SignType signatureType = null;
		// Precedence is the format already stored on the file, then PDF implicit for a PDF file
		// when PDF signing is allowed, then the configuration. The stored signature type is read
		// only together with a stored format.
		if (fileToSign != null) {
			if (fileToSign.getSignatureFormat() != null) {
				signatureFormat = fileToSign.getSignatureFormat();
				signatureType = fileToSign.getSignatureType();
			}
			else if (conf.isPdfSignAllowed() && fileToSign.isPdf()){
				signatureFormat = SignatureUtils.SignFormat.PDF;
				signatureType = SignatureUtils.SignType.IMPLICIT;
			}
		}
		
		// conf.getSelectedSigType() and conf.getSigContentType() must not return null here. Both
		// are dereferenced by toString, and the format also by the switch below.
		if (signatureFormat == null) {
			signatureFormat = conf.getSelectedSigType();
			signatureType = conf.getSigContentType();
			log.debug("W konfiguracji wybrano podpis " + signatureFormat.toString() + " - " + signatureType.toString());
		}

		String signatureFormatDescription = "";

		switch (signatureFormat) {
		case ETSI:
			signatureFormatDescription = bundle.getString("SignPanel.loadSettings.etsi");
			break;
		case XADES:
			signatureFormatDescription = bundle.getString("SignPanel.loadSettings.xades");
			break;
		case PDF:
			signatureFormatDescription = bundle.getString("SignPanel.loadSettings.pdf");
			break;
		}

		// dla PAdES poziom XL opisywany jest jako LTV
		signatureFormatDescription = signatureFormatDescription + " " + ((signatureFormatDescription.equalsIgnoreCase("PAdES/PDF"))
				? ((conf.getSignSelectedVerifyType().toString().equalsIgnoreCase("XL"))
						? "LTV"
						: conf.getSignSelectedVerifyType().toString())
				: conf.getSignSelectedVerifyType().toString());
		// PDF is always signed implicitly, so no packaging part is appended. XAdES at level T with
		// DETACHED gives "<xades text> T - <explicit text>".
		if (signatureFormat != SignatureUtils.SignFormat.PDF) {
			signatureFormatDescription += " - ";
			switch (signatureType) {
			case DETACHED:
			case EXPLICIT:
				signatureFormatDescription += bundle.getString("SignPanel.loadSettings.explicit");
				break;
			case ENVELOPED:
			case ENVELOPING:
			case IMPLICIT:
				signatureFormatDescription += bundle.getString("SignPanel.loadSettings.implicit");
				break;
			}
		}
		signatureFormatLabel.setText(signatureFormatDescription);

		algorithmTypeLabel.setText(conf.getSignatureAlgorithmType().getName());

		
		if (conf.getSaveSignatureToSpecifiedLocation())
			fileSignatureDirectoryTextField.setText(conf.getSaveSignatureLocation());
		else {
			fileSignatureDirectoryTextField.setText(bundle.getString("SignPanel.loadSettings.signedFileDirectory"));
			// The default text starts from its first character when it is wider than the field.
			fileSignatureDirectoryTextField.setCaretPosition(0);
		}
		
		// A failure while reading the default certificate is only logged, and the checkbox keeps
		// its previous state.
		try {
			useDefaultCertificateCheckBox.setSelected(conf.isUseDefaultSignCertificate() && (conf.getDefaultSignCertificate() != null));
		} catch (Throwable ex) {
			log.warn("Błąd podczas wczytywania domyślnego certyfikatu", ex);
		}
	}

	/**
     * Dodaje pliki podanej tablicy do listy plików
     * @param files tablica plików do dodania
     */
	public void addFiles(final File... files) {
		log.debug("Dodaje " + files.length + " plików");
		final SignTableModel tm = (SignTableModel) filesTable.getModel();

		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("SignPanel.addFiles.title"));

		final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
			protected Object doInBackground() throws Exception {
				// The worker waits until the dialog is visible before it calls nextStep or
				// startProgress. This lets execute() run before setWorker and startProgress below.
				while (!progress.isVisible()) {
					Thread.yield();
				}

				for (File file : files) {
					// Cancellation is checked only between files, so a file already being appended
					// is finished.
					if (isCancelRequested()) {
						break;
					}

					// The size is in whole KiB because of long division. For a 3 GiB file,
					// 3221225472 / 1024 = 3145728, which is above 2000000 (about 2 GB), so the
					// big-file message is shown.
					double sizeOfFile = file.length() / 1024;

					try {
						progress.nextStep(file.getPath());
						log.info("Dodawanie pliku: " + file.getPath()); 
						if (sizeOfFile > 2000000) {
							progress.startProgress(bundle.getString("SignPanel.addFiles.addingBigFile"));
						} else {
							progress.startProgress(bundle.getString("SignPanel.addFiles.addingFile:"));
						}

						// Each file is appended on its own. On a failure, the files appended
						// before it stay in the table and the rest are skipped by the break.
						List<File> fileList = Collections.<File> checkedList(new ArrayList<File>(), File.class);
						fileList.add(file);
						tm.append(fileList);
					} catch (Throwable e) {
						log.error("Błąd podczas dodawania pliku do podpisania", e);
						dlgs.showErrorDialog(
								bundle.getString("SignPanel.addFiles.errorWhileAddingFiles"), e);
						break;
					}
				}

				return null;
			};

			protected void done() {
				progress.stopProgress();
				fillFilesStatusInfo();
   	            // The first row is selected only when nothing is selected, so an existing
   	            // selection survives adding more files.
   	            if(filesTable.getRowCount()>0 && filesTable.getSelectedRowCount() == 0){
   	            	filesTable.setRowSelectionInterval(0, 0);
   	            }
			};
		};
		
		worker.execute();
		progress.setWorker(worker);
		progress.startProgress(bundle.getString("SignPanel.addFiles.addingFile:"));
	}
	
	/**
     * Dodaje pliki z podanego katalogu do listy plików do podpisania
     * @param dir katalog
     * @param searchSubdirectories czy przeszukiwać podkatalogi
     * @param filter filtr plików
     */
	public void addDirectory(final File dir, final boolean searchSubdirectories, final FileFilter filter) {
		log.info("Dodawanie plików z katalogu: " + dir);
		final SignTableModel tm = (SignTableModel) filesTable.getModel();

		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("SignPanel.addDirectory.title"));

		final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
			protected Object doInBackground() throws Exception {
				while (!progress.isVisible()) {
					Thread.yield();
				}

				Iterator<File> fileIterator = FileUtils.getFileIterator(dir, filter,
                        searchSubdirectories);
				while (fileIterator.hasNext()) {
					if (isCancelRequested()) {
						break;
					}

					try {
						// next() is inside the try, so an exception raised while walking the
						// directory ends the loop like a failed append.
						File file = fileIterator.next();
						double sizeOfFile = file.length() / 1024;

						// The filter is checked again here and may be null. A null filter accepts
						// every file the iterator returns.
						if (filter != null && !filter.accept(file)) {
							log.debug("Plik: " + file.getPath() + " nie spełnia warunków filtrowania");
							continue;
						}

						progress.nextStep(file.getPath());
						log.debug("Dodawanie pliku: " + file.getPath());
						if (sizeOfFile > 2000000) {
							progress.startProgress(bundle.getString("SignPanel.addDirectory.addingBigFile"));
						} else {
							progress.startProgress(bundle.getString("SignPanel.addDirectory.addingFile:"));
						}
						List<File> fileList = Collections.<File> checkedList(new ArrayList<File>(), File.class);
						fileList.add(file);
						tm.append(fileList);
					} catch (Throwable e) {
						log.error("Błąd podczas dodawania pliku do podpisania", e);
						dlgs.showErrorDialog(bundle.getString("SignPanel.addFileToSignErrorMessage"), e);
						break;
					}
				}

				return null;
			};

			protected void done() {
				progress.stopProgress();
				fillFilesStatusInfo();
   	            if(filesTable.getRowCount()>0 && filesTable.getSelectedRowCount() == 0){
   	            	filesTable.setRowSelectionInterval(0, 0);
   	            }
			};
		};
		
		worker.execute();
		progress.setWorker(worker);
		progress.startProgress(bundle.getString("SignPanel.addDirectory.addingFile:"));
	}

	
	public void timingEvent(float fraction) {
		// The animation fraction, 0 to 1, is used directly as the panel's alpha.
		setAlpha(fraction);
	}

	public void begin() {
	}

	public void end() {
	}

	public void repeat() {
	}

	public void setVisible(boolean b) {
		super.setVisible(b);
		// Settings are reloaded every time the panel is shown, so configuration changes made
		// elsewhere appear in the labels.
		if(b) loadSettings();
	}

	private CertificateEntry certEntry = null;
	private PrivateKey privateKey = null;
	private boolean certQualified;
	private CertificateEntry clideCertEntry = null;
	private PrivateKey clidePrivateKey = null;
	private String signReason = null;
	UniETSI etsi = null;
	UniXAdES xades = null;
	UniPDF pdf = null;

	public boolean isCertQualified() {
		return certQualified;
	}

	public void setCertQualified(boolean certQualified) {
		this.certQualified = certQualified;
	}
	
	/**
	 * An explicitly set signature file always wins. Otherwise PDF signatures and enveloped XAdES
	 * are embedded in the signed file, so the source path is returned. The other XAdES types and
	 * every non-PDF, non-XAdES format get a separate file named after the source plus the first
	 * known extension of their format.
	 */
	private String generateSignatureFileName(FileToSign file, SignatureUtils.SignFormat signFormat, SignatureUtils.SignType sigContentType) {
		File signatureFile = file.getSignatureFile();
		if (signatureFile == null) {
			if (signFormat.isPdf()) {
				return file.getAbsolutePath();
			} else if (signFormat.isXades()) {
				// stripStart drops leading dots, so an extension listed with or without its dot
				// still yields exactly one dot, as in name.ext.
				if (sigContentType.equals(SignatureUtils.SignType.ENVELOPED))
					return file.getAbsolutePath();
				else return file.getPath() + "." + StringUtils.stripStart(SignatureUtils.XADES_SIG_EXTS[0], ".");
			}
			else return file.getPath() + "." + StringUtils.stripStart(SignatureUtils.ETSI_SIG_EXTS[0], ".");
		} else return signatureFile.getAbsolutePath();
	}

	/**
	 * @return informacja czy podpis z znacznikiem czasu czy bez
	 * @throws OperationCancelled 
	 */
	private boolean isSignatureWithTimestamp() throws OperationCancelled {

		// BES never carries a timestamp, so only the higher levels are examined and BES always
		// returns false.
		if (conf.getSignSelectedVerifyType() != SignatureUtils.VerifyType.BES) {
			boolean online = TSAAddressRegistry.isFreeFomainServerOnline();
			// Every level other than T always gets a timestamp. T gets one unless the configured
			// TSA address is the free domain and that server is offline; only that case reaches
			// the question below.
			if ((conf.getSignSelectedVerifyType() != SignatureUtils.VerifyType.T)
					|| !(conf.getTimestampTsaAddress().toString().equalsIgnoreCase(TSAAddressRegistry.getFreeDomain())
							&& !online)) {
				return true;
			}
			// Yes continues the signing without a timestamp, and No aborts the whole operation
			// with OperationCancelled.
			int ans = JOptionPane.showConfirmDialog(this, bundle.getString("SignPanel.isSignatureWithTimestamp.messageDialog"),
					bundle.getString("SignPanel.isSignatureWithTimestamp.messageDialogTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (ans == JOptionPane.YES_OPTION) {
				return false;
			}
			else if (ans == JOptionPane.NO_OPTION) {
				throw new OperationCancelled();
			}
		}
		return false;

	}
}
