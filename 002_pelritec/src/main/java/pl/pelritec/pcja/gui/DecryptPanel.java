/*
 * Swing panel for gathering encrypted envelope files (XML or CMS, with content inside or in a
 * separate cryptogram file) into a sortable table, decrypting all or the selected rows, and
 * showing each row's recipients, errors and embedded signatures. Files are added on background
 * workers behind a progress dialog. Decryption runs on its own worker: it loads certificates
 * through Crypto, matches envelope recipients by public key and caches the private keys in
 * decryptCertAndKeys. Output is written next to the envelope or into the configured directory, and
 * a decrypted enveloping signature is then extracted and verified. The overrideAll and skipAll
 * flags carry the user's overwrite answers through one run.
 */
package pl.pelritec.pcja.gui;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.openide.util.io.NullOutputStream;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.gui.components.DecryptingStatsDialog;
import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.cmsenc.UniCMSEnc;
import pl.pelritec.procertum.dialogs.EnvelopedDataRecipientsInfoTableModel;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import pl.pelritec.procertum.xmlenc.UniXMLEnc;
import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.filefilters.AcceptAllExceptExtensionFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.table.DecryptTableModel;
import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToDecrypt;
import pl.pelritec.swing.table.FileToProcess;
import pl.pelritec.swing.table.SignatureVerificationReport;
import pl.pelritec.swing.table.SingleVerificationStatus;
import pl.pelritec.swingx.renderer.FileLabelProvider;
import pl.pelritec.util.Comparators;
import pl.pelritec.util.SwingUtilities;

/**
 * Saveable supplies the loadSettings and saveSettings hooks. TimingTarget lets the Animator built
 * in the constructor drive the panel's alpha through timingEvent, which gives the fade-in
 * performed by setVisible.
 */
public class DecryptPanel extends JXPanel implements Saveable, TimingTarget {

    private static final Logger log = LogManager.getLogger(DecryptPanel.class);

    /**
     * One resource bundle serves every label, dialog text and status string in the class.
     * initComponents loads the same bundle again into a local variable of the same name, so both
     * resolve identical keys.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    private static final long serialVersionUID = -1181018187176977029L;
    private final Dialogs dlgs;
    private final Animator animator;
    /**
     * Assigned from the Configuration singleton in the constructor and left null if loading
     * throws. loadSettings, decryptFiles, decrypt and verify all read the output location,
     * provider flags and qualified-verification switch from it at the moment they run.
     */
    private Configuration conf;
    /**
     * Together with skipAll, reset to false at the start of every decryptFiles run and set by the
     * answers given in the override dialog in decrypt and verify. Once one is true, every later
     * existing output file in the same run is overwritten or skipped without asking again.
     */
    private boolean overrideAll;
    private boolean skipAll;
    /**
     * Together with cmsEnc, null until initializeCrypto runs inside the decryption worker.
     * getRecipients and decrypt dereference them, and both are reached only through decrypt, after
     * that initialisation.
     */
    private UniXMLEnc xmlEnc = null;
    private UniCMSEnc cmsEnc = null;
    /**
     * A new instance is built for each decryption run and destroyed when the run ends.
     * getPrivateKeyForDecryption uses it to fetch keys on demand.
     */
    private Crypto crypto;
    /**
     * Any change of row selection rebuilds the details pane on the right. Adding, removing and
     * decrypting rows therefore refresh it indirectly, as well as clicks.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // The check on the source accepts events from the table's own selection model only.
            // The table must also allow row selection, otherwise the details are left unchanged.
            if (e.getSource() == filesTable.getSelectionModel() && filesTable.getRowSelectionAllowed()) {
                log.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
                try {
                    // A wait cursor is shown because fillCipherInfos reads the envelope to list
                    // its recipients, which can take time for large files. The finally block
                    // resets the cursor to null, so the panel inherits its parent's cursor again
                    // even if filling fails.
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    fillCipherInfos();
                } finally {
                    setCursor(null);
                }
            }
        }
    };
    /**
     * Keys are every certificate found when a run starts, and values are private keys. A value
     * stays null until a file needing that certificate is decrypted; getPrivateKeyForDecryption
     * then fills it, so later files for the same recipient reuse the key.
     */
    private Map<CertificateEntry, PrivateKey> decryptCertAndKeys = new HashMap<>();

    /** Creates new form DecryptPanel */
    public DecryptPanel() {
        // The configuration is loaded first because loadSettings, called a few lines below, reads
        // it. initComponents must run before initTable and loadSettings, which work on the
        // components it creates.
        this.dlgs = Dialogs.getInstance();
        try {
            this.conf = Configuration.getInstance();
        } catch (ConfigurationException ex) {
            log.error("Nie udało się wczytać ustawień aplikacji", ex);
        }
        initComponents();

        initTable();
        loadSettings();
        // The fade takes 500 ms. Because animator is final and assigned only here, setVisible
        // checks it for null in case it is called earlier.
        this.animator = new Animator(500,
                this);
        // Starting cleared hides the details pane and empties the design-time texts until a row is
        // selected.
        clearCipherInfos();
    }

    /**
     * Resolves the key for one envelope in three steps. It reads the recipient certificates from
     * the file, finds the first one whose public key matches a certificate loaded for this run,
     * and returns the cached key or asks Crypto for it and caches it. It throws when there are no
     * recipients or no match; decrypt catches that and marks the file failed.
     */
    private PrivateKey getPrivateKeyForDecryption(final FileToDecrypt fileToDecrypt)
            throws Exception {
        List<X509Certificate> recipients = getRecipients(fileToDecrypt);
        // Null comes back from getRecipients after it has already shown an error dialog. An empty
        // list means the envelope names no recipient by certificate.
        if (recipients == null || recipients.size() == 0) {
            throw new Exception("Bład podczas pobierania listy odbiorców (brak certyfikatów w kopertach?)");
        }

        CertificateEntry recipientCertEntry = null;
        // The label lets the inner match leave both loops at once. Recipients are tried in
        // envelope order, while certificates come from HashMap iteration, whose order is
        // unspecified.
        recipientSearch:
        for (Iterator<X509Certificate> it = recipients.iterator(); it.hasNext();) {
            X509Certificate cert = it.next();

            for (Iterator<CertificateEntry> allCertsIterator = this.decryptCertAndKeys.keySet().iterator(); allCertsIterator.hasNext();) {
                CertificateEntry entry = allCertsIterator.next();
                // Comparison is on the encoded public key, not on the whole certificate. Any
                // loaded certificate carrying the same key therefore matches, even when its other
                // fields differ from the one in the envelope.
                if (Arrays.equals(entry.getCertificate().getPublicKey().getEncoded(), cert.getPublicKey().getEncoded())) {
                    recipientCertEntry = entry;
                    break recipientSearch;
                }
            }

        }
        if (recipientCertEntry == null) {
            throw new Exception("Brak certyfikatu, którym można odszyfrować dane");
        }

        // A non-null entry means an earlier file in this run already loaded the key. decryptFiles
        // clears the map at the start of each run, so keys are not carried across runs.
        PrivateKey pk = this.decryptCertAndKeys.get(recipientCertEntry);
        if (pk != null) {
            return pk;
        }
        pk = this.crypto.getPrivateKey(recipientCertEntry);
        this.decryptCertAndKeys.put(recipientCertEntry, pk);
        return pk;
    }

