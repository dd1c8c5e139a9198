/*
 * Swing tab that collects files in a sortable table, shows details of the selected file, and
 * encrypts the files into XML envelopes for a set of recipient certificates. Each file can
 * optionally be wrapped in an enveloping XAdES signature first. Adding files and encrypting both
 * run in SwingWorkers paired with a progress dialog, and each worker spins until that dialog is
 * visible. encryptFiles checks the output directory; its worker then prepares the XML encryptor,
 * an optional signing key and the recipients, and calls sign() and encrypt() for each file. The
 * fields overrideAll, skipAll, certEntries and enc hold run state, which is reset or refilled at
 * the start of every run.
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
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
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
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.beansbinding.AutoBinding.UpdateStrategy;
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
import org.jdesktop.swingx.icon.EmptyIcon;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.openide.awt.DropDownButtonFactory;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.gui.components.EncryptingStatsDialog;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xmlenc.UniXMLEnc;
import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.filefilters.AcceptAllExceptExtensionFileFilter;
import pl.pelritec.swing.filefilters.EnvelopeFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.system.MailSender;
import pl.pelritec.swing.table.EncryptTableModel;
import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToEncrypt;
import pl.pelritec.swing.table.FileToProcess;
import pl.pelritec.swingx.renderer.FileLabelProvider;
import pl.pelritec.util.Comparators;
import pl.pelritec.util.SwingUtilities;

/**
 * Saveable supplies the loadSettings/saveSettings pair. TimingTarget lets the Animator built in
 * the constructor call timingEvent, which fades the panel in.
 */
public class EncryptPanel extends JXPanel implements Saveable, TimingTarget {

