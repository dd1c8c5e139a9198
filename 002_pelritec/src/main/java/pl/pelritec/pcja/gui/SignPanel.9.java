package pl.pelritec.pcja.gui;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;

import pl.fenteto.procertum.pdf.gui.PdfView;
import pl.fenteto.procertum.pdf.gui.PdfViewDialog;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.util.LocationUtils;
import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.filefilters.SignsFileFilter;
import pl.pelritec.swing.table.FileToSign;

public class SignPanel extends JXPanel implements Saveable, TimingTarget {

    private static final Logger log = LogManager.getLogger(SignPanel.class);
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private final Dialogs dlgs;
    private Configuration conf;

    private JXTable filesTable;

    /**
     * Metoda klasyfikuje czy dany blad to blad dotyczacy miekkiego kontrolowanie statusu podpisu
     * (CRL, OCSP)
     */
    private boolean isSoftCertificateStatusException(Exception ex) {
        // Only PKIException carries an error code, so any other exception is never treated as a
        // soft status error.
        if (!(ex instanceof PKIException))
            return false;

        PKIErrorCode errorCode = ((PKIException) ex).getErrorCode();

        return PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(errorCode) ||
                PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(errorCode) ||
                PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(errorCode) ||
                PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(errorCode) ||
                PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(errorCode) ||
                PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(errorCode);
    }

