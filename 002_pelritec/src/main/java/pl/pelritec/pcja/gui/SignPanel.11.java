package pl.pelritec.pcja.gui;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.xml.crypto.dsig.Transform;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.exceptions.PinSelectionCancelled;
import pl.pelritec.pcja.gui.components.SignReasonSelectionDialog;
import pl.pelritec.pcja.util.FileUtils;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.system.MailSender;
import pl.pelritec.swing.table.FileToSign;
import pl.pelritec.util.codec.CodecUtils;

public class SignPanel extends JXPanel implements Saveable, TimingTarget {

    private static final Logger log = LogManager.getLogger(SignPanel.class);
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private final Dialogs dlgs;
    private Configuration conf;
    private Crypto crypto;

    /**
     * SimpleDateFormat is not thread-safe, and this instance is shared by the panel, so it should
     * be used from one thread only.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    private JXTable filesTable;

    /* Menu podreczne */
    private JPopupMenu signTablePopupMenu;
    private PrivateKey privateKey = null;

    UniXAdES xades = null;

    /**
     * Holds the "all" answer from the override-signature dialog across files. DO_NOTHING means
     * ask.
     */
    private Overridable.Action globalAction = Overridable.Action.DO_NOTHING;
    /**
     * Same role for the overwrite dialogs shown when copying into the signature location.
     */
    private Overridable.Action copySignedFileGlobalAction = Overridable.Action.DO_NOTHING;

    private void moveFile(File source, File destination) throws IOException {
    	
        // The flag is always true, so only the rename-aside path below runs.
        boolean useWindowsWorkaround = true;
        if (useWindowsWorkaround == false) {
            org.apache.commons.io.FileUtils.deleteQuietly(destination);
            org.apache.commons.io.FileUtils.moveFile(source, destination);
        } else {
            File originalCopy = new File(destination.getPath() + ".orig");
            boolean moved = false;

            System.gc();
            // commons-io moveFile throws if its source is missing or its target exists. Here that
            // means destination must already exist and "<destination>.orig" must not.
            org.apache.commons.io.FileUtils.moveFile(destination, originalCopy);
            
            org.apache.commons.io.FileUtils.moveFile(source, destination);
            // Reached only after both moves succeed. If the second move fails, the old content
            // remains as ".orig".
            org.apache.commons.io.FileUtils.deleteQuietly(originalCopy);
        }
    }


    private void preparePrivateKey(CertificateEntry certEntry) throws CertificateException, PKIException, PinSelectionCancelled, Exception {
        // Once a key is held, later calls return at once and do not look at certEntry. Only the
        // first call can prompt for a PIN.
        if (privateKey == null) {
            try {
                privateKey = crypto.getPrivateKey(certEntry);
            } catch (OperationCancelled ex) {
                // Cancelling the key prompt is reported as PinSelectionCancelled, not
                // OperationCancelled.
                throw new PinSelectionCancelled(ex);
            }
        }
    }

    private List<String> getSignaturesIds(List<SignatureInfo> signatures) {
        List<String> ids = new ArrayList<String>();
        // A null list yields an empty list, so the recursion ends at signatures without
        // countersignatures.
        if (signatures == null) {
        	return ids;
        }
        // Depth-first: each id is followed by the ids of its countersignatures. S1 countersigned
        // by C1, which is countersigned by C2, followed by S2, gives [S1, C1, C2, S2].
        for (SignatureInfo signatureInfo : signatures) {
            ids.add(signatureInfo.getId());
            ids.addAll(getSignaturesIds(signatureInfo.getCounterSignatures()));
        }
        return ids;
    }

