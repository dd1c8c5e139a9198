package pl.pelritec.pcja.gui;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.dialogs.SignedDataReferenceSelectionDialog;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.pdf.PDFUtil;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.internet.URIUtils;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.system.MailSender;
import pl.pelritec.swing.table.FileToSign;
import pl.pelritec.swing.table.SignTableModel;
import pl.pelritec.util.SwingUtilities;

/**
 * Panel holding the table of files to sign and the signature tree. Its button actions run as tasks
 * through SmartSign.runTask.
 */
public class SignPanel extends JXPanel implements Saveable, TimingTarget {

    private static final Logger log = LogManager.getLogger(SignPanel.class);
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private final Dialogs dlgs;
    private Configuration conf;

    private JButton deleteFileButton;
    private JXTable filesTable;
    private SignatureTree signatureTree;
    private JCheckBox useDefaultCertificateCheckBox;

    private void previewFileToSign(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                final FileToSign fileToSign = getSelectedFileToSign();
                if (fileToSign == null) {
                    log.warn("Nie zaznaczono pliku do podpisania");
                    return;
                }

                log.info("Otwieranie pliku do podpisania: " + fileToSign.getName());

                if (fileToSign.isChangingSign()) {
                    // Assertions are off unless the JVM enables them, so a null signature file
                    // does not stop execution here.
                    assert (fileToSign.getSignatureFile() != null);

                    List<SignatureInfo> signatures = signatureTree.getSignatures();
                    if (signatures == null || signatures.size() <= 0) {
                        log.warn("Nie zaznaczono podpisu do wyświetlenia");
                        return;
                    }

                    SignatureInfo selectedSignatureInfo = signatures.get(0);

                    try {
                        SignedDataReference selectedDataReference = null;
                        // Only the first signature in the tree is used. With several references
                        // the user picks one in a dialog, whose listener closes it after any
                        // choice. The choice is read after setVisible returns. With no references,
                        // selectedDataReference stays null and the preview stops.
                        if (selectedSignatureInfo.getSignedDataReferences().size() > 1) {
                            final SignedDataReferenceSelectionDialog dialog = new SignedDataReferenceSelectionDialog(dlgs.getGlobalParent(), true);
                            dialog.setTitle(bundle.getString("SignPane.showDocumentButtonActionPerformed.SignedDataReferenceSelectionDialog.title"));

                            dialog.setSignatureFile(fileToSign.getSignatureFile(), selectedSignatureInfo.getId());

                            dialog.addSignedDataSelectionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    if (dialog.getSelectedSignedDataReferences().size() == 0) {
                                        log.debug("Nie wybrano referencji");
                                    } else {
                                        log.debug("Wybrano referencje " + ((SignedDataReference) dialog.getSelectedSignedDataReferences().get(0)).getId());
                                    }
                                    SwingUtilities.fireWindowClosingEvent(dialog);
                                }
                            });

                            dialog.setLocationRelativeTo(dialog.getParent());
                            dialog.setVisible(true);
                            if (dialog.getSelectedSignedDataReferences() != null && dialog.getSelectedSignedDataReferences().size() > 0) {
                                selectedDataReference = (SignedDataReference) dialog.getSelectedSignedDataReferences().get(0);
                            }
                        } else if (selectedSignatureInfo.getSignedDataReferences().size() == 1) {
                            selectedDataReference = (SignedDataReference) selectedSignatureInfo.getSignedDataReferences().get(0);
                        }

                        if (selectedDataReference == null) {
                            log.warn("Nie wybrano danych do wyświetlenia");
                            return;
                        }

