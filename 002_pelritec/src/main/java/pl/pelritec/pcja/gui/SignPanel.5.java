package pl.pelritec.pcja.gui;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.exceptions.NoKeyFoundException;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.gui.components.SigningStatsDialog;
import pl.pelritec.pcja.util.CertificateEntryAndPrivateKey;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToSign;
import pl.pelritec.swing.table.SignTableModel;

public class SignPanel extends JXPanel implements Saveable, TimingTarget
{

	private static final Logger log = LogManager.getLogger(SignPanel.class);
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	private final Dialogs dlgs;

	private Configuration conf;
	private Crypto crypto;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

	/* pamietanie certyfikatu i klucza */
	private CertificateEntry certEntry = null;
	private PrivateKey privateKey = null;
	/** Certyfikat CLIDE */
	private CertificateEntry clideCertEntry = null;
	/** Klucz prywatny CLIDE */
	private PrivateKey clidePrivateKey = null;
	/** Powod podpisu podany przez uzytkownika */
	private String signReason = null;

	/* akcje wybrane globalnie dla wszystkich plikow */
	private Overridable.Action globalAction = Overridable.Action.DO_NOTHING;
	private Overridable.Action copySignedFileGlobalAction = Overridable.Action.DO_NOTHING;

	/* czy uzywac jednej wizualizacji dla wszystkich podpisow */
	private int useOneVisualizationForAllSignatures = 2;

	private void signFiles(final List<File> files)
	{
		
		if (CollectionUtils.isEmpty(files))
		{
			dlgs.showErrorDialog(bundle.getString("SignPanel.signFiles.noFileToSign"));
			return;
		}
		
		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("SignPanel.signFiles.signing..."));

		// Reset the per-run choices and the remembered certificate and key, so that answers from
		// an earlier run do not carry over into this one.
		globalAction = Overridable.Action.DO_NOTHING;
		copySignedFileGlobalAction = Overridable.Action.DO_NOTHING;
		useOneVisualizationForAllSignatures = 2;
		certEntry = null;
		privateKey = null;
		