    private static final Logger log = LogManager.getLogger(EncryptPanel.class);
    /**
     * Shared bundle for all UI texts. initComponents declares a local variable with the same name
     * and the same base name, so both resolve to the same messages.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
    private static final long serialVersionUID = 2796378961254298499L;
    /**
     * Singleton behind every dialog shown here, including the global parent window used to place
     * them.
     */
    private final Dialogs dlgs;
    /**
     * Stays null when the configuration cannot be loaded. loadSettings, encryptFiles,
     * getCertificates, generateEncryptedFileName and encrypt all read their settings through this
     * field.
     */
    private Configuration conf;
    /**
     * 500 ms animation whose frames go to timingEvent. setVisible stops and restarts it, so it has
     * to exist before the panel is first shown.
     */
    private final Animator animator;
    /**
     * Added to the table's selection model in initTable. It rebuilds the details panel on every
     * selection change, including changes made in code after rows are added or removed.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {
        /**
         * Odswieza panel informacji o pliku po zmianie zaznaczenia w tabeli plikow.
         *
         * @param e
         */
        public void valueChanged(ListSelectionEvent e) {
            // Reacts only to events from this table's own selection model, and only while row
            // selection is enabled; events from any other source cause no rebuild.
            if (e.getSource() == filesTable.getSelectionModel() && filesTable.getRowSelectionAllowed()) {
                log.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
                try {
                    // Wait cursor for the duration of fillFileInfos. Setting the cursor back to
                    // null in finally makes the panel inherit its parent's cursor again, even when
                    // filling throws.
                    setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    fillFileInfos();
                } finally {
                    setCursor(null);
                }
            }
        }
    };
    /**
     * XML encryptor obtained by initializeCrypto at the start of each encryption run. encrypt()
     * uses it for every file, so encrypt must not run before that initialization.
     */
    private UniXMLEnc enc = null;
    /**
     * Set when the user picks "override all" in any overwrite prompt of the current run. From then
     * on, existing signature, envelope and cryptogram files are overwritten without asking.
     * encryptFiles resets it to false.
     */
    private boolean overrideAll;
    /**
     * Set when the user picks "skip all". From then on, any file whose output already exists is
     * skipped without a prompt for the rest of the run. encryptFiles resets it to false.
     */
    private boolean skipAll;
    /**
     * Recipient certificates, fetched once per run by the encryption worker before the file loop.
     * encrypt() turns them into the recipient list of every envelope it writes.
     */
    private Collection<CertificateEntry> certEntries = null;
    private JButton addDirectoryButton;
    private JButton addFileButton;
    private JPanel cipherDetailsPanel;
    private JTextField cipherFileToDirectoryTextField;
    private JTextField cryptogramFileTextField;
    private JLabel cryptogramLabel;
    private JPanel definedEncryptSettingsPanel;
    private JButton deleteFileButton;
    private JButton encryptButton;
    private JPanel encryptMainPanel;
    private JPopupMenu encryptTablePopupMenu;
    private JLabel encryptionStatusLabel;
    private JTextField encryptionStatusTextField;
    private JTextField envelopeFileTextField;
    private JTextField envelopeFormatValueLabel;
    private JLabel envelopeLabel;
    private JLabel errorLabel;
    private JTextArea errorTextArea;
    private JTextField failedCountLabel;
    private JLabel failedLabel;
    private JLabel fileDateLabel;
    private JTextField fileDateTextField;
    private JLabel fileNameLabel;
    private JTextField fileNameTextField;
    /**
     * Table of FileToEncrypt rows backed by EncryptTableModel. The view can be sorted, so every
     * model access converts view indexes with convertRowIndexToModel first.
     */
    private JXTable filesTable;
    private JScrollPane filesTableScrollPane;
    private JTextField filesToEncryptCountLabel;
    private JLabel filesToEncryptLabel;
    private JPanel informationPanel;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JXPanel jXPanel1;
    private JPanel panelCipherButtons;
    private JPanel panelError;
    private JPanel panelFileInfo;
    private JLabel pathLabel;
    private JTextField pathTextField;
    private JButton removeAllButton;
    private JButton showCipherButton;
    private JButton showFileButton;
    private SignatureTree signatureTree1;
    private JPanel signerInfoCertificatePanel;
    private JLabel signerInfoLabel;
    private JSplitPane splitPane;
    private JTextField successCountLabel;
    private JLabel successLabel;
    private JTextField totalFilesCountLabel;
    private JLabel totalFilesLabel;
    /**
     * Holds the text-to-tooltip bindings of the buttons; the bind() call at the end of
     * initComponents activates them.
     */
    private BindingGroup bindingGroup;

    /**
     * Creates new form EncryptPanel
     */
    public EncryptPanel() {
        // Dialogs and configuration are fetched first because initComponents and loadSettings both
        // rely on them.
        dlgs = Dialogs.getInstance();
        try {
            conf = Configuration.getInstance();
        } catch (ConfigurationException ex) {
            log.error("Nie mozna wczytac ustawien aplikacji", ex);
        }
        // initComponents must run before initTable, which configures columns 0 to 3 of the model
        // set there. It must also run before loadSettings, which writes into text fields created
        // there.
        initComponents();
        initTable();
        loadSettings();
        animator = new Animator(500, this);
        // Blanks the sample texts that initComponents writes into the detail fields, and hides the
        // details until a row is selected.
        clearFileInfos();
    }

    /**
     * Builds the whole tab. The top is a toolbar row: four fixed 142x40 buttons, a stretching
     * spacer, then the encrypt button. Below it is a split pane with the files table on the left
     * and a scrollable column of file details, encryption settings and counters on the right.
     */
    private void initComponents() {

        bindingGroup = new BindingGroup();

        encryptTablePopupMenu = new JPopupMenu();
        jXPanel1 = new JXPanel();
        addFileButton = new JButton();
        addDirectoryButton = new JButton();
        deleteFileButton = new JButton();
        removeAllButton = new JButton();
        // Created through createEncryptPopupButton before the other buttons are configured. With
        // sign-and-encrypt enabled this is a drop-down button, otherwise a plain one; text, size
        // and listener are applied to it further below in both cases.
        encryptButton = createEncryptPopupButton();

        jPanel3 = new JPanel();

        encryptMainPanel = new JPanel();
        splitPane = new JSplitPane();
        filesTableScrollPane = new JScrollPane();
        // Table subclass that builds a multi-line tooltip describing the row under the mouse.
        filesTable = new JXTable() {
            @Override
            public String getToolTipText(MouseEvent event) {
                // rowAtPoint returns -1 outside the rows. text then stays null, which tells Swing
                // to show no tooltip at all.
                int tmpRow = rowAtPoint(event.getPoint());
                int rows = getRowCount();
                String text = null;
                if (tmpRow > -1 && tmpRow < rows) {
                    text = "";
                    int cols = getColumnCount();
                    for (int i = 0; i < cols; i++) {
                        // One "column: value" line per visible column, read through the view so
                        // the tooltip matches what is displayed.
                        text += getColumnName(i) + ": " + getValueAt(tmpRow, i);
                        text += "\n";
                    }
                    EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
                    // The view row is converted to a model row because sorting can reorder the
                    // view. The model row gives the FileToEncrypt, whose full path and stored SHA1
                    // hash (printed in hex) end the tooltip.
                    int row = filesTable.convertRowIndexToModel(tmpRow);
                    FileToEncrypt file = (FileToEncrypt) tm.getFile(row);
                    text += bundle.getString("EncryptPanel.fileTable.rowToolTip.path") + ": " + file.getPath() + "\n";
                    text += "SHA1: " + HexUtil.bytesToHex(file.getSha1Hash()) + "\n";
                }
                return text;
            }

            @Override
            public JToolTip createToolTip() {
                // Multi-line tooltip, so the "\n" separators built in getToolTipText render as
                // separate lines.
                MultilineToolTip tip = new MultilineToolTip();
                tip.setComponent(this);
                return tip;
            }
        };
        // Drop support. A File handed to processFile is queued through addFiles when it is a
        // regular file; anything else, such as a directory, makes the drop be rejected.
        filesTable.setDropTarget(new AbstractFileDropTarget(filesTable) {
            public void processFile(DropTargetDropEvent dtde, File file) {
                if (file.isFile()) {
                    addFiles(file);
                } else {
                    dtde.rejectDrop();
                }
            }
        });
        jScrollPane2 = new JScrollPane();
        jPanel1 = new JPanel();
        cipherDetailsPanel = new JPanel();
        panelFileInfo = new JPanel();
        fileNameLabel = new JLabel();
        pathLabel = new JLabel();
        fileDateTextField = new JTextField();
        fileNameTextField = new JTextField();
        pathTextField = new JTextField();
        cryptogramLabel = new JLabel();
        cryptogramFileTextField = new JTextField();
        panelCipherButtons = new JPanel();
        showFileButton = new JButton();
        showCipherButton = new JButton();
        fileDateLabel = new JLabel();
        panelError = new JPanel();
        errorLabel = new JLabel();
        // Stays hidden until fillFileInfos finds a selected file whose encryption failed.
        errorLabel.setVisible(false);
        jScrollPane1 = new JScrollPane();
        errorTextArea = new JTextArea();
        encryptionStatusLabel = new JLabel();
        encryptionStatusTextField = new JTextField();
        envelopeLabel = new JLabel();
        envelopeFileTextField = new JTextField();
        signerInfoCertificatePanel = new JPanel();
        signerInfoLabel = new JLabel();
        signatureTree1 = new SignatureTree();
        definedEncryptSettingsPanel = new JPanel();
        JLabel envelopeFormatLabe = new JLabel();
        JLabel outputDirectoryLabel = new JLabel();
        cipherFileToDirectoryTextField = new JTextField();
        envelopeFormatValueLabel = new JTextField();
        informationPanel = new JPanel();
        filesToEncryptLabel = new JLabel();
        successLabel = new JLabel();
        failedLabel = new JLabel();
        totalFilesLabel = new JLabel();
        totalFilesCountLabel = new JTextField();
        filesToEncryptCountLabel = new JTextField();
        successCountLabel = new JTextField();
        failedCountLabel = new JTextField();

        setBackgroundPainter(Painters.getGradientPanelPainterTop());
        setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // Minimum and preferred sizes are the same, so the layout never shrinks this panel below
        // 780x580.
        setMinimumSize(new Dimension(780, 580));
        setName("CryptPanel");
        setPreferredSize(new Dimension(780, 580));
        setRequestFocusEnabled(false);
        setLayout(new GridBagLayout());

        jXPanel1.setBackgroundPainter(Painters.getGradientPanelPainterTop());
        jXPanel1.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getDefaults().getColor("ToolBar.darkShadow")));
        jXPanel1.setLayout(new GridBagLayout());

        addFileButton.setFont(addFileButton.getFont());
        // The mnemonic is the first character of the bundle entry, so an empty entry would make
        // charAt(0) throw StringIndexOutOfBoundsException.
        addFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.addFileButton.mnemonic").charAt(0));
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        addFileButton.setText(bundle.getString("EncryptPanel.addFileButton.text"));
        addFileButton.setMaximumSize(new Dimension(142, 40));
        addFileButton.setMinimumSize(new Dimension(142, 40));
        addFileButton.setPreferredSize(new Dimension(142, 40));
        // READ_WRITE binding from a button's own text to its toolTipText, so the tooltip always
        // repeats the label. Every button below uses the same pattern.
        Binding binding = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, addFileButton, ELProperty.create("${text}"), addFileButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        addFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addFileActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // gridheight 0 is GridBagConstraints.REMAINDER, so each component is the last in its
        // column. The toolbar uses columns 0 to 3 for these buttons, 4 for the spacer and 5 for
        // the encrypt button.
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new Insets(12, 15, 12, 0);
        jXPanel1.add(addFileButton, gridBagConstraints);
        addFileButton.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.addFileButton.AccessibleContext.accessibleName"));
        addFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.addFileButton.AccessibleContext.accessibleDescription"));

        addDirectoryButton.setFont(addDirectoryButton.getFont());
        addDirectoryButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.addDirectoryButton.mnemonic").charAt(0));
        addDirectoryButton.setText(bundle.getString("EncryptPanel.addDirectoryButton.text"));
        addDirectoryButton.setMaximumSize(new Dimension(142, 40));
        addDirectoryButton.setMinimumSize(new Dimension(142, 40));
        addDirectoryButton.setPreferredSize(new Dimension(142, 40));
        binding = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, addDirectoryButton, ELProperty.create("${text}"), addDirectoryButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        addDirectoryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addFolderActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        jXPanel1.add(addDirectoryButton, gridBagConstraints);
        addDirectoryButton.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.addDirectoryButton.AccessibleContext.accessibleName"));
        addDirectoryButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.addDirectoryButton.AccessibleContext.accessibleDescription"));

        deleteFileButton.setFont(deleteFileButton.getFont());
        deleteFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.deleteFileButton.mnemonic").charAt(0));
        deleteFileButton.setText(bundle.getString("EncryptPanel.deleteFileButton.text"));
        deleteFileButton.setMaximumSize(new Dimension(142, 40));
        deleteFileButton.setMinimumSize(new Dimension(142, 40));
        deleteFileButton.setPreferredSize(new Dimension(142, 40));
        binding = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, deleteFileButton, ELProperty.create("${text}"), deleteFileButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        deleteFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeFilesActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        jXPanel1.add(deleteFileButton, gridBagConstraints);
        deleteFileButton.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.deleteFileButton.AccessibleContext.accessibleName"));
        deleteFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.deleteFileButton.AccessibleContext.accessibleDescription"));

        removeAllButton.setFont(removeAllButton.getFont());
        removeAllButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.removeAllButton.mnemonic").charAt(0));
        removeAllButton.setText(bundle.getString("EncryptPanel.removeAllButton.text"));
        removeAllButton.setMaximumSize(new Dimension(142, 40));
        removeAllButton.setMinimumSize(new Dimension(142, 40));
        removeAllButton.setPreferredSize(new Dimension(142, 40));
        binding = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, removeAllButton, ELProperty.create("${text}"), removeAllButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        removeAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeAllActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        jXPanel1.add(removeAllButton, gridBagConstraints);
        removeAllButton.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.removeAllButton.AccessibleContext.accessibleName"));
        removeAllButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.removeAllButton.AccessibleContext.accessibleDescription"));

        encryptButton.setFont(encryptButton.getFont());
        encryptButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("EncryptPanel.encryptButton.mnemonic").charAt(0));
        encryptButton.setText(bundle.getString("EncryptPanel.encryptButton.text"));
        encryptButton.setMaximumSize(new Dimension(142, 40));
        encryptButton.setMinimumSize(new Dimension(142, 40));
        encryptButton.setPreferredSize(new Dimension(142, 40));
        binding = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, encryptButton, ELProperty.create("${text}"), encryptButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        encryptButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                encryptFileActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        // gridwidth 0 (REMAINDER) makes the encrypt button end the row. Its right inset of 15
        // mirrors the left inset of the first button.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 15);
        jXPanel1.add(encryptButton, gridBagConstraints);
        encryptButton.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.encryptButton.AccessibleContext.accessibleDescription"));

        // Alpha 0 keeps the spacer transparent, so the toolbar's gradient painter shows through.
        jPanel3.setBackground(new Color(255, 255, 255, 0));

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        // Horizontal minimum 0 and preferred 15 with no maximum. Together with weightx 1.0 below,
        // the spacer takes all spare width and pushes the encrypt button to the right edge.
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 15, Short.MAX_VALUE)
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
                .add(0, 48, Short.MAX_VALUE)
        );
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(12, 5, 12, 0);
        jXPanel1.add(jPanel3, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        add(jXPanel1, gridBagConstraints);

        encryptMainPanel.setLayout(new BorderLayout());

        splitPane.setBorder(null);
        splitPane.setDividerLocation(0.8);
        splitPane.setDividerSize(10);
        // A resize weight of 0.9 gives 90 percent of any size change to the table side, so the
        // details column keeps roughly its width.
        splitPane.setResizeWeight(0.9);
        splitPane.setContinuousLayout(true);

        // The popup belongs to the scroll pane and the table inherits it, so right-clicking the
        // rows or the empty area below them opens the same menu. filesTableMousePressed adjusts
        // the selection before the menu appears.
        filesTableScrollPane.setComponentPopupMenu(initPopupMenu());
        filesTableScrollPane.setPreferredSize(new Dimension(200, 150));

        // The model is set here, before initTable runs, because initTable reads the column model
        // built from it.
        filesTable.setModel(new EncryptTableModel());
        filesTable.setColumnMargin(0);
        filesTable.setInheritsPopupMenu(true);
        filesTable.setIntercellSpacing(new Dimension(0, 0));
        filesTable.setPreferredScrollableViewportSize(new Dimension(0, 150));
        filesTable.setShowHorizontalLines(false);
        filesTable.setShowVerticalLines(false);
        filesTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                filesTableMousePressed(evt);
            }
        });
        filesTable.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                filesTableKeyPressed(evt);
            }

            public void keyReleased(KeyEvent evt) {
                filesTableKeyReleased(evt);
            }
        });
        filesTableScrollPane.setViewportView(filesTable);
        filesTable.getAccessibleContext().setAccessibleName(bundle.getString("EncryptPanel.filesTable.AccessibleContext.accessibleName"));
        filesTable.getAccessibleContext().setAccessibleDescription(bundle.getString("EncryptPanel.filesTable.AccessibleContext.accessibleDescription"));

        splitPane.setLeftComponent(filesTableScrollPane);

        jScrollPane2.setBorder(null);
        // The right-hand column is held at a 350 px minimum both here and on jPanel1, so the split
        // divider cannot squeeze it narrower.
        jScrollPane2.setMinimumSize(new Dimension(350, 0));
        jScrollPane2.setPreferredSize(new Dimension(350, 0));
        jScrollPane2.getVerticalScrollBar().setUnitIncrement(10);
        jScrollPane2.getHorizontalScrollBar().setUnitIncrement(10);

        jPanel1.setMinimumSize(new Dimension(350, 0));
        jPanel1.setPreferredSize(new Dimension(350, 0));
        jPanel1.setLayout(new GridBagLayout());

        cipherDetailsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("EncryptPanel.cipherDetailsPanel.border.title")));
        cipherDetailsPanel.setLayout(new BorderLayout());

        panelFileInfo.setLayout(new GridBagLayout());

        fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(fileNameLabel.getFont().getStyle() | Font.BOLD));
        fileNameLabel.setLabelFor(fileNameTextField);
        fileNameLabel.setText(bundle.getString("EncryptPanel.fileNameLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        // Layout of the details grid. Rows: 0 name, 1 path, 2 envelope, 3 cryptogram, 4 date, 5
        // status, 6 signature tree, 7 error text, 8 preview buttons. Labels sit in column 0 and
        // values in column 1.
        panelFileInfo.add(fileNameLabel, gridBagConstraints);

        pathLabel.setFont(pathLabel.getFont().deriveFont(pathLabel.getFont().getStyle() | Font.BOLD));
        pathLabel.setLabelFor(pathTextField);
        pathLabel.setText(bundle.getString("EncryptPanel.pathLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        panelFileInfo.add(pathLabel, gridBagConstraints);

        fileDateTextField.setEditable(false);
        fileDateTextField.setFont(fileDateTextField.getFont());
        // clearFileInfos overwrites this with "" at the end of the constructor, and fillFileInfos
        // with the file's modification time, so a selected row never shows this text.
        fileDateTextField.setText("2007-12-18 14:23:76");
        fileDateTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fileDateTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        panelFileInfo.add(fileDateTextField, gridBagConstraints);

        fileNameTextField.setEditable(false);
        fileNameTextField.setFont(fileNameTextField.getFont());
        fileNameTextField.setText("Umowa.doc");
        fileNameTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        fileNameTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        panelFileInfo.add(fileNameTextField, gridBagConstraints);

        pathTextField.setEditable(false);
        pathTextField.setFont(pathTextField.getFont());
        pathTextField.setText("C:\\Dokumenty\\Umowa.doc");
        pathTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        pathTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        panelFileInfo.add(pathTextField, gridBagConstraints);

        cryptogramLabel.setFont(cryptogramLabel.getFont().deriveFont(cryptogramLabel.getFont().getStyle() | Font.BOLD));
        cryptogramLabel.setLabelFor(cryptogramFileTextField);
        cryptogramLabel.setText(bundle.getString("EncryptPanel.cryptogramLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        panelFileInfo.add(cryptogramLabel, gridBagConstraints);

        cryptogramFileTextField.setEditable(false);
        cryptogramFileTextField.setFont(cryptogramFileTextField.getFont());
        cryptogramFileTextField.setText("Umowa.doc.enc");
        cryptogramFileTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cryptogramFileTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        panelFileInfo.add(cryptogramFileTextField, gridBagConstraints);

        showFileButton.setFont(showFileButton.getFont());
        showFileButton.setText(bundle.getString("EncryptPanel.showFileButton.text"));
        // Disabled until a row is selected; fillFileInfos enables it for any selected file.
        showFileButton.setEnabled(false);
        showFileButton.setMaximumSize(new Dimension(150, 23));
        showFileButton.setMinimumSize(new Dimension(120, 23));
        showFileButton.setPreferredSize(new Dimension(120, 23));
        binding = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, showFileButton, ELProperty.create("${text}"), showFileButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        showFileButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                previewFileToEncrypt(evt);
            }
        });
        panelCipherButtons.add(showFileButton);

        showCipherButton.setFont(showCipherButton.getFont());
        showCipherButton.setText(bundle.getString("EncryptPanel.showCipherButton.text"));
        // Enabled only for a file whose encryption succeeded, because its action opens the
        // envelope file.
        showCipherButton.setEnabled(false);
        showCipherButton.setMaximumSize(new Dimension(150, 23));
        showCipherButton.setMinimumSize(new Dimension(120, 23));
        showCipherButton.setPreferredSize(new Dimension(120, 23));
        binding = Bindings.createAutoBinding(UpdateStrategy.READ_WRITE, showCipherButton, ELProperty.create("${text}"), showCipherButton, BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(binding);

        showCipherButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showCipherButtonActionPerformed(evt);
            }
        });
        panelCipherButtons.add(showCipherButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        panelFileInfo.add(panelCipherButtons, gridBagConstraints);

        fileDateLabel.setFont(fileDateLabel.getFont().deriveFont(fileDateLabel.getFont().getStyle() | Font.BOLD));
        fileDateLabel.setLabelFor(fileDateTextField);
        fileDateLabel.setText(bundle.getString("EncryptPanel.fileDateLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        panelFileInfo.add(fileDateLabel, gridBagConstraints);

        panelError.setLayout(new GridBagLayout());

        errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle() | Font.BOLD));
        errorLabel.setLabelFor(errorTextArea);
        errorLabel.setText(bundle.getString("EncryptPanel.errorLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        panelError.add(errorLabel, gridBagConstraints);

        jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jScrollPane1.setPreferredSize(new Dimension(160, 20));

        errorTextArea.setColumns(20);
        errorTextArea.setEditable(false);
        // Borrows the JTextField font, so the wrapped error text looks like the read-only value
        // fields.
        errorTextArea.setFont(new JTextField().getFont());
        errorTextArea.setLineWrap(true);
        errorTextArea.setRows(1);
        errorTextArea.setText(bundle.getString("EncryptPanel.errorTextArea.text"));
        errorTextArea.setWrapStyleWord(true);
        errorTextArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        errorTextArea.setOpaque(false);
        jScrollPane1.setViewportView(errorTextArea);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        panelError.add(jScrollPane1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 5, 10);
        // The only details row with weighty 1.0, so it takes the spare vertical space when an
        // error message is long.
        panelFileInfo.add(panelError, gridBagConstraints);

        encryptionStatusLabel.setFont(encryptionStatusLabel.getFont().deriveFont(encryptionStatusLabel.getFont().getStyle() | Font.BOLD));
        encryptionStatusLabel.setLabelFor(encryptionStatusTextField);
        encryptionStatusLabel.setText(bundle.getString("EncryptPanel.encryptionStatusLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        panelFileInfo.add(encryptionStatusLabel, gridBagConstraints);

        encryptionStatusTextField.setEditable(false);
        encryptionStatusTextField.setFont(encryptionStatusTextField.getFont());
        encryptionStatusTextField.setText("Status");
        encryptionStatusTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        encryptionStatusTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        panelFileInfo.add(encryptionStatusTextField, gridBagConstraints);

        envelopeLabel.setFont(envelopeLabel.getFont().deriveFont(envelopeLabel.getFont().getStyle() | Font.BOLD));
        envelopeLabel.setLabelFor(envelopeFileTextField);
        envelopeLabel.setText(bundle.getString("EncryptPanel.envelopeLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        panelFileInfo.add(envelopeLabel, gridBagConstraints);

        envelopeFileTextField.setEditable(false);
        envelopeFileTextField.setFont(envelopeFileTextField.getFont());
        envelopeFileTextField.setText("Umowa.doc.env");
        envelopeFileTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        envelopeFileTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        panelFileInfo.add(envelopeFileTextField, gridBagConstraints);

        signerInfoCertificatePanel.setLayout(new GridBagLayout());

        signerInfoLabel.setFont(signerInfoLabel.getFont().deriveFont(signerInfoLabel.getFont().getStyle() | Font.BOLD));
        signerInfoLabel.setText(bundle.getString("EncryptPanel.signerInfoLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        signerInfoCertificatePanel.add(signerInfoLabel, gridBagConstraints);

        signatureTree1.setBorder(BorderFactory.createEtchedBorder());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        signerInfoCertificatePanel.add(signatureTree1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // ipady adds 15 px to the signature tree's preferred height.
        gridBagConstraints.ipady = 15;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 10, 10);
        panelFileInfo.add(signerInfoCertificatePanel, gridBagConstraints);

        cipherDetailsPanel.add(panelFileInfo, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 0, 5, 0);
        jPanel1.add(cipherDetailsPanel, gridBagConstraints);

        definedEncryptSettingsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("EncryptPanel.definedEncryptSettingsPanel.border.title")));
        definedEncryptSettingsPanel.setLayout(new GridBagLayout());

        envelopeFormatLabe.setFont(envelopeFormatLabe.getFont().deriveFont(envelopeFormatLabe.getFont().getStyle() | Font.BOLD));
        envelopeFormatLabe.setLabelFor(envelopeFormatValueLabel);
        envelopeFormatLabe.setText(bundle.getString("EncryptPanel.envelopeFormatLabe.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        definedEncryptSettingsPanel.add(envelopeFormatLabe, gridBagConstraints);

        outputDirectoryLabel.setFont(outputDirectoryLabel.getFont().deriveFont(outputDirectoryLabel.getFont().getStyle() | Font.BOLD));
        outputDirectoryLabel.setLabelFor(cipherFileToDirectoryTextField);
        outputDirectoryLabel.setText(bundle.getString("EncryptPanel.outputDirectoryLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 10, 5);
        definedEncryptSettingsPanel.add(outputDirectoryLabel, gridBagConstraints);

        cipherFileToDirectoryTextField.setEditable(false);
        cipherFileToDirectoryTextField.setFont(cipherFileToDirectoryTextField.getFont());
        cipherFileToDirectoryTextField.setText(bundle.getString("EncryptPanel.cipherFileToDirectoryTextField.text"));
        cipherFileToDirectoryTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        cipherFileToDirectoryTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 10, 10);
        definedEncryptSettingsPanel.add(cipherFileToDirectoryTextField, gridBagConstraints);

        envelopeFormatValueLabel.setEditable(false);
        envelopeFormatValueLabel.setFont(envelopeFormatValueLabel.getFont());
        envelopeFormatValueLabel.setText(bundle.getString("EncryptPanel.envelopeFormatValueLabel.text"));
        envelopeFormatValueLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        envelopeFormatValueLabel.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        definedEncryptSettingsPanel.add(envelopeFormatValueLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(definedEncryptSettingsPanel, gridBagConstraints);

        informationPanel.setBorder(BorderFactory.createTitledBorder("Informacje"));
        informationPanel.setLayout(new GridBagLayout());

        filesToEncryptLabel.setFont(filesToEncryptLabel.getFont().deriveFont(filesToEncryptLabel.getFont().getStyle() | Font.BOLD));
        filesToEncryptLabel.setLabelFor(filesToEncryptCountLabel);
        filesToEncryptLabel.setText(bundle.getString("EncryptPanel.filesToEncryptLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        informationPanel.add(filesToEncryptLabel, gridBagConstraints);

        successLabel.setFont(successLabel.getFont().deriveFont(successLabel.getFont().getStyle() | Font.BOLD));
        successLabel.setLabelFor(successCountLabel);
        successLabel.setText(bundle.getString("EncryptPanel.successLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        informationPanel.add(successLabel, gridBagConstraints);

        failedLabel.setFont(failedLabel.getFont().deriveFont(failedLabel.getFont().getStyle() | Font.BOLD));
        failedLabel.setLabelFor(failedCountLabel);
        failedLabel.setText(bundle.getString("EncryptPanel.failedLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 10, 5);
        informationPanel.add(failedLabel, gridBagConstraints);

        totalFilesLabel.setFont(totalFilesLabel.getFont().deriveFont(totalFilesLabel.getFont().getStyle() | Font.BOLD));
        totalFilesLabel.setLabelFor(totalFilesCountLabel);
        totalFilesLabel.setText(bundle.getString("EncryptPanel.totalFilesLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 5, 5);
        informationPanel.add(totalFilesLabel, gridBagConstraints);

        totalFilesCountLabel.setEditable(false);
        totalFilesCountLabel.setFont(totalFilesCountLabel.getFont());
        // The counters start at "0". fillFilesStatusInfo rewrites them after adding, removing and
        // encrypting files.
        totalFilesCountLabel.setText("0");
        totalFilesCountLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalFilesCountLabel.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        informationPanel.add(totalFilesCountLabel, gridBagConstraints);

        filesToEncryptCountLabel.setEditable(false);
        filesToEncryptCountLabel.setFont(filesToEncryptCountLabel.getFont());
        filesToEncryptCountLabel.setText("0");
        filesToEncryptCountLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        filesToEncryptCountLabel.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 5, 10);
        informationPanel.add(filesToEncryptCountLabel, gridBagConstraints);

        successCountLabel.setEditable(false);
        successCountLabel.setFont(successCountLabel.getFont());
        successCountLabel.setText("0");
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
        failedCountLabel.setText("0");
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
        jPanel1.add(informationPanel, gridBagConstraints);

        jScrollPane2.setViewportView(jPanel1);

        splitPane.setRightComponent(jScrollPane2);

        encryptMainPanel.add(splitPane, BorderLayout.CENTER);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 15, 15, 15);
        add(encryptMainPanel, gridBagConstraints);

        // Activates the text-to-tooltip bindings collected above, so it has to come after the last
        // addBinding.
        bindingGroup.bind();
    }

    /**
     * Lets the user pick files and queues them, inside a Task handed to runTask. fillFileInfos
     * runs even when the chooser is cancelled (file is null), which refreshes the details for the
     * current selection.
     */
    private void addFileActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            public void run() {
                File[] file = dlgs.showSelectFilesToEncryptDialog();
                if (file != null) {
                    // addFiles returns once its worker is started. Its done() selects the first
                    // row when nothing is selected, and that selection event refreshes the details
                    // again.
                    addFiles(file);
                    requestFocusOnFilesTable();
                }
                fillFileInfos();
            }
        });
    }

    private void addFolderActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            public void run() {
                // res is null when the directory dialog is cancelled, and then nothing changes.
                SelectDirectoryResult res = dlgs.showSelectDirectoryToEncryptDialog(false, true, true, true);
                if (res != null) {
                    File dir = res.getDirectory();
                    EncryptPanel.this.addDirectory(dir, res.isSearchSubdirectories(), res.getFileFilter());
                    fillFileInfos();
                    requestFocusOnFilesTable();
                }
            }
        });
    }

    /**
     * Removes every selected row, then selects a row near the old position.
     */
    private void removeFilesActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            public void run() {
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0) {
                    // First selected view row, remembered so the selection can return to the same
                    // position after removal.
                    int viewSelectedRow = filesTable.getSelectedRows()[0];

                    EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
                    // All selected view rows are converted to model indexes before removal, so a
                    // sorted view cannot cause the wrong rows to disappear.
                    int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable, filesTable.getSelectedRows());
                    log.info("Usuwanie wybranych plików: " + selectedRows.length);
                    tm.removeRows(selectedRows);
                    filesTable.updateUI();
                    fillFileInfos();

                    if (filesTable.getRowCount() > 0) {
                        // Clamps to the new last row. Example: five rows with view rows 3 and 4
                        // selected; after removal three rows remain, 3 is greater than 2, so row 2
                        // gets selected.
                        if (viewSelectedRow > filesTable.getRowCount() - 1) {
                            viewSelectedRow = filesTable.getRowCount() - 1;
                        }
                        filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
                    }
                    fillFilesStatusInfo();
                    requestFocusOnFilesTable();
                }
            }
        });
    }

    private void removeAllActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            public void run() {
                log.info("Usuwanie wszystkich plików z listy");
                // On an empty table nothing happens, not even a counter refresh.
                if (filesTable.getRowCount() > 0) {
                    EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
                    tm.removeAll();
                    fillFilesStatusInfo();
                    filesTable.updateUI();
                    fillFileInfos();
                    requestFocusOnFilesTable();
                }
            }
        });
    }

    /**
     * Encrypts, without signing, the files that TableUtils.getFilesToProcess returns for this
     * table.
     */
    private void encryptFileActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            public void run() {
                encryptFiles(TableUtils.getFilesToProcess(filesTable), false);
            }
        });
    }

    private void encryptSelectedActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            public void run() {
                // An empty selection yields an empty list, which encryptFiles answers with its "no
                // file to encrypt" error.
                int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable, filesTable.getSelectedRows());
                EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();

                log.debug("Zaznaczone wiersze: " + selectedRows.length);
                List<File> files = tm.getFiles(selectedRows);
                encryptFiles(files, false);
            }
        });
    }

    private void previewFileToEncrypt(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            public void run() {
                // OK/Cancel dialog. JOptionPane.OK_OPTION and YES_OPTION are both 0, so the
                // comparison below accepts OK.
                final int opt = JOptionPane.showConfirmDialog(
                        Dialogs.getInstance().getGlobalParent(),
                        bundle.getString("EncryptPanel.previewFileToEncrypt.previewInfo"),
                        bundle.getString("EncryptPanel.previewFileToEncrypt.information"),
                        JOptionPane.OK_CANCEL_OPTION
                );
                if (opt == JOptionPane.YES_OPTION) {
                    File file = getSelectedFileToEncrypt();
                    if (file != null) {
                        log.info("Otwieranie pliku do zaszyfrowania: " + file.getName());
                        // Records the current write permission so it can be restored exactly, then
                        // makes the file read-only while it is open in another program. encrypt()
                        // later compares the file's SHA1 with the stored hash and fails the file
                        // if its content changed.
                        final boolean canWrite = file.canWrite();
                        final boolean changed = file.setWritable(false);
                        try {
                            // setWritable returns false when the permission could not be changed.
                            // Only then does the user see a warning, and the file is opened
                            // anyway.
                            if (false == changed) {
                                JOptionPane.showMessageDialog(
                                        Dialogs.getInstance().getGlobalParent(),
                                        bundle.getString("EncryptPanel.previewFileToEncrypt.previewWarn"),
                                        bundle.getString("Ostrzeżenie"),
                                        JOptionPane.WARNING_MESSAGE
                                );
                            }
                            SystemUtils.showFile(file, true);
                        } catch (Throwable ex) {
                            log.error("Błąd podczas otwierania pliku do zaszyfrowania", ex);
                            dlgs.showErrorDialog(ex);
                        } finally {
                            // Restores the permission only if this method actually changed it,
                            // back to the value recorded before.
                            if (true == changed) {
                                file.setWritable(canWrite);
                            }
                        }
                    } else {
                        log.warn("Nie zaznaczono pliku do zaszyfrowania");
                    }
                }
            }
        });
    }

    private void showCipherButtonActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            public void run() {
                FileToEncrypt file = getSelectedFileToEncrypt();
                if (file != null) {
                    File envelopeFile = file.getEnvelopeFile();
                    // A file that was not encrypted, or whose encryption failed, has no envelope;
                    // the action then does nothing.
                    if (null == envelopeFile) {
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
    }

    private void filesTableKeyPressed(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            // Tab moves focus out of the table instead of stepping between cells.
            case KeyEvent.VK_TAB:
                SwingUtilities.transferFocusAndConsume(evt);
                break;
            default:
                break;
        }
    }

    private void filesTableKeyReleased(KeyEvent evt) {
        switch (evt.getKeyCode()) {
            // Codes 35 and 36 equal KeyEvent.VK_END and VK_HOME, handled on key release. Without
            // Shift the selection becomes only the last (or first) row. With Shift,
            // changeSelection with toggle and extend applies the anchor's selection state to every
            // row up to that one.
            case 35: // end
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, true, true);
                } else {
                    filesTable.changeSelection(filesTable.getRowCount() - 1, 0, false, false);
                }
                break;
            case 36: // home
                if (evt.isShiftDown()) {
                    filesTable.changeSelection(0, 0, true, true);
                } else {
                    filesTable.changeSelection(0, 0, false, false);
                }
                break;
            case KeyEvent.VK_DELETE:
                // Delete reuses the button, so removal goes through the same Task as a click.
                deleteFileButton.doClick();
                break;
            default:
                break;
        }
    }

    private void filesTableMousePressed(MouseEvent evt) {
        // Right button only. Ctrl toggles the clicked row and Shift extends from the anchor. A
        // plain right-click changes the selection only when the clicked row is not already
        // selected, so a multi-row selection survives for the popup menu's actions.
        if (evt.getButton() == MouseEvent.BUTTON3) {
            int rowIndex = filesTable.rowAtPoint(evt.getPoint());

            if (evt.isControlDown()) {
                filesTable.changeSelection(rowIndex, 0, true, false);
            } else if (evt.isShiftDown()) {
                filesTable.changeSelection(rowIndex, 0, true, true);
            } else if (!filesTable.isRowSelected(rowIndex)) {
                filesTable.changeSelection(rowIndex, 0, false, false);
            }
        }
    }

    /**
     * Opens a mail message with the outputs of the selected rows attached.
     */
    private void sendByEmailActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            public void run() {
                int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable, filesTable.getSelectedRows());

                if (selectedRows.length == 0) {
                    return;
                }
                log.info("Wysyłanie zaznaczonych podpisanych dokumentów jako e-mail");

                EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
                List<File> files = tm.getFiles(selectedRows);
                Boolean warn = Boolean.FALSE;
                List<String> attachments = new ArrayList<String>();

                // For each successfully encrypted FileToEncrypt, the envelope is attached, plus
                // the cryptogram when the row's envelope type is external. Any other row only
                // raises the warning flag.
                for (final File file : files) {
                    if (file instanceof FileToEncrypt) {
                        FileToEncrypt fileToEncrypt = (FileToEncrypt) file;
                        if (fileToEncrypt.isOk()) {
                            attachments.add(fileToEncrypt.getEnvelopeFile().getAbsolutePath());
                            EnvelopeUtils.EnvelopeType signatureType = fileToEncrypt.getEnvelopeType();
                            if (true == signatureType.isExternal()) {
                                attachments.add(fileToEncrypt.getCryptogramFile().getAbsolutePath());
                            }
                        } else {
                            warn = Boolean.TRUE;
                        }
                    } else {
                        warn = Boolean.TRUE;
                    }
                }

                {
                    // Example: three rows are selected, two encrypted and one failed. That gives
                    // two attachments and warn is true, so the user is asked whether to send
                    // anyway. Had all three failed, attachments would be empty and only a warning
                    // would appear.
                    if (warn.equals(Boolean.TRUE)) {
                        if (attachments.size() == 0) {
                            JOptionPane.showMessageDialog(
                                    dlgs.getGlobalParent(),
                                    bundle.getString("EncryptPanel.sendByEmailActionPerformed.noneNotEncrypted.message"),
                                    bundle.getString("EncryptPanel.sendByEmailActionPerformed.noneNotEncrypted.title"),
                                    JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                        final int ans = JOptionPane.showConfirmDialog(
                                dlgs.getGlobalParent(),
                                bundle.getString("EncryptPanel.sendByEmailActionPerformed.someNotEncrypted.message"),
                                bundle.getString("EncryptPanel.sendByEmailActionPerformed.someNotEncrypted.title"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.WARNING_MESSAGE);
                        if (ans != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                }

                final MailSender ms = new MailSender();
                // Mail support is checked again at send time; when it is unsupported, nothing is
                // sent and no message appears.
                if (ms.isSupported()) {
                    ms.mail(attachments.toArray(new String[0]));
                }
            }
        });
    }

    /**
     * Builds the table's context menu once. The component-count check makes later calls return the
     * same menu unchanged, so the optional items reflect the sign-and-encrypt setting and mail
     * support as they were at the first call.
     */
    protected JPopupMenu initPopupMenu() {
        if (encryptTablePopupMenu.getComponentCount() <= 0) {
            JMenuItem item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.encryptAll"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    encryptFileActionPerformed(evt);
                }
            });
            encryptTablePopupMenu.add(item);

            // The sign-and-encrypt item exists only when Config.isSignWithEncryptionEnabled is
            // true; it signs and encrypts the files from TableUtils.getFilesToProcess.
            if (true == Config.isSignWithEncryptionEnabled()) {
                item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.encryptAndSignAll"));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        encryptFiles(TableUtils.getFilesToProcess(filesTable), true);
                    }
                });
                encryptTablePopupMenu.add(item);
            }

            item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.encryptSelected"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    encryptSelectedActionPerformed(evt);
                }
            });
            encryptTablePopupMenu.add(item);

            //separator
            encryptTablePopupMenu.addSeparator();

            item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.addFile"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    addFileActionPerformed(evt);
                }
            });
            encryptTablePopupMenu.add(item);

            item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.addDirectory"));
            item.setActionCommand(bundle.getString("EncryptPanel.initPopupMenu.addDirectory"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    addFolderActionPerformed(evt);
                }
            });
            encryptTablePopupMenu.add(item);

            item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.deleteFile"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    removeFilesActionPerformed(evt);
                }
            });
            encryptTablePopupMenu.add(item);

            item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.clearList"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    removeAllActionPerformed(evt);
                }
            });
            encryptTablePopupMenu.add(item);

            // The send-by-mail item appears only when MailSender reports support.
            final MailSender ms = new MailSender();
            if (ms.isSupported()) {
                item = new JMenuItem(bundle.getString("EncryptPanel.initPopupMenu.sendByEmail"));
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        sendByEmailActionPerformed(evt);
                    }
                });
                encryptTablePopupMenu.add(item);
            }
        }
        return encryptTablePopupMenu;
    }

    /**
     * Zapisuje ustawienia dla zakladki
     */
    public void saveSettings() {
        log.debug("Zapisywanie ustawień szyfrowania");
    }

    /**
     * Wczytuje ustawienia dla zakladki
     */
    public void loadSettings() {
        log.debug("Ładowanie ustawień szyfrowania");
        /* Envelope format */
        String envelopeFormat = "XML/";
        // The envelope format text is "XML/" followed by the explicit label for EXCLUSIVE or the
        // implicit label for INCLUSIVE; any other type leaves just "XML/". This runs from the
        // constructor and each time the panel is shown, so settings changed elsewhere show up
        // here.
        switch (conf.getEnvelopeType()) {
            case EXCLUSIVE:
                envelopeFormat += bundle.getString("EncryptPanel.loadSettings.explicit");
                break;
            case INCLUSIVE:
                envelopeFormat += bundle.getString("EncryptPanel.loadSettings.implicit");
                break;
        }
        envelopeFormatValueLabel.setText(envelopeFormat);
        envelopeFormatValueLabel.setToolTipText(envelopeFormat);

        /* Encrypted file save directory */
        if (conf.getSaveEncryptedToSpecifiedLocation()) {
            // Shows the configured output directory. Otherwise it shows the bundle text for saving
            // next to each source file, which matches generateEncryptedFileName.
            cipherFileToDirectoryTextField.setText(conf.getSaveEncryptedLocation());
            cipherFileToDirectoryTextField.setToolTipText(conf.getSaveEncryptedLocation());
        } else {
            cipherFileToDirectoryTextField.setText(
                    bundle.getString("EncryptPanel.loadSettings.encryptedFileDirectory"));
            cipherFileToDirectoryTextField.setToolTipText(
                    bundle.getString("EncryptPanel.loadSettings.encryptedFileDirectory"));
            // Caret at position 0 keeps the start of a long text visible.
            cipherFileToDirectoryTextField.setCaretPosition(0);
        }
    }

    public void timingEvent(float fraction) {
        // The fraction runs from 0 to 1 over the 500 ms animation and becomes the panel's alpha,
        // which fades all child components with it.
        setAlpha(fraction);
    }

    /**
     * The start, end and repeat callbacks need no work; only the fraction drives the fade.
     */
    public void begin() {
    }

    public void end() {
    }

    public void repeat() {
    }

    /**
     * Reloads the settings and fades the panel in when it becomes visible.
     *
     * @param b visible or not
     */
    @Override
    public void setVisible(boolean b) {
        // Stopping first lets a new fade start cleanly when visibility changes during a running
        // one. On show, settings are reloaded and alpha drops to 0.1 before the forward animation
        // brings it back to 1. The animator is also started on hide, where it only affects an
        // invisible panel.
        animator.stop();
        super.setVisible(b);
        if (b) {
            loadSettings();
            setAlpha(0.1f);
            animator.setStartDirection(Animator.Direction.FORWARD);
        }
        animator.start();
    }

    /**
     * Inicjalizuje tabele z listą plików do zaszyfrowania: renderer, szerokosci
     * kolumn, komparator, listener zaznaczenia i podswietlanie wierszy.
     */
    private void initTable() {
        // One renderer serves every column. Widths are set for columns 0 to 3, so the model must
        // have at least four columns, and column 2 sorts with a number comparator rather than by
        // text.
        filesTable.setDefaultRenderer(
                Object.class, new DefaultTableRenderer(new FileLabelProvider()));
        filesTable.getColumnModel().getColumn(0).setPreferredWidth(150);
        filesTable.getColumnModel().getColumn(1).setPreferredWidth(100);
        filesTable.getColumnModel().getColumn(2).setPreferredWidth(40);
        filesTable.getColumnModel().getColumn(3).setPreferredWidth(70);
        filesTable.getColumnExt(2).setComparator(
                Comparators.getNumberComparator());
        filesTable.getSelectionModel().addListSelectionListener(selectionListener);

        HighlightPredicate hp1 = new HighlightPredicate() {
            public boolean isHighlighted(Component component,
                    ComponentAdapter adapter) {

                // Failed rows (encrypted but not ok) get a pink background, and pink text when
                // selected. adapter.row is a view index, so it is converted to a model index
                // before the lookup.
                EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
                FileToEncrypt fileToEncrypt = (FileToEncrypt) tm.getFile(
                        filesTable.convertRowIndexToModel(adapter.row));
                if (true == fileToEncrypt.isEncrypted() && false == fileToEncrypt.isOk()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        ColorHighlighter hl1 = new ColorHighlighter(hp1,
                Color.PINK,
                UIManager.getDefaults().getColor("Table.foreground"),
                UIManager.getDefaults().getColor("Table.selectionBackground"),
                Color.PINK) {
        };

        HighlightPredicate hp2 = new HighlightPredicate() {
            public boolean isHighlighted(Component component,
                    ComponentAdapter adapter) {

                // Rows whose file is being processed turn orange. The encryption loop sets that
                // flag around each file and refreshes the table, so the current file stands out
                // during the run.
                EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
                FileToProcess fileToProcess = (FileToProcess) tm.getFile(
                        filesTable.convertRowIndexToModel(adapter.row));
                if (true == fileToProcess.isProcessing()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        ColorHighlighter hl2 = new ColorHighlighter(hp2,
                Color.ORANGE,
                UIManager.getDefaults().getColor("Table.foreground"),
                UIManager.getDefaults().getColor("Table.selectionBackground"),
                Color.ORANGE) {
        };

        filesTable.setHighlighters(
                hl1, hl2
        );
    }

    /**
     * Resets every detail field, disables both preview buttons, and hides the details and
     * signature sections. fillFileInfos calls it first, so nothing from a previous selection
     * survives.
     */
    private void clearFileInfos() {
        panelFileInfo.setVisible(false);

        fileNameTextField.setText("");
        pathTextField.setText("");
        envelopeFileTextField.setText("");
        cryptogramFileTextField.setText("");
        fileDateTextField.setText("");
        encryptionStatusTextField.setText("");
        errorLabel.setVisible(false);
        errorTextArea.setText("");
        showFileButton.setEnabled(false);
        showCipherButton.setEnabled(false);
        signerInfoCertificatePanel.setVisible(false);
        signatureTree1.setSignatures(null);
    }

    /**
     * Wypelnia panel informacjami o pliku wybranym przez uzytkownika.
     */
    private void fillFileInfos() {
        // The selection is read before clearing; with no selection the details simply stay hidden.
        FileToEncrypt file = this.getSelectedFileToEncrypt();
        this.clearFileInfos();

        if (null != file) {
            panelFileInfo.setVisible(true);

            fileNameTextField.setText(file.getName());
            fileNameTextField.setToolTipText(file.getName());
            fileNameTextField.setCaretPosition(0);
            pathTextField.setText(file.getPath());
            pathTextField.setToolTipText(file.getPath());
            pathTextField.setCaretPosition(0);
            // lastModified is in milliseconds since the epoch and is formatted with the pattern
            // yyyy-MM-dd HH:mm:ss in the default time zone.
            String date = DateFormatUtils.format(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
            fileDateTextField.setText(date);
            fileDateTextField.setToolTipText(date);
            fileDateTextField.setCaretPosition(0);
            encryptionStatusTextField.setText(file.getStatus());
            encryptionStatusTextField.setToolTipText(file.getStatus());
            // Three cases follow. Not yet encrypted: no error is shown. Encrypted but failed: the
            // error text is shown. Encrypted successfully: output names are shown and envelope
            // preview is enabled. Encrypted with isOk false is exactly the state encrypt() leaves
            // behind after an exception.
            showFileButton.setEnabled(true);

            /* Koperta zaszyfrowania */
            if (false == file.isEncrypted()) {
                /* Plik nie został zaszyfrowany */
                errorLabel.setVisible(false);
            } else if (true == file.isEncrypted() && false == file.isOk()) {
                /* Szyfrowanie zakończone, ale nie powiodło się */
                errorLabel.setVisible(true);
                // The message is the fault string that encrypt() stored when the file failed.
                String msg = file.getErrorMessage();
                errorTextArea.setText(msg);
                errorTextArea.setCaretPosition(0);
            } else if (true == file.isEncrypted() && true == file.isOk()) {
                /* Zaszyfrowany poprawnie */
                if (file.getEnvelopeType().isExternal()) {
                    // The cryptogram name is shown only for an external envelope type. For an
                    // internal type, encrypt writes the encrypted data into the envelope itself.
                    cryptogramFileTextField.setText(file.getCryptogramFile().getName());
                    cryptogramFileTextField.setToolTipText(file.getCryptogramFile().getName());
                } else {
                    cryptogramFileTextField.setText(null);
                    cryptogramFileTextField.setToolTipText(null);
                }
                cryptogramFileTextField.setCaretPosition(0);
                envelopeFileTextField.setText(file.getEnvelopeFile().getName());
                envelopeFileTextField.setToolTipText(file.getEnvelopeFile().getName());
                envelopeFileTextField.setCaretPosition(0);
                showCipherButton.setEnabled(true);
            }

            // Signature details come from sign(), so only files signed during a sign-and-encrypt
            // run show the tree.
            if (file.getSignatureInfos() != null) {
                signerInfoCertificatePanel.setVisible(true);
                signatureTree1.setSignatures(file.getSignatureInfos());
            }
        }
    }

    /**
     * Uzupelnia i odswieza panel z informacja o zaszyfrowanych plikach
     */
    private void fillFilesStatusInfo() {
        // Sorts each row into one of three disjoint groups, so the three counts sum to the total.
        // Example: two rows encrypted and ok, one encrypted and failed, and two never encrypted or
        // skipped give total 5, to encrypt 2, success 2, failed 1. Skipped files land in "to
        // encrypt" because skipping sets encrypted to false.
        int encrypted = 0;
        int failed = 0;
        int toEncrypt = 0;

        List<File> list = ((FileTableModel) filesTable.getModel()).getAllFiles();
        for (File f : list) {
            FileToEncrypt fToEncrypt = (FileToEncrypt) f;
            if (fToEncrypt.isEncrypted() && fToEncrypt.isOk()) {
                encrypted++;
            } else if (fToEncrypt.isEncrypted() && false == fToEncrypt.isOk()) {
                failed++;
            } else if (false == fToEncrypt.isEncrypted()) {
                toEncrypt++;
            }
        }

        totalFilesCountLabel.setText("" + list.size());
        filesToEncryptCountLabel.setText("" + toEncrypt);
        successCountLabel.setText("" + encrypted);
        failedCountLabel.setText("" + failed);
    }

    /**
     * Dodaje pliki podane jako parametry do tabeli do zaszyfrowania
     *
     * @param files lista plikow
     */
    public void addFiles(final File... files) {
        // Queues files one at a time in a worker, so the progress dialog shows each path and
        // cancelling takes effect between files.
        log.debug("Dodaje " + files.length + " plików");
        final EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
        final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progress.setTitle(bundle.getString("EncryptPanel.addFiles.title"));
        final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
            boolean addingFiles = false;

            @Override
            protected Object doInBackground() throws Exception {
                // Spins until the dialog appears. startProgress is called after execute, so this
                // loop keeps nextStep from running before the dialog is showing.
                while (!progress.isVisible()) {
                    Thread.yield();
                }
                for (final File file : files) {
                    if (isCancelRequested()) {
                        break;
                    }
                    try {
                        addingFiles = true;
                        progress.nextStep(file.getPath());
                        log.info("Dodawanie pliku: " + file.getPath());
                        // append takes a list, so a checked list holding one File is built for
                        // each file; each file is then appended and reported on its own.
                        List<File> fileList = Collections.checkedList(new ArrayList<File>(), File.class);
                        fileList.add(file);
                        tm.append(fileList);
                    } catch (Throwable e) {
                        log.error("Błąd podczas dodawania pliku do zaszyfrowania", e);
                        // The first failure shows an error and stops adding. Files already
                        // appended stay in the table.
                        dlgs.showErrorDialog(bundle.getString("EncryptPanel.addFiles.errorWhileAddingFiles"), e);
                        break;
                    } finally {
                        addingFiles = false;
                    }
                }
                return null;
            }

            // done runs on the event thread. It refreshes the counters and, if nothing is
            // selected, selects the first row, which fires selectionListener to fill the details.
            protected void done() {
                progress.stopProgress();
                fillFilesStatusInfo();

                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };
        // Order matters. The worker is started first, then registered with the dialog so its
        // cancel button can reach it, and then the dialog is shown, which releases the spin loop
        // above.
        worker.execute();
        progress.setWorker(worker);
        progress.startProgress(bundle.getString("EncryptPanel.addFiles.addingFile:"));
    }

    /**
     * Dodaje wszystkie pliki z katalogu do tabeli ze wskazanymi plikami
     *
     * @param dir katalog
     */
    public void addDirectory(final File dir, final boolean searchSubdirectories, final FileFilter filter) {
        // Same worker pattern as addFiles, but over the files found in a directory.
        log.info("Dodawanie plików z katalogu: " + dir);
        final EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
        final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        progress.setTitle(bundle.getString("EncryptPanel.addDirectory.title"));
        final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
            boolean addingFiles = false;

            @Override
            protected Object doInBackground() throws Exception {
                while (!progress.isVisible()) {
                    Thread.yield();
                }

                // Extensions of an ExtensionFileFilter pre-filter the iteration. The
                // AcceptAllExceptExtensionFileFilter subclass is excluded, so its extensions are
                // never used as an include list. With null extensions, FileUtils.iterateFiles
                // returns every file, and it recurses only when searchSubdirectories is true.
                String[] extensions = null;
                if (filter instanceof ExtensionFileFilter
                        && !(filter instanceof AcceptAllExceptExtensionFileFilter)) {
                    extensions = ((ExtensionFileFilter) filter).getExtensions();
                }
                Iterator<File> it = FileUtils.iterateFiles(dir, extensions, searchSubdirectories);
                // The iterator is lazy, and cancellation is checked before each next file.
                while (it.hasNext() && !isCancelRequested()) {
                    try {
                        addingFiles = true;
                        File file = it.next();

                        // The filter is still applied to each file, which covers filters that have
                        // no extension list; a null filter accepts everything.
                        if (filter == null || filter.accept(file)) {
                            progress.nextStep(file.getPath());
                            log.debug("Dodawanie pliku: " + file.getPath());
                            List<File> fileList = Collections.checkedList(new ArrayList<File>(), File.class);
                            fileList.add(file);
                            tm.append(fileList);
                        }
                    } catch (Throwable e) {
                        log.error("Błąd podczas dodawania pliku do zaszyfrowania", e);
                        dlgs.showErrorDialog(bundle.getString("EncryptPanel.addFiles.errorWhileAddingFiles"), e);
                        break;
                    } finally {
                        addingFiles = false;
                    }
                }
                return null;
            }

            protected void done() {
                progress.stopProgress();
                fillFilesStatusInfo();

                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() == 0) {
                    filesTable.setRowSelectionInterval(0, 0);
                }
            }
        };
        worker.execute();
        progress.setWorker(worker);
        progress.startProgress(bundle.getString("EncryptPanel.addDirectory.addingFile:"));
    }

    /**
     * Szyfruje listę plików zdefiniowaną w ramach zadania.
     */
    private void encryptFiles(final List<File> files, final boolean sign) {
        // Encrypts, and optionally signs, the given FileToEncrypt rows. Validation runs on the
        // calling thread before any progress dialog appears; an empty list only shows an error.
        if (files.size() == 0) {
            dlgs.showErrorDialog(bundle.getString("EncryptPanel.encryptFiles.noFileToEncrypt"));
            return;
        }

        if (conf.getSaveEncryptedToSpecifiedLocation()) {
            final String str = conf.getSaveEncryptedLocation();
            final File dir = new File(str);
            // A file already sitting at the configured output path stops the run. A missing
            // directory is created with its parents by forceMkdir, and if that fails the run stops
            // too.
            if ((true == dir.exists()) && (true == dir.isFile())) {
                log.error(
                        bundle.getString("EncryptPanel.encryptFiles.sameOutputDirectoryNameAsExistingFile"));
                dlgs.showErrorDialog(
                        bundle.getString("EncryptPanel.encryptFiles.sameOutputDirectoryNameAsExistingFile"));
                return;
            }
            if (false == dir.exists()) {
                try {
                    FileUtils.forceMkdir(dir);
                } catch (IOException ex) {
                    log.error(bundle.getString("EncryptPanel.encryptFiles.cannotCreateOutputDirectory") + " " + dir.getPath(), ex);
                    dlgs.showErrorDialog(bundle.getString("EncryptPanel.encryptFiles.cannotCreateOutputDirectory") + " " + dir.getPath(), ex);
                    return;
                }
            }
        }

        final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
        if (true == sign) {
            progress.setTitle(bundle.getString("EncryptPanel.encryptFiles.signingAndEncrypting..."));
        } else {
            progress.setTitle(bundle.getString("EncryptPanel.encryptFiles.encrypting..."));
        }

        // Per-run state is reset before the worker starts, so overwrite answers and recipients
        // from an earlier run do not carry over.
        overrideAll = false;
        skipAll = false;
        certEntries = null;
        final SwingWorker<StatsResult, Object> worker = new SwingWorker<StatsResult, Object>() {
            // sr counts the outcomes of encrypt() calls. encryptingStarted becomes true only when
            // the per-file loop is reached; done() uses it to skip the statistics dialog when
            // setup failed or was cancelled.
            StatsResult sr = new StatsResult();
            boolean inEncrypting = false;
            boolean encryptingStarted = false;

            protected StatsResult doInBackground() throws Exception {
                while (!progress.isVisible()) {
                    Thread.yield();
                }

                progress.setStaticMessage(bundle.getString("EncryptPanel.encryptFiles.loadingCertificatesList"));
                try {
                    // Obtains the XML encryptor; if that fails, the run ends before any
                    // certificate is loaded.
                    initializeCrypto();
                } catch (Exception e) {
                    log.error("Bład podczas inicjowania ustawień bibliotek kryptograficznych", e);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showErrorDialog(e);
                    return null;
                }

                Crypto signingCrypto = null;
                CertificateEntry signCertificate = null;
                PrivateKey signPrivateKey = null;

                // The signing certificate and private key are selected once for the whole run.
                // Each kind of failure is logged and reported, the Crypto is destroyed, and the
                // worker ends with null.
                if (true == sign) {
                    try {
                        signingCrypto = new Crypto(true, true);
                        signCertificate = signingCrypto.getSignCertificate();
                        signPrivateKey = signingCrypto.getPrivateKey(signCertificate);
                    } catch (OperationCancelled ex) {
                        log.debug("Operacja anulowana", ex);
                        progress.finalStep(bundle.getString("Kończenie operacji"));
                        dlgs.showOperationCanceledDialog();
                        signingCrypto.destroy();
                        return null;
                    } catch (IAIKPkcs11AuthenticationException ex) {
                        log.error("Wprowadzono nieprawidłowy kod PIN podczas próby pobrania klucza prywatnego powiązanego z certyfikatem " +
                                CertificateInfoUtil.getSubjectAndSerialNumberString(signCertificate.getCertificate()), ex);
                        progress.finalStep(bundle.getString("Kończenie operacji"));
                        dlgs.showErrorDialog(ex);
                        signingCrypto.destroy();
                        return null;
                    } catch (UnrecoverableKeyException ex) {
                        log.error("Wystąpił błąd podczas pobierania klucza prywatnego powiązanego z certyfikatem " +
                                CertificateInfoUtil.getSubjectAndSerialNumberString(signCertificate.getCertificate()), ex);
                        progress.finalStep(bundle.getString("Kończenie operacji"));
                        String message = bundle.getString("SignPanel.signFiles.errorWhileGettingPrivateKeyForSelectedCertificate");
                        // Two messages. With token info, the exception is shown. Without it, the
                        // user gets extra advice from the bundle instead of the exception.
                        if (null != signCertificate.getTokenInfo()) {
                            dlgs.showErrorDialog(message, ex);
                        } else {
                            message += "\n" + bundle.getString("SignPanel.signFiles.checkIsCardInReader");
                            dlgs.showErrorDialog(message);
                        }
                        signingCrypto.destroy();
                        return null;
                    } catch (Throwable t) {
                        log.error("Bład podczas wybierania certyfikatu", t);
                        progress.finalStep(bundle.getString("Kończenie operacji"));
                        dlgs.showErrorDialog(t);
                        if (null != signingCrypto) {
                            signingCrypto.destroy();
                        }
                        return null;
                    }
                }

                // The first Crypto argument comes from the setting that loads recipient
                // certificates from the card.
                Crypto encryptingCrypto = new Crypto(conf.getLoadCertificatesFromCardToEncrypt(), true);

                try {
                    // Recipients are chosen once here, possibly through dialogs. A cancel or an
                    // error destroys both Crypto objects and ends the run before any file is
                    // touched.
                    certEntries = getCertificates(encryptingCrypto);
                } catch (OperationCancelled ex) {
                    log.debug("Operacja anulowana", ex);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showOperationCanceledDialog();
                    if (null != signingCrypto) {
                        signingCrypto.destroy();
                    }
                    encryptingCrypto.destroy();
                    return null;
                } catch (Throwable t) {
                    log.error("Bład podczas wybierania certyfikatu", t);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showErrorDialog(t);
                    if (null != signingCrypto) {
                        signingCrypto.destroy();
                    }
                    encryptingCrypto.destroy();
                    return null;
                }

                // Checked only when assertions are enabled.
                assert (null != certEntries);

                if (true == sign) {
                    progress.setStaticMessage(bundle.getString("EncryptPanel.encryptFiles.signingAndEncrypting..."));
                } else {
                    progress.setStaticMessage(bundle.getString("EncryptPanel.encryptFiles.encrypting..."));
                }

                progress.setWorker(this);
                // The progress becomes a bar from 0 to the number of files, advanced by nextStep
                // for each file.
                progress.prepare(0, files.size(), false, true);
                encryptingStarted = true;
                // This try wraps the whole loop, so an exception from one file ends the run and
                // leaves later files untouched. OperationCancelled comes from a cancelled
                // overwrite or save-as prompt. Both Crypto objects are destroyed in every case.
                try {
                    for (final File file : files) {
                        // Cancellation is checked between files, never while one is being
                        // processed.
                        if (isCancelRequested()) {
                            log.debug("Operacja anulowana");
                            break;
                        }
                        // Every element must be a FileToEncrypt. Any other File type fails the
                        // cast, lands in the Throwable handler below and ends the run.
                        FileToEncrypt fileToEncrypt = (FileToEncrypt) file;
                        progress.nextStep(fileToEncrypt.getPath());
                        try {
                            inEncrypting = true;
                            // Marks the row as processing so hp2 paints it orange. The finally
                            // block clears the mark and refreshes the table even when the file
                            // throws.
                            fileToEncrypt.setProcessing(true);

                            File signatureFile = null;

                            if (true == sign) {
                                signatureFile = sign(fileToEncrypt, signCertificate, signPrivateKey, sr);
                            }

                            // encrypt runs when not signing, or when signing produced a file. A
                            // null from sign() means the file was skipped; encrypt is then not
                            // called, so sr's total does not count it.
                            if (false == sign || (true == sign && null != signatureFile)) {
                                encrypt(fileToEncrypt, sign, signatureFile, sr);
                            }
                        } finally {
                            inEncrypting = false;
                            fileToEncrypt.setProcessing(false);
                            filesTable.updateUI();
                        }
                    }
                } catch (OperationCancelled ex) {
                    log.debug("Operacja anulowana", ex);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showOperationCanceledDialog();
                } catch (Throwable t) {
                    log.error("Bład podczas szyfrowania pliku", t);
                    progress.finalStep(bundle.getString("Kończenie operacji"));
                    dlgs.showErrorDialog(t);
                } finally {
                    if (null != signingCrypto) {
                        signingCrypto.destroy();
                    }
                    encryptingCrypto.destroy();
                }

                // Pliki ani zaszyfrowane, ani pominiete liczymy jako bledne
                sr.setFailed(sr.getTotal() - sr.getSuccess() - sr.getSkipped());

                // Debug-only listing of every row that has an envelope file, including rows
                // encrypted in earlier runs.
                if (true == log.isDebugEnabled()) {
                    log.debug("Zaszyfrowano pliki:");
                    EncryptTableModel model = (EncryptTableModel) filesTable.getModel();
                    List<File> list = model.getAllFiles();
                    for (File f : list) {
                        FileToEncrypt fToEncrypt = (FileToEncrypt) f;
                        if (fToEncrypt.getEnvelopeFile() != null) {
                            log.debug("Nazwa: " + fToEncrypt.getPath() +
                                    ", plik zaszyfrowany: " + fToEncrypt.getEnvelopeFile().getPath() + ", status: " + fToEncrypt.getStatus());
                        }
                    }
                }

                progress.finalStep(bundle.getString("Kończenie operacji"));
                fillFileInfos();
                return sr;
            }

            @Override
            protected void done() {
                try {
                    // If the loop never started, only the progress dialog is closed and no
                    // statistics appear.
                    if (!encryptingStarted) {
                        progress.stopProgress();
                        return;
                    }
                    fillFileInfos();
                    filesTable.updateUI();
                    fillFilesStatusInfo();
                    EncryptingStatsDialog dlg = new EncryptingStatsDialog(dlgs.getGlobalParent(), true);
                    JFCUtils.centerOnParent(dlgs.getGlobalParent(), dlg);
                    // The progress dialog is stopped before the modal statistics dialog opens.
                    progress.stopProgress();
                    // The skipped count passed on is sr's skipped count plus the files never
                    // handed to encrypt, whether skipped in sign() or never reached. Example: ten
                    // files; encrypt is called for six, four succeed, one is skipped there, and
                    // the sixth throws. Failed is 6 - 4 - 1 = 1, and the dialog gets 10, 4, 1 and
                    // 1 + (10 - 6) = 5.
                    dlg.show(files.size(), sr.getSuccess(), sr.getFailed(), sr.getSkipped() + (files.size() - sr.getTotal()));
                } catch (Exception e) {
                    log.error("Błąd podczas kończenia procesu szyfrowania plików", e);
                }
            }
        };
        // The worker starts first and the dialog is shown afterwards, which releases the spin
        // loop. The worker registers itself with the dialog once the file loop begins.
        worker.execute();
        if (true == sign) {
            progress.startProgress(bundle.getString("EncryptPanel.encryptFiles.signingAndEncrypting..."));
        } else {
            progress.startProgress(bundle.getString("EncryptPanel.encryptFiles.encrypting..."));
        }
    }

    /**
     * Creates the enveloping XAdES signature of one file in memory, then writes it next to the
     * source as its absolute path plus "." plus the first XADES_SIG_EXTS entry, whatever the
     * output-directory setting. The signature is made before the existing-file check, so a file
     * that ends up skipped still goes through the signing call.
     */
    private File sign(FileToEncrypt fileToEncrypt,
            CertificateEntry entry,
            PrivateKey privateKey,
            StatsResult sr)
            throws CertificateException, IOException, UniCertificateStoreManagerException, PKIException, OperationCancelled {
        UniXAdES xades = UniXAdESFactory.getInstance();
        ByteArrayOutputStream tmpSignOut = new ByteArrayOutputStream();
        // Qualified certificates use the qualified signing method; all others use the plain binary
        // one.
        if (CertificateUsage.isQualified(entry.getCertificate())) {
            /* Certyfikat jest kwalifikowany */
            xades.signBinaryQualified(fileToEncrypt.toURI(), entry.getCertificate(), privateKey, SignatureType.ENVELOPING, tmpSignOut);
        } else {
            xades.signBinary(fileToEncrypt.toURI(), entry.getCertificate(), privateKey, SignatureType.ENVELOPING, tmpSignOut);
        }

        File signatureFile = new File(fileToEncrypt.getAbsolutePath() + "." + SignatureUtils.XADES_SIG_EXTS[0]);
        // A skip sets status "skipped" and encrypted false and returns null. The caller then does
        // not encrypt the file, and no counter changes here.
        if (true == signatureFile.exists() && skipAll) {
            fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
            fileToEncrypt.setEncrypted(false);
            return null;
        }
        // Unless overrideAll is already set, an existing signature file triggers the overwrite
        // dialog; its second argument says whether the table holds more than one row. Any answer
        // other than the four handled actions throws OperationCancelled, which ends the run.
        if (signatureFile.exists() && overrideAll != true) {
            Overridable.Action action = dlgs.showOverrideFileDialog(signatureFile, (filesTable.getRowCount() > 1), true);
            if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                overrideAll = true;
            } else if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                /* Nadpisz tylko ten plik */
            } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                skipAll = true;
                fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
                fileToEncrypt.setEncrypted(false);
                return null;
            } else if (action.equals(Overridable.Action.SKIP_ONCE)) {
                fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
                fileToEncrypt.setEncrypted(false);
                return null;
            } else {
                throw new OperationCancelled();
            }
        }

        // The file is written only after the overwrite decision. It is recorded on the row, and
        // its parsed signatures feed the signature tree; encrypt() deletes this file once it has
        // been encrypted.
        FileUtils.writeByteArrayToFile(signatureFile, tmpSignOut.toByteArray());
        fileToEncrypt.setSignatureFile(signatureFile);
        fileToEncrypt.setSignatureInfos(xades.getSignatures(new ByteArrayInputStream(tmpSignOut.toByteArray())));
        return signatureFile;
    }

    /**
     * Builds the recipient list: every encryption certificate from crypto, plus the configured
     * user certificate when one is set and not already present (X509Certificate.equals compares
     * encoded forms). Example: crypto gives A and B and a valid configured C, so the result is A,
     * B, C; if C equals B, the result stays A, B.
     */
    private Collection<CertificateEntry> getCertificates(final Crypto crypto)
            throws OperationCancelled, IOException, CertificateException, ConfigurationException {
        final ArrayList<CertificateEntry> res = new ArrayList<CertificateEntry>();

        res.addAll(crypto.getEncryptCertificates());
        {
            final X509Certificate userCertificate = conf.getCipherUserCertificate();
            if (null != userCertificate) {
                boolean userCertificateAlreadyPresent = false;
                for (CertificateEntry entry : res) {
                    if (true == userCertificate.equals(entry.getCertificate())) {
                        userCertificateAlreadyPresent = true;
                        break;
                    }
                }
                if (false == userCertificateAlreadyPresent) {
                    boolean isCertValid = false;
                    try {
                        // checkValidity tests against the current time. An expired or
                        // not-yet-valid certificate triggers a warning, and a certificate picked
                        // from the local system is added in its place.
                        userCertificate.checkValidity();
                        isCertValid = true;
                    } catch (CertificateExpiredException e) {
                    } catch (CertificateNotYetValidException e) {
                    }
                    if (false == isCertValid) {
                        JOptionPane.showMessageDialog(
                                dlgs.getGlobalParent(),
                                bundle.getString("EncryptPanel.cipherUserCertificate.certificateNotValid.message"),
                                bundle.getString("EncryptPanel.cipherUserCertificate.certificateNotValid.title"),
                                JOptionPane.WARNING_MESSAGE
                        );
                        res.addAll(getCertificatesFromLocalSystem(crypto));
                    } else {
                        // Wrapped with a null second argument, since this certificate comes from
                        // the configuration and not from a token.
                        res.add(new CertificateEntry(userCertificate, null));
                    }
                }
                return res;
            }
        }
        return res;
    }

    private Collection<CertificateEntry> getCertificatesFromLocalSystem(final Crypto crypto) throws OperationCancelled, IOException, CertificateException {
        // On Windows the certificate comes from crypto.getCertificate; elsewhere from a file
        // chosen in a dialog. Either way the result is a single-element list.
        if (org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS) {
            CertificateEntry certificate = crypto.getCertificate(false, false);
            return Arrays.asList(certificate);
        }
        return getCertificateFromFile();
    }

    private Collection<CertificateEntry> getCertificateFromFile() throws OperationCancelled {
        // Modal dialog. Closing it without choosing a certificate throws OperationCancelled, which
        // ends the run in the caller.
        SelectCertificateFromFileDialog dialog = new SelectCertificateFromFileDialog(dlgs.getGlobalParent(), true);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true);
        CertificateEntry certificate = dialog.getCertificateEntry();
        if (null != certificate) {
            return Arrays.asList(certificate);
        }
        throw new OperationCancelled();
    }
    
	/**
	 * Builds an output path. Leading dots are stripped from ext, so "xyz" and ".xyz" behave alike.
	 * Example with ext "xyz": docs/a.txt becomes out/a.txt.xyz when output directory out is
	 * configured, otherwise docs/a.txt.xyz next to the source.
	 */
	private String generateEncryptedFileName(File file, String ext) {
		String path = null;

		ext = StringUtils.stripStart(ext, ".");

		if (conf.getSaveEncryptedToSpecifiedLocation()) {
			/* Zapis w podanym folderze */
			final String parent = conf.getSaveEncryptedLocation();
			path = FilenameUtils.concat(parent, file.getName() + "." + ext);
		} else {
			/* Zapis w folderze z plikiem do zaszyfrowania */
			path = file.getPath() + "." + ext;
		}

		return path;
	}
    
    /**
     * Szyfruje wskazany plik.
     *
     * @param fileToEncrypt struktura zawierająca informacje o szyfrowanym pliku
     * @param sign okresla czy szyfrowany jest plik podpisu zamiast samego pliku
     * @param signatureFile plik podpisu 
     * @see FileToEncrypt
     */
    private void encrypt(final FileToEncrypt fileToEncrypt, boolean sign, File signatureFile, final StatsResult sr) throws Throwable {
        FileInputStream isFileToEncrypt = null;
        FileOutputStream osFileEnvelope = null;
        File cryptogramFile = null;
        File envelopeFile = null;

        // Counted in the total before anything can fail, so every call ends as exactly one of
        // success, skipped or failed; failed is derived by subtraction in the worker.
        sr.incTotal();

        try {
            // State is first reset to "encrypted, not ok, no outputs". If anything below throws,
            // the row already reads as failed for the counters, the pink highlight and the details
            // panel.
            fileToEncrypt.setCryptogramFile(null);
            fileToEncrypt.setEnvelopeFile(null);
            fileToEncrypt.setEncrypted(true);
            fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.notEncryption"));
            fileToEncrypt.setOk(false);
            fileToEncrypt.setRecipientsCertificates(null);

            if (false == sign) {
                // When signing, the output names derive from the signature file, so they carry the
                // signature extension after the source's own name.
                envelopeFile = new File(generateEncryptedFileName(fileToEncrypt, EnvelopeUtils.XML_ENVELOPE_FILE_EXTS[0]));
            } else {
                envelopeFile = new File(generateEncryptedFileName(signatureFile, EnvelopeUtils.XML_ENVELOPE_FILE_EXTS[0]));
            }

            // Same decision rules as in sign(): skipAll skips without a prompt, otherwise there is
            // a prompt unless overrideAll is set. A skip sets encrypted false and counts as
            // skipped, and a cancel also counts as skipped before OperationCancelled ends the run.
            if (true == envelopeFile.exists() && true == skipAll) {
                fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
                fileToEncrypt.setEncrypted(false);
                sr.incSkipped();
                return;
            }

            if (true == envelopeFile.exists() && false == overrideAll) {
                log.info("Plik koperty: " + envelopeFile.getPath() + " istnieje");
                final Overridable.Action action = dlgs.showOverrideEnvelopeDialog(envelopeFile, (filesTable.getRowCount() > 1), true);

                if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                    overrideAll = true;
                } else if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                    /* Nadpisz tylko ten plik */
                } else if (action.equals(Overridable.Action.SKIP_ONCE)) {
                    fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
                    fileToEncrypt.setEncrypted(false);
                    sr.incSkipped();
                    return;
                } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                    skipAll = true;
                    sr.incSkipped();
                    fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
                    fileToEncrypt.setEncrypted(false);
                    return;
                } else {
                    sr.incSkipped();
                    throw new OperationCancelled();
                }
            }

            // A separate cryptogram file is used for an external envelope type, and always when
            // signing, because the signature is encrypted into a cryptogram. Its existence is
            // checked with the same skip and override rules.
            if (true == conf.getEnvelopeType().isExternal() || true == sign) {
                /* Jesli szyfrogram ma byc zapisany w zewnetrzny plik */
                if (false == sign) {
                    cryptogramFile = new File(generateEncryptedFileName(fileToEncrypt, EnvelopeUtils.XML_CRYPTOGRAM_FILE_EXTS[0]));
                } else {
                    cryptogramFile = new File(generateEncryptedFileName(signatureFile, EnvelopeUtils.XML_CRYPTOGRAM_FILE_EXTS[0]));
                }
                if (true == cryptogramFile.exists() && true == skipAll) {
                    fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
                    fileToEncrypt.setEncrypted(false);
                    sr.incSkipped();
                    return;
                }
                if (true == cryptogramFile.exists() && false == overrideAll) {
                    log.info("Plik szyfrogramu: " + cryptogramFile.getPath() + " istnieje");
                    final Overridable.Action action = dlgs.showOverrideFileDialog(cryptogramFile, (filesTable.getRowCount() > 1), true);
                    if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                        overrideAll = true;
                    } else if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
                        /* Nadpisz tylko ten plik */
                    } else if (action.equals(Overridable.Action.SKIP_ONCE)) {
                        fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
                        fileToEncrypt.setEncrypted(false);
                        sr.incSkipped();
                        return;
                    } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                        skipAll = true;
                        sr.incSkipped();
                        fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.fileSkipped"));
                        fileToEncrypt.setEncrypted(false);
                        return;
                    } else {
                        sr.incSkipped();
                        throw new OperationCancelled();
                    }
                }
            }

            if (false == sign) {
                // The input is the source file, or the temporary signature file when signing.
                isFileToEncrypt = new FileInputStream(fileToEncrypt);
            } else {
                isFileToEncrypt = new FileInputStream(signatureFile);
            }

            // The output may land in a different file: if the chosen one cannot be opened, the
            // user picks another. The returned file therefore replaces envelopeFile.
            AbstractMap.SimpleEntry<File, FileOutputStream> entry = createFileOutputStream(envelopeFile);
            osFileEnvelope = entry.getValue();
            envelopeFile = entry.getKey();

            log.info("Szyfrowanie pliku: " + fileToEncrypt.getPath());

            // The source's current SHA1 is checked against the stored hash before encrypting and
            // again afterwards, so a file changed since it was queued, or during encryption,
            // fails. When signing, both checks still read the source file, not the signature.
            verifyEncyptedFileHash(fileToEncrypt);
            List<X509Certificate> recipientsCertificateList = new ArrayList<X509Certificate>();
            for (CertificateEntry certEntry : certEntries) {
                recipientsCertificateList.add(certEntry.getCertificate());
            }
            log.debug("Szyfrowanie danych binarnych");

            // The internal type embeds the encrypted data in the envelope. The external type
            // writes the data to the cryptogram URI, and the envelope refers to it.
            if (false == sign) {
                if (true == conf.getEnvelopeType().isInternal()) {
                    /* Szyfrowanie wewnetrzne */
                    log.debug("Szyfrowanie wewnetrzne");
                    enc.encryptBinary(isFileToEncrypt, recipientsCertificateList, osFileEnvelope);
                } else {
                    /* Szyfrowanie zewnetrzne */
                    log.debug("Szyfrowanie zewnetrzne");
                    enc.encryptBinary(isFileToEncrypt, recipientsCertificateList, cryptogramFile.toURI(), osFileEnvelope);
                }
            } else {
                /* Podpis zawsze jest zaszyfrowany jako szyfrogram */
                log.debug("Szyfrowanie zewnetrzne podpisu");
                enc.encryptBinary(isFileToEncrypt, recipientsCertificateList, cryptogramFile.toURI(), osFileEnvelope);
            }

            fileToEncrypt.setEnvelopeFile(envelopeFile);
            // The cryptogram is recorded on the row only when the configured envelope type is
            // external.
            if (true == conf.getEnvelopeType().isExternal()) {
                fileToEncrypt.setCryptogramFile(cryptogramFile);
            } else {
                fileToEncrypt.setCryptogramFile(null);
            }
            fileToEncrypt.setEnvelopeType(conf.getEnvelopeType());
            fileToEncrypt.setEnvelopeFormat(EnvelopeUtils.EnvelopeFormat.XML);
            verifyEncyptedFileHash(fileToEncrypt);
            fileToEncrypt.setStatus(bundle.getString("EncryptPanel.encryption.encrypted"));
            // ok and the recipients are set only after every step has succeeded.
            fileToEncrypt.setOk(true);
            fileToEncrypt.setRecipientsCertificates(recipientsCertificateList);

            sr.incSuccess();
        } catch (Throwable e) {
            // The envelope stream is closed before deletion. The envelope is deleted only if this
            // call opened it, so an existing file is left alone when the failure came earlier. The
            // error text goes to the row, and the exception is rethrown to end the run.
            IOUtils.closeQuietly(osFileEnvelope);
            try {
                if ((null != osFileEnvelope) && (null != envelopeFile) && (true == envelopeFile.exists()) && (true == envelopeFile.isFile())) {
                	fileToEncrypt.setEnvelopeFile(null);
                    FileUtils.forceDelete(envelopeFile);                   
                }
            } catch (IOException ex) {
                log.error("Nie udało się usunąć pliku niepoprawnie zaszyfrowanego", ex);
            }
            fileToEncrypt.setErrorMessage(FaultUtils.getFaultString(e));
            throw e;
        } finally {
            IOUtils.closeQuietly(isFileToEncrypt);
            IOUtils.closeQuietly(osFileEnvelope);
            // The temporary signature file is removed after every outcome. forceDelete throws
            // IOException when it cannot delete, and that exception then leaves this method.
            if (null != signatureFile && true == signatureFile.exists() && true == signatureFile.isFile()) {
            	fileToEncrypt.setSignatureFile(null);
                FileUtils.forceDelete(signatureFile);                
            }
        }
    }

    /**
     * Reads the whole file through a SHA1 digest and compares it byte by byte with the hash stored
     * on the row. A mismatch, or a missing stored hash, throws an Exception with the bundle
     * message, which encrypt records as the row's error.
     */
    private void verifyEncyptedFileHash(final FileToEncrypt fileToEncrypt) throws Exception {
        log.info("Weryfikowanie poprawności skrótu w pliku: " + fileToEncrypt);
        InputStream is = new FileInputStream(fileToEncrypt);
        try {
            byte[] hash = Digest.digest(is, "SHA1");
            if (true == log.isDebugEnabled()) {
                log.debug("Skrót SHA1 z szyfrowanego pliku: " + HexUtil.bytesToHex(fileToEncrypt.getSha1Hash()));
                log.debug("Skrót SHA1 z aktualnej zawartości pliku: " + HexUtil.bytesToHex(hash));
            }
            if (false == Arrays.equals(hash, fileToEncrypt.getSha1Hash())) {
                throw new Exception(
                        bundle.getString("EncryptPanel.verifyEncryptedFileHash.exceptionMessage"));
            }
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Opens the output stream, asking for another location when that fails: an error dialog, then
     * a save-as dialog seeded with the failed path. The chosen file is tried recursively until one
     * opens, and cancelling throws OperationCancelled. Returns the file actually opened together
     * with its stream.
     */
    private AbstractMap.SimpleEntry<File, FileOutputStream> createFileOutputStream(final File file) throws IOException, OperationCancelled {
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            log.error("Nie udało się otworzyć pliku podpisu do zapisu", ex);
            dlgs.showErrorDialog(
                    bundle.getString("EncryptPanel.cannotOpenSelectedFileChooseAnother"), ex);
            File newFile = dlgs.showSaveAsDialog(bundle.getString("EncryptPanel.createFileOutputStream.saveEncryptedIn"), file.getPath(), new EnvelopeFileFilter());
            if (null == newFile) {
                throw new OperationCancelled();
            }
            return createFileOutputStream(newFile);
        }

        return new AbstractMap.SimpleEntry<File, FileOutputStream>(file, outputStream);
    }

    private void initializeCrypto() {
        // A fresh instance from the factory for each run.
        enc = UniXMLEncFactory.getInstance();
    }

    /**
     * Returns the row for the lowest selected view row, converted to the model, or null when
     * nothing is selected.
     */
    private FileToEncrypt getSelectedFileToEncrypt() {
        EncryptTableModel tm = (EncryptTableModel) filesTable.getModel();
        int tmpRow = filesTable.getSelectedRow();
        if (tmpRow == -1) {
            return null;
        }
        int row = filesTable.convertRowIndexToModel(tmpRow);
        FileToEncrypt file = null;
        if (filesTable.getRowCount() > 0 && row != -1) {
            file = tm.getFile(row);
        } else if (filesTable.getRowCount() > 0) {
            file = tm.getFile(0);
        }
        return file;
    }

    /**
     * requestFocusInWindow only asks for focus; Swing grants it when the window itself is focused.
     */
    protected void requestFocusOnFilesTable() {
        filesTable.requestFocusInWindow();
    }

    /**
     * With sign-and-encrypt enabled, returns a drop-down button whose menu offers plain encryption
     * and encryption with signing. Otherwise returns a plain JButton, which initComponents then
     * configures.
     */
    protected JButton createEncryptPopupButton() {
        if (true == Config.isSignWithEncryptionEnabled()) {
            // only if signature & encryption is enabled, create popup menu
            JPopupMenu menu = new JPopupMenu(bundle.getString("EncryptPanel.encryptButton.text"));
            JMenuItem signMenuItem = new JMenuItem(new AbstractAction(bundle.getString("EncryptPanel.encryptButton.text")) {

                public void actionPerformed(ActionEvent e) {
                    // Clicks encryptButton itself, so its action listener from initComponents runs
                    // plain encryption. The field is read at click time, after initComponents has
                    // assigned this button to it.
                    encryptButton.doClick();
                }
            });
            menu.add(signMenuItem);

            JMenuItem encryptMenuItem = new JMenuItem(new AbstractAction(bundle.getString("EncryptPanel.initPopupMenu.encryptAndSign")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SmartSign.runTask(new Task() {

                        @Override
                        public void run() {
                            // Signs and encrypts the files from TableUtils.getFilesToProcess,
                            // inside a Task handed to runTask.
                            encryptFiles(TableUtils.getFilesToProcess(filesTable), true);
                        }
                    });
                }
            });
            menu.add(encryptMenuItem);

            Icon icon = new EmptyIcon();
            JButton button = DropDownButtonFactory.createDropDownButton(icon, menu);
            button.setText(bundle.getString("EncryptPanel.encryptButton.text"));
            // The text goes to the left of the empty icon and the content aligns right, so the
            // drop-down part sits at the right edge.
            button.setHorizontalTextPosition(SwingConstants.LEFT);
            button.setHorizontalAlignment(SwingConstants.RIGHT);
            String text = button.getText();
            if (StringUtils.isNotBlank(text)) {
                int gap = 4;
                int textWidth = (int) button.getFontMetrics(button.getFont()).getStringBounds(text, button.getGraphics()).getWidth();
                int insetWidth = button.getInsets().left + button.getInsets().right;
                // Splits the free part of a 120 px width, halved, into the gap between text and
                // icon. Example: text 60 px, icon 16 px, insets 14 px gives 120 - 60 - 16 - 14 - 1
                // = 29, so the gap is 14. The initial value 4 is always replaced when the text is
                // not blank.
                gap = (120 - textWidth - button.getIcon().getIconWidth() - insetWidth) - 1;
                button.setIconTextGap(gap / 2);
            }

            return button;
        } else {
            return new JButton();
        }
    }
}