    /**
     * Metoda sprawdza czy bierzaca data systemowa lezy w przedziale waznosci certyfikatu
     */
    private boolean isCertificateValidForLocalTime(X509Certificate certificate) {

        // checkValidity compares the certificate's validity period with the current system clock.
        // An expired certificate and a not-yet-valid one both give false.
        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            return false;
        } catch (CertificateNotYetValidException e) {
            return false;
        }
        return true;
    }

    /**
     * Metoda wyswietla komunikat o nieprawidłowej dacie systemowej
     */
    private void showInvalidCertificateDialog() {
        JOptionPane.showMessageDialog(dlgs.getGlobalParent(),
                bundle.getString("SignPanel.signFiles.invalidCertificate.message"),
                bundle.getString("SignPanel.signFiles.invalidCertificate.title"),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Metoda otwiera strumień zapisu podpisu na plik docelowy.
     */
    private void createFileOutputStream(SignatureOutput signatureOutput) throws IOException, OperationCancelled {

        File fileToOpen;
        if (signatureOutput.isModifyingOriginalFile()) {
            // When the original file is being overwritten, the signature goes to a sibling file
            // first, e.g. "a.pdf" becomes "a.pdf.tmp", and that path is stored as the temporary
            // destination.
            fileToOpen = new File(signatureOutput.getDestination().getPath() + ".tmp");
            signatureOutput.setDestinationTmp(fileToOpen);
        } else {
            fileToOpen = signatureOutput.getDestination();
        }
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(fileToOpen);
            signatureOutput.setOutput(outputStream);
        } catch (FileNotFoundException ex) {
            log.error("Nie udało się otworzyć pliku podpisu do zapisu", ex);
            //uzytkownik wskazuje inny plik docelowy, po czym proba otwarcia jest ponawiana
            dlgs.showErrorDialog(bundle.getString("SignPanel.cannotOpenSelectedFileChooseAnother"), ex);

            File newFile = dlgs.showSaveAsDialog(
                    bundle.getString("SignPanel.createFileOutputStream.saveSignIn"),
                    signatureOutput.getDestination().getPath(),
                    new SignsFileFilter());

            // A closed or cancelled save dialog ends the whole operation instead of retrying.
            if (newFile == null) {
                throw new OperationCancelled();
            }

            // Choosing any file other than the original destination turns off in-place
            // modification. Choosing the original again keeps the previous flag, so the next
            // attempt may again write to a ".tmp" file.
            if (!newFile.equals(signatureOutput.getOriginalDestination())) {
                signatureOutput.setModifyingOriginalFile(false);
            }
            signatureOutput.setDestination(newFile);
            // Cleared so a stale temporary path does not survive a retry that no longer needs one.
            signatureOutput.setDestinationTmp(null);

            // Retries recursively until a stream opens or the user cancels. The loop has no limit.
            createFileOutputStream(signatureOutput);
        }
    }

    private Overridable.Action globalAction = Overridable.Action.DO_NOTHING;
    private Overridable.Action copySignedFileGlobalAction = Overridable.Action.DO_NOTHING;
    private int useOneVisualizationForAllSignatures = JOptionPane.CANCEL_OPTION;
    UniPDF pdf = null;

    private void configureSignatureVisualizationDetails(FileToSign fileToSign, X509Certificate certificate) throws IOException {

        // CANCEL_OPTION means the user has not been asked yet. YES skips this method's work for
        // later files, so the sign properties left by the earlier file are reused. NO means a
        // dialog is shown for every file.
        if (useOneVisualizationForAllSignatures != JOptionPane.YES_OPTION) {
            if (conf.isPdfVisualizationEnabled()) {
                try {
                    PdfViewDialog dialog = new PdfViewDialog(fileToSign, dlgs.getGlobalParent(), true);
                    dialog.setBackground(PelritecLookAndFeel.getTheme().getBackgroundColorDark());
                    dialog.setForeground(Color.red);
                    dialog.getRootPane().setOpaque(false);
                    dialog.getContentPane().setBackground(new Color(0, 0, 0, 0));
                    // This transparent background replaces the themed one set above.
                    dialog.setBackground(new Color(0, 0, 0, 0));
                    dialog.getContentPane().setBackground(PelritecLookAndFeel.getTheme().getBackgroundColorLight());

                    PdfView pdfView = dialog.getPdfView();
                    pdfView.getRootPane().setOpaque(false);
                    pdfView.setBackground(new Color(0, 0, 0, 0));

                    pdfView.setSignerCommonName(CertificateInfoUtil.getSubjectFriendlyName(certificate));
                    pdfView.setSignatureReason(pdf.getSignProperties().getProperty("pl.pelritec.procertum.sign.signer.declaration"));

                    pdfView.setSignerLocation(LocationUtils.toString(
                            pdf.getSignProperties().getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city"),
                            pdf.getSignProperties().getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName"),
                            pdf.getSignProperties().getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince"),
                            pdf.getSignProperties().getProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode")
                    ));

                    dialog.setSelectedImageFile(conf.getPdfVisualizationImageFile());
                    dialog.setLocationRelativeTo(this.getParent());

                    dialog.setVisible(true);
                    // Runs once setVisible returns, after the user has finished with the dialog.
                    dialog.closePdf();

                    PdfViewDialog.SignatureSelectionAction visualizationSelectionAction = dialog.getAction();

                    if (visualizationSelectionAction == PdfViewDialog.SignatureSelectionAction.APPROVE) {
                        Rectangle javaRectangle = dialog.getSignatureSelection();
                        // With no selection or a page number of 0 or less, any rectangle,
                        // visibility flag or page number from an earlier file stays in the shared
                        // properties.
                        if (javaRectangle != null) {
                            // The integer AWT values are passed to this constructor as floats in
                            // the order x, y, width, height.
                            com.lowagie.text.Rectangle selectedArea = new com.lowagie.text.Rectangle(
                                    (float) javaRectangle.getX(),
                                    (float) javaRectangle.getY(),
                                    (float) javaRectangle.width,
                                    (float) javaRectangle.height);

                            pdf.getSignProperties().set("pdf.signature.rectangle", selectedArea);
                            pdf.getSignProperties().set("pdf.signature.visible", String.valueOf(Boolean.TRUE));
                        }
                        int selectedPageNo = dialog.getSelectedPageNo();
                        if (selectedPageNo > 0) {
                            pdf.getSignProperties().set("pdf.signature.page.no", selectedPageNo);
                        }
                        File selectedImageFile = dialog.getWaterMarkImage();
                        if (selectedImageFile != null) {
                            try {
                                BufferedImage image = ImageIO.read(selectedImageFile);
                                // ImageIO.read returns null when no reader accepts the file.
                                // Throwing here routes that case into the same cleanup as a read
                                // failure.
                                if (image == null) {
                                    throw new IOException("Wskazany plik nie jest plikiem graficznym: " + selectedImageFile.getAbsolutePath());
                                } else {
                                    conf.setPdfVisualizationImageFile(selectedImageFile);
                                    pdf.getSignProperties().set("pdf.signature.image", selectedImageFile.getAbsolutePath());
                                }
                            } catch (Throwable ex) {
                                log.error("Wskazano plik wizualizacji podpisu nie będący poprawną grafiką: " + selectedImageFile, ex);
                                conf.setPdfVisualizationImageFile(null);
                                pdf.getSignProperties().remove("pdf.signature.image");
                            }
                        } else {
                            conf.setPdfVisualizationImageFile(null);
                            pdf.getSignProperties().remove("pdf.signature.image");
                        }
                    } else {
                        pdf.getSignProperties().remove("pdf.signature.rectangle");
                        pdf.getSignProperties().remove("pdf.signature.page.no");
                        pdf.getSignProperties().remove("pdf.signature.image");
                        pdf.getSignProperties().remove("pdf.signature.visible");
                    }
                } catch (OutOfMemoryError e) {
                    log.error("OutOfMemoryError: ", e);
                    JOptionPane.showMessageDialog(dlgs.getGlobalParent(), "Podpis zostanie wykonany bez wyswietlenia graficznej prezentacji danych");
                }

            } else {
                // Cleared because the properties object is shared across files, and an earlier
                // file could have left these keys set.
                pdf.getSignProperties().remove("pdf.signature.rectangle");
                pdf.getSignProperties().remove("pdf.signature.page.no");
                pdf.getSignProperties().remove("pdf.signature.image");
                pdf.getSignProperties().remove("pdf.signature.visible");
            }

            // The question is asked only after the first file's dialog, only once, and only when
            // the table holds more than one PDF file.
            if ((TableUtils.countFilesByExt(filesTable, "PDF") > 1)
                    && (useOneVisualizationForAllSignatures == JOptionPane.CANCEL_OPTION)
                    && conf.isPdfVisualizationEnabled()) {

                useOneVisualizationForAllSignatures = JOptionPane.showConfirmDialog(this, bundle.getString("SignPanel.configureSignatureVisualizationDetails.useOneVisualizationForAllSignaturesQuestionDialog.message"),
                        bundle.getString("SignPanel.configureSignatureVisualizationDetails.useOneVisualizationForAllSignaturesQuestionDialog.title"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);
            }
        }

    }
}