		SwingWorker<StatsResult, Object> worker = new SwingWorker<StatsResult, Object>()
		{

			// Shared by doInBackground and done(). The counters filled in by sign() feed both the
			// failed count and the statistics dialog.
			StatsResult sr = new StatsResult();
			// Set only once the signing loop is about to start. done() uses it to decide between
			// just closing the progress dialog and showing the statistics.
			boolean signingStarted = false;

			@Override
			protected StatsResult doInBackground() throws Exception
			{
				
				// The worker is started before startProgress shows the dialog, so background work
				// waits here until the progress dialog is visible. Dialogs opened below then
				// appear over it.
				while (!progress.isVisible())
				{
					Thread.yield();
				}
				
				if (Config.isAskForSignReasonEnabled() && conf.isAskForSignReason())
				{
					signReason = askForSignReason();
				}
				else
				{
					signReason = null;
				}

				progress.setStaticMessage(bundle.getString("SignPanel.searchingCertificates"));
								
				try
				{
					crypto = new Crypto(conf.isPkcs11Enabled(), conf.isMsCryptoApiEnabled());					
					
					certEntry = selectCertificate();
					// Pobranie sciezki certyfikacji wybranego certyfikatu
					UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certEntry.getCertificate());

				}
				catch (OperationCancelled oc)
				{
					log.debug("Operacja anulowana", oc);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showOperationCanceledDialog();
					crypto.destroy();
					return null;
				}
				catch (Throwable ex)
				{
					log.error("Bład podczas wybierania certyfikatu", ex);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showErrorDialog(ex);
					crypto.destroy();
					return null;
				}
				
				try
				{
					if(!validateSigningCertificateBeforeSigning(certEntry))
					{
						crypto.destroy();
						return null;
					}
				}
				catch(OperationCancelled oc)
				{
					log.debug("Operacja anulowana", oc);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showOperationCanceledDialog();
					crypto.destroy();
					return null;
				}
				catch(Throwable ex)
				{
					log.error("Błąd podczas walidacji certyfikatu przed podpisem", ex);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showErrorDialog(ex);
					crypto.destroy();
					return null;
				}

				progress.setStaticMessage(bundle.getString("SignPanel.signFiles.makingSign"));

				/* POBRANIE CERTYFIKATU ORAZ KLUCZA CLIDE DLA PODPISU ZE ZNACZNIKIEM CZASU */
				boolean signatureWithTimestamp = conf.getSignSelectedVerifyType() != SignatureUtils.VerifyType.BES;
				// The CLIDE certificate and key are fetched only when the verify type is not BES
				// and a timestamp request is configured. A null result ends the run without an
				// error dialog.
				if (signatureWithTimestamp && conf.getSignTimestampRequest())
				{
					try
					{
						CertificateEntryAndPrivateKey clideCertificateAndKey = PkiUtils.getClideCertificateAndKey(progress,
							crypto,
							conf);
						if (clideCertificateAndKey == null)
						{
							crypto.destroy();
							return null;
						}

						clideCertEntry = clideCertificateAndKey.getCertificateEntry();
						clidePrivateKey = clideCertificateAndKey.getPrivateKey();

					}
					catch (Throwable e)
					{
						log.error("Bład podczas inicjowania pobierania certyfikatu i klucza CLIDE", e);
						progress.finalStep(bundle.getString("Kończenie operacji"));
						dlgs.showErrorDialog(e);
						crypto.destroy();
						return null;
					}
				}

				/*
				 * INICJALIZACJA ZMIENNYCH KRYPTOGRAFICZNYCH
				 */
				try
				{
					// Every exit path before the signing loop calls crypto.destroy() before
					// returning null. A null result leaves signingStarted false, so done() shows
					// no statistics.
					initializeCrypto();
				}
				catch (Throwable t)
				{
					log.error("Bład podczas inicjowania ustawień bibliotek kryptograficznych", t);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showErrorDialog(t);
					crypto.destroy();
					return null;
				}

				progress.setWorker(this);
				progress.prepare(0, files.size(), false, true);
				signingStarted = true;
				
				SignatureUtils.SignType signatureType = conf.getSigContentType();

				// All these catches sit outside the loop, so an exception from one file ends the
				// whole run. Files not reached are then shown as skipped by done().
				try
				{
					/*
					 * PODPISYWANIE plikow z listy
					 */
					for (File file : files)
					{

						if (isCancelRequested())
						{
							log.debug("Operacja anulowana");
							break;
						}

						// Every entry is assumed to be a FileToSign. Any other File would throw a
						// ClassCastException here, which the Throwable catch turns into the end of
						// the run.
						FileToSign fileToSign = (FileToSign) file;

						progress.nextStep(fileToSign.getPath());

						// The division is done on longs before widening, so the fraction is
						// dropped. A 3 GB file gives 3145728 KB, which is above 2000000 and
						// selects the long-sign message.
						double sizeOfFile = file.length() / 1024;

						try
						{
							fileToSign.setProcessing(true);
							if (sizeOfFile > 2000000)
								progress.setStaticMessage(bundle.getString("SignPanel.signFiles.makingLongSign"));
							else
								progress.setStaticMessage(bundle.getString("SignPanel.signFiles.makingSign"));

							/* podpisanie PLIKU */
							sign(fileToSign, sr);

							/*
							 * policz jeszcze raz hash dla obiektu
							 * FileToSign
							 */
							fileToSign.recalculateHash();

							/* ewentualne zapisanie pliku */
							copySignAndDocumentFile(fileToSign);

						}
						finally
						{
							// Runs even when signing throws, so the row never stays marked as
							// processing.
							fileToSign.setProcessing(false);
							filesTable.updateUI();
						}
						/*
						 * Przerwa miedzy podpisami dla kart COPE SZAFIR
						 */
						if (files.size() > 1 && certEntry.getCertificate().getIssuerX500Principal().getName().contains("COPE SZAFIR"))
						{
							// A 2 second pause between files, only in multi-file runs whose
							// certificate issuer name contains the text checked above.
							Thread.sleep(2000);
						}
					}
				}
				/*
				 * Wyjatek zwracany gdy pin jest nieprawidlowy
				 */
				catch (TokenException ex)
				{
					log.error(
						"Wprowadzono nieprawidłowy kod PIN podczas próby pobrania klucza prywatnego powiązanego z certyfikatem "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(certEntry.getCertificate()),
						ex);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showErrorDialog(ex);
				}
				catch (IAIKPkcs11AuthenticationException ex)
				{
					log.error(
						"Wprowadzono nieprawidłowy kod PIN podczas próby pobrania klucza prywatnego powiązanego z certyfikatem "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(certEntry.getCertificate()),
						ex);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showErrorDialog(ex);
				}
				/*
				 * Wyjatki ze wzgledu na awarie klucza jak na przyklad jego brak
				 */
				catch (UnrecoverableKeyException ex)
				{
					log.error(
						"Wystąpił błąd podczas pobierania klucza prywatnego powiązanego z certyfikatem "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(certEntry.getCertificate()),
						ex);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					String message = bundle.getString("SignPanel.signFiles.errorWhileGettingPrivateKeyForSelectedCertificate");
					// With no token info, the message gets an extra hint to check that the card is
					// in the reader.
					if (certEntry.getTokenInfo() != null)
					{
						dlgs.showErrorDialog(message, ex);
					}
					else
					{
						message += SystemUtils.LINE_SEPARATOR
							+ bundle.getString("SignPanel.signFiles.checkIsCardInReader")
							+ SystemUtils.LINE_SEPARATOR;
						dlgs.showErrorDialog(message, ex);
					}
				}
				catch (NoKeyFoundException e)
				{
					log.error("Bład podczas pobierania klucza prywatnego", e);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showErrorDialog(e.getMessage());
				}
				/* operacja anulowana przez uzytkownika */
				catch (OperationCancelled ex)
				{
					log.debug("Operacja anulowana", ex);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showOperationCanceledDialog();
				}
				catch (OutOfMemoryError e)
				{
					log.error(bundle.getString("VerifyPanel.addFiles.lowMemory"), e);
					// For the IMPLICIT signature type, the low-memory dialog suggests changing the
					// type. For other types it shows the error itself.
					if (signatureType.toString().equals("IMPLICIT"))
						dlgs.showErrorDialog(bundle.getString("VerifyPanel.addFiles.lowMemoryChangeType"));
					else
						dlgs.showErrorDialog(e);
				}
				catch (Throwable t)
				{
					log.error("Bład podczas podpisywania pliku", t);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					dlgs.showErrorDialog(t);
				}
				finally
				{
					// The crypto session is released whatever way the loop ends.
					crypto.destroy();
				}

				/* okreslenie ilu plikom się nie udało */
				sr.setFailed(sr.getTotal() - sr.getSuccess() - sr.getSkipped());

				if (log.isDebugEnabled())
				{
					log.debug("Podpisano pliki:");
					SignTableModel model = (SignTableModel) filesTable.getModel();
					List<File> list = model.getAllFiles();

					for (File f : list)
					{
						FileToSign fToSign = (FileToSign) f;
						if (fToSign.getSignatureFile() != null)
							log.debug("Nazwa: " + fToSign.getPath() + ", plik podpisu: " + fToSign.getSignatureFile().getPath() + ", status: "
								+ fToSign.getStatus());
					}
				}

				progress.finalStep(bundle.getString("Kończenie operacji"));
				fillFileInfos();
				return sr;

			}