    /**
     * Opens the envelope and parses it with the XML or CMS engine chosen by the file's format,
     * then collects the certificate of each recipient entry. On any failure it logs, shows an
     * error dialog and returns null. Callers must therefore treat null as "already reported"
     * rather than as no recipients.
     */
    private List<X509Certificate> getRecipients(final FileToDecrypt fileToDecrypt) {
        List<X509Certificate> recipients = new ArrayList<>();
        InputStream in = null;
        try {
            List<EncryptedDataInfo> encryptedDataElements = null;
            in = new FileInputStream(fileToDecrypt);
            if (fileToDecrypt.getEnvelopeFormat().equals(EnvelopeUtils.EnvelopeFormat.XML)) {
                encryptedDataElements = this.xmlEnc.getEncryptedDataElements(in);
            } else {
                encryptedDataElements = this.cmsEnc.getEncryptedDataElements(in);
            }
            // Only envelopes holding a single encrypted-data element are supported here. With two
            // or more, the user sees the bundle's message and null is returned.
            if (encryptedDataElements.size() > 1) {
                final String msg = bundle.getString("DecryptPanel.getRecipients.errorMessage");
                log.warn(msg);
                this.dlgs.showErrorDialog(msg);
                return null;
            }

            // An empty element list makes get(0) throw IndexOutOfBoundsException. The catch below
            // reports that and returns null, like any other parse error.
            EncryptedDataInfo edi = encryptedDataElements.get(0);
            List<EncryptedDataRecipientInfo> recipientInfos = edi.getRecipientInfos();
            for (Iterator<EncryptedDataRecipientInfo> it = recipientInfos.iterator(); it.hasNext();) {
                EncryptedDataRecipientInfo recipientInfo = it.next();
                // Recipients without an attached certificate are left out. An envelope whose
                // recipients are all identified some other way therefore yields an empty list, and
                // getPrivateKeyForDecryption rejects it.
                if (recipientInfo.getX509Certificate() != null) {
                    recipients.add(recipientInfo.getX509Certificate());
                }
            }

        } catch (Exception e) {
            log.error("Bład podczas pobierania listy odbiorców", e);
            this.dlgs.showErrorDialog(e);
            return null;
        } finally {
            // Runs on every exit path, including both early null returns, so the envelope file is
            // never left open.
            IOUtils.closeQuietly(in);
        }
        return recipients;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        // Each createAutoBinding below binds a component's text to its own toolTipText, so the
        // tooltip always shows the full text, which helps for truncated paths. bind() at the end
        // of this method activates the whole group.
        this.bindingGroup = new BindingGroup();

        decryptTablePopupMenu = new JPopupMenu();
        envelopedDataRecipientsInfoTableModel1 = new EnvelopedDataRecipientsInfoTableModel();
        jPanel1 = new JPanel();
        splitPane = new JSplitPane();
        tablePane = new JScrollPane();
        // The tooltip lists every visible column as name and value on its own line, followed by
        // the full path of the file.
        filesTable = new JXTable(){
            @Override
            public String getToolTipText(MouseEvent event){

                int tmpRow = rowAtPoint( event.getPoint() );
                int rows = getRowCount();
                String text = null;

                // Outside the rows the text stays null, which makes Swing show no tooltip at all.
                if(tmpRow > -1 && tmpRow < rows){
                    text = "";
                    int cols = getColumnCount();

                    for( int i = 0; i < cols; i++ ){

                        text += this.getColumnName(i) + ": " + this.getValueAt(tmpRow, i);
                        text += "\n";
                    }

                    // Converting to the model index matters because the JXTable can be sorted, so
                    // view row 0 may be any file in the model.
                    DecryptTableModel tm = (DecryptTableModel)filesTable.getModel();
                    int row = filesTable.convertRowIndexToModel(tmpRow);
                    FileToDecrypt file = tm.getFile(row);

                    text += bundle.getString("VerifyPanel.filesTable.rowToolTip.path") + ": " + file.getPath() + "\n";

                }

                return text;
            }

            @Override
            public JToolTip createToolTip() {
                // A multiline tooltip is needed for the newline-separated text built above to show
                // as separate lines.
                MultilineToolTip tip = new MultilineToolTip();
                tip.setComponent(this);

                return tip;
            }
        };
        //obsluga upuszczenia plikow na tabele
        filesTable.setDropTarget(new AbstractFileDropTarget(filesTable, new FileFilter[0]) {
            // Called for a dropped entry. A regular file goes to addFiles, which starts its own
            // worker and progress dialog, while a directory rejects the drop. The empty filter
            // array passes no type restriction to the drop target.
            public void processFile(DropTargetDropEvent dtde, File file) {
                if (file.isFile()) {
                    addFiles(file);
                } else {
                    dtde.rejectDrop();
                }
            }
        });
        jScrollPane2 = new JScrollPane();
        infoPanel = new JPanel();
        definedDecryptionSettingsPanel = new JPanel();
        decryptedOutputDirLabel = new JLabel();
        decryptedOutputDirTextField = new JTextField();
        envelopeInformationPanel = new JPanel();
        panelCipherInfo = new JPanel();
        cryptogramFileLabel = new JLabel();
        cryptogramFileTextField = new JTextField();
        selectCryptogramFileButton = new JButton();
        envelopeTypeLabel = new JLabel();
        recipientsLabel = new JLabel();
        envelopeTypeTextField = new JTextField();
        showButtonsPanel = new JPanel();
        showDocumentButton = new JButton();
        showEnvelopeButton = new JButton();
        envelopeFileNameLabel = new JLabel();
        envelopeFileNameTextField = new JTextField();
        signatureInfoPanel = new JPanel();
        signerLabel = new JLabel();
        signatureTree = new pl.pelritec.procertum.dialogs.trees.SignatureTree();
        showSignatureButton = new JButton();
        statusPanel = new JPanel();
        jScrollPane1 = new JScrollPane();
        errorMessageTextArea = new JTextArea();
        errorLabel = new JLabel();
        recipientsTableScrollPane = new JScrollPane();
        recipientsTable = new JTable();
        informationPanel = new JPanel();
        filesToDecryotLabel = new JLabel();
        successLabel = new JLabel();
        failedLabel = new JLabel();
        totalFilesLabel = new JLabel();
        totalFilesCountLabel = new JTextField();
        filesToDecryptCountLabel = new JTextField();
        successCountLabel = new JTextField();
        failedCountLabel = new JTextField();
        jXPanel1 = new JXPanel();
        decryptButton = new JButton();
        removeAllButton = new JButton();
        deleteFileButton = new JButton();
        addDirectoryButton = new JButton();
        addFileButton = new JButton();
        jPanel5 = new JPanel();

        setBackgroundPainter(Painters.getGradientPanelPainterTop());
        setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        setMinimumSize(new Dimension(780, 580));
        setName("DecryptPanel"); // NOI18N
        setPreferredSize(new Dimension(780, 580));
        setLayout(new GridBagLayout());

        jPanel1.setLayout(new BorderLayout());

        splitPane.setBorder(null);
        // The divider starts at 80% of the width. The resize weight of 0.9 gives the files table
        // 90% of any later extra space, so the details pane keeps roughly its size.
        splitPane.setDividerLocation(0.8);
        splitPane.setDividerSize(10);
        splitPane.setResizeWeight(0.9);
        splitPane.setContinuousLayout(true);

        // The menu is placed on the scroll pane, and the table inherits it through
        // setInheritsPopupMenu. Right-clicking either rows or the empty area below them opens the
        // same menu.
        tablePane.setComponentPopupMenu(initPopupMenu());
        tablePane.setPreferredSize(new Dimension(200, 150));

        // Every cast to DecryptTableModel elsewhere in the class relies on this model. Its rows
        // are FileToDecrypt objects, which are also File instances.
        filesTable.setModel(new DecryptTableModel());
        filesTable.setColumnMargin(0);
        filesTable.setInheritsPopupMenu(true);
        filesTable.setIntercellSpacing(new Dimension(0, 0));
        filesTable.setShowHorizontalLines(false);
        filesTable.setShowVerticalLines(false);
        filesTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                filesTableMousePressed(evt);
            }
        });
        filesTable.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                filesTableKeyPressed(evt);
            }

            @Override
            public void keyReleased(KeyEvent evt) {
                filesTableKeyReleased(evt);
            }
        });
        tablePane.setViewportView(filesTable);
        // This local variable shadows the static bundle field but loads the same resource, so
        // texts are identical either way.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
        filesTable.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.filesTable.AccessibleContext.accessibleName")); // NOI18N
        filesTable.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.filesTable.AccessibleContext.accessibleDescription")); // NOI18N

        splitPane.setLeftComponent(tablePane);

        jScrollPane2.setBorder(null);
        jScrollPane2.setMinimumSize(new Dimension(350, 0));
        jScrollPane2.setPreferredSize(new Dimension(350, 0));
        jScrollPane2.getVerticalScrollBar().setUnitIncrement(10);
        jScrollPane2.getHorizontalScrollBar().setUnitIncrement(10);

        infoPanel.setMinimumSize(new Dimension(350, 0));
        infoPanel.setPreferredSize(new Dimension(350, 0));
        infoPanel.setLayout(new GridBagLayout());

        // The titled section shows where decrypted files will be written, using the text set by
        // loadSettings.
        definedDecryptionSettingsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("DecryptPanel.definedDecryptionSettingsPanel.border.title"))); // NOI18N
        definedDecryptionSettingsPanel.setLayout(new GridBagLayout());

        decryptedOutputDirLabel.setFont(decryptedOutputDirLabel.getFont().deriveFont(decryptedOutputDirLabel.getFont().getStyle() | Font.BOLD));
        decryptedOutputDirLabel.setLabelFor(decryptedOutputDirTextField);
        decryptedOutputDirLabel.setText(bundle.getString("DecryptPanel.decryptedOutputDirLabel.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 10, 10, 5);
        definedDecryptionSettingsPanel.add(decryptedOutputDirLabel, gridBagConstraints);

        decryptedOutputDirTextField.setEditable(false);
        decryptedOutputDirTextField.setFont(decryptedOutputDirTextField.getFont());
        decryptedOutputDirTextField.setText(bundle.getString("DecryptPanel.decryptedOutputDirTextField.text")); // NOI18N
        decryptedOutputDirTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        decryptedOutputDirTextField.setOpaque(false);

        Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, decryptedOutputDirTextField, ELProperty.create("${text}"), decryptedOutputDirTextField, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 10, 10);
        definedDecryptionSettingsPanel.add(decryptedOutputDirTextField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        infoPanel.add(definedDecryptionSettingsPanel, gridBagConstraints);

        envelopeInformationPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("DecryptPanel.envelopeInformationPanel.border.title"))); // NOI18N
        envelopeInformationPanel.setLayout(new BorderLayout());

        panelCipherInfo.setLayout(new GridBagLayout());

        cryptogramFileLabel.setFont(cryptogramFileLabel.getFont().deriveFont(cryptogramFileLabel.getFont().getStyle() | Font.BOLD));
        cryptogramFileLabel.setHorizontalAlignment(SwingConstants.LEFT);
        cryptogramFileLabel.setLabelFor(cryptogramFileTextField);
        cryptogramFileLabel.setText(bundle.getString("DecryptPanel.cryptogramFileLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        panelCipherInfo.add(cryptogramFileLabel, gridBagConstraints);

        cryptogramFileTextField.setEditable(false);
        cryptogramFileTextField.setColumns(10);
        cryptogramFileTextField.setFont(cryptogramFileTextField.getFont());
        cryptogramFileTextField.setText(bundle.getString("DecryptPanel.cryptogramFileTextField.text")); // NOI18N
        cryptogramFileTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cryptogramFileTextField.setOpaque(false);

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, cryptogramFileTextField, ELProperty.create("${text}"), cryptogramFileTextField, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 5);
        panelCipherInfo.add(cryptogramFileTextField, gridBagConstraints);

        selectCryptogramFileButton.setFont(selectCryptogramFileButton.getFont());
        selectCryptogramFileButton.setText(bundle.getString("DecryptPanel.selectCryptogramFileButton.text")); // NOI18N
        // Stays disabled until fillCipherInfos finds an envelope whose content is in an external
        // cryptogram file.
        selectCryptogramFileButton.setEnabled(false);
        selectCryptogramFileButton.setHorizontalTextPosition(SwingConstants.CENTER);
        selectCryptogramFileButton.setMaximumSize(new Dimension(90, 18));
        selectCryptogramFileButton.setMinimumSize(new Dimension(85, 18));
        selectCryptogramFileButton.setPreferredSize(new Dimension(85, 18));

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, selectCryptogramFileButton, ELProperty.create("${text}"), selectCryptogramFileButton, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        selectCryptogramFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                selectCryptogramFileButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        panelCipherInfo.add(selectCryptogramFileButton, gridBagConstraints);

        envelopeTypeLabel.setFont(envelopeTypeLabel.getFont().deriveFont(envelopeTypeLabel.getFont().getStyle() | Font.BOLD));
        envelopeTypeLabel.setHorizontalAlignment(SwingConstants.LEFT);
        envelopeTypeLabel.setLabelFor(envelopeTypeTextField);
        envelopeTypeLabel.setText(bundle.getString("DecryptPanel.envelopeTypeLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        panelCipherInfo.add(envelopeTypeLabel, gridBagConstraints);
        // The type label and its field are both hidden, but fillCipherInfos still writes the
        // computed CMS or XML type into the field.
        envelopeTypeLabel.setVisible(false);

        recipientsLabel.setFont(recipientsLabel.getFont().deriveFont(recipientsLabel.getFont().getStyle() | Font.BOLD));
        recipientsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        recipientsLabel.setLabelFor(recipientsTable);
        recipientsLabel.setText(bundle.getString("DecryptPanel.recipientsLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        panelCipherInfo.add(recipientsLabel, gridBagConstraints);

        envelopeTypeTextField.setEditable(false);
        envelopeTypeTextField.setColumns(10);
        envelopeTypeTextField.setFont(envelopeTypeTextField.getFont());
        envelopeTypeTextField.setText("Binarny/Zewnętrzny"); // NOI18N
        envelopeTypeTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        envelopeTypeTextField.setOpaque(false);

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, envelopeTypeTextField, ELProperty.create("${text}"), envelopeTypeTextField, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        panelCipherInfo.add(envelopeTypeTextField, gridBagConstraints);
        envelopeTypeTextField.setVisible(false);

        showButtonsPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        showButtonsPanel.setMinimumSize(new Dimension(10, 35));
        showButtonsPanel.setPreferredSize(new Dimension(10, 35));

        showDocumentButton.setFont(showDocumentButton.getFont());
        showDocumentButton.setText(bundle.getString("DecryptPanel.showDocumentButton.text")); // NOI18N
        // Enabled by fillCipherInfos only when the selected row has a decrypted file to open.
        showDocumentButton.setEnabled(false);
        showDocumentButton.setMaximumSize(new Dimension(150, 23));
        showDocumentButton.setMinimumSize(new Dimension(120, 23));
        showDocumentButton.setPreferredSize(new Dimension(120, 23));

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, showDocumentButton, ELProperty.create("${text}"), showDocumentButton, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        showDocumentButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showDocumentButtonActionPerformed(evt);
            }
        });
        showButtonsPanel.add(showDocumentButton);
        showDocumentButton.setEnabled(false);

        showEnvelopeButton.setFont(showEnvelopeButton.getFont());
        showEnvelopeButton.setText(bundle.getString("DecryptPanel.showEnvelopeButton.text")); // NOI18N
        showEnvelopeButton.setEnabled(false);
        showEnvelopeButton.setMaximumSize(new Dimension(150, 23));
        showEnvelopeButton.setMinimumSize(new Dimension(120, 23));
        showEnvelopeButton.setPreferredSize(new Dimension(120, 23));

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, showEnvelopeButton, ELProperty.create("${text}"), showEnvelopeButton, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        showEnvelopeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showEnvelopeButtonActionPerformed(evt);
            }
        });
        showButtonsPanel.add(showEnvelopeButton);
        showEnvelopeButton.setEnabled(false);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        panelCipherInfo.add(showButtonsPanel, gridBagConstraints);

        envelopeFileNameLabel.setFont(envelopeFileNameLabel.getFont().deriveFont(envelopeFileNameLabel.getFont().getStyle() | Font.BOLD));
        envelopeFileNameLabel.setLabelFor(envelopeFileNameTextField);
        envelopeFileNameLabel.setText(bundle.getString("DecryptPanel.envelopeFileNameLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        panelCipherInfo.add(envelopeFileNameLabel, gridBagConstraints);

        envelopeFileNameTextField.setEditable(false);
        envelopeFileNameTextField.setColumns(10);
        envelopeFileNameTextField.setFont(envelopeFileNameTextField.getFont());
        // clearCipherInfos, called at the end of the constructor, empties this design-time text
        // before the panel is first shown.
        envelopeFileNameTextField.setText("Umowa.doc.env"); // NOI18N
        envelopeFileNameTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        envelopeFileNameTextField.setOpaque(false);

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, envelopeFileNameTextField, ELProperty.create("${text}"), envelopeFileNameTextField, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        panelCipherInfo.add(envelopeFileNameTextField, gridBagConstraints);

        signatureInfoPanel.setLayout(new GridBagLayout());

        signerLabel.setFont(signerLabel.getFont().deriveFont(signerLabel.getFont().getStyle() | Font.BOLD));
        signerLabel.setText(bundle.getString("DecryptPanel.signerLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        signatureInfoPanel.add(signerLabel, gridBagConstraints);

        signatureTree.setBorder(BorderFactory.createEtchedBorder());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 15;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 4);
        signatureInfoPanel.add(signatureTree, gridBagConstraints);

        showSignatureButton.setText(bundle.getString("DecryptPanel.showSignatureButton.text")); // NOI18N
        showSignatureButton.setMaximumSize(new Dimension(150, 23));
        showSignatureButton.setMinimumSize(new Dimension(120, 23));
        showSignatureButton.setPreferredSize(new Dimension(120, 23));
        showSignatureButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                showSignatureButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weighty = 1.0;
        signatureInfoPanel.add(showSignatureButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        panelCipherInfo.add(signatureInfoPanel, gridBagConstraints);

        statusPanel.setLayout(new GridBagLayout());

        jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jScrollPane1.setOpaque(false);
        jScrollPane1.setPreferredSize(new Dimension(160, 20));

        errorMessageTextArea.setEditable(false);
        errorMessageTextArea.setColumns(20);
        // The font is borrowed from a new text field so the error area matches the surrounding
        // read-only fields rather than the text-area default.
        errorMessageTextArea.setFont((new JTextField()).getFont());
        errorMessageTextArea.setLineWrap(true);
        errorMessageTextArea.setRows(1);
        errorMessageTextArea.setText(bundle.getString("DecryptPanel.errorMessageTextArea.text")); // NOI18N
        errorMessageTextArea.setWrapStyleWord(true);
        errorMessageTextArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        errorMessageTextArea.setOpaque(false);
        jScrollPane1.setViewportView(errorMessageTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        statusPanel.add(jScrollPane1, gridBagConstraints);

        errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle() | Font.BOLD));
        errorLabel.setLabelFor(errorMessageTextArea);
        errorLabel.setText(bundle.getString("DecryptPanel.errorLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        statusPanel.add(errorLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        panelCipherInfo.add(statusPanel, gridBagConstraints);

        // The recipient rows come from the model that setRecipientsInfo fills. The header is
        // removed and focus disabled, so the table acts as a display list only.
        recipientsTable.setModel(envelopedDataRecipientsInfoTableModel1);
        recipientsTable.setFillsViewportHeight(true);
        recipientsTable.setFocusable(false);
        recipientsTable.setIntercellSpacing(new Dimension(0, 0));
        recipientsTable.setShowHorizontalLines(false);
        recipientsTable.setShowVerticalLines(false);
        recipientsTable.setTableHeader(null);
        recipientsTableScrollPane.setViewportView(recipientsTable);

        recipientsTable.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.recipientsTable.AccessibleContext.accessibleName")); // NOI18N

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipady = 15;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        panelCipherInfo.add(recipientsTableScrollPane, gridBagConstraints);

        envelopeInformationPanel.add(panelCipherInfo, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        infoPanel.add(envelopeInformationPanel, gridBagConstraints);

        informationPanel.setBorder(BorderFactory.createTitledBorder("Informacje"));
        informationPanel.setLayout(new GridBagLayout());

        filesToDecryotLabel.setFont(filesToDecryotLabel.getFont().deriveFont(filesToDecryotLabel.getFont().getStyle() | Font.BOLD));
        filesToDecryotLabel.setLabelFor(filesToDecryptCountLabel);
        filesToDecryotLabel.setText(bundle.getString("DecryptPanel.filesToDecryotLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        informationPanel.add(filesToDecryotLabel, gridBagConstraints);

        successLabel.setFont(successLabel.getFont().deriveFont(successLabel.getFont().getStyle() | Font.BOLD));
        successLabel.setLabelFor(successCountLabel);
        successLabel.setText(bundle.getString("DecryptPanel.successLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        informationPanel.add(successLabel, gridBagConstraints);

        failedLabel.setFont(failedLabel.getFont().deriveFont(failedLabel.getFont().getStyle() | Font.BOLD));
        failedLabel.setLabelFor(failedCountLabel);
        failedLabel.setText(bundle.getString("DecryptPanel.failedLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 10, 5);
        informationPanel.add(failedLabel, gridBagConstraints);

        totalFilesLabel.setFont(totalFilesLabel.getFont().deriveFont(totalFilesLabel.getFont().getStyle() | Font.BOLD));
        totalFilesLabel.setLabelFor(totalFilesCountLabel);
        totalFilesLabel.setText(bundle.getString("DecryptPanel.totalFilesLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        informationPanel.add(totalFilesLabel, gridBagConstraints);

        // The four counters start at zero and are rewritten as a whole by fillCiphersStatusInfo
        // whenever rows are added, removed or decrypted.
        totalFilesCountLabel.setEditable(false);
        totalFilesCountLabel.setFont(totalFilesCountLabel.getFont());
        totalFilesCountLabel.setText("0"); // NOI18N
        totalFilesCountLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalFilesCountLabel.setOpaque(false);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        informationPanel.add(totalFilesCountLabel, gridBagConstraints);

        filesToDecryptCountLabel.setEditable(false);
        filesToDecryptCountLabel.setFont(filesToDecryptCountLabel.getFont());
        filesToDecryptCountLabel.setText("0"); // NOI18N
        filesToDecryptCountLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        filesToDecryptCountLabel.setOpaque(false);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        informationPanel.add(filesToDecryptCountLabel, gridBagConstraints);

        successCountLabel.setEditable(false);
        successCountLabel.setFont(successCountLabel.getFont());
        successCountLabel.setText("0"); // NOI18N
        successCountLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        successCountLabel.setOpaque(false);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        informationPanel.add(successCountLabel, gridBagConstraints);

        failedCountLabel.setEditable(false);
        failedCountLabel.setFont(failedCountLabel.getFont());
        failedCountLabel.setText("0"); // NOI18N
        failedCountLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        failedCountLabel.setOpaque(false);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 10, 10);
        informationPanel.add(failedCountLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        infoPanel.add(informationPanel, gridBagConstraints);

        jScrollPane2.setViewportView(infoPanel);

        splitPane.setRightComponent(jScrollPane2);

        jPanel1.add(splitPane, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 15, 15, 15);
        add(jPanel1, gridBagConstraints);

        jXPanel1.setBackgroundPainter(Painters.getGradientPanelPainterTop());
        jXPanel1.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getDefaults().getColor("ToolBar.darkShadow")));
        jXPanel1.setLayout(new GridBagLayout());

        decryptButton.setFont(decryptButton.getFont());
        // The mnemonic is the first character of a bundle entry, so the shortcut follows the
        // active translation.
        decryptButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.decryptButton.mnemonic").charAt(0));
        decryptButton.setText(bundle.getString("DecryptPanel.decryptButton.text")); // NOI18N
        decryptButton.setMaximumSize(new Dimension(142, 40));
        decryptButton.setMinimumSize(new Dimension(142, 40));
        decryptButton.setPreferredSize(new Dimension(142, 40));

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, decryptButton, ELProperty.create("${text}"), decryptButton, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        decryptButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                decryptActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        // The decrypt button sits in the last column. The transparent jPanel5 in column 4 has
        // weightx 1 and takes all spare width, which pushes this button to the right edge and
        // keeps the add and remove buttons on the left.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(12, 5, 12, 15);
        jXPanel1.add(decryptButton, gridBagConstraints);

        decryptButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.decryptButton.AccessibleContext.accessibleDescription")); // NOI18N

        removeAllButton.setFont(removeAllButton.getFont());
        removeAllButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.removeAllButton.mnemonic").charAt(0));
        removeAllButton.setText(bundle.getString("DecryptPanel.removeAllButton.text")); // NOI18N
        removeAllButton.setMaximumSize(new Dimension(142, 40));
        removeAllButton.setMinimumSize(new Dimension(142, 40));
        removeAllButton.setPreferredSize(new Dimension(142, 40));

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, removeAllButton, ELProperty.create("${text}"), removeAllButton, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        removeAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                removeAllButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        jXPanel1.add(removeAllButton, gridBagConstraints);

        removeAllButton.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.removeAllButton.AccessibleContext.accessibleName")); // NOI18N
        removeAllButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.removeAllButton.AccessibleContext.accessibleDescription")); // NOI18N

        deleteFileButton.setFont(deleteFileButton.getFont());
        deleteFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.deleteFileButton.mnemonic").charAt(0));
        deleteFileButton.setText(bundle.getString("DecryptPanel.deleteFileButton.text")); // NOI18N
        deleteFileButton.setMaximumSize(new Dimension(142, 40));
        deleteFileButton.setMinimumSize(new Dimension(142, 40));
        deleteFileButton.setPreferredSize(new Dimension(142, 40));

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, deleteFileButton, ELProperty.create("${text}"), deleteFileButton, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        deleteFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                removeFilesActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        jXPanel1.add(deleteFileButton, gridBagConstraints);

        deleteFileButton.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.deleteFileButton.AccessibleContext.accessibleName")); // NOI18N
        deleteFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.deleteFileButton.AccessibleContext.accessibleDescription")); // NOI18N

        addDirectoryButton.setFont(addDirectoryButton.getFont());
        addDirectoryButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.addDirectoryButton.mnemonic").charAt(0));
        addDirectoryButton.setText(bundle.getString("DecryptPanel.addDirectoryButton.text")); // NOI18N
        addDirectoryButton.setMaximumSize(new Dimension(142, 40));
        addDirectoryButton.setMinimumSize(new Dimension(142, 40));
        addDirectoryButton.setPreferredSize(new Dimension(142, 40));

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, addDirectoryButton, ELProperty.create("${text}"), addDirectoryButton, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        addDirectoryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addFolderActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        jXPanel1.add(addDirectoryButton, gridBagConstraints);

        addDirectoryButton.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.addDirectoryButton.AccessibleContext.accessibleName")); // NOI18N
        addDirectoryButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.addDirectoryButton.AccessibleContext.accessibleDescription")); // NOI18N

        addFileButton.setFont(addFileButton.getFont());
        addFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("DecryptPanel.addFileButton.mnemonic").charAt(0));
        addFileButton.setText(bundle.getString("DecryptPanel.addFileButton.text")); // NOI18N
        addFileButton.setMaximumSize(new Dimension(142, 40));
        addFileButton.setMinimumSize(new Dimension(142, 40));
        addFileButton.setPreferredSize(new Dimension(142, 40));

        binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, addFileButton, ELProperty.create("${text}"), addFileButton, BeanProperty.create("toolTipText"));
        this.bindingGroup.addBinding(binding);

        addFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(12, 15, 12, 0);
        jXPanel1.add(addFileButton, gridBagConstraints);

        addFileButton.getAccessibleContext().setAccessibleName(bundle.getString("DecryptPanel.addFileButton.AccessibleContext.accessibleName")); // NOI18N
        addFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("DecryptPanel.addFileButton.AccessibleContext.accessibleDescription")); // NOI18N

        // The alpha of 0 makes the spacer panel invisible while it still takes layout space.
        jPanel5.setBackground(new Color(255, 255, 255, 0));

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 15, Short.MAX_VALUE)
        );
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 40, Short.MAX_VALUE)
        );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        jXPanel1.add(jPanel5, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        add(jXPanel1, gridBagConstraints);

        // Until this call none of the text-to-tooltip bindings above have any effect.
        this.bindingGroup.bind();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Tab would normally move between cells inside the table. Transferring focus and consuming the
     * event makes Tab leave the table for the next component instead.
     */
    private void filesTableKeyPressed(KeyEvent evt) {//GEN-FIRST:event_filesTableKeyPressed
        final int keyCode = evt.getKeyCode();
        switch (keyCode) {

            case KeyEvent.VK_TAB:
                SwingUtilities.transferFocusAndConsume(evt);
                break;
        }
    }//GEN-LAST:event_filesTableKeyPressed

    private void filesTableKeyReleased(KeyEvent evt) {//GEN-FIRST:event_filesTableKeyReleased
        final int keyCode = evt.getKeyCode();
        switch (keyCode) {
            // Handled on key release. With Shift, changeSelection with toggle and extend both true
            // applies the anchor row's state up to the last row. Without Shift, only the last row
            // stays selected.
            case KeyEvent.VK_END:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, true, true);
                } else {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, false, false);
                }
                break;
            // Mirrors End. Home goes to the first row, and Shift extends the selection from the
            // anchor to row 0.
            case KeyEvent.VK_HOME:
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(0, 0, true, true);
                } else {
                    filesTable.changeSelection(0, 0, false, false);
                }
                break;
            // Delete reuses the button's click, so keyboard removal goes through the same
            // removeFilesActionPerformed task.
            case KeyEvent.VK_DELETE:
                deleteFileButton.doClick();
                break;
        }
    }//GEN-LAST:event_filesTableKeyReleased

    /**
     * The right button adjusts the selection before the popup opens, so menu actions work on the
     * clicked row. Ctrl toggles that row and Shift extends to it. A plain right-click keeps an
     * existing multi-selection when the clicked row is already part of it.
     */
    private void filesTableMousePressed(MouseEvent evt) {//GEN-FIRST:event_filesTableMousePressed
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
    }//GEN-LAST:event_filesTableMousePressed

    /**
     * The whole list is gathered at run time through TableUtils.getFilesToProcess. Emptiness and
     * readiness checks happen in decryptFiles.
     */
    private void decryptActionPerformed(ActionEvent evt) {//GEN-FIRST:event_decryptActionPerformed
        SmartSign.runTask(new Task() {

            @Override
            public void run() {
                decryptFiles(TableUtils.getFilesToProcess(filesTable));
            }
        });
    }//GEN-LAST:event_decryptActionPerformed

    private void decryptSelectedActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {

            @Override
            public void run() {
                // Selected indices are view positions, which sorting can reorder. They are
                // converted to model indices before the files are fetched from the model.
                int[] selectedRows = TableUtils.convertRowIndexToModel(
                        filesTable,
                        filesTable.getSelectedRows());

                DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                log.debug("Zaznaczone wiersze: " + selectedRows.length);
                List<File> files = tm.getFiles(selectedRows);
                decryptFiles(files);
            }
        });
    }

    private void removeAllButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeAllButtonActionPerformed
        SmartSign.runTask(new Task() {

            @Override
            public void run() {
                log.info("Usuwanie wszystkich plików z listy");

                // Nothing happens on an empty table. Otherwise the counters are refreshed, the
                // emptied selection clears the details pane, and focus returns to the table.
                if (filesTable.getRowCount() > 0) {
                    DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                    tm.removeAll();
                    fillCiphersStatusInfo();
                    filesTable.updateUI();
                    fillCipherInfos();
                    requestFocusOnFilesTable();
                }
            }
        });
    }//GEN-LAST:event_removeAllButtonActionPerformed

    private void removeFilesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeFilesActionPerformed
        SmartSign.runTask(new Task() {

            @Override
            public void run() {

                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0) {
                    // The first selected view row is remembered so that, after removal, the
                    // selection moves to the row that took its place.
                    int viewSelectedRow = filesTable.getSelectedRows()[0];

                    DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                    int[] selectedRows = TableUtils.convertRowIndexToModel(
                            filesTable,
                            filesTable.getSelectedRows());

                    log.info("Usuwanie wybranych plików: " + selectedRows.length);

                    tm.removeRows(selectedRows);
                    // This sets the pending counter to the raw row count. fillCiphersStatusInfo, a
                    // few lines below, recounts all four counters from the row states and
                    // overwrites it.
                    filesToDecryptCountLabel.setText("" + filesTable.getRowCount());
                    filesTable.updateUI();
                    fillCipherInfos();

                    if (filesTable.getRowCount() > 0) {
                        // The remembered index is clamped to the new last row. With five rows and
                        // row 4 removed, four rows remain and row 3 is selected.
                        if (viewSelectedRow > filesTable.getRowCount() - 1) {
                            viewSelectedRow = filesTable.getRowCount() - 1;
                        }
                        filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
                    }
                    fillCiphersStatusInfo();
                    requestFocusOnFilesTable();
                }
            }
        });
    }//GEN-LAST:event_removeFilesActionPerformed

    private void addFolderActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addFolderActionPerformed
        SmartSign.runTask(new Task() {

            @Override
            public void run() {
                // A null result means the dialog was cancelled. Otherwise the directory is scanned
                // with the chosen subdirectory and filter options, on the worker that addDirectory
                // starts.
                SelectDirectoryResult res = dlgs.showSelectDirectoryToDecryptDialog(false, true, true, true);
                if (res != null) {
                    File dir = res.getDirectory();
                    addDirectory(dir, res.isSearchSubdirectories(), res.getFileFilter());
                    fillCipherInfos();
                    requestFocusOnFilesTable();
                }
            }
        });
    }//GEN-LAST:event_addFolderActionPerformed

    private void addFileActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addFileActionPerformed
        SmartSign.runTask(new Task() {

            @Override
            public void run() {
                File[] files = dlgs.showSelectFilesToDecryptDialog();
                if (files != null) {
                    addFiles(files);
                    requestFocusOnFilesTable();
                }
                // The details are refreshed even when the file dialog is cancelled, which resyncs
                // them with the current selection.
                fillCipherInfos();
            }
        });
    }//GEN-LAST:event_addFileActionPerformed

    private void selectCryptogramFileButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_selectCryptogramFileButtonActionPerformed
        SmartSign.runTask(new Task() {

            @Override
            public void run() {
                log.info("Wybieranie pliku szyfrogramu");
                // The chosen cryptogram is stored on the selected row. fillCipherInfos then shows
                // its path or the unavailable marker.
                selectCryptogramFile();
                fillCipherInfos();
            }
        });
    }//GEN-LAST:event_selectCryptogramFileButtonActionPerformed

    private void showDocumentButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showDocumentButtonActionPerformed
        SmartSign.runTask(new Task() {

            @Override
            public void run() {
                // The dialog offers OK and Cancel. YES_OPTION has the same value as OK_OPTION in
                // JOptionPane, so the check accepts OK.
                int opt = javax.swing.JOptionPane.showConfirmDialog(dlgs.getGlobalParent(), bundle.getString("DecryptPanel.previewDecryptedFile.previewInfo"), bundle.getString("DecryptPanel.previewDecryptedFile.information"), JOptionPane.OK_CANCEL_OPTION);

                if (opt == JOptionPane.YES_OPTION) {
                    File file = getSelectedFileToDecrypt().getDecryptedFile();

                    if (file != null) {
                        log.info("Otwieranie pliku zaszyfrowanego: " + file.getName());

                        // The decrypted file is made read-only while it is handed to the system
                        // viewer. Its previous writability is restored in finally only when the
                        // change took effect, and the user is warned when the flag could not be
                        // set.
                        final boolean canWrite = file.canWrite();
                        final boolean changed = file.setWritable(false);
                        try {
                            if (!changed) {
                                JOptionPane.showMessageDialog(
                                        Dialogs.getInstance().getGlobalParent(),
                                        bundle.getString("DecryptPanel.previewDecryptedFile.previewWarn"),
                                        bundle.getString("Ostrzeżenie"),
                                        JOptionPane.WARNING_MESSAGE);
                            }
                            SystemUtils.showFile(file, true);

                        } catch (Throwable ex) {
                            log.error("Bład podczas otwierania pliku zaszyfrowanego", ex);
                            dlgs.showErrorDialog(ex);
                        } finally {
                            if (changed) {
                                file.setWritable(canWrite);
                            }
                        }

                    } else {
                        log.warn("Nie zaznaczono pliku do zdeszyfrowania");
                    }
                }
            }
        });
    }//GEN-LAST:event_showDocumentButtonActionPerformed

    private void showEnvelopeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showEnvelopeButtonActionPerformed
        SmartSign.runTask(new Task() {

            @Override
            public void run() {
                // With no row selected, or no envelope file recorded for the row, nothing opens.
                // Preview errors are logged and shown instead of being thrown.
                FileToDecrypt file = getSelectedFileToDecrypt();
                if (file != null) {
                    File envelopeFile = file.getEnvelopeFile();
                    if (envelopeFile == null) {
                        return;
                    }
                    log.info("Otwieranie pliku koperty: " + envelopeFile.getName());

                    try {
                        dlgs.showPreviewEnvelopeDialog(envelopeFile);
                    } catch (Throwable ex) {
                        log.error("Błąd podczas otwierania pliku koperty", ex);
                        dlgs.showErrorDialog(ex);
                    }

                }
            }
        });
    }//GEN-LAST:event_showEnvelopeButtonActionPerformed

    private void showSignatureButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showSignatureButtonActionPerformed
        SmartSign.runTask(new Task() {

            @Override
            public void run() {
                FileToDecrypt file = getSelectedFileToDecrypt();
                if (file != null) {
                    // The signature file is recorded by verify only when the decrypted content was
                    // an enveloping signature. For other rows it stays null and the button does
                    // nothing.
                    File signatureFile = file.getSignatureFile();
                    if (signatureFile == null) {
                        return;
                    }
                    log.info("Otwieranie pliku podpisu: " + signatureFile.getName());

                    try {
                        dlgs.showPreviewSignatureDialog(signatureFile.getAbsolutePath());
                    } catch (Throwable ex) {
                        log.error("Błąd podczas otwierania pliku podpisu", ex);
                        dlgs.showErrorDialog(ex);
                    }
                }
            }
        });
    }//GEN-LAST:event_showSignatureButtonActionPerformed

    @Override
    public void saveSettings() {
        log.debug("Zapisywanie ustawień deszyfrowania");
    }

    @Override
    public void loadSettings() {
        log.debug("Ładowanie ustawień deszyfrowania");

        // Shows the configured directory when output goes to a fixed location. Otherwise it shows
        // the bundle's text for writing next to each envelope, with the caret at 0 so the start of
        // the text is visible. decrypt reads the same configuration flag, so this label mirrors
        // its behaviour.
        if (this.conf.getSaveDecryptedToSpecifiedLocation()) {
            decryptedOutputDirTextField.setText(this.conf.getSaveDecryptedLocation());
        } else {
            decryptedOutputDirTextField.setText(bundle.getString("DecryptPanel.loadSettings.encryptedFileDirectory"));
            decryptedOutputDirTextField.setCaretPosition(0);
        }

    }

    @Override
    public void timingEvent(float fraction) {
        setAlpha(fraction);
    }

    @Override
    public void begin() {
    }

    @Override
    public void end() {
    }

    @Override
    public void repeat() {
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (this.animator != null) {
            this.animator.stop();
            if (b) {
                loadSettings();
                setAlpha(0.1f);
                this.animator.setStartDirection(Animator.Direction.FORWARD);
            }
            this.animator.start();
        }
    }

    /**
     * Sets the cell renderer, column widths and sort comparator, and links selection changes to
     * the details pane. It also installs three row highlighters that read each row's FileToDecrypt
     * state. The widths address columns 0 to 3, so the model must have at least four columns.
     */
    private void initTable() {
        filesTable.setDefaultRenderer(Object.class, new DefaultTableRenderer(new FileLabelProvider()));
        filesTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        filesTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        filesTable.getColumnModel().getColumn(2).setPreferredWidth(40);
        filesTable.getColumnModel().getColumn(3).setPreferredWidth(70);

        // Column 2 gets a numeric comparator, so sorting orders 9 before 10 instead of comparing
        // the values as text.
        filesTable.getColumnExt(2).setComparator(Comparators.getNumberComparator());

        // Registered only after the model is in place, so the listener always sees a
        // DecryptTableModel.
        filesTable.getSelectionModel().addListSelectionListener(
                this.selectionListener);

        //Colors
        HighlightPredicate notReadyPredicate = new HighlightPredicate() {

            @Override
            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                // adapter.row is a view index. It is converted to the model index so the predicate
                // reads the file actually shown in that row, even after sorting.
                DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                FileToDecrypt fileToDecrypt = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
                if (fileToDecrypt.isReadyToProcess()) {
                    return false;
                } else {
                    return true;
                }
            }
        };
        // The arguments are background, foreground, selected background and selected foreground.
        // Unselected rows get a grey fill, while selected rows keep the normal selection colour
        // with grey text.
        ColorHighlighter notReadyHighlighter = new ColorHighlighter(notReadyPredicate, Color.LIGHT_GRAY, UIManager.getDefaults().getColor("Table.foreground"), UIManager.getDefaults().getColor("Table.selectionBackground"), Color.LIGHT_GRAY) {
        };

        HighlightPredicate failedPredicate = new HighlightPredicate() {

            @Override
            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                // A row counts as failed when decryption was attempted but did not end OK. decrypt
                // sets exactly that state before it starts, so any error leaves the row pink.
                FileToDecrypt fileToDecrypt = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));

                if (fileToDecrypt.isDecrypted() && (!fileToDecrypt.isOk())) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        ColorHighlighter failedHighlighter = new ColorHighlighter(failedPredicate, Color.PINK, UIManager.getDefaults().getColor("Table.foreground"), UIManager.getDefaults().getColor("Table.selectionBackground"), Color.PINK) {
        };

        HighlightPredicate processingPredicate = new HighlightPredicate() {

            @Override
            public boolean isHighlighted(Component component, ComponentAdapter adapter) {
                DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();
                // The processing flag is set only while decrypt works on the row, so the orange
                // fill marks the file currently being decrypted.
                FileToProcess fileToProcess = tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
                if (fileToProcess.isProcessing()) {
                    return true;
                } else {
                    return false;
                }
            }
        };
        ColorHighlighter processingHighlighter = new ColorHighlighter(processingPredicate, Color.ORANGE, UIManager.getDefaults().getColor("Table.foreground"), UIManager.getDefaults().getColor("Table.selectionBackground"), Color.ORANGE) {
        };

        // Highlighters are applied in array order, so a later match paints over an earlier one:
        // processing over failed over not-ready.
        filesTable.setHighlighters(
                new Highlighter[]{
                    notReadyHighlighter,
                    failedHighlighter,
                    processingHighlighter
                });
    }

    /**
     * Adds files on a worker while a progress dialog shows each path and lets the user cancel
     * between files. When the worker finishes, the counters are recomputed and the first row is
     * selected if nothing is.
     */
    public void addFiles(final File... files) {
        log.debug("Dodawanie " + files.length + " plików");

        final DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();

        final MultiInfoProgressDialog progress
                = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());

        progress.setTitle(bundle.getString("DecryptPanel.addFiles.progress.title"));

        final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
            boolean addingFiles = false;

            @Override
            protected Object doInBackground() throws Exception {

                // The worker spins until the dialog is shown, so nextStep is never called before
                // startProgress, at the end of this method, has opened it.
                while (!progress.isVisible()) {
                    Thread.yield();
                }

                for (File file : files) {
                    if (isCancelRequested()) {
                        break;
                    }
                    try {
                        addingFiles = true;
                        progress.nextStep(file.getPath());
                        log.info("Dodawanie pliku: " + file.getPath());

                        // Each file is appended as its own single-element list, so the progress
                        // and the cancel check advance one file at a time.
                        List<File> fileList = Collections.checkedList(new ArrayList<File>(), File.class);
                        fileList.add(file);

                        tm.append(fileList);

                    } catch (OutOfMemoryError e) {
                        // Running out of memory stops adding but keeps the rows already appended.
                        // Any other error shows a dialog and ends the loop the same way through
                        // return.
                        log.error(bundle.getString("DecryptPanel.addFiles.lowMemory"), e);
                        dlgs.showErrorDialog(bundle.getString("DecryptPanel.addFiles.lowMemory"), e);
                        break;
                    } catch (Throwable e) {
                        log.error("Błąd podczas dodawania pliku do zdeszyfrowania", e);
                        dlgs.showErrorDialog(bundle.getString("DecryptPanel.addFiles.errorWhileAddingFiles"), e);
                        return null;
                    } finally {
                        addingFiles = false;
                    }
                }

                return null;
            }

            @Override
            protected void done() {
                // stopProgress closes the dialog. Selecting row 0 when nothing is selected fires
                // selectionListener, which fills the details pane for that file.
                progress.stopProgress();
                fillCiphersStatusInfo();

                if ((filesTable.getRowCount() > 0) && (filesTable.getSelectedRowCount() == 0)) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };

        // The worker starts first and waits in its spin loop. setWorker connects cancellation, and
        // startProgress then shows the dialog, which releases the loop.
        worker.execute();
        progress.setWorker(worker);
        progress.startProgress(bundle.getString("DecryptPanel.addFiles.progress.message"));
    }

    /**
     * Scans a directory on a worker, optionally recursively, and appends each accepted file to the
     * table behind a progress dialog, with the same cancel, error and completion handling as
     * addFiles.
     */
    public void addDirectory(final File dir, final boolean searchSubdirectories, final FileFilter filter) {
        log.info("Dodawanie plików z katalogu: " + dir);

        final DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();

        final MultiInfoProgressDialog progress
                = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progress.setTitle(bundle.getString("DecryptPanel.addDirectory.title"));

        final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
            boolean addingFiles = false;

            @Override
            protected Object doInBackground() throws Exception {

                while (!progress.isVisible()) {
                    Thread.yield();
                }

                String[] extensions = null;
                // An extension filter's list is passed to FileUtils.iterateFiles as an include
                // list, except for AcceptAllExceptExtensionFileFilter, whose extensions are not
                // used that way. A null array lets iterateFiles return every file.
                if (filter instanceof ExtensionFileFilter && !(filter instanceof AcceptAllExceptExtensionFileFilter)) {
                    extensions =
                            ((ExtensionFileFilter) filter).getExtensions();
                }
                Iterator<File> it =
                        FileUtils.iterateFiles(dir, extensions, searchSubdirectories);
                // Cancellation is checked before each file, so a cancelled scan stops at the next
                // file boundary and keeps what was already added.
                while (it.hasNext() && !isCancelRequested()) {
                    try {
                        addingFiles = true;
                        File file = it.next();
                        // Each file still goes through filter.accept, so filters not reducible to
                        // extensions are applied here. A null filter accepts everything.
                        if (filter == null || filter.accept(file)) {
                            progress.nextStep(file.getPath());
                            log.debug("Dodawanie pliku: " + file.getPath());

                            List<File> fileList = Collections.checkedList(new ArrayList<File>(), File.class);
                            fileList.add(file);

                            tm.append(fileList);
                        }
                    } catch (OutOfMemoryError e) {
                        log.error(bundle.getString("DecryptPanel.addFiles.lowMemory"), e);
                        dlgs.showErrorDialog(bundle.getString("DecryptPanel.addFiles.lowMemory"), e);
                        break;
                    } catch (Throwable e) {
                        log.error("Błąd podczas dodawania pliku do zdeszyfrowania", e);
                        dlgs.showErrorDialog(bundle.getString("DecryptPanel.addFiles.errorWhileAddingFiles"), e);
                        return null;
                    } finally {
                        addingFiles = false;
                    }
                }

                return null;
            }

            @Override
            protected void done() {
                progress.stopProgress();
                fillCiphersStatusInfo();

                if ((filesTable.getRowCount() > 0) && (filesTable.getSelectedRowCount() == 0)) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };

        worker.execute();
        progress.setWorker(worker);
        progress.startProgress(bundle.getString("DecryptPanel.addDirectory.progress.message"));
    }

    /**
     * Recounts all rows from their flags rather than tracking changes. For example, four rows with
     * one decrypted OK, one decrypted but not OK and two untouched show total 4, pending 2,
     * success 1 and failed 1.
     */
    private void fillCiphersStatusInfo() {
        int verified = 0;
        int failed = 0;
        int toVerify = 0;

        List<File> list = ((FileTableModel) filesTable.getModel()).getAllFiles();

        for (File f : list) {
            FileToDecrypt fToDecrypt = (FileToDecrypt) f;

            if (fToDecrypt.isDecrypted() && fToDecrypt.isOk()) {
                verified++;
            } else if (fToDecrypt.isDecrypted() && !fToDecrypt.isOk()) {
                failed++;
            } else if (!fToDecrypt.isDecrypted()) {
                toVerify++;
            }
        }

        totalFilesCountLabel.setText("" + list.size());
        filesToDecryptCountLabel.setText("" + toVerify);
        successCountLabel.setText("" + verified);
        failedCountLabel.setText("" + failed);
    }

    /**
     * Resets every detail field, hides the details and signature panels, and disables the buttons.
     * fillCipherInfos calls it first, so stale data from the previous row never mixes with the new
     * one.
     */
    private void clearCipherInfos() {
        panelCipherInfo.setVisible(false);
        envelopeFileNameTextField.setText("");
        errorMessageTextArea.setText("");
        clearCryptogramFilePathInfo();
        showEnvelopeButton.setEnabled(false);
        envelopeTypeTextField.setText("");
        selectCryptogramFileButton.setEnabled(false);

        setRecipientsInfo(null);
        showDocumentButton.setEnabled(false);

        signatureInfoPanel.setVisible(false);
        signatureTree.setSignatures(null);
    }

    /**
     * Reads the selected row and rebuilds the details pane. It sets the file name, the format and
     * content type, the cryptogram location, the recipients, the last error and any signature
     * verification result. With no selection the pane just stays cleared and hidden.
     */
    private void fillCipherInfos() {
        FileToDecrypt fileToDecrypt = getSelectedFileToDecrypt();
        clearCipherInfos();

        if (fileToDecrypt != null) {
            panelCipherInfo.setVisible(true);
            envelopeFileNameTextField.setText(fileToDecrypt.getName());
            envelopeFileNameTextField.setCaretPosition(0);
            envelopeFileNameTextField.setToolTipText(envelopeFileNameTextField.getText());
            String envelopeType = "";

            // The type text is the format followed by the localized content kind, for example CMS,
            // a slash and the external wording. When the content kind is neither external nor
            // internal, only the format remains.
            if (fileToDecrypt.getEnvelopeFormat().isBinary()) {
                envelopeType = envelopeType + "CMS";
            } else if (fileToDecrypt.getEnvelopeFormat().isXml()) {
                envelopeType = envelopeType + "XML";
            }

            // For an external envelope the stored cryptogram is shown, in pink bold if it is
            // missing, and the user may pick another.
            if (fileToDecrypt.getEnvelopeContentType().isExternal()) {
                setCryptogramFile(fileToDecrypt.getCryptogramFile());
                selectCryptogramFileButton.setEnabled(true);
                envelopeType = envelopeType + "/" + bundle.getString("DecryptPanel.fillCipherInfos.explicit");
            } else if (fileToDecrypt.getEnvelopeContentType().isInternal()) {
                clearCryptogramFilePathInfo();
                selectCryptogramFileButton.setEnabled(false);
                envelopeType = envelopeType + "/" + bundle.getString("DecryptPanel.fillCipherInfos.implicit");
            } else {
                setCryptogramFile(null);
                selectCryptogramFileButton.setEnabled(false);
            }

            envelopeTypeTextField.setText(envelopeType);

            // A failure to read recipients is only logged, and the recipients table stays empty
            // from clearCipherInfos.
            try {
                setRecipientsInfo(EnvelopeUtils.getDataRecipientsInfo(fileToDecrypt));
            } catch (Exception ex) {
                log.error("Bład podczas wczytywania listy odbiorców", ex);
            }

            if (fileToDecrypt.getDecryptedFile() != null) {
                showDocumentButton.setEnabled(true);
            }
            errorMessageTextArea.setText(fileToDecrypt.getErrorMessage());
            errorMessageTextArea.setCaretPosition(0);
            showEnvelopeButton.setEnabled(true);

            // When a signature verification result exists, it is appended to the error text on a
            // new line and the signature tree panel is shown.
            SingleVerificationStatus status = fileToDecrypt.getVerificationStatus();
            if (status != null) {
                signatureInfoPanel.setVisible(true);
                String msg = errorMessageTextArea.getText();
                msg += ("\n" + status.toString());
                errorMessageTextArea.setText(msg);
                errorMessageTextArea.setCaretPosition(0);
            }

            if (fileToDecrypt.getSignatureInfos() != null) {
                signatureTree.setSignatures(fileToDecrypt.getSignatureInfos());
            }
        }
    }

    /**
     * Builds the table's context menu once and returns the same instance afterwards. Each item
     * calls the same handler as its button, so menu and toolbar actions behave identically.
     */
    protected JPopupMenu initPopupMenu() {
        // The component count guard makes repeated calls return the existing items instead of
        // adding a second copy.
        if (decryptTablePopupMenu.getComponentCount() <= 0) {
            JMenuItem item = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.decryptAll"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    decryptActionPerformed(evt);
                }
            });
            decryptTablePopupMenu.add(item);


            item = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.decryptSelected"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    decryptSelectedActionPerformed(evt);
                }
            });
            decryptTablePopupMenu.add(item);

            decryptTablePopupMenu.addSeparator();


            item = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.addFile"));

            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    addFileActionPerformed(evt);
                }
            });
            decryptTablePopupMenu.add(item);

            item = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.addDirectory"));
            item.setActionCommand(bundle.getString("DecryptPanel.initPopupMenu.addDirectory"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    addFolderActionPerformed(evt);
                }
            });
            decryptTablePopupMenu.add(item);


            item = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.deleteFile"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    removeFilesActionPerformed(evt);
                }
            });

            decryptTablePopupMenu.add(item);

            item = new JMenuItem(bundle.getString("DecryptPanel.initPopupMenu.clearList"));
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    removeAllButtonActionPerformed(evt);
                }
            });
            decryptTablePopupMenu.add(item);
        }
        return decryptTablePopupMenu;
    }

    /**
     * Checks that there are files, that all are ready and that the output directory is usable,
     * then decrypts them on a worker behind a cancellable progress dialog. The worker loads
     * certificates, decrypts each file through decrypt, and ends with a statistics dialog in done.
     */
    private void decryptFiles(final List<File> files) {

        if (files.size() == 0) {
            dlgs.showErrorDialog(
                    bundle.getString("DecryptPanel.decryptFiles.noFilesToDecrypt"));
            return;
        }

        // One not-ready file blocks the whole batch, and the user gets an error message instead of
        // a partial run.
        if (!isSelectedFilesReadyToDecrypt(files)) {
            JOptionPane.showMessageDialog(
                    dlgs.getGlobalParent(),
                    bundle.getString("DecryptPanel.decryptFiles.someFileAreNotReady"),
                    bundle.getString("DecryptPanel.decryptFiles.decryptingNotPossible"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (this.conf.getSaveDecryptedToSpecifiedLocation()) {
            String outputLocation = this.conf.getSaveDecryptedLocation();
            File dir = new File(outputLocation);
            // The run stops when the configured output path exists as a regular file. A missing
            // directory is created with all its parents, and a creation failure is reported and
            // stops the run.
            if (dir.exists() && dir.isFile()) {
                log.error(bundle.getString("DecryptPanel.decryptFiles.sameOutputDirectoryNameAsExistingFile"));
                dlgs.showErrorDialog(bundle.getString(
                        "DecryptPanel.decryptFiles.sameOutputDirectoryNameAsExistingFile"));
                return;
            }
            if (false == dir.exists()) {
                try {
                    FileUtils.forceMkdir(dir);
                } catch (IOException ex) {
                    log.error(bundle.getString(
                            "DecryptPanel.decryptFiles.cannotCreateOutputDirectory")
                            + " " + dir.getPath(), ex);
                    dlgs.showErrorDialog(bundle.getString(
                            "DecryptPanel.decryptFiles.cannotCreateOutputDirectory")
                            + " " + dir.getPath(), ex);
                    return;
                }
            }
        }

        final MultiInfoProgressDialog progress
                = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());

        progress.setTitle(bundle.getString("DecryptPanel.decryptFiles.decrypting..."));
        // Overwrite answers from an earlier run are forgotten here, so the user is asked again for
        // files that already exist.
        overrideAll = false;
        skipAll = false;

        // sr accumulates per-file results for done. decryptingStarted separates an early abort,
        // which only closes the dialog, from a completed run, which shows statistics.
        final SwingWorker<StatsResult, Object> worker = new SwingWorker<StatsResult, Object>() {

            StatsResult sr = new StatsResult();
            boolean inDecrypting = false;
            boolean decryptingStarted = false;

            @Override
            protected StatsResult doInBackground() throws Exception {

                // Same wait as in addFiles: startProgress, at the end of decryptFiles, must show
                // the dialog before the worker sends any messages.
                while (!progress.isVisible()) {
                    Thread.yield();
                }

                // The PKCS#11 and Windows CryptoAPI sources are enabled according to the
                // configuration flags, and a fresh instance is used for every run.
                crypto = new Crypto(
                        conf.isPkcs11Enabled(),
                        conf.isMsCryptoApiEnabled());
                progress.setStaticMessage(bundle.getString("DecryptPanel.decryptFiles.loadingCertificatesList"));

                // Every certificate starts with a null key. Keys are loaded lazily by
                // getPrivateKeyForDecryption, so only certificates that are actually needed are
                // unlocked.
                decryptCertAndKeys.clear();
                Collection<CertificateEntry> entries = new ArrayList<>();
                try {
                    entries = crypto.getCertificates();

                    Iterator<CertificateEntry> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        CertificateEntry certificateEntry = iterator.next();
                        decryptCertAndKeys.put(certificateEntry, null);
                    }
                } catch (Throwable t) {
                    log.error("Bład podczas pobierania listy dostępnych certyfikatów", t);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showErrorDialog(t);
                    crypto.destroy();
                    return null;
                }

                // Without certificates no envelope can be matched, so the run stops before any
                // file is touched and decryptingStarted stays false.
                if (decryptCertAndKeys.size() == 0) {
                    final String msg = bundle.getString("DecryptPanel.decryptFiles.noCertificateFound");
                    log.error(msg);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showErrorDialog(msg);
                    crypto.destroy();
                    return null;
                }

                try {
                    initializeCrypto();
                } catch (Exception e) {
                    log.error("Bład podczas inicjowania ustawień bibliotek kryptograficznych", e);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showErrorDialog(e);
                    crypto.destroy();
                    return null;
                }

                progress.setStaticMessage(bundle.getString("DecryptPanel.decryptFiles.makingDecryption"));
                // The worker is attached to the dialog only now. Cancelling during certificate
                // loading therefore has no effect, and from here on isCancelRequested is checked
                // before each file.
                progress.setWorker(this);
                progress.prepare(0, files.size(), false, true);
                decryptingStarted = true;

                try {
                    for (File file : files) {

                        if (isCancelRequested()) {
                            log.debug("Operacja anulowana");
                            break;
                        }

                        FileToDecrypt fileToDecrypt = (FileToDecrypt) file;

                        progress.nextStep(fileToDecrypt.getPath());

                        // The processing flag colours the row orange through the processing
                        // highlighter. The finally block clears it and repaints even if decrypt
                        // throws.
                        try {
                            inDecrypting = true;
                            fileToDecrypt.setProcessing(true);
                            decrypt(fileToDecrypt, sr);
                        } finally {
                            inDecrypting = false;
                            fileToDecrypt.setProcessing(false);
                            filesTable.updateUI();
                        }
                    }
                } catch (OperationCancelled ex) {
                    // Only cancellation, a rejected PKCS#11 PIN and an unrecoverable key reach
                    // this point from decrypt. Each one stops the remaining files, because the
                    // same key is needed again. Other per-file errors are handled inside decrypt,
                    // and the loop continues.
                    log.debug("Operacja anulowana", ex);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showOperationCanceledDialog();
                } catch (IAIKPkcs11AuthenticationException ex) {
                    log.error("Wprowadzono nieprawidłowy kod PIN podczas próby "
                            + "pobrania klucza prywatnego", ex);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showErrorDialog(ex);
                } catch (UnrecoverableKeyException ex) {
                    log.error("Wystąpił błąd podczas pobierania klucza prywatnego", ex);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    String message = bundle.getString(
                            "SignPanel.signFiles.errorWhileGettingPrivateKeyForSelectedCertificate");
                    message += ("\n" + bundle.getString(
                            "SignPanel.signFiles.checkIsCardInReader"));
                    dlgs.showErrorDialog(message);
                } catch (Throwable t) {
                    log.error("Bład podczas deszyfrowania pliku", t);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showErrorDialog(t);
                } finally {
                    // Resources held by Crypto are released on every path out of the loop,
                    // including the exceptions above.
                    crypto.destroy();
                }

                // Failures are derived rather than counted. With total 5, success 3 and skipped 1,
                // failed becomes 1.
                sr.setFailed(sr.getTotal() - sr.getSuccess() - sr.getSkipped());
                if (log.isDebugEnabled()) {
                    log.debug("Deszyfrowano pliki:");
                    DecryptTableModel model = (DecryptTableModel) filesTable.getModel();
                    List<File> list = model.getAllFiles();
                    for (File f : list) {
                        FileToDecrypt fToDecrypt = (FileToDecrypt) f;
                        if (fToDecrypt.getEnvelopeFile() != null) {
                            log.debug("Nazwa: " + fToDecrypt.getPath()
                                    + ", plik deszyfrowany: "
                                    + fToDecrypt.getEnvelopeFile().getPath()
                                    + ", status: " + fToDecrypt.getStatus());
                        }
                    }

                }
                progress.finalStep(bundle.getString("Kończenie operacji"));

                fillCipherInfos();

                return sr;
            }

            @Override
            protected void done() {
                try {
                    // Decryption never started: only close the progress dialog
                    if (!decryptingStarted) {
                        progress.stopProgress();
                        return;
                    }
                    // Each cached key, including entries never loaded, is passed to
                    // PkiUtils.flushPinCache once the run is over.
                    Collection<PrivateKey> privateKeys = decryptCertAndKeys.values();
                    for (PrivateKey privateKey : privateKeys) {
                        PkiUtils.flushPinCache(privateKey);
                    }
                    fillCipherInfos();
                    filesTable.updateUI();
                    fillCiphersStatusInfo();

                    DecryptingStatsDialog dlg =
                            new DecryptingStatsDialog(dlgs.getGlobalParent(), true);
                    JFCUtils.centerOnParent(dlgs.getGlobalParent(), dlg);
                    progress.stopProgress();
                    // Files the loop never reached count as skipped. With 5 selected files and
                    // cancellation after 3 attempts, one of them already skipped, the dialog shows
                    // 1 plus 2 skipped.
                    dlg.show(
                            files.size(),
                            sr.getSuccess(),
                            sr.getFailed(),
                            sr.getSkipped() + (files.size() - sr.getTotal()));
                } catch (Exception e) {
                    log.error("Bład podczas kończenia procesu deszyfracji", e);
                }
            }
        };
        worker.execute();
        progress.startProgress(bundle.getString("DecryptPanel.decryptFiles.makingDecryption"));
    }

    /**
     * Runs when decrypted output is an enveloping XAdES signature. It writes the signed content
     * beside it without the last extension, then validates and verifies every signature and
     * countersignature. It records each result on the row and sets the row's overall status.
     */
    private void verify(final FileToDecrypt fileToDecrypt, final StatsResult sr) throws OperationCancelled, IOException, PKIException {
        log.debug("Weryfikowanie podpisu");

        File signatureFile = fileToDecrypt.getDecryptedFile();

        File dataFile = null;
        FileInputStream signatureStream = null;

        try {
            UniXAdES xades = UniXAdESFactory.getInstance();
            // The content goes next to the signature file with its last extension removed. For
            // example, Umowa.doc.xades yields Umowa.doc.
            dataFile =
                    new File(FilenameUtils.concat(signatureFile.getParent(),
                            FilenameUtils.removeExtension(signatureFile.getName())));


            // This reuses the overwrite answers from decrypt. Skipped content leaves the row not
            // decrypted, and any answer not handled below cancels the whole run through
            // OperationCancelled.
            if (dataFile.exists() && skipAll) {
                fileToDecrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                fileToDecrypt.setDecrypted(false);
                return;
            }

            if (dataFile.exists() && !overrideAll) {
                Overridable.Action action = dlgs.showOverrideFileDialog(dataFile, filesTable.getRowCount() > 1, true);
                if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                    overrideAll = true;
                } else if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                } else if (action.equals(Overridable.Action.SKIP_ONCE)) {
                    fileToDecrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                    fileToDecrypt.setDecrypted(false);
                    return;
                } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                    skipAll = true;
                    fileToDecrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                    fileToDecrypt.setDecrypted(false);
                    return;
                } else {
                    throw new OperationCancelled();
                }
            }

            signatureStream = new FileInputStream(signatureFile);
            // The extracted content is buffered fully in memory before it is written, so its size
            // is bounded by the heap.
            ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
            xades.getContent(signatureStream, tmpOut);
            FileUtils.writeByteArrayToFile(dataFile, tmpOut.toByteArray());
            tmpOut = null;
            // From here the decrypted file counts as the signature, and the extracted content
            // becomes the document that the show-document button opens.
            fileToDecrypt.setSignatureFile(signatureFile);
            fileToDecrypt.setDecryptedFile(dataFile);

            SignatureVerificationReport report = new SignatureVerificationReport();

            int successCount = 0, negativeCount = 0, incompleteCount = 0, allCount = 0;
            // The map is ordered, so signatures are checked in document order. A duplicate id
            // keeps its first position but takes the later certificate.
            LinkedHashMap<String, X509Certificate> ids = new LinkedHashMap<>();

            try {
                signatureStream = new FileInputStream(signatureFile);
                List<SignatureInfo> siList = xades.getSignatures(signatureStream);
                getIds(siList, ids);
                fileToDecrypt.setSignatureInfos(siList);
            } finally {
                IOUtils.closeQuietly(signatureStream);
            }

            // Each signature is first validated and then verified, either as qualified or not
            // according to the configuration. Verification output is discarded into a null stream.
            // The labelled block lets a failed step skip the success marking.
            for (Iterator<Map.Entry<String, X509Certificate>> iterator = ids.entrySet().iterator(); iterator.hasNext();) {
                NullOutputStream stream = new NullOutputStream();
                Map.Entry<String, X509Certificate> entry = iterator.next();
                X509Certificate cert = entry.getValue();
                String id = entry.getKey();
                log.debug("Weryfikacja podpisu o ID = " + entry.getKey());

                SingleVerificationStatus status = new SingleVerificationStatus(cert);
                verification:
                try {
                    signatureStream = new FileInputStream(signatureFile);
                    try {
                        log.debug("Walidacja podpisu");
                        xades.validate(id, signatureStream);
                        log.debug("Walidacja podpisu zakończona");
                        status.setVerifiedIncomplete(true);
                    } catch (Exception e) {
                        log.error("Błąd podczas walidacji podpisu", e);
                        status.setVerifiedNegatively(true);
                        status.setErrorMessage(FaultUtils.getFaultString(e));
                        report.addStatus(status);
                        fileToDecrypt.setVerificationStatus(status);
                        break verification;
                    } finally {
                        IOUtils.closeQuietly(signatureStream);
                    }

                    ValidationDataFormat type = ValidationDataFormat.XADES;
                    signatureStream = new FileInputStream(signatureFile);
                    try {
                        log.debug("Weryfikacja podpisu");
                        if (conf.isVerifyQualifiedRequired()) {
                            xades.verifyQualified(id, signatureStream, type, stream);
                        } else {
                            xades.verify(id, signatureStream, type, stream);
                        }
                        log.debug("Weryfikacja podpisu zakończona");
                        successCount++;
                    } catch (PKIException e) {
                        log.error("Błąd podczas weryfikacji podpisu", e);
                        status.setErrorMessage(FaultUtils.getFaultString(e));
                        // These error codes mean the certificate or timing status could not be
                        // established, not that the signature is wrong. They mark the result
                        // incomplete, while every other code marks it negative.
                        if (PKIErrorCode.UNI_X509_STATUS_UNDETERMINED.equals(e.getErrorCode())
                                || PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED.equals(e.getErrorCode())
                                || PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN.equals(e.getErrorCode())
                                || PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD.equals(e.getErrorCode())
                                || PKIErrorCode.UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED.equals(e.getErrorCode())
                                || PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED.equals(e.getErrorCode())
                                || PKIErrorCode.UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD.equals(e.getErrorCode())) {
                            status.setVerifiedIncomplete(true);
                        } else {
                            status.setVerifiedNegatively(true);
                        }
                        report.addStatus(status);
                        fileToDecrypt.setVerificationStatus(status);
                        break verification;
                    } finally {
                        IOUtils.closeQuietly(signatureStream);
                    }

                    status.setVerifiedSuccessfully(true);
                    report.addStatus(status);
                    fileToDecrypt.setVerificationStatus(status);
                } finally {
                    IOUtils.closeQuietly(signatureStream);
                    IOUtils.closeQuietly(stream);
                    if (status.isVerifiedSuccessfully()) {
                        successCount++;
                    } else if (status.isVerifiedNegatively()) {
                        negativeCount++;
                    } else if (status.isVerifiedIncomplete()) {
                        incompleteCount++;
                    } else {
                        throw new IllegalStateException(
                                bundle.getString("Plik nie został poprawnie przetworzony"));
                    }
                }
                allCount++;
            }
            if (successCount == allCount) {
                fileToDecrypt.setOk(true);
                fileToDecrypt.setStatus(bundle.getString("VerifyPanel.verify.verified"));
            } else {
                sr.incFailed();
                fileToDecrypt.setStatus(bundle.getString("VerifyPanel.verify.verifiedNegative"));
            }
            log.debug(report.toString());
        } finally {
            IOUtils.closeQuietly(signatureStream);
        }
    }

    /**
     * Walks the signatures depth-first, putting each id before those of its countersignatures,
     * recursively, so nested countersignatures are verified too.
     */
    private static void getIds(final List<SignatureInfo> siList, final LinkedHashMap<String, X509Certificate> ids) {
        for (SignatureInfo si : siList) {
            ids.put(si.getId(), si.getCertificate());
            if (si.getCounterSignatures().size() > 0) {
                getIds(si.getCounterSignatures(), ids);
            }
        }
    }

    /**
     * Returns the model row behind the current view selection, or null when nothing is selected.
     * Callers such as fillCipherInfos and the show buttons rely on null to mean no selection.
     */
    private FileToDecrypt getSelectedFileToDecrypt() {
        DecryptTableModel tm = (DecryptTableModel) filesTable.getModel();

        FileToDecrypt file = null;
        int tmpRow = filesTable.getSelectedRow();
        if (tmpRow == -1) {
            return null;
        }
        int row = filesTable.convertRowIndexToModel(tmpRow);

        if (filesTable.getRowCount() > 0 && row != -1) {
            file = tm.getFile(row);
        } else if (filesTable.getRowCount() > 0) {
            file = tm.getFile(0);
        }

        return file;
    }

    /**
     * A cancelled dialog changes nothing. Otherwise the chosen file is shown and stored on the
     * selected row, and decrypt reads it for external envelopes.
     */
    private void selectCryptogramFile() {
        File f;
        f = dlgs.showSelectCryptogramFileDialog();
        if (f != null) {
            setCryptogramFile(f);
            FileToDecrypt fileToDecrypt = getSelectedFileToDecrypt();
            fileToDecrypt.setCryptogramFile(f);
        }
    }

    /**
     * Returns the field to the normal plain look after setCryptogramFile has marked a missing file
     * in pink bold.
     */
    private void clearCryptogramFilePathInfo() {
        cryptogramFileTextField.setText("");
        cryptogramFileTextField.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
        cryptogramFileTextField.setFont(cryptogramFileTextField.getFont().deriveFont(Font.PLAIN));
        cryptogramFileTextField.setCaretPosition(0);
        cryptogramFileTextField.updateUI();
    }

    /**
     * A null, missing or non-regular file shows the unavailable text in pink bold. Otherwise the
     * path is shown in the normal style. The caret at 0 keeps the start of a long path visible.
     */
    private void setCryptogramFile(File file) {
        if ((file == null) || (!file.exists()) || (!file.isFile())) {
            cryptogramFileTextField.setText(bundle.getString("DecryptPanel.setCryptogramFile.informationUnavailable"));
            cryptogramFileTextField.setForeground(Color.PINK);
            cryptogramFileTextField.setFont(cryptogramFileTextField.getFont().deriveFont(Font.BOLD));
        } else {
            cryptogramFileTextField.setText(file.getPath());
            cryptogramFileTextField.setForeground(UIManager.getDefaults().getColor("Label.foreground"));
            cryptogramFileTextField.setFont(cryptogramFileTextField.getFont().deriveFont(Font.PLAIN));
        }
        cryptogramFileTextField.setCaretPosition(0);
        cryptogramFileTextField.updateUI();
    }

    /**
     * Returns false at the first row that is not ready. An empty list would pass, but decryptFiles
     * rejects empty lists before calling this.
     */
    private boolean isSelectedFilesReadyToDecrypt(List<File> files) {
        for (Iterator<File> it = files.iterator(); it.hasNext();) {
            FileToDecrypt fileToDecrypt = (FileToDecrypt) it.next();
            if (!fileToDecrypt.isReadyToProcess()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decrypts one envelope into a file and records the outcome on the row and in sr. Ordinary
     * errors are caught, the partial output is removed and the message is stored. Cancellation, a
     * rejected PIN and an unrecoverable key are rethrown so decryptFiles stops the run.
     */
    private void decrypt(final FileToDecrypt fileToDecrypt, StatsResult sr)
            throws Throwable {

        FileInputStream isFileEnvelope = null;
        FileInputStream isFileCryptogram = null;
        FileOutputStream osFileDecrypted = null;
        File decryptedFile = null;

        // Counted before anything can fail, so every attempt, including skipped and cancelled
        // ones, is part of the total used for the failure count.
        sr.incTotal();

        try {
            // The row is pre-marked as decrypted but not OK. Any error after this point therefore
            // leaves it counted and highlighted as failed without further updates.
            fileToDecrypt.setDecryptedFile(null);
            fileToDecrypt.setDecrypted(true);
            fileToDecrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.notDencryption"));
            fileToDecrypt.setOk(false);

            PrivateKey privateKey = getPrivateKeyForDecryption(fileToDecrypt);

            // The output name is the envelope name without its last extension, so Umowa.doc.env
            // becomes Umowa.doc, either in the configured directory or beside the envelope.
            if (this.conf.getSaveDecryptedToSpecifiedLocation()) {
                decryptedFile = new File(
                        this.conf.getSaveDecryptedLocation(),
                        FilenameUtils.removeExtension(fileToDecrypt.getName()));
            } else {
                decryptedFile = new File(
                        fileToDecrypt.getParent(),
                        FilenameUtils.removeExtension(fileToDecrypt.getName()));
            }

            // A skipped file is reset to not decrypted, so fillCiphersStatusInfo counts it as
            // pending again and sr counts it as skipped.
            if (decryptedFile.exists() && skipAll) {
                fileToDecrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                fileToDecrypt.setDecrypted(false);
                sr.incSkipped();
                return;
            }
            if (decryptedFile.exists() && !overrideAll) {
                log.info("Plik zdeszyfrowany: " + decryptedFile.getPath()
                        + " istnieje");

                Overridable.Action action =
                        dlgs.showOverrideFileDialog(
                                decryptedFile, filesTable.getRowCount() > 1, true);
                if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                    overrideAll = true;
                } else if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                } else if (action.equals(Overridable.Action.SKIP_ONCE)) {
                    fileToDecrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                    fileToDecrypt.setDecrypted(false);
                    sr.incSkipped();
                    return;
                } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                    skipAll = true;
                    sr.incSkipped();
                    fileToDecrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.fileSkipped"));
                    fileToDecrypt.setDecrypted(false);
                    return;
                } else {
                    // Any other answer cancels the run. The file is counted as skipped first, so
                    // the statistics stay consistent when OperationCancelled propagates.
                    sr.incSkipped();
                    throw new OperationCancelled();
                }
            }

            isFileEnvelope = new FileInputStream(fileToDecrypt);

            // The output file may differ from decryptedFile when it could not be opened and the
            // user chose another name, so both file and stream are taken from the result.
            AbstractMap.SimpleEntry<File, FileOutputStream> entry =
                    createFileOutputStream(decryptedFile);

            osFileDecrypted = entry.getValue();
            decryptedFile = entry.getKey();

            log.info("Deszyfrowanie pliku: " + fileToDecrypt.getPath());

            // XML envelopes go to the XML engine and binary ones to the CMS engine. External
            // content is read from the stored cryptogram file as a second input.
            if (fileToDecrypt.getEnvelopeFormat().isXml()) {
                log.debug("Deszyfrowanie koperty XMLEnc");
                if (fileToDecrypt.getEnvelopeContentType().isInternal()) {
                    log.debug("Deszyfrowanie wewnętrzne");
                    this.xmlEnc.decryptBinary(isFileEnvelope, privateKey,
                            osFileDecrypted);
                } else {
                    log.debug("Deszyfrowanie zewnętrzne");
                    isFileCryptogram = new FileInputStream(fileToDecrypt.getCryptogramFile());
                    this.xmlEnc.decryptBinary(isFileEnvelope, isFileCryptogram,
                            privateKey,
                            osFileDecrypted);
                }
            }
            if (fileToDecrypt.getEnvelopeFormat().isBinary()) {
                log.debug("Deszyfrowanie koperty CMS");
                if (fileToDecrypt.getEnvelopeContentType().isInternal()) {
                    log.debug("Deszyfrowanie wewnętrzne");
                    // For internal content the CMS engine gets null as the cryptogram stream and
                    // reads the data from the envelope itself.
                    this.cmsEnc.decrypt(isFileEnvelope, null, privateKey, osFileDecrypted);
                } else {
                    log.debug("Deszyfrowanie zewnętrzne");
                    isFileCryptogram = new FileInputStream(fileToDecrypt.getCryptogramFile());
                    this.cmsEnc.decrypt(isFileEnvelope, isFileCryptogram,
                            privateKey,
                            osFileDecrypted);
                }
            }

            fileToDecrypt.setDecryptedFile(decryptedFile);

            // Only when the decrypted output is itself an enveloping signature is it passed on to
            // verify, which extracts and checks it.
            if (SignatureUtils.getSignatureType(decryptedFile).equals(SignatureUtils.SignType.ENVELOPING)) {
                verify(fileToDecrypt, sr);
            }

            fileToDecrypt.setStatus(bundle.getString("DecryptPanel.decryptFiles.decrypted"));
            fileToDecrypt.setOk(true);
            sr.incSuccess();
            fileToDecrypt.setErrorMessage("Poprawnie zdeszyfrowano");
        } catch (OperationCancelled e) {
            // These three exceptions pass through unchanged so the loop in decryptFiles can stop
            // the run and show the matching message.
            throw e;
        } catch (IAIKPkcs11AuthenticationException e) {
            throw e;
        } catch(UnrecoverableKeyException e) {
            throw e;
        } catch (Throwable e) {
            // When the output stream had been opened, the file was created or truncated by this
            // call. It is closed and deleted so a partial result is not left behind, and the error
            // text is kept on the row.
            fileToDecrypt.setDecryptedFile(null);
            IOUtils.closeQuietly(osFileDecrypted);

            try {
                if (osFileDecrypted != null && decryptedFile != null
                        && decryptedFile.exists()
                        && decryptedFile.isFile()) {
                    FileUtils.forceDelete(decryptedFile);
                }
            } catch (IOException ex) {
                log.error("Nie udało się usunąć pliku niepoprawnie zdeszyfrowanego", ex);
            }
            fileToDecrypt.setErrorMessage(FaultUtils.getFaultString(e));
            return;
        } finally {
            // All streams are closed on every path. A second close of the output stream after the
            // error path does nothing harmful with closeQuietly.
            IOUtils.closeQuietly(isFileEnvelope);
            IOUtils.closeQuietly(isFileCryptogram);
            IOUtils.closeQuietly(osFileDecrypted);
        }
    }

    /**
     * Both engines are taken from their factories during each run, before any file is decrypted or
     * its recipients read.
     */
    private void initializeCrypto() {
        this.xmlEnc = UniXMLEncFactory.getInstance();
        this.cmsEnc = UniCMSEnc.getInstance();
    }

    /**
     * Opens the output file. When opening fails, the user is asked for another location and the
     * same check is repeated until a file opens or the dialog is cancelled, which throws
     * OperationCancelled. The entry returns the file actually opened together with its stream.
     */
    private AbstractMap.SimpleEntry<File, FileOutputStream> createFileOutputStream(File file)
            throws IOException, OperationCancelled {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            log.error("Nie można zapisać pliku zaszyfrowanego", ex);
            dlgs.showErrorDialog(
                    bundle.getString("DecryptPanel.cannotOpenSelectedFileChooseAnother"), ex);

            File newFile = dlgs.showSaveAsDialog(
                    bundle.getString("DecryptPanel.createFileOutputStream.saveDecryptedIn"),
                    file.getPath(),
                    new AcceptAllFileFilter());

            if (newFile == null) {
                throw new OperationCancelled();
            } else {
                // Recursion repeats the open-or-ask cycle for the newly chosen file, so each
                // failure shows a new dialog.
                return createFileOutputStream(newFile);
            }
        }
        return new AbstractMap.SimpleEntry<>(file, outputStream);
    }

    /**
     * A null collection is what clearCipherInfos passes to empty the recipients table.
     */
    private void setRecipientsInfo(Collection<EncryptedDataRecipientInfo> recipientsInfo) {
        this.envelopedDataRecipientsInfoTableModel1.setRecipientsInfo(recipientsInfo);
    }

    /**
     * Called after list changes so keyboard shortcuts such as Delete, Home and End act on the
     * table right away.
     */
    protected void requestFocusOnFilesTable() {
        this.filesTable.requestFocusInWindow();
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton addDirectoryButton;
    private JButton addFileButton;
    private JLabel cryptogramFileLabel;
    private JTextField cryptogramFileTextField;
    private JButton decryptButton;
    private JPopupMenu decryptTablePopupMenu;
    private JLabel decryptedOutputDirLabel;
    private JTextField decryptedOutputDirTextField;
    private JPanel definedDecryptionSettingsPanel;
    private JButton deleteFileButton;
    private JLabel envelopeFileNameLabel;
    private JTextField envelopeFileNameTextField;
    private JPanel envelopeInformationPanel;
    private JLabel envelopeTypeLabel;
    private JTextField envelopeTypeTextField;
    /**
     * Holds the recipient rows shown in recipientsTable, replaced through setRecipientsInfo
     * whenever the selection changes.
     */
    private EnvelopedDataRecipientsInfoTableModel envelopedDataRecipientsInfoTableModel1;
    private JLabel errorLabel;
    private JTextArea errorMessageTextArea;
    private JTextField failedCountLabel;
    private JLabel failedLabel;
    /**
     * The central list. Its DecryptTableModel rows are the FileToDecrypt objects that every action
     * and highlighter reads.
     */
    private JXTable filesTable;
    private JLabel filesToDecryotLabel;
    private JTextField filesToDecryptCountLabel;
    private JPanel infoPanel;
    private JPanel informationPanel;
    private JPanel jPanel1;
    private JPanel jPanel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private org.jdesktop.swingx.JXPanel jXPanel1;
    /**
     * Holds all per-file details. clearCipherInfos hides it and fillCipherInfos shows it only when
     * a row is selected.
     */
    private JPanel panelCipherInfo;
    private JLabel recipientsLabel;
    private JTable recipientsTable;
    private JScrollPane recipientsTableScrollPane;
    private JButton removeAllButton;
    private JButton selectCryptogramFileButton;
    private JPanel showButtonsPanel;
    private JButton showDocumentButton;
    private JButton showEnvelopeButton;
    private JButton showSignatureButton;
    private JPanel signatureInfoPanel;
    private SignatureTree signatureTree;
    private JLabel signerLabel;
    private JSplitPane splitPane;
    private JPanel statusPanel;
    private JTextField successCountLabel;
    private JLabel successLabel;
    private JScrollPane tablePane;
    private JTextField totalFilesCountLabel;
    private JLabel totalFilesLabel;
    /**
     * Created at the start of initComponents and bound at its end, it keeps every text-to-tooltip
     * binding alive.
     */
    private BindingGroup bindingGroup;
    // End of variables declaration//GEN-END:variables
}