    private void copySignAndDocumentFile(FileToSign file) throws OperationCancelled, IOException {
        // Nothing is copied unless a signature location is configured.
        if (conf.getSaveSignatureToSpecifiedLocation()) {

            String signatureLocationString = conf.getSaveSignatureLocation();
            File signatureLocationDir = new File(signatureLocationString);

            // Files go into a subfolder named by today's date in yyyy.MM.dd form.
            if (conf.getSaveSignatureToSpecifiedLocationWithDate()) {
                String date = dateFormat.format(Calendar.getInstance().getTime());
                signatureLocationDir = new File(signatureLocationDir, date);
            }


            // A plain file with the folder's name would block creating the directory, so this is
            // reported first.
            if (signatureLocationDir.isFile()) {
                throw new IOException(bundle.getString("SignPanel.signFiles.sameOutputDirectoryNameAsExistingFile") + ": " + signatureLocationDir.getPath());
            }

            if (false == signatureLocationDir.exists()) {
                try {
                    org.apache.commons.io.FileUtils.forceMkdir(signatureLocationDir);
                } catch (IOException ex) {
                    throw new IOException(bundle.getString("SignPanel.signFiles.cannotCreateOutputDirectory") + " " + signatureLocationDir.getPath(), ex);
                }
            }

            /* Kopiowanie pliku danych do wybranej lokalizacji podpisu */

            /* Podpisany plik juz zostal utworzony w miejscu, gdzie znajduje sie plik PIERWOTNY */
            boolean override = false;

            if (file.getSignatureType().isExternal()) { // Czy podpis jest zewnetrzny?
                File destinationDataFile = new File(signatureLocationDir, file.getName());

                // Czy sciezka bezwgledna podpisywanego i docelowego pliku danych sa takie same?
                if (false == file.equals(destinationDataFile)) {
                    // Ustalenie odpowiedniej akcji do wykonania
                    Overridable.Action action = null;
                    // DO_NOTHING means ask per file. Once OVERRIDE_ALL is chosen, it is kept for
                    // later files and also for the signature copy below, because both share this
                    // field.
                    if (copySignedFileGlobalAction.equals(Overridable.Action.DO_NOTHING)) {
                        if (destinationDataFile.exists()) {
                            action = dlgs.showOverrideFileDialog(destinationDataFile, filesTable.getRowCount() > 1, true);
                        } else {
                            action = Overridable.Action.OVERRIDE_ONCE;
                        }
                    } else {
                        action = copySignedFileGlobalAction;
                    }

                    // Obsluga takie akcji
                    if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                        override = true;
                    } else if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                        override = true;
                        copySignedFileGlobalAction = Overridable.Action.OVERRIDE_ALL;
                    } else if (action.equals(Overridable.Action.CANCEL)) {
                        throw new OperationCancelled();
                    }

                    // Skip answers copy nothing and raise no error. Only CANCEL aborts.
                    if (override == true) {
                        try {
                            org.apache.commons.io.FileUtils.copyFile(file, destinationDataFile);
                        } catch (IOException ex) {
                            throw new IOException(bundle.getString("SignPanel.signFiles.cannotCopyDataFileToArchive"), ex);
                        }
                    }
                }
            }

            /* Kopiowanie pliku podpisu do wybranej lokalizacji podpisu */

            /**
             * Plik podpisu zostal utworzony w miejscu, gdzie znajduje sie plik PIERWOTNY. W ustawieniach
             * aplikacji jest okreslona lokalizacja, gdzie powinien znajdowac sie plik podpisu. Jesli plik podpisu
             * ma juz docelowa sciezke, kopiowanie zostaje pominiete.
             */
            override = false;