			protected void done()
			{
				try
				{
					if (!signingStarted)
					{
						progress.stopProgress();
						return;
					}

					PkiUtils.flushPinCache(privateKey);

					fillFileInfos();
					fillFilesStatusInfo();
					filesTable.updateUI();

					SigningStatsDialog dlg = new SigningStatsDialog(dlgs.getGlobalParent(), true);
					JFCUtils.centerOnParent(dlgs.getGlobalParent(), dlg);
					progress.stopProgress();
					// Files that never reached the counters are added to skipped. For example, 10
					// files with total 4 and skipped 1 show as 7 skipped.
					dlg.show(files.size(), sr.getSuccess(), sr.getFailed(), sr.getSkipped() + (files.size() - sr.getTotal()));
				}
				catch (Exception e)
				{
					log.error("Bład podczas kończenia procesu podpisywania", e);
				}
			}

			private void checkCertificateIfSha1AfterSpecificDate(CertificateEntry certEntry) throws OperationCancelled,
				ParseException
			{

				Date today = Calendar.getInstance().getTime();
				if (certEntry.isCertificateQualified()
					&& certEntry.getCertificate().getSigAlgName().startsWith("SHA1")
					&& today.after(dateFormat.parse("2018-07-01")))
				{
					JOptionPane.showMessageDialog(null, "Brak mozliwosci wykonania podpisu tym certyfikatem", null,
						JOptionPane.INFORMATION_MESSAGE);
					throw new OperationCancelled("Brak mozliwosci wykonania podpisu tym certyfikatem");
				}
			}

		};
		worker.execute();
		progress.startProgress(bundle.getString("SignPanel.signFiles.makingSign"));
	}

	private void fillFilesStatusInfo()
	{
		int signed = 0;
		int faild = 0;
		int toSign = 0;

		List<File> list = ((FileTableModel) filesTable.getModel()).getAllFiles();

		for (File f : list)
		{
			FileToSign fToSign = (FileToSign) f;
			// Only signed files are split into good and failed. Unsigned files count toward
			// neither button, only toward the full list size.
			if (fToSign.isSigned() && fToSign.isOk())
			{
				signed++;
			}
			else if (fToSign.isSigned() && !fToSign.isOk())
			{
				faild++;
			}
			else if (!fToSign.isSigned())
			{
				toSign++;
			}
		}

		setFileListAll(list.size());
		setSignedAll(signed);
		setFailedAll(faild);

		fillFilesStatusInfoForAll();
	}

	private void fillFilesStatusInfoForAll()
	{
		toggleButtonFilterList.setText(bundle.getString("SignPanel.toggleButtonFilterList.text") + " (" + getFileListAll() + ")");
		toggleButtonFilterList1.setText(bundle.getString("SignPanel.toggleButtonFilterList1.text") + " (" + getSignedAll() + ")");
		toggleButtonFilterList2.setText(bundle.getString("SignPanel.toggleButtonFilterList2.text") + " (" + getFailedAll() + ")");

	}

	private JXTable filesTable;
	private JToggleButton toggleButtonFilterList;
	private JToggleButton toggleButtonFilterList1;
	private JToggleButton toggleButtonFilterList2;

	private void signFileActionPerformed(ActionEvent evt)
	{
		SmartSign.runTask(new Task()
		{

			@Override
			public void run()
			{
				// Runs through SmartSign.runTask rather than on the calling thread. signFiles
				// shows an error and returns when the list is empty.
				signFiles(TableUtils.getFilesToProcess(filesTable));
			}
		});
	}

	private void signSelectedActionPerformed(ActionEvent evt)
	{
		SmartSign.runTask(new Task()
		{

			@Override
			public void run()
			{
				// Selected rows are view indexes. They must be mapped to model indexes, or a
				// sorted or filtered table would sign the wrong files.
				int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable, filesTable.getSelectedRows());
				SignTableModel tm = (SignTableModel) filesTable.getModel();
				log.debug("Zaznaczone wiersze: " + selectedRows.length);
				List<File> files = tm.getFiles(selectedRows);
				signFiles(files);
			}
		});
	}

}
