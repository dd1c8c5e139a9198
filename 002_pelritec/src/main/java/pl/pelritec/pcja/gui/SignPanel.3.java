package pl.pelritec.pcja.gui;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.plaf.PelritecBordersWrapper;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.table.FileToSign;
import pl.pelritec.swing.table.SignTableModel;

/**
 * To jest panel podpisywania plików.
 */
public class SignPanel extends JXPanel implements Saveable, TimingTarget {

    private static final Logger log = LogManager.getLogger(SignPanel.class);
    private final Dialogs dlgs;

    private JPanel definedSignSettingsPanel;
    private JLabel errorLabel;
    private JTextArea errorTextArea;
    private JTextField fileDateTextField;
    private JTextField fileNameTextField;
    private JXTable filesTable;
    private JScrollPane jScrollPane1;
    private JPanel panelFileInfo;
    private JTextField pathTextField;
    private JButton showFileButton;
    private JButton showSignatureButton;
    private JPanel signDetailsPanel;
    private JLabel signStatusLabel;
    private JTextField signStatusTextField;
    private JTextField signatureFileTextField;
    private SignatureTree signatureTree;
    private JPanel signerInfoPanel;
    UniETSI etsi = null;
    UniXAdES xades = null;

    private void removeFilesActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                if (filesTable.getRowCount() > 0) {
                    // The view index is kept before removal so the same screen position can be
                    // selected again afterwards. If the removed rows were at the end, it is
                    // clamped to the new last row. For example, with 5 rows and view row 4
                    // selected, removing that row leaves 4 rows and row 3 is selected.
                    int viewSelectedRow = filesTable.getSelectedRows()[0];
                    SignTableModel tm = (SignTableModel) (filesTable.getModel());
                    // The table may be sorted or filtered, so view indices are converted to model
                    // indices before the model removes rows.
                    int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable, filesTable.getSelectedRows());
                    log.info("Usuwanie wybranych plików: " + selectedRows.length);
                    tm.removeRows(selectedRows);
                    filesTable.updateUI();
                    // The details panel is rebuilt from whatever the selection is right after
                    // removal, before the row is selected again below.
                    fillFileInfos();
                    if (filesTable.getRowCount() > 0) {
                        if (viewSelectedRow > filesTable.getRowCount() - 1) {
                            viewSelectedRow = filesTable.getRowCount() - 1;
                        }
                        filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
                    }

                    // The status counters are recomputed from the model after every change to the
                    // list.
                    setFileListAll(tm.getStatusForAllAfterAction());
                    setSignedAll(tm.getStatusForSignedAfterAction());
                    setFailedAll(tm.getStatusForNotSignedAfterAction());

                    fillFilesStatusInfoForAll();