            File destinationSignFile = new File(signatureLocationDir, file.getSignatureFile().getName());
            // Czy sciezka bezwgledna pliku podpisu i docelowego pliku podpisu sa takie same?
            if (false == file.getSignatureFile().equals(destinationSignFile)) {
                // Ustalenie odpowiedniej akcji do wykonania
                Overridable.Action action = null;
                if (copySignedFileGlobalAction.equals(Overridable.Action.DO_NOTHING)) {
                    if (destinationSignFile.exists()) {
                        action = dlgs.showOverrideFileDialog(destinationSignFile, filesTable.getRowCount() > 1, true);

                    } else {
                        action = Overridable.Action.OVERRIDE_ONCE;
                    }
                } else {
                    action = copySignedFileGlobalAction;
                }

                // Obsluga takie akcji
                if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                    override = true;
                } else if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                    override = true;
                    copySignedFileGlobalAction = Overridable.Action.OVERRIDE_ALL;
                } else if (action.equals(Overridable.Action.CANCEL)) {
                    throw new OperationCancelled();
                }

                // Operacja kopiowania
                if (override == true) {
                    try {
                        org.apache.commons.io.FileUtils.copyFile(file.getSignatureFile(), destinationSignFile);
                    } catch (IOException ex) {
                        throw new IOException(bundle.getString("SignPanel.signFiles.cannotCopySignatureFileToArchive"), ex);
                    }
                }
            }
        }
    }

    private Overridable.Action selectAction(FileToSign fileToSign) throws OperationCancelled {
        // Callers must pass a file whose signature file is already known.
        assert fileToSign.getSignatureFile() != null;

        Overridable.Action action = Overridable.Action.OVERRIDE_ONCE;
        // An "all" choice from an earlier file is turned into its one-time form without asking
        // again.
        switch (globalAction) {
            case SKIP_ALL:
                action = Overridable.Action.SKIP_ONCE;
                break;

            case OVERRIDE_ALL:
                action = Overridable.Action.OVERRIDE_ONCE;
                break;

            case ADD_TO_EXISTING_SIGNATURE_ALL:
                action = Overridable.Action.ADD_TO_EXISTING_SIGNATURE_ONCE;
                break;

            case COUNTER_SIGNATURE_ALL:
                action = Overridable.Action.COUNTER_SIGNATURE_ONCE;
                break;

            case DO_NOTHING:
                boolean ask = true;
                // Every branch of the switch below either clears ask or throws, so the dialog is
                // shown once per call.
                while (true == ask) {
                    boolean overrideSignatureButtonEnabled = true;
                    boolean addSignatureButtonEnabled = true;
                    boolean countersignSignatureButtonEnabled = true;

                    SignatureUtils.SignFormat signatureFormat = fileToSign.getSignatureFormat();

                    // For PDF only adding a signature is offered. For enveloped signatures, the
                    // block below overrides these flags.
                    if (signatureFormat != null && signatureFormat.isPdf()) {
                    	overrideSignatureButtonEnabled = false;
                        addSignatureButtonEnabled = true;
                        countersignSignatureButtonEnabled = false;
                    }

                    if (fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
                        boolean enhancedEnveloped = false;

                        // Sprawdzanie transformaty w elemencie Reference podpisu Enveloped
                        InputStream in = null;
                        try {
                            in = openFast(fileToSign.getSignatureFile());
                            // A local instance shadows the xades field, and the field is not
                            // touched here.
                            UniXAdES xades = UniXAdESFactory.getInstance();
                            List<SignatureInfo> signatures = xades.getSignatures(in);

                            // Załozenie jest takie ze jest tylko jeden podpis w pliku...
                            SignatureInfo signatureInfo = signatures.get(0);

                            // Pobieranie referencji dokumentu Enveloped
                            SignedDataReference signedDataReference = (SignedDataReference) signatureInfo.getSignedDataReferences().get(0);

                            // When several of these transforms are listed, the last one decides.
                            // For example [XPATH, ENVELOPED] leaves adding disabled.
                            List<Transform> transformList = signedDataReference.getTransforms();
                            for (Transform transform : transformList) {
                                // Sprawdzenie transformat
                                switch (transform.getAlgorithm()) {
                                    case Transform.ENVELOPED:
                                        enhancedEnveloped = false;
                                        break;

                                    case Transform.XPATH:
                                        enhancedEnveloped = true;
                                        break;

                                    case Transform.XPATH2:
                                        enhancedEnveloped = true;
                                        break;

                                    case Transform.XSLT:
                                        enhancedEnveloped = true;
                                        break;
                                }
                            }

                        } catch (Exception e) {
                        	log.error("Błąd podczas sprawdzania transformaty Enveloped", e);
                        } finally {
                            IOUtils.closeQuietly(in);
                        }

                        if (enhancedEnveloped) {
                            addSignatureButtonEnabled = true;
                        } else {
                            addSignatureButtonEnabled = false;
                        }

                        overrideSignatureButtonEnabled = false;
                        countersignSignatureButtonEnabled = true;
                    }
                	

                    action = dlgs.showOverrideSignatureDialog(fileToSign.getSignatureFile(), overrideSignatureButtonEnabled, addSignatureButtonEnabled, countersignSignatureButtonEnabled, filesTable.getRowCount() > 1, true);
                    switch (action) {
                        case OVERRIDE_ONCE:
                            ask = false;
                            action = Overridable.Action.OVERRIDE_ONCE;
                            break;

                        case SKIP_ALL:
                            globalAction = Overridable.Action.SKIP_ALL;
                            action = Overridable.Action.SKIP_ONCE;
                            ask = false;
                            break;

                        case OVERRIDE_ALL:
                            ask = false;
                            globalAction = Overridable.Action.OVERRIDE_ALL;
                            action = Overridable.Action.OVERRIDE_ONCE;
                            break;

                        case ADD_TO_EXISTING_SIGNATURE_ALL:
                            globalAction = Overridable.Action.ADD_TO_EXISTING_SIGNATURE_ALL;
                            action = Overridable.Action.ADD_TO_EXISTING_SIGNATURE_ONCE;
                            ask = false;
                            break;

                        case COUNTER_SIGNATURE_ALL:
                            globalAction = Overridable.Action.COUNTER_SIGNATURE_ALL;
                            action = Overridable.Action.COUNTER_SIGNATURE_ONCE;
                            ask = false;
                            break;

                        case CANCEL:
                            throw new OperationCancelled();

                        // Any other answer, such as a one-time choice, is returned as given and
                        // clears the remembered "all" choice.
                        default:
                            globalAction = Overridable.Action.DO_NOTHING;
                            ask = false;
                            break;
                    }
                }
                break;
            // Any other global value falls back to the initial OVERRIDE_ONCE.
            default:
                break;
        }

        return action;
    }
    
    protected JPopupMenu initPopupMenu() {
        // The items are built only while the menu is empty, so repeated calls return the same menu
        // without duplicates. signTablePopupMenu must be non-null.
        if (signTablePopupMenu.getComponentCount() <= 0) {
            // Podpisz wszystko
            JMenuItem item = new JMenuItem(bundle.getString("SignPanel.initPopupMenu.signAll"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    signFileActionPerformed(evt);
                }
            });
            signTablePopupMenu.add(item);

            // Podpisz zaznaczone
            item = new JMenuItem(bundle.getString("SignPanel.initPopupMenu.signSelected"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    signSelectedActionPerformed(evt);
                }
            });
            signTablePopupMenu.add(item);

            // Separator
            signTablePopupMenu.addSeparator();

            // Dodaj plik
            item = new JMenuItem(bundle.getString("SignPanel.initPopupMenu.addFile"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    addFileActionPerformed(evt);
                }
            });
            signTablePopupMenu.add(item);

            // Dodaj katalog
            item = new JMenuItem(bundle.getString("SignPanel.initPopupMenu.addDirectory"));
            item.setActionCommand(bundle.getString("SignPanel.initPopupMenu.addDirectory"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    addFolderActionPerformed(evt);
                }
            });
            signTablePopupMenu.add(item);

            // Usun element
            item = new JMenuItem(bundle.getString("SignPanel.initPopupMenu.deleteFile"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    removeFilesActionPerformed(evt);
                }
            });
            signTablePopupMenu.add(item);

            // Usun wszystkie elementy
            item = new JMenuItem(bundle.getString("SignPanel.initPopupMenu.clearList"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    removeAllButtonActionPerformed(evt);
                }
            });
            signTablePopupMenu.add(item);

            MailSender ms = new MailSender();
            // The e-mail item is added only when MailSender reports support.
            if (ms.isSupported()) {

                // Wyslij plik
                item = new JMenuItem(bundle.getString("SignPanel.initPopupMenu.sendByEmail"));
                item.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        sendByEmailActionPerformed(evt);
                    }
                });
                signTablePopupMenu.add(item);
            }

            // Menu items availables only on Windows
            if(SystemUtils.IS_OS_WINDOWS) {
                // Otworz lokalizacje pliku
                item = new JMenuItem(bundle.getString("SignPanel.initPopupMenu.openFileLocalization"));
                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        openFileLocalizationActionPerformed(evt);
                    }
                });
                signTablePopupMenu.add(item);
            }
            
        }
        return signTablePopupMenu;
    }

    protected void requestFocusOnFilesTable() {
        filesTable.requestFocusInWindow();
    } // requestFocusOnFilesTable

    /**
     * Wyświetla okno dialogowe umożliwiające użytkownikowi wpisanie powodu złożenia
     * podpisu.
     *
     * @return powód złożenia podpisu
     */
    protected String askForSignReason() {
        return SignReasonSelectionDialog.showSignReasonSelectionDialog(Dialogs.getInstance().getGlobalParent(), conf);
    }

    private void verifyFileToSignHash(FileToSign fileToSign) throws Exception {
        log.debug("Weryfikowanie poprawno\u015bci skr\u00f3tu w pliku: {}", fileToSign.getName());
        InputStream fis = null;

        try {
            fis = openFast(fileToSign);
            byte[] hash = Digest.digest(fis, "SHA1");

            if (log.isDebugEnabled()) {
            	log.debug("Skr\u00f3t SHA1 z podpisywanego pliku: " + HexUtil.bytesToHex(fileToSign.getSha1Hash()));
            	log.debug("Skr\u00f3t SHA1 z aktualnej zawarto\u015bci pliku: " + HexUtil.bytesToHex(hash));
            }

            // The stored hash is the SHA1 of the content taken earlier. Any change since then, or
            // a missing stored hash, makes this fail.
            if (false == Arrays.equals(hash, fileToSign.getSha1Hash())) {
                throw new Exception(bundle.getString("SignPanel.verifySignatureFileHash.exceptionMessage"));
            }

        } finally {
            IOUtils.closeQuietly(fis);
        }

    }

    private URL resolveSafeReferenceURL(File baseDir, String referenceURI) throws Exception {
        // The prefix check must come before parsing: a "\\server" path is not valid URI syntax and
        // would otherwise fail with URISyntaxException instead of the SecurityException. Any other
        // reference that is not valid URI syntax, for example one with a space, throws
        // URISyntaxException here.
        if (referenceURI.startsWith("\\\\") || referenceURI.startsWith("//")) {
            throw new SecurityException("Zablokowano zdaln\u0105 referencj\u0119 URI: " + referenceURI);
        }

        URI uri = new URI(referenceURI);
        URL url;
        if (uri.isAbsolute()) {
            url = uri.toURL();

        } else {
            File file = CodecUtils.decodeFileName(baseDir, referenceURI);
            // The decoded path is checked again, because decodeFileName can return a UNC path that
            // the raw reference did not start with.
            if (file.getPath().startsWith("\\\\")) {
                throw new SecurityException("Zablokowano zdaln\u0105 referencj\u0119 URI: " + referenceURI);
            }
            url = file.toURI().toURL();
        }

        if (!"file".equalsIgnoreCase(url.getProtocol()) || StringUtils.isNotBlank(url.getHost())) {
            throw new SecurityException("Zablokowano zdaln\u0105 referencj\u0119 URI: " + referenceURI);
        }

        return url;
    }

    private void validateSigningReferenceURI(String referenceURI) throws FileNotFoundException, URISyntaxException {
        URI uri = new URI(referenceURI);
        String scheme = uri.getScheme();

        if (referenceURI.startsWith("\\\\")
                || referenceURI.startsWith("//")
                || (StringUtils.isNotBlank(scheme)
                && !"file".equalsIgnoreCase(scheme))
                || ("file".equalsIgnoreCase(scheme)
                && StringUtils.isNotBlank(uri.getAuthority()))) {
            // "%0" in the bundle message is replaced by the rejected reference.
            throw new FileNotFoundException(bundle.getString("xades.externalReference.blocked.signing").replace("%0", referenceURI));
        }
    }

    /**
     * An empty list gives "". ["a","b","c"] joined with ", " gives "a, b, c".
     */
    public static String join(List<String> list, String conjunction) {
                   StringBuilder sb = new StringBuilder();
                   boolean first = true;
                   for (String item : list) {
                          if (first)
                                 first = false;
                          else
                                 sb.append(conjunction);
                          sb.append(item);
                   }
                   return sb.toString();
            }
    
    static InputStream openFast(File f) throws IOException {
        // The buffer is 1024*1024 = 1,048,576 bytes. The caller owns the stream and must close it.
        return new BufferedInputStream(new FileInputStream(f), 1024*1024);
    }

    
}