                        switch (fileToSign.getSignatureFormat()) {
                            case ETSI:
                                throw new UnsupportedOperationException(bundle.getString("SignPane.previewFileToSign.unsupportedMultiSignEtsiDocumentsView"));
                            case XADES:
                            case PDF:

                                File fileToOpen = null;
                                try {
                                    String referenceURI = selectedDataReference.getURI().toString();
                                    // A reference starting with "#" points at content held inside
                                    // the signature file. That content is exported into the temp
                                    // directory under its content file name, or under the URI text
                                    // itself when the name is blank. The name still has to pass
                                    // resolveInDirectory.
                                    if (referenceURI.startsWith("#")) {
                                        File tmpDir = SystemUtils.getJavaIoTmpDir();
                                        String tmpFilename = selectedDataReference.getContentFileName();
                                        if (StringUtils.isBlank(tmpFilename)) {
                                            tmpFilename = selectedDataReference.getURI().toString();
                                        }
                                        fileToOpen = resolveInDirectory(tmpDir, tmpFilename);
                                        SignatureUtils.exportSignatureContent(fileToSign.getSignatureFile(), fileToOpen, selectedDataReference.getId(), true);
                                    } else if (referenceURI.equals("")) {
                                        fileToOpen = fileToSign.getSignatureFile();
                                    } else {
                                        // Any other URI is resolved against the signed file's
                                        // directory, and its content is copied into the temp
                                        // directory. Both streams are closed in finally even when
                                        // the copy fails, and closeQuietly tolerates the null left
                                        // by a failed open.
                                        URL url = resolveSafeReferenceURL(fileToSign.getParentFile(), referenceURI);

                                        File tmpDir = SystemUtils.getJavaIoTmpDir();
                                        String tmpFilename = URIUtils.getFileName(url.toURI());
                                        fileToOpen = resolveInDirectory(tmpDir, tmpFilename);
                                        FileOutputStream out = null;
                                        InputStream in = null;
                                        try {
                                            in = url.openStream();
                                            out = new FileOutputStream(fileToOpen);
                                            IOUtils.copy(in, out);
                                        } finally {
                                            IOUtils.closeQuietly(in);
                                            IOUtils.closeQuietly(out);
                                        }
                                    }
                                    if (fileToOpen != null) {
                                        showSignedFile(fileToOpen);
                                    }
                                } catch (Throwable e) {
                                    log.error(bundle.getString("SignPane.previewFileToSign.couldNotUnPackDocument"), e);
                                    dlgs.showErrorDialog(bundle.getString("SignPane.previewFileToSign.couldNotUnPackDocument"), e);
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        log.error("Błąd podczas otwierania pliku podpisanego", ex);
                        dlgs.showErrorDialog(ex);
                    }
                } else {
                    showSignedFile(fileToSign);
                }
            }
        });
    }


    /**
     * Resolves a name inside baseDir and rejects any name that escapes it once canonicalised. With
     * base /tmp, "a/../b.pdf" gives /tmp/b.pdf and is accepted, while "../x" gives /x and "."
     * gives /tmp itself, and both throw. Path.startsWith compares whole name elements, so /tmp2/x
     * does not count as inside /tmp.
     */
    private static File resolveInDirectory(File baseDir, String name) throws IOException {
        File base = baseDir.getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Nieprawidłowa nazwa pliku: " + name);
        }
        return target;
    }

    /**
     * Metoda umozliwia odczyt i wyswietlenie pliku,
     * ale uniemoliwia jego zapis aby uzytkownik nie mogl zmienic tresci pliku z podpisem.
     *
     * @param file plik wskazujacy na zawartosc z podpisem
     */
    private void showSignedFile(File file) {
        // The write flag is cleared only while the preview runs, and the old value is put back in
        // finally only if clearing it succeeded. If clearing fails, the user is warned that the
        // file stays writable, and the preview still goes ahead.
        boolean canWrite = file.canWrite();
        boolean changed = file.setWritable(false);
        try {
            if (!changed) {
                JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(),
                        bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewWarn"),
                        bundle.getString("Ostrzeżenie"), JOptionPane.WARNING_MESSAGE);
            }
            int opt = JOptionPane.showConfirmDialog(this, bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewInfo"),
                    bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.information"), JOptionPane.OK_CANCEL_OPTION);

            if (opt == JOptionPane.OK_OPTION) {
                pl.pelritec.commons.lang.SystemUtils.showFile(file, true);
            }
        } catch (Throwable ex) {
            log.error("Błąd podczas otwierania pliku podpisanego", ex);
            dlgs.showErrorDialog(ex);
        } finally {
            if (changed) {
                file.setWritable(canWrite);
            }
        }
    }

    private void showSignatureButtonActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                FileToSign file = getSelectedFileToSign();
                if (file != null) {
                    File signatureFile = file.getSignatureFile();

                    if (signatureFile == null)
                        return;

                    log.info("Pokazywanie szczegółów podpisu z pliku: " + signatureFile.getAbsolutePath());

                    try {
                        if (file.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF)) {

                            // PDF signatures are taken from the tree selection, falling back to
                            // all signatures, and the first one is used. Its bytes are pulled out
                            // of the PDF by signature id, and the stream is closed even if
                            // extraction fails.
                            List<SignatureInfo> signatures = signatureTree.getSelectedSignatures();
                            if (signatures.isEmpty()) {
                                signatures = signatureTree.getSignatures();
                            }

                            if (!signatures.isEmpty()) {
                                SignatureInfo signatureInfo = signatures.get(0);
                                String signatureId = signatureInfo.getId();

                                InputStream pdfStream  = null;
                                try {
                                    pdfStream = openFast(signatureFile);
                                    byte[] signature = PDFUtil.getSignature(pdfStream, signatureId);

                                    dlgs.changeSigTypePades(true);
                                    dlgs.showPreviewSignatureDialog(new ByteArrayInputStream(signature));
                                }finally {
                                    IOUtils.closeQuietly(pdfStream);
                                }
                            }
                        } else {
                            // Other formats pass the signature file path straight to the preview
                            // dialog.
                            dlgs.showPreviewSignatureDialog(signatureFile.getAbsolutePath());
                        }
                    } catch (Exception ex) {
                        log.error("Błąd podczas pokazywania szczegółów podpisu", ex);
                        dlgs.showErrorDialog(ex);
                    }
                }
            }
        });
    }

    private void removeAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                log.info("Usuwanie wszystkich plików z listy");
                // Only the files in the active tab are removed. Nothing happens on an empty table.
                // Per-view counters are refreshed after removal, then the overall statuses.
                if (filesTable.getRowCount() > 0) {

                    SignTableModel tm = (SignTableModel) filesTable.getModel();

                    tm.removeAll(tm.getActiveTabList());

                    fillFilesStatusInfo();
                    filesTable.updateUI();
                    fillFileInfos();

                    setFileListAll(tm.getStatusForAllAfterAction());
                    setSignedAll(tm.getStatusForSignedAfterAction());
                    setFailedAll(tm.getStatusForNotSignedAfterAction());
                    fillFilesStatusInfoForAll();
                    requestFocusOnFilesTable();
                }
            }
        });
    }

    private void sendByEmailActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                // getSelectedRows returns view indexes, which are converted before the model is
                // asked for files.
                int selectedRows[] = TableUtils.convertRowIndexToModel(filesTable, filesTable.getSelectedRows());

                if (selectedRows.length == 0) {
                    return;
                }

                log.info("Wysyłanie zaznaczonych podpisanych dokumentów jako e-mail");

                SignTableModel tm = (SignTableModel) filesTable.getModel();
                List<File> files = tm.getFiles(selectedRows);

                Boolean warn = false;
                Boolean notExistsWarn = false;

                List<String> attachments = new ArrayList<String>();

                for (File file : files) {
                    if (file instanceof FileToSign) {
                        FileToSign fileToSign = (FileToSign) file;

                        // For a signed file the signature file is attached, plus the data file
                        // when the signature type is external. Unsigned entries, and entries that
                        // are not FileToSign, set warn instead.
                        if (fileToSign.isOk()) {
                            if (!fileToSign.exists()) {
                                notExistsWarn = true;
                            } else {
                                attachments.add(fileToSign.getSignatureFile().getAbsolutePath());
                                SignatureUtils.SignType signatureType = fileToSign.getSignatureType();
                                if (signatureType.isExternal()) {
                                    if (!fileToSign.exists()) {
                                        notExistsWarn = true;
                                    } else {
                                        attachments.add(fileToSign.getAbsolutePath());
                                    }
                                }
                            }
                        } else {
                            warn = true;
                        }
                    } else {
                        warn = true;
                    }
                }

                // If nothing could be attached the send stops after a message. Otherwise the user
                // must confirm. Any answer other than YES (0), including closing the dialog,
                // cancels.
                if (warn.equals(true)) {
                    if (attachments.size() == 0) {
                        JOptionPane.showMessageDialog(dlgs.getGlobalParent(),
                                bundle.getString("SignPanel.sendByEmailActionPerformed.noneNotSigned.message"),
                                bundle.getString("SignPanel.sendByEmailActionPerformed.noneNotSigned.title"),
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    } else {
                        int ans = JOptionPane.showConfirmDialog(dlgs.getGlobalParent(),
                                bundle.getString("SignPanel.sendByEmailActionPerformed.someNotSigned.message"),
                                bundle.getString("SignPanel.sendByEmailActionPerformed.someNotSigned.title"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);
                        if (ans != 0) {
                            return;
                        }
                    }
                }

                if (notExistsWarn.equals(true)) {
                    int ans = JOptionPane.showConfirmDialog(dlgs.getGlobalParent(),
                            bundle.getString("SignPanel.sendByEmailActionPerformed.someNotExists.message"),
                            bundle.getString("SignPanel.sendByEmailActionPerformed.someNotExists.title"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.WARNING_MESSAGE);

                    if (ans != 0) {
                        return;
                    }
                }

                // When mailing is not supported nothing is sent and no message is shown.
                MailSender ms = new MailSender();
                if (ms.isSupported()) {
                    ms.mail(attachments.toArray(new String[]{}));
                }
            }
        });
    }

    private void openFileLocalizationActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                try {
                    SignTableModel tm = (SignTableModel) filesTable.getModel();
                    // With exactly one file in the active tab, Explorer opens its folder with that
                    // file selected. Otherwise one Explorer window opens per distinct parent
                    // directory, in first-seen order, and files without a parent are skipped.
                    // Errors are only logged.
                    if (tm.getActiveTabFilesList().size() == 1) {
                        FileToSign fileToSign = getSelectedFileToSign();
                        if (fileToSign != null) {
                            String pathFileToSign = fileToSign.getAbsolutePath();
                            // explorer.exe is started directly, so this only works where that
                            // program can be found.
                            new ProcessBuilder("explorer.exe", "/select,", pathFileToSign).start();
                        }
                    } else {
                        Iterator<FileToSign> itr = tm.getActiveTabFilesList().iterator();
                        Set<String> filesPathSet = new LinkedHashSet<String>();
                        while (itr.hasNext()) {
                            String filePath = itr.next().getParent();
                            if (filePath != null) {
                                filesPathSet.add(filePath);
                            }
                        }
                        Iterator<String> filesPathIterator = filesPathSet.iterator();
                        while (filesPathIterator.hasNext()) {
                            String directoryToOpen = filesPathIterator.next();
                            new ProcessBuilder("explorer.exe", directoryToOpen).start();
                        }
                    }
                } catch (IOException ex) {
                    log.error("Nie udało się otworzyć lokalizacji pliku", ex);
                }
            }
        });
    }

    private void filesTableKeyReleased(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            // End and Home jump to the last and first row. Holding Shift extends the selection
            // from the anchor instead of replacing it.
            case KeyEvent.VK_END:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, true, true);
                } else {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, false, false);
                }
                break;
            case KeyEvent.VK_HOME:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(0, 0, true, true);
                } else {
                    filesTable.changeSelection(0, 0, false, false);
                }
                break;
            case KeyEvent.VK_DELETE:
                // Delete goes through the button, so it follows exactly the same path as clicking
                // it.
                deleteFileButton.doClick();
                break;
            default:
                break;
        }
    }

    /**
     * Right-click does not reset a multi-row selection when the click falls on an already selected
     * row. Ctrl toggles the row and Shift extends from the anchor.
     */
    private void filesTableMousePressed(java.awt.event.MouseEvent evt) {
        if (evt.getButton() == MouseEvent.BUTTON3) {
            int rowIndex = filesTable.rowAtPoint(evt.getPoint());
            if (evt.isControlDown()) {
                filesTable.changeSelection(rowIndex, 0, true, false);
            } else if (evt.isShiftDown()) {
                filesTable.changeSelection(rowIndex, 0, true, true);
            } else {
                if (!filesTable.isRowSelected(rowIndex)) {
                    filesTable.changeSelection(rowIndex, 0, false, false);
                }
            }
        }
    }

    /**
     * Tab moves focus out of the table instead of between cells.
     */
    private void filesTableKeyPressed(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            case KeyEvent.VK_TAB:
                pl.pelritec.util.SwingUtilities.transferFocusAndConsume(evt);
                break;
            default:
                break;
        }
    }

    private void useDefaultCertificateCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        // The checkbox state is written to the configuration on every change, not on save.
        conf.setUseDefaultSignCertificate(useDefaultCertificateCheckBox.isSelected());
    }

    private void useDefaultCertificateCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    private void filterTableBySignedFilesActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                SignTableModel tm = (SignTableModel) filesTable.getModel();
                // The signed list is selected and the table and status labels are refreshed before
                // the active tab is marked SIGNED.
                tm.selectSignedFilesList();

                tm.setAllFilesButtonClicked(false);

                filesTable.updateUI();
                fillFileInfos();
                fillFilesStatusInfoForAll();
                requestFocusOnFilesTable();

                tm.setActiveTabList(SignTableModel.ActiveTabList.SIGNED);
            }
        });
    }
}