                    requestFocusOnFilesTable();
                }
            }
        });
    }

    private void clearFileInfos() {
        panelFileInfo.setVisible(false);
        fileNameTextField.setText(null);
        fileNameTextField.setToolTipText(null);
        pathTextField.setText(null);
        pathTextField.setToolTipText(null);
        signatureFileTextField.setText(null);
        signatureFileTextField.setToolTipText(null);
        fileDateTextField.setText(null);
        fileDateTextField.setToolTipText(null);
        showFileButton.setEnabled(false);
        showSignatureButton.setEnabled(false);
        // Passing null empties the signature tree.
        signatureTree.setSignatures(null);
        signStatusTextField.setText(null);
        signStatusTextField.setToolTipText(null);
        errorTextArea.setText(null);
        errorTextArea.setToolTipText(null);
        signerInfoPanel.setVisible(false);
        signDetailsPanel.repaint();
        definedSignSettingsPanel.repaint();
    }

    private void fillFileInfos() {
        panelFileInfo.setVisible(false);
        // Everything is cleared first so that a file without a signature or error does not keep
        // fields from the previously selected file.
        clearFileInfos();
        FileToSign file = getSelectedFileToSign();
        updateSettingsInfo(file);


        // The error label and text are shown only for a file that is signed but not ok. Unsigned
        // files and correctly signed files hide the label.
        if (file != null) {
            if (!file.isSigned()) {
                errorLabel.setVisible(false);
            } else if (file.isSigned() && file.isOk()) {
                errorLabel.setVisible(false);
            } else if (file.isSigned() && !file.isOk()) {
                errorLabel.setVisible(true);
                String msg = file.getErrorMessage();
                jScrollPane1.setVisible(true);
                errorTextArea.setText(msg);
                errorTextArea.setCaretPosition(0);
            }
            fileNameTextField.setText(file.getName());
            fileNameTextField.setCaretPosition(0);
            pathTextField.setText(file.getPath());
            pathTextField.setCaretPosition(0);
            // The modification time is shown in a fixed pattern, for example 2024-01-31 14:05:09.
            fileDateTextField.setText(DateFormatUtils.format(file.lastModified(), "yyyy-MM-dd HH:mm:ss"));  //data modyfikacji
            fileDateTextField.setCaretPosition(0);
            showFileButton.setEnabled(true);
            showFileButton.setToolTipText(null);
            signStatusLabel.setVisible(true);
            signStatusTextField.setText(file.getStatus());
            if (file.getSignatureFile() != null) {
                signatureFileTextField.setText(file.getSignatureFile().getName());
                signatureFileTextField.setCaretPosition(0);
                signerInfoPanel.setVisible(true);

                // The parser is picked from the signature file's format. Each case opens and
                // quietly closes its own stream. On any exception the error is logged and the tree
                // is left empty, while the rest of the panel is still filled.
                SignatureUtils.SignFormat signatureFormat = SignatureUtils.getSignatureFormat(file.getSignatureFile());
                switch (signatureFormat) {
                    case ETSI:
                        InputStream is = null;
                        UniETSI etsi = null;
                        try {
                            etsi = UniETSIFactory.getInstance();
                            is = openFast(file.getSignatureFile());
                            List<SignatureInfo> sigatureList = etsi.getSignatures(is);
                            signatureTree.setSignatures(sigatureList);

                        } catch (Exception ex) {
                            log.error("B\u0142ad podczas czytania informacji o podpisie ETSI", ex);
                            signatureTree.setSignatures(null);
                        } finally {
                            IOUtils.closeQuietly(is);
                        }
                        break;

                    case XADES:

                        InputStream is2 = null;
                        UniXAdES xades = null;
                        try {
                            xades = UniXAdESFactory.getInstance();
                            is2 = openFast(file.getSignatureFile());
                            List<SignatureInfo> sigatureList = xades.getSignatures(is2);

                            signatureTree.setSignatures(sigatureList);
                        } catch (Exception ex) {
                            log.error("B\u0142ad podczas czytania informacji o podpisie XAdES", ex);
                            signatureTree.setSignatures(null);
                        } finally {
                            IOUtils.closeQuietly(is2);
                        }
                        break;

                    case PDF:
                        InputStream is3 = null;
                        UniPDF uniPDF = null;
                        try {
                            uniPDF = UniPDFFactory.getInstance();
                            is3 = openFast(file.getSignatureFile());
                            List<SignatureInfo> sigatureList = uniPDF.getSignatures(is3);
                            signatureTree.setSignatures(sigatureList);

                        } catch (Exception ex) {
                            log.error("B\u0142ad podczas czytania informacji o podpisie PDF", ex);
                            signatureTree.setSignatures(null);
                        } finally {
                            IOUtils.closeQuietly(is3);
                        }
                        break;

                    // Formats without a parser here show an empty signature tree.
                    default:
                        signatureTree.setSignatures(null);
                        break;
                }

                // The signature button is enabled only when a signature file exists. Otherwise it
                // stays disabled from clearFileInfos.
                showSignatureButton.setEnabled(true);
                showSignatureButton.setToolTipText(null);
            }
            // The panel stays hidden when no file is selected.
            panelFileInfo.setVisible(true);
        }
    }

    /**
     * Metoda zwraca obiekt, ktory reprezentuje wybrany z tabeli plik
     *
     * @return jesli wybrano plik z tabeli, to metoda zwraca obiekt reprezentujacy ten plik, w przeciwnym razie
     * zwracamy null
     */
    private FileToSign getSelectedFileToSign() {
        SignTableModel tm = (SignTableModel) filesTable.getModel();
        int tmpRow = filesTable.getSelectedRow();
        // -1 means nothing is selected, so there is nothing to show.
        if (tmpRow == -1) {
            return null;
        }
        // The selected row is a view index and must be mapped to the model before the file is
        // read.
        int row = filesTable.convertRowIndexToModel(tmpRow);
        FileToSign file = null;
        if (filesTable.getRowCount() > 0 && row != -1) {
            file = tm.getFile(row);
        } else if (filesTable.getRowCount() > 0) {
            file = tm.getFile(0);
        }
        return file;
    }

    private void addFileActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                File[] file = dlgs.showSelectFilesDialog();
                // A null result means no files were chosen. The counters below are still
                // refreshed.
                if (file != null) {
                    addFiles(file);
                    requestFocusOnFilesTable();
                }
                SignTableModel tm = (SignTableModel) (filesTable.getModel());
                setFileListAll(tm.getStatusForAllAfterAction());
                setSignedAll(tm.getStatusForSignedAfterAction());
                setFailedAll(tm.getStatusForNotSignedAfterAction());
                fillFilesStatusInfoForAll();
            }
        });

    }

    private void addFolderActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                SelectDirectoryResult res = dlgs.showSelectDirectoryDialog(false, true, true, true);
                // A null result means the dialog was cancelled. In that case nothing is added and
                // the counters are not refreshed.
                if (res != null) {
                    File[] dirs = res.getDirectories();
                    for (File dir : dirs) {
                        // Every chosen directory uses the same subdirectory setting and file
                        // filter from the dialog.
                        addDirectory(dir, res.isSearchSubdirectories(), res.getFileFilter());
                    }

                    SignTableModel tm = (SignTableModel) (filesTable.getModel());
                    setFileListAll(tm.getStatusForAllAfterAction());
                    setSignedAll(tm.getStatusForSignedAfterAction());
                    setFailedAll(tm.getStatusForNotSignedAfterAction());
                    fillFilesStatusInfoForAll();
                    requestFocusOnFilesTable();
                }
            }
        });
    }

    /**
     * Metoda zwraca wrapper borderow
     */
    public PelritecBordersWrapper getBorderWrapper() {
        return PelritecBordersWrapper.getInstance();
    }

}
