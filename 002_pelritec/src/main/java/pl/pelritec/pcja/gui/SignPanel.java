/*
 * Builds a Swing panel in which files are collected into a filterable table, the selected row's
 * details and signature tree are shown, and the listed files are signed as CAdES, XAdES or PAdES.
 * Button, key and menu handlers wrap their work in SmartSign.runTask, and adding and signing run
 * on SwingWorkers behind a progress dialog. signFiles resets the per-run answers, picks and checks
 * a certificate, configures the etsi, xades and pdf engines in initializeCrypto, and then calls
 * sign for each row. sign decides how to treat an existing signature, writes through a
 * SignatureOutput, may extend the result, and records the outcome on the FileToSign, where the
 * renderer and counters read it.
 */
package pl.pelritec.pcja.gui;
import java.awt.Cursor;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.swing.Dialogs;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import pl.pelritec.plaf.AlphaImageIcon;
import pl.pelritec.plaf.util.ImagePathToIcon;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.table.SignTableModel;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.util.List;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.plaf.PelritecBordersWrapper;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.table.FileToSign;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayInputStream;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.FontFallbackHelper;
import pl.pelritec.procertum.pdf.PDFUtil;
import pl.pelritec.swing.table.FileToProcess;
import pl.pelritec.swingx.renderer.FileLabelProvider;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import javax.swing.JOptionPane;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SystemUtils;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.exceptions.NoKeyFoundException;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.gui.components.SigningStatsDialog;
import pl.pelritec.pcja.util.CertificateEntryAndPrivateKey;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.table.FileTableModel;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.dialogs.SignedDataReferenceSelectionDialog;
import pl.pelritec.procertum.util.internet.URIUtils;
import pl.pelritec.swing.system.MailSender;
import pl.pelritec.util.SwingUtilities;
import java.awt.event.FocusEvent;
import java.util.Collections;
import javax.swing.event.ChangeEvent;
import pl.pelritec.pcja.util.FileUtils;
import iaik.cms.CertificateNotFoundException;
import iaik.x509.attr.AttributeCertificate;
import java.io.FileNotFoundException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Map;
import javax.swing.JEditorPane;
import pl.pelritec.pcja.gui.components.PDFSignatureProductionPlace;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.etsi.UniETSIException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDFException;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.x509.EnuRevReq;
import pl.pelritec.procertum.x509.UniX509Factory;
import pl.pelritec.procertum.xades.UniXAdESException;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import pl.fenteto.procertum.pdf.gui.PdfView;
import pl.fenteto.procertum.pdf.gui.PdfViewDialog;
import pl.pelritec.pcja.util.LocationUtils;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.swing.filefilters.SignsFileFilter;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfReader;
import iaik.asn1.DerInputException;
import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSParsingException;
import iaik.cms.SignedDataStream;
import iaik.utils.ASN1InputStream;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.pcja.exceptions.PinSelectionCancelled;
import pl.pelritec.procertum.dialogs.SignatureSelectionDialog;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.internet.MimetypesFileTypeMap;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.ValidationDataFormat;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import javax.swing.JMenuItem;
import javax.xml.crypto.dsig.Transform;
import pl.pelritec.pcja.gui.components.SignReasonSelectionDialog;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.util.codec.CodecUtils;

/**
 * Panel for choosing files to sign. It shows a filterable file table, the details and settings of
 * the selected entry, and the buttons that add, remove and sign files.
 *
 * To jest panel podpisywania plików.
 *
 * Panel holding the table of files to sign and the signature tree. Its button actions run as tasks
 * through SmartSign.runTask.
 *
 * Panel that picks the signing certificate and configures the XAdES, CAdES and PAdES engines from
 * the user's configuration.
 *
 * Panel that signs files and records the outcome of each attempt on its FileToSign.
 */
public class SignPanel extends JXPanel implements Saveable, TimingTarget {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    
    private static final long serialVersionUID = 3810384281667558993L;

    private static final Logger log = LogManager.getLogger(SignPanel.class);

    /**
     * Every caption and message in the panel is looked up by key in this bundle, so a missing key
     * throws MissingResourceException at the line that asks for it, often while a dialog or worker
     * is running.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    private static final String LIMIT_DATE_FOR_SHA1 = "2018-07-01";

    /**
     * Singleton dialog helper through which the panel shows its file pickers, override questions,
     * previews and error dialogs. It also supplies the global parent window that the progress and
     * statistics dialogs centre on.
     */
    private final Dialogs dlgs;

    /**
     * Set once in the constructor. If Configuration.getInstance throws, the exception is only
     * logged and this field stays null for the life of the panel.
     */
    private Configuration conf;

    /**
     * A fresh instance is created at the start of each signing run in signFiles and destroyed when
     * that run ends. selectCertificate and preparePrivateKey read certificates and keys through
     * it, so neither may be called outside a run.
     */
    private Crypto crypto;

    private final double bigSizeOfFile = 2000000;

    /**
     * Pattern for the dated archive subfolder that copySignAndDocumentFile creates: a four-digit
     * year, a two-digit month and a two-digit day joined by dots.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    /**
     * Counts shown in brackets on the three filter toggles, for all rows, signed rows and failed
     * rows. They only reach the captions when fillFilesStatusInfoForAll runs, and they are
     * refreshed from the model after each add, remove or filter action.
     */
    int signedAll = 0;
    int failedAll = 0;
    int fileListAll = 0;
    /**
     * CAdES and XAdES engines created by initializeCrypto for each run and then used by sign,
     * readSignaturesIds and the extension step. fillFileInfos and selectAction build their own
     * local engines, so showing details does not depend on a run having happened.
     */
    UniETSI etsi = null;
    UniXAdES xades = null;

	/* pamietanie certyfikatu i klucza */
	private CertificateEntry certEntry = null;
	/**
	 * Signing key cached for one run. signFiles clears it, and preparePrivateKey fetches it the
	 * first time a file needs it, so one PIN prompt covers every file of the run. done() hands it
	 * to PkiUtils.flushPinCache, which may receive null if no file reached the key.
	 */
	private PrivateKey privateKey = null;
	/** Certyfikat CLIDE */
	private CertificateEntry clideCertEntry = null;
	/** Klucz prywatny CLIDE */
	private PrivateKey clidePrivateKey = null;
	/** Powod podpisu podany przez uzytkownika */
	private String signReason = null;

	/* akcje wybrane globalnie dla wszystkich plikow */
	private Overridable.Action globalAction = Overridable.Action.DO_NOTHING;
    /**
     * Answer remembered across files for copies into the archive folder made by
     * copySignAndDocumentFile. OVERRIDE_ALL and SKIP_ALL stick for the rest of the run, and
     * signFiles sets it back to DO_NOTHING at the start of each run.
     */
    private Overridable.Action copySignedFileGlobalAction = Overridable.Action.DO_NOTHING;
    /**
     * Three-state answer to whether one PDF visualization serves every file. CANCEL_OPTION means
     * the question has not been asked yet, YES_OPTION skips the visualization dialog for later
     * files, and NO_OPTION keeps showing it without asking again. signFiles resets it to 2, the
     * value of CANCEL_OPTION.
     */
    private int useOneVisualizationForAllSignatures = JOptionPane.CANCEL_OPTION;
	/**
	 * Set by selectCertificate from the chosen certificate. It picks the qualified policy files in
	 * initializeCrypto and the qualified variant of every sign, add, countersign and extend call
	 * in sign.
	 */
	private boolean certQualified;
	/**
	 * PAdES engine created in initializeCrypto. configureSignatureVisualizationDetails writes the
	 * visible-signature keys into its SignProperties for each file, and those keys remain there
	 * for later files unless they are removed again.
	 */
	UniPDF pdf = null;

    /**
     * The setters only store the number. The toggle captions change only when
     * fillFilesStatusInfoForAll is called afterwards.
     */
    public void setFileListAll(int fileListAll) {
        this.fileListAll = fileListAll;
    }

    public int getFileListAll() {
        return fileListAll;
    }

    public void setSignedAll(int signedAll) {
        this.signedAll = signedAll;
    }

    public int getSignedAll() {
        return signedAll;
    }

    public void setFailedAll(int failedAll) {
        this.failedAll = failedAll;
    }

    public int getFailedAll() {
        return failedAll;
    }

    /**
     * Creates new form SignPanel
     */
    public SignPanel() {
        dlgs = Dialogs.getInstance();
        try {
            // The Configuration singleton supplies every setting read by this panel, from the
            // signing format to the archive location.
            conf = Configuration.getInstance();
        } catch (ConfigurationException ex) {
            // The failure is only logged and construction goes on, so a broken configuration shows
            // up later as errors in whichever method reads conf first.
            log.error("Nie mozna wczytac ustawien aplikacji", ex);
        }
        // initComponents must come first because initTable, loadSettings, the filter click and
        // clearFileInfos all use components that it creates.
        initComponents();
        // Installs the state-coloured renderer and the selection, mouse and cursor listeners on
        // the table that initComponents just created.
        initTable();
        // No row is selected yet at this point, so the settings box falls back to the configured
        // format, level and algorithm.
        loadSettings();
        // doClick selects the all-files toggle in its button group and fires its action listener.
        // That queues allFilesActionPerformed through SmartSign.runTask, so the table starts on
        // the ALL list.
        toggleButtonFilterList.doClick(); // filtrowanie listy plikow do przetworzenia domyslnie wlaczone
        // Hides the details panel and blanks its fields, because no file is selected when the
        // panel first appears.
        clearFileInfos();
        // Applies the dialog font fallback to this panel and its children once they all exist, so
        // text that the default font cannot show still renders.
        Dialogs.applyFontFallbackToComponent(this);
    }

	/**
	 * Creates and lays out every child component on the panel's GridBagLayout: the filter toggles
	 * go in row 0, the split pane with the table and details in row 1, and the action buttons in
	 * row 2. The bindings that copy each button's text into its tooltip are collected in
	 * bindingGroup and only take effect through bind() at the very end.
	 */
	private void initComponents() {

		bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

		signTablePopupMenu = new javax.swing.JPopupMenu();
		jPanel17 = new javax.swing.JPanel();
		ButtonGroup buttonFilterGroup = new javax.swing.ButtonGroup();
		toggleButtonFilterList = new javax.swing.JToggleButton();
		toggleButtonFilterList1 = new javax.swing.JToggleButton();
		toggleButtonFilterList2 = new javax.swing.JToggleButton();
		signMainPanel = new javax.swing.JPanel();
		splitPane = new javax.swing.JSplitPane();
		JScrollPane filesTableScrollPane = new javax.swing.JScrollPane();
		// Anonymous JXTable subclass that overrides the tooltip text and the tooltip position, so
		// the delete hint appears near the left-edge hotspot.
		filesTable = new org.jdesktop.swingx.JXTable() {

			// Shows the delete hint only over the left edge of the first column.
			@Override
			public String getToolTipText(MouseEvent event) {
				// Row and column are taken at the pointer. rowAtPoint returns -1 below the last
				// row, and the check that follows rejects that case.
				int tmpRow = rowAtPoint(event.getPoint());
				int tmpCol = columnAtPoint(event.getPoint());
				int rows = getRowCount();
				String text = null;
				// The hint appears only over an existing row, in column 0, and within the first 30
				// pixels from the table's left edge. mouseMoved in initTable shows a hand cursor
				// over the same zone.
				if (tmpRow > -1 && tmpRow < rows && event.getPoint().getX() < 30 && tmpCol == 0) {
					text = bundle.getString("SignPanel.fileTable.toolTipTextDelete");
				}
				return text;
			}

			@Override
			public Point getToolTipLocation(MouseEvent e) {
				// Moves the tooltip 50 pixels left and 40 pixels up from the pointer. A pointer at
				// (100, 80), for example, places the tooltip at (50, 40). The buttons below use
				// the same offset.
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		// Each dropped entry reaches processFile separately. A regular file goes to addFiles,
		// which opens its own worker and progress dialog for that single file. A dropped directory
		// makes the call reject the drop.
		filesTable.setDropTarget(new AbstractFileDropTarget(filesTable, new FileFilter[0]) {
			public void processFile(DropTargetDropEvent dtde, File file) {
				if (file.isFile()) {
					addFiles(file);
				} else {
					dtde.rejectDrop();
				}
			}
		});
		jScrollPane2 = new javax.swing.JScrollPane();
		jPanel2 = new javax.swing.JPanel();
		signDetailsPanel = new javax.swing.JPanel();
		panelFileInfo = new javax.swing.JPanel();
		fileNameLabel = new javax.swing.JLabel();
		pathLabel = new javax.swing.JLabel();
		fileDateTextField = new javax.swing.JTextField();
		fileNameTextField = new javax.swing.JTextField();
		pathTextField = new javax.swing.JTextField();
		signatureLabel = new javax.swing.JLabel();
		signatureFileTextField = new javax.swing.JTextField();
		panelSignatureButtons = new javax.swing.JPanel();
		showFileButton = new javax.swing.JButton() {

			@Override
			public Point getToolTipLocation(MouseEvent e) {
				// Same tooltip shift as the table, 50 pixels left and 40 up, so button tooltips do
				// not cover the pointer.
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		showSignatureButton = new javax.swing.JButton() {

			@Override
			public Point getToolTipLocation(MouseEvent e) {
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		fileDateLabel = new javax.swing.JLabel();
		panelError = new javax.swing.JPanel();
		errorLabel = new javax.swing.JLabel();
		// The error label and its scroll pane start hidden. fillFileInfos makes them visible for a
		// row that was signed without success.
		errorLabel.setVisible(false);
		jScrollPane1 = new javax.swing.JScrollPane();
		jScrollPane1.setVisible(false);
		errorTextArea = new javax.swing.JTextArea();
		signStatusLabel = new javax.swing.JLabel();
		signerInfoPanel = new javax.swing.JPanel();
		signerLabel = new javax.swing.JLabel();
		signatureTree = new SignatureTree();
		signStatusTextField = new javax.swing.JTextField();
		definedSignSettingsPanel = new javax.swing.JPanel();
		JLabel signFormatLabel = new javax.swing.JLabel();
		JLabel algTypeLabel = new javax.swing.JLabel();
		JLabel outputDirectoryLabel = new javax.swing.JLabel();
		fileSignatureDirectoryTextField = new javax.swing.JTextField();
		useDefaultCertificateCheckBox = new javax.swing.JCheckBox();
		signatureFormatLabel = new javax.swing.JTextField();
		algorithmTypeLabel = new javax.swing.JTextField();
		jXPanel1 = new org.jdesktop.swingx.JXPanel();
		removeAllButton = new javax.swing.JButton() {

			@Override
			public Point getToolTipLocation(MouseEvent e) {
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		addFileButton = new javax.swing.JButton() {

			@Override
			public Point getToolTipLocation(MouseEvent e) {
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		deleteFileButton = new javax.swing.JButton() {

			@Override
			public Point getToolTipLocation(MouseEvent e) {
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		addDirectoryButton = new javax.swing.JButton() {

			@Override
			public Point getToolTipLocation(MouseEvent e) {
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		signButton = new javax.swing.JButton() {

			@Override
			public Point getToolTipLocation(MouseEvent e) {
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		jPanel3 = new javax.swing.JPanel();

		// Zero empty border and a fixed 780 by 580 minimum and preferred size, so the panel keeps
		// its layout inside the host window.
		setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		setMinimumSize(new java.awt.Dimension(780, 580));
		setName("SignPanel");
		setPreferredSize(new java.awt.Dimension(780, 580));
		setRequestFocusEnabled(false);
		setLayout(new java.awt.GridBagLayout());

		jPanel17.setMinimumSize(new java.awt.Dimension(360, 46));
		jPanel17.setName("jPanel17");
		jPanel17.setPreferredSize(new java.awt.Dimension(500, 46));
		// Left-aligned flow with 8 pixels between toggles and 18 above and below, which places the
		// filter toggles on the bottom of the 46-pixel strip.
		jPanel17.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 18));

		// The three filter toggles share buttonFilterGroup, so at most one of them is selected at
		// any time.
		buttonFilterGroup.add(toggleButtonFilterList);
		// The caption is the bundle text followed by the count in brackets, for example the text
		// then " (3)" for three rows. All counts are still 0 while the panel is being built.
		toggleButtonFilterList.setText(bundle.getString("SignPanel.toggleButtonFilterList.text") + " (" + getFileListAll() + ")");
		toggleButtonFilterList.setBorderPainted(false);
		toggleButtonFilterList.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		toggleButtonFilterList.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		toggleButtonFilterList.setMargin(new java.awt.Insets(2, 6, 2, 6));
		toggleButtonFilterList.setName("toggleButtonFilterList");
		toggleButtonFilterList.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		toggleButtonFilterList.addChangeListener(new javax.swing.event.ChangeListener() {

			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				toggleButtonFilterListStateChanged(evt);
			}
		});
		toggleButtonFilterList.addFocusListener(new java.awt.event.FocusAdapter() {

			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				toggleButtonFilterListFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				toggleButtonFilterListFocusLost(evt);
			}
		});
		toggleButtonFilterList.addMouseListener(new java.awt.event.MouseAdapter() {

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				toggleButtonFilterListMouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				toggleButtonFilterListMouseEntered(evt);
			}
		});
		// Only the action listener does real work here. The change, focus, mouse and key handlers
		// wired to this toggle are empty methods, apart from mouseEntered, which repaints the
		// panel.
		toggleButtonFilterList.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				allFilesActionPerformed(evt);
			}
		});
		toggleButtonFilterList.addKeyListener(new java.awt.event.KeyAdapter() {

			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				toggleButtonFilterListKeyReleased(evt);
			}
		});
		jPanel17.add(toggleButtonFilterList);

		buttonFilterGroup.add(toggleButtonFilterList1);
		// getResource returns null for a missing icon, and ImageIcon's URL constructor then
		// throws, so every icon path used here must exist on the classpath for the panel to be
		// built.
		toggleButtonFilterList1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/filterOkDisabledIcon.png")));
		// Clears only the bold bit of the font style and keeps italic. For example BOLD|ITALIC (3)
		// becomes ITALIC (2), and a plain font (0) stays 0.
		toggleButtonFilterList1.setFont(toggleButtonFilterList1.getFont().deriveFont(toggleButtonFilterList1.getFont().getStyle() & ~java.awt.Font.BOLD));
		toggleButtonFilterList1.setText(bundle.getString("SignPanel.toggleButtonFilterList1.text") + " (" + getSignedAll() + ")");
		toggleButtonFilterList1.setBorderPainted(false);
		toggleButtonFilterList1.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		toggleButtonFilterList1.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		toggleButtonFilterList1.setIconTextGap(6);
		toggleButtonFilterList1.setMargin(new java.awt.Insets(2, 6, 2, 6));
		toggleButtonFilterList1.setMaximumSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList1.setMinimumSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList1.setName("toggleButtonFilterList1");
		toggleButtonFilterList1.setPreferredSize(new java.awt.Dimension(132, 29));
		// The rollover and selected states share the bright icon, and the plain icon set above
		// shows in every other state.
		toggleButtonFilterList1.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/filterOkIcon.png")));
		toggleButtonFilterList1.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/filterOkIcon.png")));
		toggleButtonFilterList1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		toggleButtonFilterList1.addChangeListener(new javax.swing.event.ChangeListener() {

			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				toggleButtonFilterList1StateChanged(evt);
			}
		});
		toggleButtonFilterList1.addFocusListener(new java.awt.event.FocusAdapter() {

			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				toggleButtonFilterList1FocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				toggleButtonFilterList1FocusLost(evt);
			}
		});
		toggleButtonFilterList1.addMouseListener(new java.awt.event.MouseAdapter() {

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				toggleButtonFilterList1MouseExited(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				toggleButtonFilterList1MouseEntered(evt);
			}
		});
		toggleButtonFilterList1.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Switches the table to the signed-files list. The matching handler below does the
				// same for unsigned files.
				filterTableBySignedFilesActionPerformed(evt);
			}
		});
		toggleButtonFilterList1.addKeyListener(new java.awt.event.KeyAdapter() {

			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				toggleButtonFilterList1KeyReleased(evt);
			}
		});
		jPanel17.add(toggleButtonFilterList1);

		buttonFilterGroup.add(toggleButtonFilterList2);
		toggleButtonFilterList2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/filterNoDisabled.png")));
		toggleButtonFilterList2.setText(bundle.getString("SignPanel.toggleButtonFilterList2.text") + " (" + getFailedAll() + ")");
		toggleButtonFilterList2.setBorderPainted(false);
		toggleButtonFilterList2.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
		toggleButtonFilterList2.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
		toggleButtonFilterList2.setIconTextGap(6);
		toggleButtonFilterList2.setMargin(new java.awt.Insets(2, 6, 2, 6));
		toggleButtonFilterList2.setMaximumSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList2.setMinimumSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList2.setName("toggleButtonFilterList2");
		toggleButtonFilterList2.setPreferredSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList2.setRolloverIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/filterNoIcon.png")));
		toggleButtonFilterList2.setSelectedIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/filterNoIcon.png")));
		toggleButtonFilterList2.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		toggleButtonFilterList2.addMouseListener(new java.awt.event.MouseAdapter() {

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				toggleButtonFilterList2MouseEntered(evt);
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent evt) {
				toggleButtonFilterList2MouseExited(evt);
			}
		});
		toggleButtonFilterList2.addChangeListener(new javax.swing.event.ChangeListener() {

			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				toggleButtonFilterList2StateChanged(evt);
			}
		});
		toggleButtonFilterList2.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				filterTableByNotSignedFilesActionPerformed(evt);
			}
		});
		toggleButtonFilterList2.addFocusListener(new java.awt.event.FocusAdapter() {

			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				toggleButtonFilterList2FocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				toggleButtonFilterList2FocusLost(evt);
			}
		});
		toggleButtonFilterList2.addKeyListener(new java.awt.event.KeyAdapter() {

			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				toggleButtonFilterList2KeyReleased(evt);
			}
		});
		jPanel17.add(toggleButtonFilterList2);

		// Row 0 of the outer grid holds the filter strip, which fills horizontally and is anchored
		// to the south-west.
		GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
		add(jPanel17, gridBagConstraints);

		signMainPanel.setLayout(new java.awt.BorderLayout());

		splitPane.setBorder(null);
		splitPane.setDividerLocation(0.8);
		splitPane.setDividerSize(10);
		// resizeWeight 0.9 gives 90 percent of any extra width to the file table and 10 percent to
		// the details side when the panel grows or shrinks.
		splitPane.setResizeWeight(0.9);
		splitPane.setContinuousLayout(true);
		// Casts the split pane's child at index 2 to the divider so it can be coloured. The cast
		// throws if a look and feel puts some other component at that index.
		BasicSplitPaneDivider divider = (BasicSplitPaneDivider) splitPane.getComponent(2);
		divider.setBackground(Color.RED);

		// The popup is attached to the scroll pane. filesTable.setInheritsPopupMenu below lets
		// right-clicks on rows show it too, and filesTableMousePressed adjusts the selection
		// before it appears.
		filesTableScrollPane.setComponentPopupMenu(initPopupMenu());
		filesTableScrollPane.setBorder(BorderFactory.createTitledBorder(bundle.getString("SignPanel.filesToSign.border.title").toUpperCase()));
		filesTableScrollPane.setPreferredSize(new java.awt.Dimension(200, 150));

		// Every handler casts getModel() back to SignTableModel, so replacing this model with
		// another type would make those casts fail.
		filesTable.setModel(new SignTableModel());
		filesTable.setDropMode(DropMode.ON);
		filesTable.setInheritsPopupMenu(true);
		filesTable.setIntercellSpacing(new Dimension(0, 3));
		filesTable.setName("filesToSignTable");
		filesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(0, 150));
		// Tall rows with 3 pixels of vertical spacing and no grid leave room for the rounded
		// outlines that the renderer in initTable paints.
		filesTable.setRowHeight(49);
		filesTable.setShowGrid(false);
		filesTable.addMouseListener(new java.awt.event.MouseAdapter() {

			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				filesTableMousePressed(evt);
			}
		});
		filesTable.addKeyListener(new java.awt.event.KeyAdapter() {

			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				filesTableKeyPressed(evt);
			}

			@Override
			public void keyReleased(java.awt.event.KeyEvent evt) {
				filesTableKeyReleased(evt);
			}
		});
		filesTableScrollPane.setViewportView(filesTable);
		// This local variable shadows the static bundle and loads the same resource name, so
		// lookups below return the same texts.
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
		filesTable.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.filesTable.AccessibleContext.accessibleName"));
		filesTable.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.filesTable.AccessibleContext.accessibleDescription"));

		splitPane.setLeftComponent(filesTableScrollPane);

		jScrollPane2.setBorder(null);
		jScrollPane2.setMinimumSize(new java.awt.Dimension(350, 0));
		jScrollPane2.setPreferredSize(new java.awt.Dimension(350, 0));
		jScrollPane2.getVerticalScrollBar().setUnitIncrement(10);
		jScrollPane2.getHorizontalScrollBar().setUnitIncrement(10);

		jPanel2.setMinimumSize(new java.awt.Dimension(350, 0));
		jPanel2.setPreferredSize(new java.awt.Dimension(350, 0));
		jPanel2.setLayout(new java.awt.GridBagLayout());

		signDetailsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("SignPanel.signDetailsPanel.border.title").toUpperCase()));
		signDetailsPanel.setMinimumSize(new java.awt.Dimension(287, 300));
		signDetailsPanel.setPreferredSize(new java.awt.Dimension(287, 300));
		signDetailsPanel.setLayout(new java.awt.BorderLayout());

		panelFileInfo.setLayout(new java.awt.GridBagLayout());

		fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(fileNameLabel.getFont().getStyle() & ~java.awt.Font.BOLD));
		fileNameLabel.setLabelFor(fileNameTextField);
		fileNameLabel.setText(bundle.getString("SignPanel.fileNameLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelFileInfo.add(fileNameLabel, gridBagConstraints);

		pathLabel.setFont(pathLabel.getFont().deriveFont(pathLabel.getFont().getStyle() & ~java.awt.Font.BOLD));
		pathLabel.setLabelFor(pathTextField);
		pathLabel.setText(bundle.getString("SignPanel.pathLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelFileInfo.add(pathLabel, gridBagConstraints);

		fileDateTextField.setEditable(false);
		fileDateTextField.setFont(fileDateTextField.getFont());
		// A sample value is set while laying out the field and is blanked right after it is added.
		// The real text comes from fillFileInfos.
		fileDateTextField.setText("2007-12-18 14:23:76");
		fileDateTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(fileDateTextField, gridBagConstraints);
		fileDateTextField.setText("");

		fileNameTextField.setEditable(false);
		fileNameTextField.setFont(fileNameTextField.getFont());
		fileNameTextField.setText("Umowa.doc");
		fileNameTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(fileNameTextField, gridBagConstraints);
		fileNameTextField.setText("");

		pathTextField.setEditable(false);
		pathTextField.setFont(pathTextField.getFont());
		pathTextField.setText("C:\\Dokumenty\\Umowa.doc");
		pathTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(pathTextField, gridBagConstraints);
		pathTextField.setText("");

		signatureLabel.setFont(signatureLabel.getFont().deriveFont(signatureLabel.getFont().getStyle() & ~java.awt.Font.BOLD));
		signatureLabel.setLabelFor(signatureFileTextField);
		signatureLabel.setText(bundle.getString("SignPanel.signatureLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelFileInfo.add(signatureLabel, gridBagConstraints);

		signatureFileTextField.setEditable(false);
		signatureFileTextField.setFont(signatureFileTextField.getFont());
		signatureFileTextField.setText("Umowa.doc.xades");
		signatureFileTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(signatureFileTextField, gridBagConstraints);
		signatureFileTextField.setText("");

		panelSignatureButtons.setName("panelSignatureButtons");
		panelSignatureButtons.setMinimumSize(new java.awt.Dimension(255, 33));
		panelSignatureButtons.setPreferredSize(new java.awt.Dimension(255, 33));

		showFileButton.setFont(showFileButton.getFont());
		showFileButton.setText(bundle.getString("SignPanel.showFileButton.text"));
		showFileButton.setEnabled(false);
		showFileButton.setName("showFileButton");
		showFileButton.setMaximumSize(new java.awt.Dimension(150, 26));
		showFileButton.setMinimumSize(new java.awt.Dimension(120, 26));
		showFileButton.setPreferredSize(new java.awt.Dimension(150, 26));
		// The READ_WRITE binding copies the button's text into its toolTipText once
		// bindingGroup.bind() runs, so the tooltip shows the caption. The other buttons use the
		// same binding.
		org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		showFileButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				previewFileToSign(evt);
			}
		});
		panelSignatureButtons.add(showFileButton);
		showFileButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.showFileButton.AccessibleContext.accessibleName"));

		showSignatureButton.setFont(showSignatureButton.getFont());
		showSignatureButton.setText(bundle.getString("SignPanel.showSignatureButton.text"));
		showSignatureButton.setName("showSignatureButton");
		showSignatureButton.setEnabled(false);
		showSignatureButton.setMaximumSize(new java.awt.Dimension(150, 26));
		showSignatureButton.setMinimumSize(new java.awt.Dimension(120, 26));
		showSignatureButton.setPreferredSize(new java.awt.Dimension(150, 26));
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showSignatureButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showSignatureButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		showSignatureButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showSignatureButtonActionPerformed(evt);
			}
		});
		panelSignatureButtons.add(showSignatureButton);
		showSignatureButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.showSignatureButton.AccessibleContext.accessibleName"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 8, 10);
		panelFileInfo.add(panelSignatureButtons, gridBagConstraints);

		fileDateLabel.setFont(fileDateLabel.getFont().deriveFont(fileDateLabel.getFont().getStyle() & ~java.awt.Font.BOLD));
		fileDateLabel.setLabelFor(fileDateTextField);
		fileDateLabel.setText(bundle.getString("SignPanel.fileDateLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelFileInfo.add(fileDateLabel, gridBagConstraints);

		panelError.setLayout(new java.awt.GridBagLayout());

		errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle() & ~java.awt.Font.BOLD));
		errorLabel.setLabelFor(errorTextArea);
		errorLabel.setText(bundle.getString("SignPanel.errorLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		panelError.add(errorLabel, gridBagConstraints);

		// The error scroll pane takes the look and feel's "window" colour so the error text blends
		// with the surrounding details.
		jScrollPane1.setBackground(UIManager.getDefaults().getColor("window"));
		jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jScrollPane1.setName("withoutBg");
		jScrollPane1.setPreferredSize(new java.awt.Dimension(160, 20));

		errorTextArea.setEditable(false);
		errorTextArea.setColumns(20);
		// Borrows a JTextField's font, so the error text matches the other read-only value fields
		// in the details panel.
		errorTextArea.setFont(new JTextField().getFont());
		errorTextArea.setLineWrap(true);
		errorTextArea.setRows(1);
		errorTextArea.setText(bundle.getString("SignPanel.errorTextArea.text"));
		errorTextArea.setWrapStyleWord(true);
		errorTextArea.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jScrollPane1.setViewportView(errorTextArea);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		panelError.add(jScrollPane1, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.8;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 10);
		panelFileInfo.add(panelError, gridBagConstraints);

		signStatusLabel.setFont(signStatusLabel.getFont().deriveFont(signStatusLabel.getFont().getStyle() & ~java.awt.Font.BOLD));
		signStatusLabel.setLabelFor(signStatusTextField);
		signStatusLabel.setText(bundle.getString("SignPanel.signStatusLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelFileInfo.add(signStatusLabel, gridBagConstraints);

		signerInfoPanel.setLayout(new java.awt.GridBagLayout());

		signerLabel.setFont(signerLabel.getFont().deriveFont(signerLabel.getFont().getStyle() & ~java.awt.Font.BOLD));
		signerLabel.setText(bundle.getString("SignPanel.signerLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		signerInfoPanel.add(signerLabel, gridBagConstraints);

		signatureTree.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.red));
		signatureTree.setMinimumSize(new java.awt.Dimension(21, 45));
		signatureTree.setName("signatureTree");
		signatureTree.setPreferredSize(new java.awt.Dimension(21, 50));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		signerInfoPanel.add(signatureTree, gridBagConstraints);
		signatureTree.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.signatureTree.AccessibleContext.accessibleName"));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0.5;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		panelFileInfo.add(signerInfoPanel, gridBagConstraints);

		signStatusTextField.setEditable(false);
		signStatusTextField.setFont(signStatusTextField.getFont());
		signStatusTextField.setText("Status");
		signStatusTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(signStatusTextField, gridBagConstraints);
		signStatusTextField.setText("");

		signDetailsPanel.add(panelFileInfo, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
		jPanel2.add(signDetailsPanel, gridBagConstraints);

		definedSignSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("SignPanel.definedSignSettingsPanel.border.title").toUpperCase()));
		definedSignSettingsPanel.setLayout(new java.awt.GridBagLayout());

		signFormatLabel.setFont(signFormatLabel.getFont().deriveFont(signFormatLabel.getFont().getStyle() & ~java.awt.Font.BOLD));
		signFormatLabel.setLabelFor(signatureFormatLabel);
		signFormatLabel.setText(bundle.getString("SignPanel.signFormatLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		definedSignSettingsPanel.add(signFormatLabel, gridBagConstraints);

		algTypeLabel.setLabelFor(algorithmTypeLabel);
		algTypeLabel.setText(bundle.getString("SignPanel.algTypeLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		definedSignSettingsPanel.add(algTypeLabel, gridBagConstraints);

		outputDirectoryLabel.setFont(outputDirectoryLabel.getFont().deriveFont(outputDirectoryLabel.getFont().getStyle() & ~java.awt.Font.BOLD));
		outputDirectoryLabel.setLabelFor(fileSignatureDirectoryTextField);
		outputDirectoryLabel.setText(bundle.getString("SignPanel.outputDirectoryLabel.text"));
		// The output-directory label and field are created hidden. updateSettingsInfo still writes
		// the destination text into the field.
		outputDirectoryLabel.setVisible(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		definedSignSettingsPanel.add(outputDirectoryLabel, gridBagConstraints);

		fileSignatureDirectoryTextField.setEditable(false);
		fileSignatureDirectoryTextField.setFont(fileSignatureDirectoryTextField.getFont());
		fileSignatureDirectoryTextField.setText(bundle.getString("SignPanel.fileSignatureDirectoryTextField.text"));
		fileSignatureDirectoryTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		fileSignatureDirectoryTextField.setVisible(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		definedSignSettingsPanel.add(fileSignatureDirectoryTextField, gridBagConstraints);

		useDefaultCertificateCheckBox.setFont(useDefaultCertificateCheckBox.getFont().deriveFont(useDefaultCertificateCheckBox.getFont().getStyle() & ~java.awt.Font.BOLD));
		useDefaultCertificateCheckBox.setText(bundle.getString("SignPanel.useDefaultCertificateCheckBox.text"));
		useDefaultCertificateCheckBox.setMaximumSize(new java.awt.Dimension(340, 30));
		useDefaultCertificateCheckBox.setMinimumSize(new java.awt.Dimension(340, 30));
		useDefaultCertificateCheckBox.setPreferredSize(new java.awt.Dimension(360, 30));
		useDefaultCertificateCheckBox.setVerticalAlignment(javax.swing.SwingConstants.TOP);
		// The item listener fires on every actual change of state, including setSelected calls
		// from updateSettingsInfo, and it writes the state straight into conf. The action listener
		// added next is empty.
		useDefaultCertificateCheckBox.addItemListener(new java.awt.event.ItemListener() {

			public void itemStateChanged(java.awt.event.ItemEvent evt) {
				useDefaultCertificateCheckBoxItemStateChanged(evt);
			}
		});
		useDefaultCertificateCheckBox.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				useDefaultCertificateCheckBoxActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		definedSignSettingsPanel.add(useDefaultCertificateCheckBox, gridBagConstraints);

		signatureFormatLabel.setEditable(false);
		signatureFormatLabel.setFont(signatureFormatLabel.getFont());
		signatureFormatLabel.setText(bundle.getString("SignPanel.signatureFormatLabel.text"));
		signatureFormatLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		definedSignSettingsPanel.add(signatureFormatLabel, gridBagConstraints);

		algorithmTypeLabel.setEditable(false);
		algorithmTypeLabel.setText(bundle.getString("SignPanel.algorithmTypeLabel.text"));
		algorithmTypeLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		algorithmTypeLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		definedSignSettingsPanel.add(algorithmTypeLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		jPanel2.add(definedSignSettingsPanel, gridBagConstraints);

		jScrollPane2.setViewportView(jPanel2);

		splitPane.setRightComponent(jScrollPane2);

		signMainPanel.add(splitPane, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 15, 0, 15);
		add(signMainPanel, gridBagConstraints);

		jXPanel1.setMinimumSize(new java.awt.Dimension(875, 66));
		jXPanel1.setPreferredSize(new java.awt.Dimension(875, 66));
		jXPanel1.setLayout(new java.awt.GridBagLayout());

		removeAllButton.setFont(removeAllButton.getFont());
		// The mnemonic is the first character of the bundle entry, so an empty entry would throw
		// StringIndexOutOfBoundsException while the panel is built.
		removeAllButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.removeAllButton.mnemonic").charAt(0));
		removeAllButton.setText(bundle.getString("SignPanel.removeAllButton.text"));
		removeAllButton.setMaximumSize(new java.awt.Dimension(150, 52));
		removeAllButton.setMinimumSize(new java.awt.Dimension(150, 52));
		removeAllButton.setName("removeAllButton");
		removeAllButton.setPreferredSize(new java.awt.Dimension(150, 52));
		removeAllButton.setIcon(new ImagePathToIcon(UIManager.getString("pelritec.mainButton.removeAllIcon")));
		removeAllButton.setIconTextGap(10);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, removeAllButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), removeAllButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		removeAllButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeAllButtonActionPerformed(evt);
			}
		});
		// The bottom bar places its cells left to right: addFile at 0, addDirectory at 1,
		// deleteFile at 2, removeAll at 3, a stretching filler at 4 and sign at 5. A gridheight of
		// 0 means REMAINDER.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(removeAllButton, gridBagConstraints);
		removeAllButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.removeAllButton.AccessibleContext.accessibleName"));
		removeAllButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.removeAllButton.AccessibleContext.accessibleDescription"));

		addFileButton.setFont(addFileButton.getFont());
		addFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.addFileButton.mnemonic").charAt(0));
		addFileButton.setText(bundle.getString("SignPanel.addFileButton.text"));
		addFileButton.setMaximumSize(new java.awt.Dimension(150, 52));
		addFileButton.setMinimumSize(new java.awt.Dimension(150, 52));
		addFileButton.setName("addFileButton");
		addFileButton.setPreferredSize(new java.awt.Dimension(150, 52));
		addFileButton.setIcon(new ImagePathToIcon(UIManager.getString("pelritec.mainButton.addFileIcon")));
		addFileButton.setIconTextGap(10);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		addFileButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addFileActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.insets = new java.awt.Insets(12, 15, 12, 0);
		jXPanel1.add(addFileButton, gridBagConstraints);
		addFileButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.addFileButton.AccessibleContext.accessibleName"));
		addFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.addFileButton.AccessibleContext.accessibleDescription"));

		deleteFileButton.setFont(deleteFileButton.getFont());
		deleteFileButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.deleteFileButton.mnemonic").charAt(0));
		deleteFileButton.setText(bundle.getString("SignPanel.deleteFileButton.text"));
		deleteFileButton.setMaximumSize(new java.awt.Dimension(150, 52));
		deleteFileButton.setMinimumSize(new java.awt.Dimension(150, 52));
		deleteFileButton.setName("deleteFileButton");
		deleteFileButton.setPreferredSize(new java.awt.Dimension(150, 52));
		deleteFileButton.setIcon(new ImagePathToIcon(UIManager.getString("pelritec.mainButton.deleteFileIcon")));
		deleteFileButton.setIconTextGap(10);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, deleteFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), deleteFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		deleteFileButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeFilesActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(deleteFileButton, gridBagConstraints);
		deleteFileButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.deleteFileButton.AccessibleContext.accessibleName"));
		deleteFileButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.deleteFileButton.AccessibleContext.accessibleDescription"));

		addDirectoryButton.setFont(addDirectoryButton.getFont());
		addDirectoryButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.addDirectoryButton.mnemonic").charAt(0));
		addDirectoryButton.setText(bundle.getString("SignPanel.addDirectoryButton.text"));
		addDirectoryButton.setMaximumSize(new java.awt.Dimension(150, 52));
		addDirectoryButton.setMinimumSize(new java.awt.Dimension(150, 52));
		addDirectoryButton.setName("addDirectoryButton");
		addDirectoryButton.setPreferredSize(new java.awt.Dimension(150, 52));
		addDirectoryButton.setIcon(new ImagePathToIcon(UIManager.getString("pelritec.mainButton.addDirectoryIcon")));
		addDirectoryButton.setIconTextGap(10);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addDirectoryButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addDirectoryButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		addDirectoryButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addFolderActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(addDirectoryButton, gridBagConstraints);
		addDirectoryButton.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.addDirectoryButton.AccessibleContext.accessibleName"));
		addDirectoryButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.addDirectoryButton.AccessibleContext.accessibleDescription"));

		signButton.setFont(signButton.getFont());
		// Keeps the look-and-feel border and adds 10 pixels of left padding inside it, so the icon
		// on the sign button sits away from its edge.
		Border border = signButton.getBorder();
		Border margin = new EmptyBorder(0, 10, 0, 0);
		signButton.setBorder(new CompoundBorder(border, margin));
		signButton.setMnemonic(ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("SignPanel.signButton.mnemonic").charAt(0));
		signButton.setText(bundle.getString("SignPanel.green_signButton.text"));
		signButton.setMaximumSize(new java.awt.Dimension(220, 52));
		signButton.setMinimumSize(new java.awt.Dimension(220, 52));
		signButton.setName("green_signButton");
		signButton.setIconTextGap(10);
		signButton.setPreferredSize(new java.awt.Dimension(220, 52));

		// The sign icon is scaled to 24 by 24 pixels at full opacity (1.0f). A missing resource
		// throws in the ImageIcon constructor, as with the filter icons.
		ImageIcon signIcon = AlphaImageIcon.createAlphaImageIcon(new ImageIcon(getClass().getResource("/resources/signIconButton.png")), 1.0f, 24, 24);
		signButton.setIcon(signIcon);
		signButton.setIconTextGap(10);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, signButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), signButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		signButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				signFileActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		// A gridwidth of 0 means REMAINDER, so the sign button ends the row at the far right.
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 15);
		jXPanel1.add(signButton, gridBagConstraints);
		signButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.green_signButton.AccessibleContext.accessibleDescription"));

		// Fully transparent filler with weightx 1.0. It absorbs extra width, so the four file
		// buttons stay on the left and the sign button stays on the right.
		jPanel3.setBackground(new java.awt.Color(255, 255, 255, 0));

		org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
			jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 0, Short.MAX_VALUE));
		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 0, Short.MAX_VALUE));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(jPanel3, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		add(jXPanel1, gridBagConstraints);

		// Starts every binding collected above. Only from here on does each button's tooltip
		// follow its text.
		bindingGroup.bind();
	}

    /**
     * Removes the selected rows and then reselects a nearby row, so keyboard users stay inside the
     * list.
     */
    private void removeFilesActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                // Does nothing when the table is empty or nothing is selected, so pressing Delete
                // on an empty list is harmless.
                if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0) {
                    // Remembers the first selected view row so a row near the same position can be
                    // reselected after the removal.
                    int viewSelectedRow = filesTable.getSelectedRows()[0];
                    SignTableModel tm = (SignTableModel) (filesTable.getModel());
                    // View indices are converted to model indices because the table can be
                    // filtered. Removing view indices directly would drop the wrong files.
                    int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable, filesTable.getSelectedRows());
                    log.info("Usuwanie wybranych plików: " + selectedRows.length);
                    tm.removeRows(selectedRows);
                    filesTable.updateUI();
                    // Refreshes the details panel. The selection has just been cleared by the
                    // removal, so it shows the empty state until the reselection below fires the
                    // listener again.
                    fillFileInfos();
                    if (filesTable.getRowCount() > 0) {
                        // Clamps the old position to the new last row. For example, with five rows
                        // and row 4 selected, removing it leaves four rows, and index 4 is moved
                        // to 3.
                        if (viewSelectedRow > filesTable.getRowCount() - 1) {
                            viewSelectedRow = filesTable.getRowCount() - 1;
                        }
                        filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
                    }

                    // The counts come from the model's own after-action figures, not from a
                    // rescan, and fillFilesStatusInfoForAll then writes them into the captions.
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
     * Blanks every detail field and tooltip, disables the two preview buttons, empties the
     * signature tree and hides the file-info and signer sections. It leaves the error label's
     * visibility alone.
     */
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
        signatureTree.setSignatures(null);
        signStatusTextField.setText(null);
        signStatusTextField.setToolTipText(null);
        errorTextArea.setText(null);
        errorTextArea.setToolTipText(null);
        signerInfoPanel.setVisible(false);
        signDetailsPanel.repaint();
        definedSignSettingsPanel.repaint();
    }

    /**
     * Fills the details pane from the selected row. The settings box is updated in every case, and
     * the file section appears only when a row is selected.
     */
    private void fillFileInfos() {
        panelFileInfo.setVisible(false);
        // Starts from a cleared pane so no value from the previously selected row survives into
        // this one.
        clearFileInfos();
        FileToSign file = getSelectedFileToSign();
        // Called even with no selection. In that case the settings box shows the configuration
        // defaults.
        updateSettingsInfo(file);


        if (file != null) {
            // Of the three states, only a row marked signed but not OK shows the error label and
            // the text of its stored error message. Unsigned and successfully signed rows hide the
            // label.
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
            // The document's last-modified time is formatted as year-month-day
            // hours:minutes:seconds, and the caret is moved to 0 so long values show from their
            // start.
            fileDateTextField.setText(DateFormatUtils.format(file.lastModified(), "yyyy-MM-dd HH:mm:ss"));  //data modyfikacji
            fileDateTextField.setCaretPosition(0);
            showFileButton.setEnabled(true);
            showFileButton.setToolTipText(null);
            signStatusLabel.setVisible(true);
            signStatusTextField.setText(file.getStatus());
            // The signer tree and the show-signature button appear only for rows that already have
            // a signature file.
            if (file.getSignatureFile() != null) {
                signatureFileTextField.setText(file.getSignatureFile().getName());
                signatureFileTextField.setCaretPosition(0);
                signerInfoPanel.setVisible(true);

                // The parser is chosen from the detected format of the signature file. Any other
                // result leaves the tree empty.
                SignatureUtils.SignFormat signatureFormat = SignatureUtils.getSignatureFormat(file.getSignatureFile());
                switch (signatureFormat) {
                    case ETSI:
                        InputStream is = null;
                        UniETSI etsi = null;
                        try {
                            // A new engine instance is created for this read instead of the run's
                            // fields, so details can be shown before any signing run has
                            // configured them.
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

                    default:
                        signatureTree.setSignatures(null);
                        break;
                }

                // Enabled whenever a signature file exists, even if its signatures could not be
                // read above.
                showSignatureButton.setEnabled(true);
                showSignatureButton.setToolTipText(null);
            }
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
        // Returns the model row behind the current view selection, or null when no row is
        // selected.
        SignTableModel tm = (SignTableModel) filesTable.getModel();
        int tmpRow = filesTable.getSelectedRow();
        if (tmpRow == -1) {
            return null;
        }
        int row = filesTable.convertRowIndexToModel(tmpRow);
        FileToSign file = null;
        // After the -1 check, the converted row is normally valid. The row-0 fallback only applies
        // if the conversion still returns -1 while rows exist.
        if (filesTable.getRowCount() > 0 && row != -1) {
            file = tm.getFile(row);
        } else if (filesTable.getRowCount() > 0) {
            file = tm.getFile(0);
        }
        return file;
    }

    /**
     * Shows the file chooser, adds the chosen files and refreshes the counters. When the chooser
     * is cancelled (null), only the counters are refreshed.
     */
    private void addFileActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                File[] file = dlgs.showSelectFilesDialog();
                if (file != null) {
                    // addFiles returns before its worker appends the files, so the counts read
                    // below may not include them yet. The worker's done() recounts them through
                    // fillFilesStatusInfo.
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

    /**
     * Lets the user pick one or more directories together with a filter and a subdirectory option,
     * and then starts a separate addDirectory worker for each directory.
     */
    private void addFolderActionPerformed(ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                SelectDirectoryResult res = dlgs.showSelectDirectoryDialog(false, true, true, true);
                if (res != null) {
                    File[] dirs = res.getDirectories();
                    // Each directory gets its own worker and progress dialog. The search flag and
                    // file filter from the same result apply to all of them.
                    for (File dir : dirs) {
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
        // Returns the shared look-and-feel border wrapper instance. The panel itself does not use
        // it here.
        return PelritecBordersWrapper.getInstance();
    }


	/**
	 * Metoda inicjalizuje tabelę plików
	 *
	 */
	private void initTable() {
		//ustawienie koloru tła zaznaczenia
		filesTable.setSelectionBackground( PelritecLookAndFeel.getTheme().getTransparent() );
		
		//podpięcie niestandardowego renderera
		final TableCellRenderer fileLabelRenderer = new DefaultTableRenderer(new FileLabelProvider());
		// The renderer delegates to a SwingX renderer that uses FileLabelProvider and then
		// replaces the border according to the row's state. The checks run in order and each match
		// overwrites the previous border: failed, processing, signed OK, skipped (status 1), and
		// finally selection, which always wins. Column 0 gets the left shape, column 1 the right
		// shape and any other column the middle shape.
		filesTable.setDefaultRenderer(Object.class,
				new DefaultTableCellRenderer(){
					/* Renderer cell label */
					TableCellRenderer renderer = fileLabelRenderer;
					//kolory
					// #68CDFC
					Color selectBorder = new Color(104,205,252);
					// #69C87F
					Color signedBorder = new Color(105,200,127);
					// #E37171
					Color notSignedBorder = new Color(227,113,113);
					// #FF9933
					Color processingBorder = new Color(255,153,51);
					// #8FAFCE
					Color skippedBorder = new Color(143,175,206);
					//obramowanie
					 Border borderPadding = new EmptyBorder( 3,10,3,10 );

					/*
					 * Ramki dla zaznaczonego wiersza dla :
					 * pierwszego komórki,
					 * ostatniej komórki,
					 * środkowych komórek.
					 */
					 private Border cellLeft = new LineBorder(selectBorder, 1) {
							// Left cell outline: the rounded rectangle is drawn one pixel wider
							// than the cell, so its right end is clipped away and the line runs on
							// into the next cell. A second rectangle inset by one pixel makes the
							// line two pixels thick.
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width,height-3,3,3);
							}
						};
											 				 
					// Right cell outline: the rectangle starts at x = -2, so its left rounded end
					// is clipped and only the right end closes the row's outline.
					private Border cellRight = new MatteBorder( 1,0,1,1,selectBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};
					
					// Middle cell outline: with insets of 1 at top and bottom and 0 at the sides,
					// the four fills paint rows 0 and 1 and rows h-2 and h-1 across the full width
					// of a cell h pixels high, with no vertical edges.
					private Border cellCenter = new MatteBorder( 1,0,1,0,selectBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};
	
					 // Same left shape in the signed colour. Its inner rectangle is one pixel
					 // narrower than in the selection version. The failed, processing and skipped
					 // groups below repeat this three-part pattern in their own colours.
					 private Border signedCellLeft = new LineBorder(signedBorder, 1) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width-1,height-3,3,3);
							}
						};
											 				 
					private Border signedCellRight = new MatteBorder( 1,0,1,1,signedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};
					
					private Border signedCellCenter = new MatteBorder( 1,0,1,0,signedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};
				
					private Border notSignedCellLeft = new LineBorder(notSignedBorder, 1) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width-1,height-3,3,3);
							}
						};
											 				 
					private Border notSignedCellRight = new MatteBorder( 1,0,1,1,notSignedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};
					
					private Border notSignedCellCenter = new MatteBorder( 1,0,1,0,notSignedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};

				private Border processingCellLeft = new LineBorder(processingBorder, 1) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width-1,height-3,3,3);
							}
						};

					private Border processingCellRight = new MatteBorder( 1,0,1,1,processingBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};

					private Border processingCellCenter = new MatteBorder( 1,0,1,0,processingBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};


					private Border skippedCellLeft = new LineBorder(skippedBorder, 1) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(lineColor);
								g.drawRoundRect(0,0,width+1,height-1,7,7);
				                g.drawRoundRect(1,1,width-1,height-3,3,3);
							}
						};

					private Border skippedCellRight = new MatteBorder( 1,0,1,1,skippedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
				                g.setColor(color);
								g.drawRoundRect(-2,0,width-3,height-1,7,7);
				                g.drawRoundRect(-2,1,width-4,height-3,3,3);
							}
						};

					private Border skippedCellCenter = new MatteBorder( 1,0,1,0,skippedBorder ) {
							public void paintBorder(Component c, Graphics g, int x, int y, int width, int height ) {
								Insets insets = getBorderInsets(c);
							     g.setColor(color);
							     		g.fillRect(0, 0, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom, width - insets.left, insets.bottom); // bottom
							     		g.fillRect(0, 1, width - insets.right, insets.top); // top
							     		g.fillRect(insets.left, height - insets.bottom - 1, width - insets.left, insets.bottom); // bottom
							}
						};


				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					// The delegate produces the component, and the code below only changes its
					// border, plus its icon and text while a file is being processed.
					Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
					
					/*
				     * Applies the dialog font fallback to the label
				     * when its text needs it
				     */
					JComponent jc = (JComponent)c;
				     if (jc instanceof JLabel) {
				    	 JLabel label = (JLabel)jc;
				    	 // Chooses a fallback font for each rendered label based on its text, so
				    	 // file names with characters missing from the default font still display.
				    	 FontFallbackHelper.applyDialogFallbackIfNeeded(label, label.getText());
				     }
				     
						SignTableModel tm = (SignTableModel) filesTable.getModel();
						// The renderer's row is a view index, so it is converted before the model
						// lookup. Otherwise a filtered table would colour rows by the wrong file.
						FileToSign fileToSign = tm.getFile(filesTable.convertRowIndexToModel(row));
						FileToSign file = tm.getFile(filesTable.convertRowIndexToModel(row));
					
	/* obramowanie dla Podpisanych bez weryficacji (sama niepoprawna)*/
					if(fileToSign.isSigned() && !fileToSign.isOk()) {
						// Red outline for a row that sign() marked as signed but not OK. sign()
						// sets that state before it starts any work, so an interrupted or failed
						// attempt shows this way.
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(notSignedCellLeft, borderPadding));			
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(notSignedCellRight, borderPadding));			
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(notSignedCellCenter, borderPadding));			
						}
					} 

	/* obramowanie dla Podpisywanych bez weryficacji */				
					if (((FileToProcess) file).isProcessing()) {
						// The cast requires every FileToSign row to also be a FileToProcess.
						// signFiles sets the processing flag around each sign() call, so the
						// orange outline and the fixed "W trakcie podpisywania..." text, which
						// does not come from the bundle, show while that file is being signed.
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(processingCellLeft, borderPadding));
							
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(processingCellRight, borderPadding));
							((JLabel) c).setIcon(new ImageIcon(getClass().getResource("/resources/processingIcon.png")));
							((JLabel) c).setText("W trakcie podpisywania...");
							
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(processingCellCenter, borderPadding));
						}
					} 
	/* obramowanie dla Podpisanych poprawnie */				
					if(fileToSign.isSigned() && fileToSign.isOk()) {
						// Green outline once sign() has set OK. A later processing pass on the
						// same row is then overridden by this check.
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(signedCellLeft, borderPadding));			
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(signedCellRight, borderPadding));			
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(signedCellCenter, borderPadding));			
						}
					} 
	/* obramowanie dla Pominiętych (status 1) */				
					if (fileToSign.getStatusNr() == 1) { 
						// Status number 1 is the value sign() writes for a skipped file (0 is
						// written at reset and 2 on success). Skipped rows therefore get the
						// fourth colour.
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(skippedCellLeft, borderPadding));			
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(skippedCellRight, borderPadding));			
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(skippedCellCenter, borderPadding));			
						}
					} 

	/* nalożenie obramowania dla zaznaczonego wiersza*/

					if (isSelected)	{
						// Applied last, so a selected row always shows the selection colour
						// instead of its state colour.
						if (column == 0) { 
							jc.setBorder(BorderFactory.createCompoundBorder(cellLeft, borderPadding));			
						} else if (column == 1){
							jc.setBorder(BorderFactory.createCompoundBorder(cellRight, borderPadding));			
						} else {
							jc.setBorder(BorderFactory.createCompoundBorder(cellCenter, borderPadding));			
						}
					}

					return c;
				}
				
		});
			
		
		
		// Only two columns are sized, and the renderer treats column 1 as the right edge. A third
		// column would get middle-shaped borders and no right closure.
		filesTable.getColumnModel().getColumn(0).setPreferredWidth(240);
		filesTable.getColumnModel().getColumn(1).setPreferredWidth(120);
		
		// Only when the active look and feel's name contains "Pelritec" is the themed selection
		// background applied here.
		if (UIManager.getLookAndFeel().toString().contains("Pelritec") ) {
			// Only when the active look and feel's name contains "Pelritec" is the themed
			// selection background applied again here.
			filesTable.setSelectionBackground( PelritecLookAndFeel.getTheme().getTransparent() );
		}
		
		

		//usunięcie nagłówka tabeli
		filesTable.setTableHeader(null);
		// The listener is an instance field declared at the end of the class. Instance
		// initializers run before the constructor body that calls initTable, so it is already set
		// here.
		filesTable.getSelectionModel().addListSelectionListener(selectionListener);
	    
		// A double-click while the selected column is 0 removes the selected rows. This works
		// anywhere in column 0, not only inside the 30-pixel hotspot.
		filesTable.addMouseListener( new MouseAdapter() {
	        public void mouseClicked(MouseEvent e) {
	            JTable target = (JTable)e.getSource();
	            int column = target.getSelectedColumn();
	            if( column == 0 && e.getClickCount() == 2)
	            removeFilesMouseActionPerformed(e);
	            
	        	}
			} );	
		
		// Shows a hand cursor over the same 30-pixel strip of column 0 that carries the delete
		// tooltip, and the default cursor everywhere else.
		filesTable.addMouseMotionListener( new MouseMotionListener() {

				    @Override
				    public void mouseDragged( final MouseEvent mouseEvent )
				    {
				        // empty
				    }

				    @Override
				    public void mouseMoved( final MouseEvent mouseEvent )
				    {
				        final Point mousePosition = mouseEvent.getPoint();
				        final Cursor cursor = Cursor.getPredefinedCursor( Cursor.HAND_CURSOR );
				        final Cursor cursor2 =Cursor.getDefaultCursor();
				        if (filesTable.rowAtPoint( mousePosition ) > -1 && filesTable.columnAtPoint( mousePosition ) == 0 && mouseEvent.getPoint().getX() < 30) {
			        filesTable.setCursor( cursor );
				    }
				    else {
		            filesTable.setCursor( cursor2 );
				    }
                    }
		});
	
	}
	
	
	
	/**
	 * Shows signature details for the selected row. A PDF's embedded signature is extracted first,
	 * and any other format is shown from its signature file path.
	 */
	private void showSignatureMouseActionPerformed(MouseEvent evt) {
		SmartSign.runTask(new Task() {
			@Override
			public void run() {
    			
    			FileToSign file = getSelectedFileToSign();
    			if (file != null) {
	    			File signatureFile = file.getSignatureFile();         			
	    			
	    			// Rows that were never signed have no signature file, and nothing is shown for
	    			// them.
	    			if (signatureFile == null)
	    				return;
	    			
	    			log.info("Pokazywanie szczegółów podpisu z pliku: " + signatureFile.getAbsolutePath());
	    			
	    			try {
		    			// For a PDF, the first selected tree signature is used, or the first
		    			// signature of the file when none is selected. Its raw bytes are pulled
		    			// out by id and shown as a stream.
		    			if (file.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF)) {
		    				List<SignatureInfo> signatures = signatureTree.getSelectedSignatures();
	    	    			if (signatures.isEmpty()) {
	    	    				signatures = signatureTree.getSignatures();
	    	    			}
	    	    			if (!signatures.isEmpty()) {
		    	    			SignatureInfo signatureInfo = signatures.get(0);
		    	    			String signatureId = signatureInfo.getId();
		    	    			InputStream pdfStream = null;
								try {
									pdfStream = openFast(signatureFile);
									byte[] signature = PDFUtil.getSignature(pdfStream, signatureId);
		    	    				dlgs.changeSigTypePades(true);
		    	    				dlgs.showPreviewSignatureDialog(new ByteArrayInputStream(signature));
								} finally {
									IOUtils.closeQuietly(pdfStream);
								}
	    	    			} 
		    			} else {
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
	

	/**
	 * Same removal and reselection as removeFilesActionPerformed, but reached by a double-click in
	 * column 0 instead of a button or key.
	 */
	private void removeFilesMouseActionPerformed(MouseEvent evt) {
		SmartSign.runTask(new Task() {
			@Override
			public void run() {
				// No rows or no selection means there is nothing to do.
				if ( filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0 )
				{	
					//zapamietanie zaznaczonego wiersza
					int viewSelectedRow = filesTable.getSelectedRows()[0];
					
					SignTableModel tm = (SignTableModel) filesTable.getModel();
					
					// Converts the selected view rows to model indices before removing them, so a
					// filtered table removes the right files.
					int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable, filesTable
							.getSelectedRows());
					
					log.info("Usuwanie wybranych plików: " + selectedRows.length);
					
					tm.removeRows(selectedRows);
					
					filesTable.updateUI();
					
					fillFileInfos();
					
					if ( filesTable.getRowCount() > 0 )
					{	//jesli poprzednio zaznaczony wiersz w tabeli jest wyżej niż ilośc aktualnych wierszy w tabeli 
						//to zaznaczany zostanie ostatni w tabeli
						if ( viewSelectedRow > filesTable.getRowCount()-1 ) {						
							// If the remembered row is now past the end, the last row is selected.
							// For example, with 3 rows left and row 3 remembered, row 2 is
							// selected.
							viewSelectedRow = filesTable.getRowCount()-1;
						}
						//zaznaczenie poprzednio wybranego wiersza				
						filesTable.setRowSelectionInterval(viewSelectedRow, viewSelectedRow);
					}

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
	 * Signs the given FileToSign rows on a SwingWorker behind a progress dialog. Before the first
	 * file it resets the per-run answers, asks for a sign reason if enabled, selects and validates
	 * a certificate, fetches the timestamp credentials if needed and configures the engines. Any
	 * failure in that preparation ends the run with a dialog. The first failing file aborts the
	 * remaining files, and done() then shows the statistics dialog.
	 */
	private void signFiles(final List<File> files)
	{
		
		// A null or empty list only shows an error. No per-run state is reset and no worker
		// starts.
		if (CollectionUtils.isEmpty(files))
		{
			dlgs.showErrorDialog(bundle.getString("SignPanel.signFiles.noFileToSign"));
			return;
		}
		
		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("SignPanel.signFiles.signing..."));

		// Answers from an earlier run are discarded: the override and copy choices, the
		// one-visualization answer (2 is JOptionPane.CANCEL_OPTION, meaning not yet asked), the
		// certificate and the cached key.
		globalAction = Overridable.Action.DO_NOTHING;
		copySignedFileGlobalAction = Overridable.Action.DO_NOTHING;
		useOneVisualizationForAllSignatures = 2;
		certEntry = null;
		privateKey = null;
		
		SwingWorker<StatsResult, Object> worker = new SwingWorker<StatsResult, Object>()
		{

			// Statistics owned by this one worker. sign() increments it per file, and done() reads
			// it for the summary dialog.
			StatsResult sr = new StatsResult();
			// Becomes true only after the engines are configured. done() uses it to skip the
			// statistics dialog when the run ended during preparation.
			boolean signingStarted = false;

			@Override
			protected StatsResult doInBackground() throws Exception
			{
				
				// Busy-waits until the dialog opened by startProgress, which signFiles calls right
				// after execute(), is visible. Every progress update below therefore goes to a
				// dialog that is already showing.
				while (!progress.isVisible())
				{
					Thread.yield();
				}
				
				// The reason is asked only when both the build-level switch and the user setting
				// allow it. Otherwise it is cleared, so a reason from the previous run is not
				// reused.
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
					// The Crypto is built with the PKCS#11 and MS CryptoAPI switches from the
					// configuration, which decide where certificates and keys are looked up for
					// this run.
					crypto = new Crypto(conf.isPkcs11Enabled(), conf.isMsCryptoApiEnabled());					
					
					// Sets certEntry and certQualified. The certification path fetched right after
					// is not stored here.
					certEntry = selectCertificate();
					// Pobranie sciezki certyfikacji wybranego certyfikatu
					UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certEntry.getCertificate());

				}
				catch (OperationCancelled oc)
				{
					// A cancelled certificate choice shows the cancel dialog and ends the run
					// without statistics, because signingStarted is still false.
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
					if (crypto != null) crypto.destroy();
					return null;
				}
				
				try
				{
					// The validation either returns true or throws, and a refused or unverifiable
					// certificate ends the run in one of the catches below.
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
				// CLIDE credentials are needed only for a timestamped level (anything but BES)
				// with timestamp requests enabled. A null result ends the run without a message.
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
					// initializeCrypto may ask whether to sign without a timestamp. Declining
					// there throws OperationCancelled, which lands in the generic catch below and
					// is reported through showErrorDialog.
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

				// Links the dialog to this worker so the dialog's cancel button is seen by
				// isCancelRequested in the loop.
				progress.setWorker(this);
				// Sizes the progress bar to one step per file. nextStep advances it for each file.
				progress.prepare(0, files.size(), false, true);
				signingStarted = true;
				
				// Read once here only so the out-of-memory handler can suggest another content
				// type.
				SignatureUtils.SignType signatureType = conf.getSigContentType();

				try
				{
					/*
					 * PODPISYWANIE plikow z listy
					 */
					for (File file : files)
					{

						// Cancellation is checked between files only. A file that has started
						// signing always runs to its end or its failure.
						if (isCancelRequested())
						{
							log.debug("Operacja anulowana");
							break;
						}

						// The cast requires the list to hold FileToSign rows, which the table
						// model supplies.
						FileToSign fileToSign = (FileToSign) file;

						// Advances the progress bar and shows the current file's path as its
						// label.
						progress.nextStep(fileToSign.getPath());

						// Integer division gives whole kilobytes, so the threshold of 2,000,000 KB
						// is about 1.9 GB. For example, a 3 GB file is 3,145,728 KB and gets the
						// long-sign message.
						double sizeOfFile = file.length() / 1024;

						try
						{
							// The processing flag drives the orange outline in the renderer. After
							// sign(), the stored SHA-1 is recalculated for the next
							// verifyFileToSignHash check, and if a signature file exists it is
							// copied to the archive folder. A skipped row that still has an older
							// signature file is copied as well.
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
							if (fileToSign.getSignatureFile() != null)
								copySignAndDocumentFile(fileToSign);

						}
						finally
						{
							// Runs even when sign() throws, so the orange outline never stays on a
							// row after a failure.
							fileToSign.setProcessing(false);
							filesTable.updateUI();
						}
						/*
						 * Przerwa miedzy podpisami dla kart COPE SZAFIR
						 */
						if (files.size() > 1 && certEntry.getCertificate().getIssuerX500Principal().getName().contains("COPE SZAFIR"))
						{
							// For certificates whose issuer name contains the tested text, the
							// loop waits 2000 ms after every file, the last one included, whenever
							// more than one file is being signed.
							Thread.sleep(2000);
						}
					}
				}
				/*
				 * Wyjatek zwracany gdy pin jest nieprawidlowy
				 */
				catch (TokenException ex)
				{
					// An exception from sign() leaves the loop, so the remaining files are not
					// attempted. It is logged with the certificate's subject and serial number and
					// shown once.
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
					// The text of the message depends on the entry. When getTokenInfo returns
					// null, a hint to check the card in the reader is added between line
					// separators.
					log.error(
						"Wystąpił błąd podczas pobierania klucza prywatnego powiązanego z certyfikatem "
							+ CertificateInfoUtil.getSubjectAndSerialNumberString(certEntry.getCertificate()),
						ex);
					progress.finalStep(bundle.getString("Kończenie operacji"));
					String message = bundle.getString("SignPanel.signFiles.errorWhileGettingPrivateKeyForSelectedCertificate");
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
					// Always runs after the loop or after any handler, so the Crypto is released
					// whether or not the files were signed.
					crypto.destroy();
				}

				/* okreslenie ilu plikom się nie udało */
				sr.setFailed(sr.getTotal() - sr.getSuccess() - sr.getSkipped());

				// The failed count set just above is total minus success minus skipped. For
				// example, 5 attempted files with 3 signed and 1 skipped gives 1 failed. Files
				// never reached are not part of the total.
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

				// Ends the progress display and refreshes the details pane before the worker
				// returns its statistics.
				progress.finalStep(bundle.getString("Kończenie operacji"));
				fillFileInfos();
				return sr;

			}

			// Runs when the worker finishes. It stops the progress dialog, refreshes the details,
			// counters and table, and shows the per-run statistics.
			protected void done()
			{
				try
				{
					// Preparation never completed, so only the progress dialog is stopped and no
					// statistics are shown.
					if (!signingStarted)
					{
						progress.stopProgress();
						return;
					}

					// Flushes the cached PIN for this run's key. The key may still be null if no
					// file reached preparePrivateKey.
					PkiUtils.flushPinCache(privateKey);

					fillFileInfos();
					fillFilesStatusInfo();
					filesTable.updateUI();

					SigningStatsDialog dlg = new SigningStatsDialog(dlgs.getGlobalParent(), true);
					JFCUtils.centerOnParent(dlgs.getGlobalParent(), dlg);
					progress.stopProgress();
					// Files that were never reached count as skipped. For example, 10 files with
					// the run aborted after 4 attempts (3 signed, 1 failed, 0 skipped) show 10, 3,
					// 1 and 0 + (10 - 4) = 6.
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
		// Starts the worker before the progress dialog is opened. The worker's loop at its top
		// waits until that dialog is visible.
		worker.execute();
		progress.startProgress(bundle.getString("SignPanel.signFiles.makingSign"));
	}

	/**
	 * Rescans every row in the model, not only the active tab. A signed OK row counts as signed, a
	 * signed but not OK row as failed, and the total is the list size. For example, 2 OK, 1 failed
	 * and 2 unsigned rows give the counts 5, 2 and 1.
	 */
	private void fillFilesStatusInfo()
	{
		int signed = 0;
		int faild = 0;
		int toSign = 0;

		List<File> list = ((FileTableModel) filesTable.getModel()).getAllFiles();

		for (File f : list)
		{
			FileToSign fToSign = (FileToSign) f;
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
				// Skipped rows have isSigned set back to false, so they fall into this branch and
				// count only in the total.
				toSign++;
			}
		}

		setFileListAll(list.size());
		setSignedAll(signed);
		setFailedAll(faild);

		fillFilesStatusInfoForAll();
	}

	/**
	 * Rewrites the three toggle captions as the bundle text plus the stored count in brackets.
	 */
	private void fillFilesStatusInfoForAll()
	{
		toggleButtonFilterList.setText(bundle.getString("SignPanel.toggleButtonFilterList.text") + " (" + getFileListAll() + ")");
		toggleButtonFilterList1.setText(bundle.getString("SignPanel.toggleButtonFilterList1.text") + " (" + getSignedAll() + ")");
		toggleButtonFilterList2.setText(bundle.getString("SignPanel.toggleButtonFilterList2.text") + " (" + getFailedAll() + ")");

	}

	/**
	 * Signs the rows that TableUtils.getFilesToProcess returns for the table. It is reached from
	 * the sign button and from the "sign all" popup item.
	 */
	private void signFileActionPerformed(ActionEvent evt)
	{
		SmartSign.runTask(new Task()
		{

			@Override
			public void run()
			{
				signFiles(TableUtils.getFilesToProcess(filesTable));
			}
		});
	}

	/**
	 * Signs only the selected rows, after converting their view indices to model indices so that a
	 * filtered table passes the right files.
	 */
	private void signSelectedActionPerformed(ActionEvent evt)
	{
		SmartSign.runTask(new Task()
		{

			@Override
			public void run()
			{
				int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable, filesTable.getSelectedRows());
				SignTableModel tm = (SignTableModel) filesTable.getModel();
				log.debug("Zaznaczone wiersze: " + selectedRows.length);
				List<File> files = tm.getFiles(selectedRows);
				signFiles(files);
			}
		});
	}

    /**
     * Opens the document of the selected row for viewing. For rows with isChangingSign set, the
     * signed data is taken from the signature's references; for other rows the file itself is
     * shown.
     */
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

                // The assertion only runs when the JVM is started with assertions enabled.
                if (fileToSign.isChangingSign()) {
                    assert (fileToSign.getSignatureFile() != null);

                    // Uses the first signature in the tree, not the tree's current selection.
                    List<SignatureInfo> signatures = signatureTree.getSignatures();
                    if (signatures == null || signatures.size() <= 0) {
                        log.warn("Nie zaznaczono podpisu do wyświetlenia");
                        return;
                    }

                    SignatureInfo selectedSignatureInfo = signatures.get(0);

                    try {
                        SignedDataReference selectedDataReference = null;
                        // With several references, the user picks one in a dialog. With exactly
                        // one, it is used directly. With none, or when the dialog closes without a
                        // pick, nothing is shown.
                        if (selectedSignatureInfo.getSignedDataReferences().size() > 1) {
                            final SignedDataReferenceSelectionDialog dialog = new SignedDataReferenceSelectionDialog(dlgs.getGlobalParent(), true);
                            dialog.setTitle(bundle.getString("SignPane.showDocumentButtonActionPerformed.SignedDataReferenceSelectionDialog.title"));

                            dialog.setSignatureFile(fileToSign.getSignatureFile(), selectedSignatureInfo.getId());

                            // The listener only logs the choice and closes the dialog. The chosen
                            // reference is read back after setVisible returns.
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

                        // ETSI rows throw here, and the outer catch turns that into an error
                        // dialog. XADES and PDF rows share the extraction branch below.
                        switch (fileToSign.getSignatureFormat()) {
                            case ETSI:
                                throw new UnsupportedOperationException(bundle.getString("SignPane.previewFileToSign.unsupportedMultiSignEtsiDocumentsView"));
                            case XADES:
                            case PDF:

                                File fileToOpen = null;
                                try {
                                    String referenceURI = selectedDataReference.getURI().toString();
                                    if (referenceURI.startsWith("#")) {
                                        // A "#" reference points inside the signature. Its content
                                        // is exported into the JVM temp directory under its
                                        // content file name, or under the URI text when that name
                                        // is blank.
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
                                        // Any other reference must resolve to a local file URL.
                                        // Its content is copied into the temp directory under the
                                        // URL's file name, and both streams are closed in the
                                        // finally block.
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
     * Canonicalises both paths and accepts only a target strictly inside the base. For example,
     * base /tmp with "a.pdf" gives /tmp/a.pdf, while "../etc/x", "." or "" is refused with an
     * IOException. Path.startsWith compares whole name elements, so /tmpx is not treated as inside
     * /tmp.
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
        // The original writability is kept so the finally block can restore it. If
        // setWritable(false) fails, the user is warned that the file may be changed while it is
        // being viewed.
        boolean canWrite = file.canWrite();
        boolean changed = file.setWritable(false);
        try {
            if (!changed) {
                JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(),
                        bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewWarn"),
                        bundle.getString("Ostrzeżenie"), JOptionPane.WARNING_MESSAGE);
            }
            // The file opens only when the user confirms with OK. Cancel or closing the dialog
            // leaves it unopened.
            int opt = JOptionPane.showConfirmDialog(this, bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewInfo"),
                    bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.information"), JOptionPane.OK_CANCEL_OPTION);

            if (opt == JOptionPane.OK_OPTION) {
                pl.pelritec.commons.lang.SystemUtils.showFile(file, true);
            }
        } catch (Throwable ex) {
            log.error("Błąd podczas otwierania pliku podpisanego", ex);
            dlgs.showErrorDialog(ex);
        } finally {
            // Restores the original write flag only if this method changed it, so a file that was
            // already read-only stays that way.
            if (changed) {
                file.setWritable(canWrite);
            }
        }
    }

    /**
     * Shows the selected row's signature details. A PDF's embedded signature is extracted by id
     * and passed as bytes, and other formats are passed by their file path.
     */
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
                        // For a PDF, the first selected tree signature is used, or the first
                        // signature overall. changeSigTypePades(true) is set on the dialog helper
                        // before the preview.
                        if (file.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF)) {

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

    /**
     * Removes every row of the active tab, so with the signed filter on, only signed rows are
     * removed.
     */
    private void removeAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                log.info("Usuwanie wszystkich plików z listy");
                if (filesTable.getRowCount() > 0) {

                    SignTableModel tm = (SignTableModel) filesTable.getModel();

                    tm.removeAll(tm.getActiveTabList());

                    // Recounts from the remaining rows, but the model's after-action counts
                    // written a few steps later overwrite these values before the captions are
                    // final.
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

    /**
     * Mails the signatures of the selected rows that were signed OK, together with the documents
     * of external signatures, after warning about unsigned or missing files.
     */
    private void sendByEmailActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                int selectedRows[] = TableUtils.convertRowIndexToModel(filesTable, filesTable.getSelectedRows());

                // Nothing selected means there is nothing to send.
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

                        // Only rows marked OK are attached. An external signature also needs its
                        // document, and a missing signature or document file sets the second
                        // warning instead of being attached.
                        if (fileToSign.isOk()) {
                            if (!fileToSign.getSignatureFile().exists()) {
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

                // If any selected row is unsigned, the send stops outright when nothing at all
                // could be attached. Otherwise the user must answer Yes (0) to continue with the
                // partial set.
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

                // Missing files need a second Yes before sending. Any other answer, including
                // closing the dialog, stops here.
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

                // When mail is not supported, nothing happens and no message is shown.
                MailSender ms = new MailSender();
                if (ms.isSupported()) {
                    ms.mail(attachments.toArray(new String[]{}));
                }
            }
        });
    }

    /**
     * Opens the file location in the system file browser. The popup item is added only on Windows,
     * because this relies on explorer.exe.
     */
    private void openFileLocalizationActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                try {
                    SignTableModel tm = (SignTableModel) filesTable.getModel();
                    // With exactly one file in the active tab, the selected row's file is
                    // highlighted in its folder. With several files, each distinct parent folder
                    // is opened once, in the order first met. For example, three files in one
                    // folder and one in another open two windows.
                    if (tm.getActiveTabFilesList().size() == 1) {
                        FileToSign fileToSign = getSelectedFileToSign();
                        if (fileToSign != null) {
                            String pathFileToSign = fileToSign.getAbsolutePath();
                            // "/select," is passed as its own argument ahead of the path, which
                            // makes the file browser highlight that file.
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

    /**
     * End and Home jump to the last or first row. With Shift, changeSelection(…, true, true)
     * applies the anchor's state to every row up to the target. Delete clicks the delete button,
     * which runs removeFilesActionPerformed.
     */
    private void filesTableKeyReleased(KeyEvent evt) {
        switch (evt.getKeyCode()) {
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
                deleteFileButton.doClick();
                break;
            default:
                break;
        }
    }

    /**
     * Adjusts the selection on a right-click before the popup opens. Ctrl toggles the row and
     * Shift extends the range. A plain right-click changes the selection only when the row is not
     * already selected, so right-clicking inside a multi-selection keeps it.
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
     * Tab moves focus to the next component instead of moving between cells.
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

    /**
     * Writes the checkbox state directly into conf, which is why saveSettings has nothing left to
     * store.
     */
    private void useDefaultCertificateCheckBoxItemStateChanged(java.awt.event.ItemEvent evt) {
        conf.setUseDefaultSignCertificate(useDefaultCertificateCheckBox.isSelected());
    }

    private void useDefaultCertificateCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Shows the signed rows. The active-tab marker is set last, after the refresh, fillFileInfos
     * and focus calls. This handler only rewrites the captions from the stored counts, whereas the
     * all-files handler recounts.
     */
    private void filterTableBySignedFilesActionPerformed(java.awt.event.ActionEvent evt) {
        SmartSign.runTask(new Task() {
            @Override
            public void run() {
                SignTableModel tm = (SignTableModel) filesTable.getModel();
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

	/**
	 * Same sequence as the signed filter for unsigned rows, ending with NOT_SIGNED as the active
	 * tab.
	 */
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

	/**
	 * Shows all rows. Unlike the other two filters, it recounts through fillFilesStatusInfo before
	 * the active tab becomes ALL.
	 */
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

	/**
	 * The handlers from here down to toggleButtonFilterList2MouseEntered are wired in
	 * initComponents. Three of them act, each only repainting the panel, and the rest are empty.
	 */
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


	/**
	 * Saveable hook that only logs. The one setting edited here, the default-certificate checkbox,
	 * is written to conf as soon as it changes.
	 */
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
		// Called from the constructor and every time the panel is shown. With no selection, the
		// settings box shows the configuration defaults.
		FileToSign file = getSelectedFileToSign();
		updateSettingsInfo(file);
	}
	
	
	/**
	 * Aktualizuje informację o ustawieniach dla pliku z parametru
	 * @param fileToSign plik z informacją o sposobie podpisywania
	 */
	protected void updateSettingsInfo(FileToSign fileToSign) {
		// The format comes from the row's own format if it has one, then from the PDF rule for PDF
		// files when PDF signing is allowed, and otherwise from the configuration. For example, an
		// unsigned report.pdf shows PAdES and an unsigned notes.txt shows the configured format.
		SignatureUtils.SignFormat signatureFormat = null;
		SignatureUtils.SignType signatureType = null;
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
		
		if (signatureFormat == null) {
			signatureFormat = conf.getSelectedSigType();
			signatureType = conf.getSigContentType();
			log.debug("W konfiguracji wybrano podpis " + signatureFormat.toString() + " - " + signatureType.toString());
		}

		String signatureFormatDescription = "";

		// A format outside these three cases leaves the description empty before the level is
		// appended.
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
		// The configured level is appended after a space, and XL is shown as LTV only when the
		// format text equals "PAdES/PDF". For non-PDF formats, " - " and the explicit or implicit
		// caption follow. The detached and explicit types share the first caption and the three
		// embedded types share the second, while any other type leaves only the dash.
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

		// The algorithm shown is the configured one, whatever the row's own format.
		algorithmTypeLabel.setText(conf.getSignatureAlgorithmType().getName());

		
		// Shows the archive folder when signatures are copied to a set location, and otherwise the
		// bundle phrase for saving next to the signed file.
		if (conf.getSaveSignatureToSpecifiedLocation())
			fileSignatureDirectoryTextField.setText(conf.getSaveSignatureLocation());
		else {
			fileSignatureDirectoryTextField.setText(bundle.getString("SignPanel.loadSettings.signedFileDirectory"));
			fileSignatureDirectoryTextField.setCaretPosition(0);
		}
		
		try {
			// Ticks the box only when the setting is on and a default certificate is actually
			// stored. An error while reading the certificate is only logged.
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
		// Appends the given files on a worker behind a progress dialog, one file per step. At the
		// end it recounts and selects the first row when nothing is selected.
		log.debug("Dodaje " + files.length + " plików");
		final SignTableModel tm = (SignTableModel) filesTable.getModel();

		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("SignPanel.addFiles.title"));

		final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
			protected Object doInBackground() throws Exception {
				// Waits for the dialog that startProgress opens at the end of this method, the
				// same wait used in signFiles.
				while (!progress.isVisible()) {
					Thread.yield();
				}

				for (File file : files) {
					// Cancellation is checked between files, so files already appended stay in the
					// table.
					if (isCancelRequested()) {
						break;
					}

					// Whole kilobytes by integer division. Above 2,000,000 KB (about 1.9 GB) the
					// message warns that a big file is being added.
					double sizeOfFile = file.length() / 1024;

					try {
						progress.nextStep(file.getPath());
						log.info("Dodawanie pliku: " + file.getPath()); 
						if (sizeOfFile > 2000000) {
							progress.startProgress(bundle.getString("SignPanel.addFiles.addingBigFile"));
						} else {
							progress.startProgress(bundle.getString("SignPanel.addFiles.addingFile:"));
						}

						// Each file is appended on its own, so earlier files are kept even when a
						// later one fails.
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

			// After the worker ends, the counts are rebuilt from every row and the first row is
			// selected if nothing is, which fills the details pane through the selection listener.
			protected void done() {
				progress.stopProgress();
				fillFilesStatusInfo();
   	            if(filesTable.getRowCount()>0 && filesTable.getSelectedRowCount() == 0){
   	            	filesTable.setRowSelectionInterval(0, 0);
   	            }
			};
		};
		
		// The worker starts before the dialog shows and waits for it, and setWorker lets the
		// dialog's cancel reach isCancelRequested.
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
		// Appends the files of one directory, and of its subdirectories when requested, on a
		// worker behind its own progress dialog. Cancellation and error handling work as in
		// addFiles.
		log.info("Dodawanie plików z katalogu: " + dir);
		final SignTableModel tm = (SignTableModel) filesTable.getModel();

		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("SignPanel.addDirectory.title"));

		final SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
			protected Object doInBackground() throws Exception {
				while (!progress.isVisible()) {
					Thread.yield();
				}

				// The iterator receives the filter and the subdirectory flag. Each returned file
				// is checked against the filter again below, and a rejected file is skipped
				// without a progress step.
				Iterator<File> fileIterator = FileUtils.getFileIterator(dir, filter,
                        searchSubdirectories);
				while (fileIterator.hasNext()) {
					if (isCancelRequested()) {
						break;
					}

					try {
						// next() is called inside the try, so an error while walking the directory
						// also ends with a dialog and stops the loop.
						File file = fileIterator.next();
						double sizeOfFile = file.length() / 1024;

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

	
	/**
	 * TimingTarget callback that uses the animation fraction as the panel's alpha. For example,
	 * 0.5 paints the panel half transparent and 1.0 fully opaque.
	 */
	public void timingEvent(float fraction) {
		setAlpha(fraction);
	}

	public void begin() {
	}

	public void end() {
	}

	public void repeat() {
	}

	/**
	 * Reloads the settings each time the panel is shown, so configuration changes made while it
	 * was hidden appear.
	 */
	public void setVisible(boolean b) {
		super.setVisible(b);
		if(b) loadSettings();
	}

	public boolean isCertQualified() {
		return certQualified;
	}

	/**
	 * Written only by selectCertificate in the shown code, once per run, from the chosen
	 * certificate.
	 */
	public void setCertQualified(boolean certQualified) {
		this.certQualified = certQualified;
	}
	
	/**
	 * An existing signature file keeps its path. Otherwise a PDF and an enveloped XAdES signature
	 * write over the document's own path, and other XAdES and all CAdES signatures use the
	 * document path plus "." and the first extension of their list without its leading dots. For
	 * example, with a first entry of ".ext", a.txt becomes a.txt.ext.
	 */
	private String generateSignatureFileName(FileToSign file, SignatureUtils.SignFormat signFormat, SignatureUtils.SignType sigContentType) {
		File signatureFile = file.getSignatureFile();
		if (signatureFile == null) {
			if (signFormat.isPdf()) {
				return file.getAbsolutePath();
			} else if (signFormat.isXades()) {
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

		// BES never timestamps. For any other level, the user is asked only when the level is
		// exactly T, the configured TSA address equals the free domain, and that server is
		// reported offline. Yes signs without a timestamp, No cancels, and closing the dialog also
		// returns false.
		if (conf.getSignSelectedVerifyType() != SignatureUtils.VerifyType.BES) {
			boolean online = TSAAddressRegistry.isFreeFomainServerOnline();
			if ((conf.getSignSelectedVerifyType() != SignatureUtils.VerifyType.T)
					|| !(conf.getTimestampTsaAddress().toString().equalsIgnoreCase(TSAAddressRegistry.getFreeDomain())
							&& !online)) {
				return true;
			}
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

    /**
     * Inicjalizuje silnik podpisujący.
     *
     * @throws FileNotFoundException Nie znaleziono pliku
     * @throws IOException I/O error
     * @throws UniXAdESException Błąd podpisu XAdES
     * @throws UniETSIException Błąd podpisu CAdES
     * @throws UniPDFException Błąd podpisu PDF
     * @throws OperationCancelled Jeśli operacja anulowana przez użytkownika
     */
    private void initializeCrypto() throws FileNotFoundException, IOException, UniXAdESException, UniETSIException,
            UniPDFException, OperationCancelled, PKIException
    {

        // One property set is built and handed to all three engines, so TSA, reason, place and
        // algorithm settings are shared by CAdES, XAdES and PAdES.
        SignProperties signProperties = new SignProperties();

        // May show the offline-TSA question and throw OperationCancelled, which signFiles reports
        // through its generic error handler.
        boolean signatureWithTimestamp = isSignatureWithTimestamp();

        if (signatureWithTimestamp) {
            String tsaURL = conf.getTimestampTsaAddress();
            // When timestamping, the TSA address is always set, and the CLIDE certificate and key
            // are added only if timestamp requests are on. signFiles fetched them under the same
            // condition.
            signProperties.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", tsaURL);

            if (conf.getSignTimestampRequest()) {
                signProperties.set("pl.pelritec.procertum.tst.clide.certificate", clideCertEntry.getCertificate());
                signProperties.set("pl.pelritec.procertum.tst.clide.privateKey", clidePrivateKey);
            }

            signProperties.setProperty("pdf.signature.use.timestamp", Boolean.TRUE.toString());
        }

        if (conf.isEnvelopedSignEkrsAllowed()) {
            signProperties.setProperty("pl.pelritec.procertum.xades.defaultXPath", Boolean.TRUE.toString());
        }

        // Powód podpisu
        if (StringUtils.isNotBlank(signReason)) {
            // The signer's declaration is set only for a non-blank reason, so no empty declaration
            // is written into the signature.
            signProperties.set("pl.pelritec.procertum.sign.signer.declaration", signReason);
        }

        // Ustawienia commitmentTypeIndication
        Configuration.CommitmentTypeIndication indication = conf.getSignCommitmentTypeIndication();
        // The commitment type is passed as its enum name, and only when one is configured.
        if (indication != null) {
            signProperties.setProperty("pl.pelritec.procertum.sign.commitmentTypeIndication", indication.toString());
        }

        Configuration.SignatureAlgorithmType algorithmType = conf.getSignatureAlgorithmType();
        // The default label comes before SHA_256, so every algorithm type falls through to the
        // same SHA-256 settings. The digest is spelled "SHA-256" for PDF and "SHA256" for the
        // other engines.
        switch (algorithmType) {
            default: // pozostałe algorytmy używają tych samych ustawień
            case SHA_256:
                signProperties.setProperty("pl.pelritec.procertum.xades.defaultSignatureAlg", "RSA_SHA256");
                signProperties.setProperty("pl.pelritec.procertum.xades.defaultDigestAlg", "SHA256");
                signProperties.setProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256");
                signProperties.setProperty("pl.pelritec.procertum.pdf.defaultDigestAlg", "SHA-256");
                signProperties.setProperty("pl.pelritec.procertum.tst.digestAlg", "SHA256");
                break;
        }

        if (conf.isEnvelopedSignAllowed()) {
            // The enhanced enveloped transform flag is copied from the configuration only when
            // enveloped signing is allowed.
            signProperties.setProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform", conf.isUseEnhancedEnvelopedTransformEnabled().toString());
        }

        if (conf.isEnvelopedSignEkrsAllowed()) { // Jest ekrs
            signProperties.setProperty("pl.pelritec.procertum.xades.defaultXPath", conf.isEnvelopedSignEkrsAllowed().toString());
        }

        // Ustawienia miejsca lokalizacji podpisu
        PDFSignatureProductionPlace productionPlace = conf.getPDFSignatureProductionPlace();
        // Each non-blank part of the production place becomes its own property.
        // configureSignatureVisualizationDetails later reads them back to build the location text.
        String productionPlaceCountryName = productionPlace.getCountryName();
        String productionPlaceStateOrProvince = productionPlace.getStateOrProvince();
        String productionPlaceCity = productionPlace.getCity();
        String productionPlacePostalCode = productionPlace.getPostalCode();

        if (StringUtils.isNotBlank(productionPlaceCountryName)) {
            signProperties.setProperty("pl.pelritec.procertum.sign.signatureProductionPlace.countryName", productionPlaceCountryName);
        }

        if (StringUtils.isNotBlank(productionPlaceStateOrProvince)) {
            signProperties.setProperty("pl.pelritec.procertum.sign.signatureProductionPlace.stateOrProvince", productionPlaceStateOrProvince);
        }

        if (StringUtils.isNotBlank(productionPlaceCity)) {
            signProperties.setProperty("pl.pelritec.procertum.sign.signatureProductionPlace.city", productionPlaceCity);
        }

        if (StringUtils.isNotBlank(productionPlacePostalCode)) {
            signProperties.setProperty("pl.pelritec.procertum.sign.signatureProductionPlace.postalCode", productionPlacePostalCode);
        }

        // Ustawienia certyfikatu atrybutów
        String attributeCertificatePath = conf.getAttributeCertificatePath();

        // The attribute certificate is read from disk, DER-encoded and stored as Base64. Any read
        // or parse failure becomes a RuntimeException with the bundle message, which ends the run.
        if (Config.isAttributeCertificateEnabled() && StringUtils.isNotBlank(attributeCertificatePath)) {
            InputStream is = null;
            try {
                is = openFast(new File(attributeCertificatePath));
                AttributeCertificate attributeCertificate = new AttributeCertificate(is);
                signProperties.setProperty("pl.pelritec.procertum.sign.attribute.certificate", Base64.encode(attributeCertificate.getEncoded()));
            } catch (Exception e) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadAttributeCertificateFile"), e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        // A new XAdES engine is created for each run, so settings such as force.sha1 set by an
        // earlier run do not carry over through this field.
        xades = UniXAdESFactory.getInstance();

        // Polityka podpisu ze znacznikiem czasu lub bez
        if (signatureWithTimestamp) {
            // The built-in policy is chosen from two flags. For example, timestamped with a
            // qualified certificate gives policy/xades_t_qualified.xml, and plain with a
            // non-qualified one gives policy/xades.xml. A missing resource throws a
            // RuntimeException.
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/xades_t_qualified.xml";
            } else {
                policyFile = "policy/xades_t.xml";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            xades.setSignaturePolicy(is);
            IOUtils.closeQuietly(is);
        } else {
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/xades_qualified.xml";
            } else {
                policyFile = "policy/xades.xml";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            xades.setSignaturePolicy(is);
            IOUtils.closeQuietly(is);
        }

        // A user-configured policy file is loaded after the built-in one, so it replaces that
        // policy. The file must exist, or openFast throws.
        if (StringUtils.isNotBlank(conf.getXadesPolicyPath())) {
            String pf = conf.getXadesPolicyPath();
            log.debug("Ustawiam politykę podpisu XAdES: " + pf);
            InputStream signaturePolicy = openFast(new File(pf));
            xades.setSignaturePolicy(signaturePolicy);
            IOUtils.closeQuietly(signaturePolicy);
        }

        // Ustawienia dodatkowe podpisu XAdES
        if (false == signProperties.isEmpty()) {
            // The SHA-256 keys set above mean the properties are never empty, so this branch
            // always runs. The verify properties copy every sign property and add a false flag for
            // external reference dereferencing.
            xades.setSignProperties(signProperties);

            VerifyProperties verifyProperties = new VerifyProperties();
            Set<Map.Entry<Object,Object>> entrySet = signProperties.entrySet();
            for(Map.Entry<Object, Object> entry:entrySet){
                verifyProperties.set(entry.getKey().toString(), entry.getValue());
            }
            verifyProperties.setProperty("pl.pelritec.procertum.allowUnsafeExternalReferenceDereferencing", Boolean.FALSE.toString());
            xades.setVerifyProperties(verifyProperties);
        }

        // CAdES
        etsi = UniETSIFactory.getInstance();

        // Polityka podpisu ze znacznikiem czasu lub bez
        if (signatureWithTimestamp) {
            // CAdES picks among four .spol policies by the same two flags. The CAdES and PAdES
            // timestamp branches also set the TSA address as a JVM-wide system property.
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/cades_t_qualified.spol";
            } else {
                policyFile = "policy/cades_t.spol";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            etsi.setSignaturePolicy(is);
            IOUtils.closeQuietly(is);
            // A system property is process-wide, so the TSA address from the latest run stays set
            // after the run ends.
            System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", conf.getTimestampTsaAddress());
        } else {
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/cades_qualified.spol";
            } else {
                policyFile = "policy/cades.spol";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            etsi.setSignaturePolicy(is);
            IOUtils.closeQuietly(is);
        }

        if (StringUtils.isNotBlank(conf.getEtsiPolicyPath())) {
            String pf = conf.getEtsiPolicyPath();
            log.debug("Ustawiam politykę podpisu CAdES: " + pf);
            InputStream signaturePolicy = openFast(new File(pf));
            etsi.setSignaturePolicy(signaturePolicy);
            IOUtils.closeQuietly(signaturePolicy);
        }

        // Ustawienia dodatkowe podpisu CAdES
        if (false == signProperties.isEmpty()) {
            etsi.setSignProperties(signProperties);

            VerifyProperties verifyProperties = new VerifyProperties();
            Set<Map.Entry<Object,Object>> entrySet = signProperties.entrySet();
            for(Map.Entry<Object, Object> entry:entrySet){
                verifyProperties.set(entry.getKey().toString(), entry.getValue());
            }
            verifyProperties.setProperty("pl.pelritec.procertum.allowUnsafeExternalReferenceDereferencing", Boolean.FALSE.toString());
            etsi.setVerifyProperties(verifyProperties);
        }

        // PAdES
        pdf = UniPDFFactory.getInstance();

        // Polityka podpisu ze znacznikiem czasu lub bez
        if (signatureWithTimestamp) {
            // PAdES reuses the CAdES .spol policies, passed as a byte array read from the
            // resource, with the same four-way choice.
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/cades_t_qualified.spol";
            } else {
                policyFile = "policy/cades_t.spol";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            pdf.setSignaturePolicy(IOUtils.toByteArray(is));
            IOUtils.closeQuietly(is);
            System.setProperty("pl.pelritec.procertum.tst.tsaServerAddress", conf.getTimestampTsaAddress());
        } else {
            String policyFile = null;
            if (certQualified) {
                policyFile = "policy/cades_qualified.spol";
            } else {
                policyFile = "policy/cades.spol";
            }
            InputStream is = this.getClass().getClassLoader().getResourceAsStream(policyFile);
            if (is == null) {
                throw new RuntimeException(bundle.getString("SignPanel.initializeCrypto.couldNotReadFile") + ": " + policyFile);
            }
            pdf.setSignaturePolicy(IOUtils.toByteArray(is));
            IOUtils.closeQuietly(is);
        }

        // A custom PAdES policy forces the Enhanced profile. Without one, the system property
        // "pl.pelritec.smartsign.pades.profile" selects Basic only when it equals "Basic" ignoring
        // case, and every other value, or no value, gives Enhanced.
        if (StringUtils.isNotBlank(conf.getPadesPolicyPath())) {
            final String pf = conf.getPadesPolicyPath();
            log.debug("Ustawiam politykę do podpisu PAdES: " + pf);

            final byte[] signaturePolicyBytes = org.apache.commons.io.FileUtils.readFileToByteArray(new File(pf));
            pdf.setSignaturePolicy(signaturePolicyBytes);
            signProperties.set("pl.pelritec.procertum.pdf.pades.profile", "Enhanced");

        } else if (System.getProperty("pl.pelritec.smartsign.pades.profile", "Ehnanced").equalsIgnoreCase("Basic")) {
            // The profile key is added only after the XAdES and CAdES engines have received the
            // properties.
            signProperties.set("pl.pelritec.procertum.pdf.pades.profile", "Basic");
        } else { // "Enhanced"
            signProperties.set("pl.pelritec.procertum.pdf.pades.profile", "Enhanced");
        }

        // Ustawienia dodatkowe podpisu PAdES
        if (false == signProperties.isEmpty()) {
            // The PAdES engine receives the full property set including the profile, and a verify
            // copy with external dereferencing disabled, just like the two other engines.
            pdf.setSignProperties(signProperties);

            VerifyProperties verifyProperties = new VerifyProperties();
            Set<Map.Entry<Object,Object>> entrySet = signProperties.entrySet();
            for(Map.Entry<Object, Object> entry:entrySet){
                verifyProperties.set(entry.getKey().toString(), entry.getValue());
            }
            verifyProperties.setProperty("pl.pelritec.procertum.allowUnsafeExternalReferenceDereferencing", Boolean.FALSE.toString());
            pdf.setVerifyProperties(verifyProperties);
        }

    }

    /**
     * Wybór certyfikatu.
     *
     * @return Wybrany certyfikat
     * @throws OperationCancelled Jeśli operacja anulowana
     * @throws CertificateException Nieprawidłowy certyfikat
     * @throws PKIException Błąd PKI
     * @throws IOException Błąd I/O
     * @throws CertificateNotFoundException Nie znaleziono certyfikatu
     */
    private CertificateEntry selectCertificate() throws OperationCancelled, CertificateException, PKIException, IOException, CertificateNotFoundException {

        boolean isCertValid;
        X509Certificate cert = null;
        CertificateEntry entry = null;

        // The stored default certificate is tried first only when the setting is on and a
        // certificate is stored. An expired or not-yet-valid certificate, or one missing from the
        // available stores, shows a warning and falls back to the interactive choice below.
        if (conf.isUseDefaultSignCertificate() && (cert = conf.getDefaultSignCertificate()) != null) {

            isCertValid = false;
            try {
                // checkValidity compares against the current system time and throws one of the two
                // caught exceptions outside the validity period.
                cert.checkValidity();
                isCertValid = true;
            } catch (CertificateExpiredException ex) {
            } catch (CertificateNotYetValidException ex) {
            }

            if (!isCertValid) {
                JOptionPane.showMessageDialog(dlgs.getGlobalParent(), bundle.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotValid.message"),
                        bundle.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotValid.title"), JOptionPane.WARNING_MESSAGE);

            } else {

                CertificateEntry tmpEntry = crypto.getCertificateEntryForCertificate(cert);
                if (tmpEntry == null) {
                    JOptionPane.showMessageDialog(dlgs.getGlobalParent(), bundle.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotFound.message"),
                            bundle.getString("SignPanel.selectCertificate.useDefaultSignCertificate.certificateNotFound.title"), JOptionPane.WARNING_MESSAGE);

                } else {
                    entry = tmpEntry;
                }

            }
        }

        if (entry == null) {
            // Reached when no default certificate is used or the default was rejected. The choice
            // is delegated to the Crypto created for this run.
            entry = crypto.getSignCertificate();
        }

        log.info("Wybrano certyfikat: " + CertificateInfoUtil.getSubjectFriendlyName(entry.getCertificate()));

        // Records whether the certificate is qualified. That decides the policy files and the
        // qualified signing calls for the rest of the run.
        if (CertificateUsage.isQualified(entry.getCertificate())) {
            log.info("Certyfikat jest kwalifikowany");
            setCertQualified(true);
        } else {
            log.info("Certyfikat jest niekwalifikowany");
            setCertQualified(false);
        }

        return entry;
    }

    /**
     * Ponowna wewnętrzna walidacja wybranego certyfikatu do podpisu
     */
    private boolean validateSigningCertificateBeforeSigning(CertificateEntry certificateEntry) throws Exception {
        // Either returns true or throws. A certificate outside its validity period is refused
        // before any status check, with a dialog and a CertificateException.
        if (!isCertificateValidForLocalTime(certificateEntry.getCertificate())) {
            showInvalidCertificateDialog();
            throw new CertificateException(bundle.getString("SignPanel.signFiles.invalidCertificate.message"));
        }

        // With status checking switched off, only the local validity period above is checked.
        if (!conf.isCheckValidCertificateStatus()) {
            return true;
        }

        try {
            // Verifies the whole certification path, passing eitherCheck for both revocation
            // arguments and null for the last two.
            UniX509Factory.getInstance().verifyCertificationPath(certificateEntry.getCertificationPath(),EnuRevReq.eitherCheck,
                    EnuRevReq.eitherCheck,null,null);
            return true;

        } catch (Exception ex) {

            log.info("Błąd podczas weryfikacji statusu certyfikatu:  {}", ex.getMessage());

            // The validity period is checked again before the status error is classified, so an
            // expired certificate is reported as such rather than as a status problem.
            if (!isCertificateValidForLocalTime(certificateEntry.getCertificate())) {
                showInvalidCertificateDialog();
                throw new CertificateException((bundle.getString("SignPanel.signFiles.invalidCertificate.message")), ex);
            }

            // Undetermined status and related soft errors let the user go on. Yes returns true,
            // and No or closing the dialog cancels. Any other error is rethrown unchanged.
            if (isSoftCertificateStatusException(ex)) {
                JEditorPane ep = new JEditorPane("text/html", String.format(bundle.getString("SignPanel.signFiles.isCheckValidCertificateStatus"), ex.getLocalizedMessage()));
                int ans = JOptionPane.showConfirmDialog(signMainPanel, ep, bundle.getString("SignPanel.signFiles.isCheckValidCertificateStatus.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (ans == JOptionPane.YES_OPTION) {
                    return true;
                }
                throw new OperationCancelled();
            }

            throw ex;
        }

    }

    /**
     * Metoda klasyfikuje czy dany blad to blad dotyczacy miekkiego kontrolowanie statusu podpisu
     * (CRL, OCSP)
     */
    private boolean isSoftCertificateStatusException(Exception ex) {
        // Six PKI error codes count as soft: undetermined general, CRL or OCSP status, caution
        // period not yet elapsed, an unsupported unsigned attribute, and a missing reference time
        // for the caution period.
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

        // True only when the current system time lies inside the certificate's validity period.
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
        // Warning shown before validateSigningCertificateBeforeSigning throws for a certificate
        // outside its validity period.
        JOptionPane.showMessageDialog(dlgs.getGlobalParent(),
                bundle.getString("SignPanel.signFiles.invalidCertificate.message"),
                bundle.getString("SignPanel.signFiles.invalidCertificate.title"),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Metoda otwiera strumień zapisu podpisu na plik docelowy.
     */
    private void createFileOutputStream(SignatureOutput signatureOutput) throws IOException, OperationCancelled {

        // For in-place writes, the output goes to a ".tmp" sibling so the original can still be
        // read as input. For example, report.pdf is written to report.pdf.tmp, and sign later
        // moves it over the original.
        File fileToOpen;
        if (signatureOutput.isModifyingOriginalFile()) {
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
            // If the file cannot be opened, the user is asked for another path. A null answer
            // cancels, and the method calls itself until a stream opens or the user cancels.
            log.error("Nie udało się otworzyć pliku podpisu do zapisu", ex);
            //uzytkownik wskazuje inny plik docelowy, po czym proba otwarcia jest ponawiana
            dlgs.showErrorDialog(bundle.getString("SignPanel.cannotOpenSelectedFileChooseAnother"), ex);

            File newFile = dlgs.showSaveAsDialog(
                    bundle.getString("SignPanel.createFileOutputStream.saveSignIn"),
                    signatureOutput.getDestination().getPath(),
                    new SignsFileFilter());

            if (newFile == null) {
                throw new OperationCancelled();
            }

            // A new path different from the original stops the in-place mode, so the signature is
            // written there directly without a temp file and a move.
            if (!newFile.equals(signatureOutput.getOriginalDestination())) {
                signatureOutput.setModifyingOriginalFile(false);
            }
            signatureOutput.setDestination(newFile);
            signatureOutput.setDestinationTmp(null);

            createFileOutputStream(signatureOutput);
        }
    }

    /**
     * Lets the user place a visible PDF signature and stores the rectangle, page and image in the
     * PDF engine's properties. When visualization is off or declined, it removes those keys, which
     * leaves the signature invisible.
     */
    private void configureSignatureVisualizationDetails(FileToSign fileToSign, X509Certificate certificate) throws IOException {

        // After a Yes to the one-visualization question, the dialog and the question are skipped,
        // and the rectangle, page and image from the earlier file stay in the properties.
        if (useOneVisualizationForAllSignatures != JOptionPane.YES_OPTION) {
            if (conf.isPdfVisualizationEnabled()) {
                try {
                    PdfViewDialog dialog = new PdfViewDialog(fileToSign, dlgs.getGlobalParent(), true);
                    dialog.setBackground(PelritecLookAndFeel.getTheme().getBackgroundColorDark());
                    dialog.setForeground(Color.red);
                    dialog.getRootPane().setOpaque(false);
                    dialog.getContentPane().setBackground(new Color(0, 0, 0, 0));
                    // A decorated window refuses a translucent background (IllegalComponentStateException
                    // since Java 7), so the transparent backdrop goes on its root pane.
                    dialog.getRootPane().setBackground(new Color(0, 0, 0, 0));
                    // This last call decides the content pane colour: the theme's light background
                    // replaces the transparent one set two lines above.
                    dialog.getContentPane().setBackground(PelritecLookAndFeel.getTheme().getBackgroundColorLight());

                    PdfView pdfView = dialog.getPdfView();
                    pdfView.getRootPane().setOpaque(false);
                    pdfView.setBackground(new Color(0, 0, 0, 0));

                    // The preview is prefilled with the signer's friendly name and the reason and
                    // place already in the PDF properties, so it matches what will be signed.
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

                    // After the dialog closes, the PDF it opened is closed before the chosen
                    // action is read.
                    dialog.setVisible(true);
                    dialog.closePdf();

                    PdfViewDialog.SignatureSelectionAction visualizationSelectionAction = dialog.getAction();

                    if (visualizationSelectionAction == PdfViewDialog.SignatureSelectionAction.APPROVE) {
                        // A null rectangle leaves the visible flag and rectangle unchanged, while
                        // the page and image are still processed below.
                        Rectangle javaRectangle = dialog.getSignatureSelection();
                        if (javaRectangle != null) {
                            com.lowagie.text.Rectangle selectedArea = new com.lowagie.text.Rectangle(
                                    (float) javaRectangle.getX(),
                                    (float) javaRectangle.getY(),
                                    (float) javaRectangle.width,
                                    (float) javaRectangle.height);

                            pdf.getSignProperties().set("pdf.signature.rectangle", selectedArea);
                            pdf.getSignProperties().set("pdf.signature.visible", String.valueOf(Boolean.TRUE));
                        }
                        int selectedPageNo = dialog.getSelectedPageNo();
                        // Page numbers start at 1, and 0 or less leaves any earlier page setting
                        // as it is.
                        if (selectedPageNo > 0) {
                            pdf.getSignProperties().set("pdf.signature.page.no", selectedPageNo);
                        }
                        // The chosen image must be readable by ImageIO. A non-image file or read
                        // error is logged, and the image is cleared from both the configuration
                        // and the properties. No image clears them as well.
                        File selectedImageFile = dialog.getWaterMarkImage();
                        if (selectedImageFile != null) {
                            try {
                                BufferedImage image = ImageIO.read(selectedImageFile);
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
                pdf.getSignProperties().remove("pdf.signature.rectangle");
                pdf.getSignProperties().remove("pdf.signature.page.no");
                pdf.getSignProperties().remove("pdf.signature.image");
                pdf.getSignProperties().remove("pdf.signature.visible");
            }

            // Asked at most once per run, when more than one PDF is listed, the question is still
            // unanswered and visualization is on. For example, with three PDFs the first shows the
            // dialog and then the question, and Yes makes the other two reuse its placement.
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

	/*
	 * Proces podpisywania pliku.
	 */
	private void sign(FileToSign fileToSign, StatsResult statsResult) throws Throwable {
		// Signs one row and records the outcome on it and in statsResult. The existing-signature
		// choice selects one of four cases, and the configured level may then extend the new
		// signature. A caught OperationCancelled restarts the loop with a fresh question, while
		// any other failure is logged to history and rethrown.
		File signatureFile = null;
		// Every attempt is counted in the total, including skipped ones, so failed can later be
		// computed as total minus success minus skipped.
		statsResult.incTotal();
		String signFormat="";
		String certName="";
		String status ="OK";
		
		LoggerFile loggerFile=null;

		// Starts from a failed state, signed but not OK with status 0. An attempt that stops
		// part-way therefore shows red and keeps its error text.
		fileToSign.setSigned(true);
		fileToSign.setStatus(bundle.getString("SignPanel.sign.notSigned"));		
		fileToSign.setStatusNr(0);
		fileToSign.setOk(false);
		fileToSign.setSignerCertificate(null);
		signatureFile = fileToSign.getSignatureFile();
		boolean opCallOnce = false;
		Overridable.Action action = Overridable.Action.OVERRIDE_ONCE;
		// opCallOnce is set only by a caught OperationCancelled. globalAction is then reset, so
		// the next pass asks again.
		do{
			opCallOnce = false;
			// Without an existing signature file, action keeps OVERRIDE_ONCE, which means a new
			// signature.
			if (signatureFile != null) {		//.. jeżeli ustawiony jest plik podpisu
				if (signatureFile.exists()) {	// .. i faktycznie istnieje
					log.info("Plik podpisu: " + signatureFile.getAbsolutePath() +  " istnieje");
					action = selectAction(fileToSign);	// .. to wybierz akcję
				}
			}
			
			List<String> signaturesIds = null;// identyfikatory podpisów sprzed podpisywania
			// The ids before signing are read only for add and countersign actions. The extension
			// step then finds the new signature id as the difference.
			if(false == action.equals(Overridable.Action.OVERRIDE_ONCE) && 
			   false == action.equals(Overridable.Action.OVERRIDE_ALL)) {

				// The ids are read from this file's own signature file, so they describe the
				// same file that is read again at the extension step.
				if (false == action.equals(Overridable.Action.SKIP_ONCE)) {
					signaturesIds = readSignaturesIds(fileToSign, signatureFile);
				}
			}

			try{
				// W zależności od akcji....
				switch (action) {

					// Skipping marks the row as status 1 and unsigned and counts it as skipped. It
					// returns before the extension step and the history log.
					case SKIP_ONCE:
					{	// .. jeżeli pomijamy plik..
						// .. to nie ustawiaj nic ani nie podpisuj
						log.info("Pominięto podpisywanie pliku: " + fileToSign.getPath());
						fileToSign.setStatus(bundle.getString("SignPanel.sign.fileSkipped"));
						fileToSign.setStatusNr(1);
						fileToSign.setSigned(false);
						statsResult.incSkipped();

					} return;

					case OVERRIDE_ONCE:
					{	// .. jeżeli akcja to nadpisanie.. 
						// The type left on the file by an earlier signature decides whether it
						// may be overridden; enveloped and mixed ones are refused before the old
						// signature, which for them holds the document too, is deleted.
						try {
							// Enveloped and mixed signatures are refused before the old signature
							// file is deleted.
							if(fileToSign.getSignatureType() != null) {	
								if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
									throw new UnsupportedOperationException(bundle.getString("SignPane.sign.overrideOnce.overridingEnvelopedUnsupported"));
								}
								
								if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED)) {
									throw new UnsupportedOperationException(bundle.getString("SignPane.sign.overrideOnce.overridingMixedUnsupported"));
								}
							}
						} catch (UnsupportedOperationException e) {
							fileToSign.setErrorMessage(FaultUtils.getFaultString(e));
							throw e;
						}

						// .. to jeżeli plik z podpisem istnieje..
						if (signatureFile != null) {
							// A failed delete is only logged, and the reference is cleared anyway,
							// so a new name is generated below.
							try {
								org.apache.commons.io.FileUtils.forceDelete(signatureFile);	// .. to usuń go
							} catch (IOException ex) {
								log.warn("Bład podczas usuwania nadpisywanego pliku podpisu", ex);
							}
							fileToSign.setSignatureFile(null);			// .. i unset plik podpisu
						}
						

						InputStream isFileToSign = null;
						FileOutputStream sfos = null;
						SignatureOutput signatureOutput = new SignatureOutput();

						try{
							log.info("Podpisywanie pliku: " + fileToSign.getPath());

							SignatureUtils.SignFormat sigType = null;

							// PDF is chosen from the file name ending in .PDF, ignoring case, when
							// both the build switch and the setting allow it. Otherwise the
							// configured format decides between CAdES and XAdES.
							if(Config.isSignPdfEnabled() && conf.isPdfSignAllowed() && fileToSign.getName().toUpperCase().endsWith(".PDF")) {
								log.debug("Wykonywanie podpisu PDF");
								sigType = SignatureUtils.SignFormat.PDF;
							} else if(conf.getSelectedSigType().isEtsi()) {
								log.debug("Wykonywanie podpisu ETSI");
								sigType = SignatureUtils.SignFormat.ETSI;
							} else if(conf.getSelectedSigType().isXades()) {
								log.debug("Wykonywanie podpisu XADES");
								sigType = SignatureUtils.SignFormat.XADES;
							}

							SignatureUtils.SignType sigContentType = conf.getSigContentType();
							
							// poniższe parametry są brane tylko i wyłącznie podczas podpisywania a nie mogą być `wspólne` ze względu
							// na to ze jeden moze typu XADES inny np ETSI.
							SignatureType signatureModeXades = null;
							pl.pelritec.procertum.etsi.SignatureType signatureModeEtsi = null;
							
							if(sigType.isPdf()){
								fileToSign.setSignatureFormat(SignatureUtils.SignFormat.PDF);
								fileToSign.setSignatureType(SignatureUtils.SignType.IMPLICIT);
							} else if(sigType.isXades()) {
								fileToSign.setSignatureFormat(SignatureUtils.SignFormat.XADES);
								switch(sigContentType){
									case DETACHED:
									case EXPLICIT:
										signatureModeXades = SignatureType.DETACHED;
										fileToSign.setSignatureType(SignatureUtils.SignType.DETACHED);
									break;

									case ENVELOPED:
									case ENVELOPING:
									case IMPLICIT:
										// An embedded XAdES on a non-XML file, or with both
										// enveloped options off, becomes enveloping. An XML file
										// with either option becomes enveloped, and when JPK is
										// allowed it also sets force.sha1 on the XAdES properties.
										if(!fileToSign.isXml() || (!conf.isEnvelopedSignAllowed() && !conf.isEnvelopedSignEkrsAllowed())){
											sigContentType = SignatureUtils.SignType.ENVELOPING;
											signatureModeXades = SignatureType.ENVELOPING;
											fileToSign.setSignatureType(SignatureUtils.SignType.ENVELOPING);
										} else {
											sigContentType = SignatureUtils.SignType.ENVELOPED;
											signatureModeXades = SignatureType.ENVELOPED;
											fileToSign.setSignatureType(SignatureUtils.SignType.ENVELOPED);
											
											if(conf.isSignJpkAllowed()) {
												SignProperties props = xades.getSignProperties();
												props.setProperty("force.sha1", "true");																
											}
										}
									break;
									
									default:
										throw new IllegalArgumentException(bundle.getString("SignPane.sign.overrideOnce.incorrectSignFormat"));
								}
							} else {
								// CAdES maps detached and explicit to EXPLICIT and the three
								// embedded types to IMPLICIT. Any other type throws
								// IllegalArgumentException.
								fileToSign.setSignatureFormat(SignatureUtils.SignFormat.ETSI);
								switch(sigContentType){
									case DETACHED:
									case EXPLICIT:
										signatureModeEtsi = pl.pelritec.procertum.etsi.SignatureType.EXPLICIT;
										fileToSign.setSignatureType(SignatureUtils.SignType.EXPLICIT);
									break;
									
									case ENVELOPED:
									case ENVELOPING:
									case IMPLICIT:
										signatureModeEtsi = pl.pelritec.procertum.etsi.SignatureType.IMPLICIT;
										fileToSign.setSignatureType(SignatureUtils.SignType.IMPLICIT);
									break;
									
									default:
										throw new IllegalArgumentException(bundle.getString("SignPane.sign.overrideOnce.incorrectSignFormat"));
								}
							}

							// The input is opened before the hash check, and the check throws if
							// the file's SHA-1 differs from the one stored for the row.
							isFileToSign = openFast(fileToSign);
							verifyFileToSignHash(fileToSign);
							signatureFile = new File(generateSignatureFileName(fileToSign, sigType, sigContentType));
							
							// PDF and enveloped XAdES write back into the document itself, so
							// createFileOutputStream uses a temp file for them.
							if (sigType.isPdf() || (sigType.isXades() && sigContentType == SignatureUtils.SignType.ENVELOPED)) {
								signatureOutput.setModifyingOriginalFile(true);
							}
							
							signatureOutput.setOriginalDestination(signatureFile); 
							signatureOutput.setDestination(signatureFile); 
							
							createFileOutputStream(signatureOutput);
							sfos = signatureOutput.getOutput();
							
							if(sigType.isPdf()) {
								// The MIME type is looked up from the file name. Together with the
								// file name it goes into the PAdES properties used by this sign
								// call.
								String mimeType = "aplication/octet-stream"; 
								mimeType = MimetypesFileTypeMap.getContentType(fileToSign.toString());
								SignProperties props = pdf.getSignProperties();
								props.setProperty("content.filename", fileToSign.getName());								
								props.setProperty("content.type", mimeType);
								pdf.setSignProperties(props);
								
								PDDocument document = null;
								PdfReader pdfFile = null;
								try{
									document = Loader.loadPDF(fileToSign);
									AccessPermission currentAccessPermission = document.getCurrentAccessPermission();
						
									// Sprawdzenie czy dokument zawiera zabezpieczenie permission przed podpisem
									if (!currentAccessPermission.isOwnerPermission()) {
										log.info("Plik nie posiada pełnych uprawnień zezwalających na podpis");
										throw new UniPDFException(new BadPasswordException("File secured"), PKIErrorCode.UNI_PDF_DOCUMENT_IS_PROTECTED, new String[0]);
									}		
									document.isAllSecurityToBeRemoved();
									
									// The document's usage rights are removed in the reader. The
									// visualization dialog is offered only when the file opens
									// with full permissions, and a password-protected file is only
									// logged.
									pdfFile = new PdfReader(fileToSign.toString());
									pdfFile.removeUsageRights();// Usuwanie praw użytkowania dokumentu
									if (pdfFile.isOpenedWithFullPermissions()) {
										log.info("Plik ma pełne uprawnienia");
										configureSignatureVisualizationDetails(fileToSign, certEntry.getCertificate());
									} else {
										log.info("Plik nie posiada pełnych uprawnień zezwalających na podpis");
									}
								} catch (BadPasswordException e) {
									log.info("Plik jest zabezpieczony przez hasło");
								} catch (Exception e) {
									log.error("Komunikat błędu: ", e);
								} finally {
									IOUtils.closeQuietly(document);
									if (pdfFile != null) {
										pdfFile.close();
									}
								}
								
								// The key is fetched on the first file of the run, usually with a
								// PIN prompt, and is reused afterwards. Cancelling the prompt
								// raises PinSelectionCancelled.
								preparePrivateKey(certEntry);
								
								if(isCertQualified()){
									pdf.signQualified(isFileToSign, certEntry.getCertificate(), privateKey, sfos);
								} else {
									pdf.sign(isFileToSign, certEntry.getCertificate(), privateKey, sfos);									
								}								
							} else {
								if(sigType.isXades()) {
									preparePrivateKey(certEntry);
									if(isCertQualified()){
										if(fileToSign.isXml()){
											// XML files use the XML entry points and all other
											// files the binary ones. Both take the file URI, so
											// the opened input stream is not passed here.
											xades.signXMLQualified(fileToSign.toURI(), certEntry.getCertificate(), privateKey, signatureModeXades, sfos);
										}	else {
											xades.signBinaryQualified(fileToSign.toURI(), certEntry.getCertificate(), privateKey, signatureModeXades, sfos);
										}																		
									} else {
										if(fileToSign.isXml()){
											xades.signXML(fileToSign.toURI(), certEntry.getCertificate(), privateKey, signatureModeXades, sfos);
										}	else {
											xades.signBinary(fileToSign.toURI(), certEntry.getCertificate(), privateKey, signatureModeXades, sfos);
										}
									}
								} else {
									String mimeType = "aplication/octet-stream"; 
									mimeType = MimetypesFileTypeMap.getContentType(fileToSign.toString());
									SignProperties props = etsi.getSignProperties();
									props.setProperty("content.filename", fileToSign.getName());		
									props.setProperty("content.type", mimeType);
									etsi.setSignProperties(props);
									
									preparePrivateKey(certEntry);
									
									if(isCertQualified()){
										etsi.signQualified(isFileToSign, certEntry.getCertificate(), privateKey, signatureModeEtsi, sfos);
									} else {
										etsi.sign(isFileToSign, certEntry.getCertificate(), privateKey, signatureModeEtsi, sfos);
									}
								}
							}
							
							// The streams are closed before the temp file replaces the original,
							// so neither file is held open during the move.
							if (signatureOutput.getDestinationTmp() != null) {
								IOUtils.closeQuietly(isFileToSign);
								IOUtils.closeQuietly(sfos);
								
								moveFile(signatureOutput.getDestinationTmp(), signatureOutput.getDestination());
							}

							// Success: the row gets the final destination, status 2, the OK flag
							// and the signer certificate, and the success counter is incremented.
							fileToSign.setSignatureFile(signatureOutput.getDestination());
							signatureFile = signatureOutput.getDestination();
							fileToSign.setStatus(bundle.getString("SignPanel.sign.signed"));
							fileToSign.setStatusNr(2);
							fileToSign.setOk(true);
							fileToSign.setSignerCertificate(certEntry.getCertificate());
							statsResult.incSuccess();
						} catch (Throwable e) {
							IOUtils.closeQuietly(isFileToSign);
							IOUtils.closeQuietly(sfos);
							
							try{
								// The partial output is deleted outside the cases that write
								// into the signed document. PDF names, and XML files while either
								// enveloped option is enabled, are kept, as are files whose
								// signature is being changed.
								if(false == fileToSign.isChangingSign() &&
									signatureFile != null &&
									signatureFile.exists() &&
									signatureFile.isFile() &&
									false == FilenameUtils.isExtension(fileToSign.getName().toLowerCase(), "pdf") && 
									(false == fileToSign.isXml() || 
									(conf.isEnvelopedSignAllowed().equals(false) && 
											conf.isEnvelopedSignEkrsAllowed().equals(false)))
								) {
									// For example, a failed CAdES signature of a.txt deletes the
									// partial a.txt signature file.
									org.apache.commons.io.FileUtils.forceDelete(signatureFile);
								}
							} catch (IOException ex) {
								log.error("Nie udało się usunąć błędnego pliku z podpisem", ex);
							}
							
							// The error text is kept for the details pane. A cancellation returns
							// and leaves the row in its failed state, counted as failed.
							fileToSign.setErrorMessage(FaultUtils.getFaultString(e));
							
							// A cancelled output choice ends the signing of this file. Any other
							// Throwable goes to the outer handler.
							if (e instanceof OperationCancelled) return;
							else throw e;
						} finally {
							IOUtils.closeQuietly(isFileToSign);
							IOUtils.closeQuietly(sfos);
							
							// Removes a temp file left by a failure. After a successful move it no
							// longer exists, and deleteQuietly ignores a missing or null file.
							org.apache.commons.io.FileUtils.deleteQuietly(signatureOutput.getDestinationTmp());
						}
					} break;

					// Adds a signature to an existing signature file. The output is opened before
					// the try, so a cancelled save-as here reaches the outer loop and the user is
					// asked again.
					case ADD_TO_EXISTING_SIGNATURE_ONCE:
						
							{
								InputStream sfis = null;
								InputStream ftsis = null;
								SignatureOutput signatureOutput = new SignatureOutput();
								signatureOutput.setModifyingOriginalFile(true);
								signatureOutput.setOriginalDestination(signatureFile); 
								signatureOutput.setDestination(signatureFile); 
								createFileOutputStream(signatureOutput);
								FileOutputStream sfos = signatureOutput.getOutput();

								try{
									log.info("Dodawanie podpisu do istniejącego pliku podpisu: " + signatureFile.getPath());
	
									// A mixed CAdES file cannot take an added signature, and this
									// is checked before any work is done.
									if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED) &&
										fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.ETSI)) {
										throw new UnsupportedOperationException(bundle.getString("SignPane.sign.addToExistingSignatureOnce.etsiMixedUnsupported"));
									}
	
									verifyFileToSignHash(fileToSign);
	
									// For a PDF, the signature file is the document. The
									// visualization is chosen first, and the new signature is
									// added into it.
									if(fileToSign.getSignatureFormat().isPdf()) {
										configureSignatureVisualizationDetails(fileToSign, certEntry.getCertificate());
										sfis = openFast(signatureFile);
										preparePrivateKey(certEntry);									
										
										if(isCertQualified()) {
											pdf.addSignQualified(sfis, certEntry.getCertificate(), privateKey, sfos);
										} else {
											pdf.addSign(sfis, certEntry.getCertificate(), privateKey, sfos);
										}
									} else if (fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) {
										// A detached or enveloping XAdES is checked against the
										// document first, and the streams are reopened for signing
										// because validation consumed them.
										if(false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED) &&
											false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
	
											sfis = openFast(signatureFile);
											ftsis = openFast(fileToSign);
											xades.validate(sfis, ftsis); // Weryfikacja poprawności podpisywanego pliku do bieżącego podpisu
	
											IOUtils.closeQuietly(sfis);
											IOUtils.closeQuietly(ftsis);
											preparePrivateKey(certEntry);										
	
											sfis = openFast(signatureFile);
											ftsis = openFast(fileToSign);
											if(isCertQualified()) {							
												xades.addSignBinaryQualified(sfis, ftsis, certEntry.getCertificate(), privateKey, sfos);
											} else {
												xades.addSignBinary(sfis, ftsis, certEntry.getCertificate(), privateKey, sfos);
											}
										} else {
											sfis = openFast(signatureFile);
											ftsis = openFast(fileToSign);
											List<SignatureInfo> signatures = xades.getSignatures(sfis);
											IOUtils.closeQuietly(sfis);
											IOUtils.closeQuietly(ftsis);
	
											List<ReferenceDataSource> dataSources = new ArrayList<ReferenceDataSource>();
	
											// Only the first signature's references are resolved.
											// The added signature covers the same data.
											List<SignedDataReference> signedDataReferences = signatures.get(0).getSignedDataReferences();

											for (SignedDataReference reference : signedDataReferences) {
	
												String referenceURI = reference.getURI().toString();
												// Each reference URI must be local before it is
												// followed.
												validateSigningReferenceURI(referenceURI);
	
												// referencja wewnętrzna - dane szukane w pliku obok pliku podpisu
												if (referenceURI.startsWith("#")) {
													// An internal reference is looked up by its content
													// file name next to the signature file, first as
													// written and then URL-decoded. For example,
													// "my%20file.txt" falls back to "my file.txt". Both
													// must lie inside that folder.
													if (StringUtils.isBlank(reference.getContentFileName())) {
														throw new NullPointerException(bundle.getString("SignPane.sign.addToExistingSignatureOnce.someDataCouldNotBeFound"));
													}
													File dataFile = new File(signatureFile.getParent(), reference.getContentFileName());
													if (dataFile.isFile() && isInsideDirectory(signatureFile.getAbsoluteFile().getParentFile(), dataFile)) {
														dataSources.add(new FileReferenceDataSource(dataFile, reference.getURI().toString()));
														continue;
													}
													else{
														URLCodec codec =  new URLCodec();
														try {
															String decodedFilename = codec.decode(reference.getContentFileName(),"UTF-8");
															dataFile = new File(signatureFile.getParent(), decodedFilename);
															if (dataFile.isFile() && isInsideDirectory(signatureFile.getAbsoluteFile().getParentFile(), dataFile)) {
																dataSources.add(new FileReferenceDataSource(dataFile, reference.getURI().toString()));
																continue;
															}
														} catch (Exception e) {
															log.warn("Błąd podczas dekodowania nazwy pliku", e);
														} 
														throw new FileNotFoundException(String.format("%s: %s", bundle.getString("SignPane.sign.addToExistingSignatureOnce.dataFileCouldNotBeFound"), reference.getContentFileName()));
													}
												}
												
												// An empty URI refers to the signature file itself,
												// so no data source is added for it.
												if (referenceURI.equals("")) continue;
												
												// Any other reference must be a local file URL
												// resolved against the signature file's folder.
												URL url = resolveSafeReferenceURL(signatureFile.getParentFile(), referenceURI);
												dataSources.add(new URLReferenceDataSource(reference.getId(), url));
											}																	
	
											sfis = openFast(signatureFile);
											// The existing signature must validate against the
											// resolved data before a new one is added over the
											// same sources.
											xades.validate(sfis, dataSources.toArray(new ReferenceDataSource[0]));
	
											IOUtils.closeQuietly(sfis);
	
											preparePrivateKey(certEntry);
										
											sfis = openFast(signatureFile);
											if(isCertQualified()) {							
												xades.addSignBinaryQualified(sfis, certEntry.getCertificate(), privateKey, sfos, dataSources.toArray(new ReferenceDataSource[0]));
											}
											else {
												xades.addSignBinary(sfis, certEntry.getCertificate(), privateKey, sfos, dataSources.toArray(new ReferenceDataSource[0]));
											}
										}
									} else{
										sfis = openFast(signatureFile);
										ftsis = openFast(fileToSign);
										etsi.validate(sfis, ftsis);
	
										IOUtils.closeQuietly(sfis);
										IOUtils.closeQuietly(ftsis);
	
										// The existing CMS is parsed so its first digest algorithm
										// can be compared with the configured one. A parse failure
										// reports the file as not signed.
										SignedDataStream signedData = null;
										InputStream sfis1 = null;
										try {
											sfis1 = openFast(signatureFile);
											signedData = new SignedDataStream(new ASN1InputStream(sfis1));
										} catch(CMSParsingException e) {
											throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED, new String[0]);
										} catch (DerInputException e) {
											throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED, new String[0]);
										} finally {	try{sfis1.close();} catch(Exception e){} }
	
										// The configured digest defaults to SHA256. For example,
										// an existing signature with a SHA-1 digest under this
										// setting is refused as a mixed CAdES.
										String alg = etsi.getSignProperties().getProperty("pl.pelritec.procertum.etsi.digestAlg", "SHA256");
										AlgorithmID digestAlgID = AlgorithmID.getAlgorithmID(alg);
										if (signedData != null && !signedData.getDigestAlgorithms()[0].getAlgorithm().equals(digestAlgID.getAlgorithm())) {
											throw new UnsupportedOperationException("Podpisy mieszane CADES nie sa obslugiwane");
										}
	
										preparePrivateKey(certEntry);
										sfis = openFast(signatureFile);
										ftsis = openFast(fileToSign);
										if(isCertQualified()) {
												etsi.addSignQualified(sfis, ftsis, certEntry.getCertificate(), privateKey, sfos);
										} else {
												etsi.addSign(sfis, ftsis, certEntry.getCertificate(), privateKey, sfos);
										}
	
	
									}
	
									if (signatureOutput.getDestinationTmp() != null) {
										IOUtils.closeQuietly(sfis);
										IOUtils.closeQuietly(sfos);
	
										moveFile(signatureOutput.getDestinationTmp(), signatureOutput.getDestination());
									}
									fileToSign.setSignatureFile(signatureOutput.getDestination());
									signatureFile = signatureOutput.getDestination();
	
									fileToSign.setStatus(bundle.getString("SignPanel.sign.signed"));
									fileToSign.setStatusNr(2);
									fileToSign.setOk(true);
									fileToSign.setSignerCertificate(certEntry.getCertificate());
	
									statsResult.incSuccess();
								} catch (Exception ex) {
									fileToSign.setErrorMessage(FaultUtils.getFaultString(ex));
									throw ex;
								} finally {
	
									IOUtils.closeQuietly(sfis);
									IOUtils.closeQuietly(ftsis);
									IOUtils.closeQuietly(sfos);
	
									org.apache.commons.io.FileUtils.deleteQuietly(signatureOutput.getDestinationTmp());
								}
							} break;

					case COUNTER_SIGNATURE_ONCE:
						{
							// Countersigns signatures that the user picks from the signature file.
							log.info("Kontrasygnowanie wybranego podpisu z pliku podpisu: " + signatureFile.getPath());

							SignatureSelectionDialog ssd = new SignatureSelectionDialog(dlgs.getGlobalParent(), signatureFile, true, false);
							ssd.setSignatureFileNameVisible(true);
							JFCUtils.centerOnParent(dlgs.getGlobalParent(), ssd);
							ssd.setLocationRelativeTo(ssd.getParent());
							ssd.setVisible(true);

							List<SignatureInfo> signatureInfos = ssd.getSelectedSignatures();

							// A null selection means the dialog was cancelled, and the loop then
							// asks about the file again.
							if (signatureInfos == null) throw new OperationCancelled(bundle.getString("SignPanel.userCancelledCountersigning"));
							// With more than one signature picked, the variant without an id is
							// called (CAdES passes "-1"). With exactly one, its id is passed.
							boolean counterSignAllSigns = signatureInfos.size() > 1;
							SignatureInfo signatureInfo = signatureInfos.get(0);
							
							InputStream sfis = null;
							InputStream ftsis = null;
							SignatureOutput signatureOutput = new SignatureOutput();
							signatureOutput.setModifyingOriginalFile(true);
							signatureOutput.setOriginalDestination(signatureFile); 
							signatureOutput.setDestination(signatureFile); 
							createFileOutputStream(signatureOutput);
							FileOutputStream sfos = signatureOutput.getOutput();
							
							try {
								verifyFileToSignHash(fileToSign);
								// A detached XAdES is validated with the document, while mixed and
								// enveloped ones are validated against the signature file's
								// folder.
								if (fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) {
	
									if(false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED) &&
										false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
	
										sfis = openFast(signatureFile);
										ftsis = openFast(fileToSign);
										xades.validate(sfis, ftsis);
										IOUtils.closeQuietly(sfis);
										IOUtils.closeQuietly(ftsis);
									} else {
										sfis = openFast(signatureFile);
										xades.validate(sfis, signatureFile.getParentFile().getAbsolutePath());
										IOUtils.closeQuietly(sfis);
									}
	
									preparePrivateKey(certEntry);
									
									sfis = openFast(signatureFile);
									if(isCertQualified()) {
										if (counterSignAllSigns) {
											xades.counterSignQualified(sfis, certEntry.getCertificate(), privateKey, sfos);
										} else {
											xades.counterSignQualified(sfis, signatureInfo.getId(), certEntry.getCertificate(), privateKey, sfos);
										}
									} else {
										if (counterSignAllSigns) {
											xades.counterSign(sfis, certEntry.getCertificate(), privateKey, sfos);
										} else {
											xades.counterSign(sfis, signatureInfo.getId(), certEntry.getCertificate(), privateKey, sfos);
										}
									}

								} else {
	
									// A mixed CAdES skips validation against the document before
									// it is countersigned.
									if(false == fileToSign.getSignatureType().equals(SignatureUtils.SignType.MIXED)) {
										sfis = openFast(signatureFile);
										ftsis = openFast(fileToSign);
										etsi.validate(sfis, ftsis); // Weryfikacja poprawności podpisywanego pliku do bieżącego podpisu
										IOUtils.closeQuietly(sfis); // closing the input stream
										IOUtils.closeQuietly(ftsis); // closing the input stream
									}

									preparePrivateKey(certEntry);
									sfis = openFast(signatureFile);
									if(isCertQualified()){										
										if (counterSignAllSigns) {
											etsi.counterSignQualified(sfis, "-1", certEntry.getCertificate(), privateKey, sfos);
										} else {
											etsi.counterSignQualified(sfis, signatureInfo.getId(), certEntry.getCertificate(), privateKey, sfos);
										}										
									} else {										
										if (counterSignAllSigns) {
											etsi.counterSign(sfis, "-1", certEntry.getCertificate(), privateKey, sfos);
										} else {
											etsi.counterSign(sfis, signatureInfo.getId(), certEntry.getCertificate(), privateKey, sfos);
										}
									}
								} // ETSI
								
								if (signatureOutput.getDestinationTmp() != null) {
									IOUtils.closeQuietly(sfis);
									IOUtils.closeQuietly(sfos);
									
									moveFile(signatureOutput.getDestinationTmp(), signatureOutput.getDestination());
								}
								
								
								fileToSign.setSignatureFile(signatureOutput.getDestination());
								signatureFile = signatureOutput.getDestination();
	
								fileToSign.setStatus(bundle.getString("SignPanel.sign.signed"));
								fileToSign.setStatusNr(2);
								fileToSign.setOk(true);
								fileToSign.setSignerCertificate(certEntry.getCertificate());
	
								statsResult.incSuccess();
							} catch (Exception ex) {
								fileToSign.setErrorMessage(FaultUtils.getFaultString(ex));
								throw ex;
							} finally {
								IOUtils.closeQuietly(sfis);
								IOUtils.closeQuietly(ftsis);
								IOUtils.closeQuietly(sfos);
								
								org.apache.commons.io.FileUtils.deleteQuietly(signatureOutput.getDestinationTmp());
							}
	
						}
						break;

					// Any other action counts as a cancellation, so the outer catch resets the
					// global choice and asks again.
					default:
						throw new OperationCancelled();
				}

				
				// rozszerzenie podpisu do wybranej postaci
				SignatureUtils.VerifyType signSelectedVerifyType = conf.getSignSelectedVerifyType();
				
				// Levels A, XL, C and the X and XL types trigger an extension of the signature
				// just written. Any other level leaves it as it is.
				switch(signSelectedVerifyType) {
					case A:
					case XL:
					case X_Type_1:
					case X_Type_2:
					case XL_Type_1:
					case XL_Type_2:
					case C:
						{

							InputStream isFileToSign = null;
							InputStream isSign = null;
							FileOutputStream sfos = null;
							SignatureOutput signatureOutput = new SignatureOutput();
														
							try {								
								// id nowo dodanego podpisu, który ma zostać rozszerzony
								List<String> newSignaturesIds = null;
								String newSignatureId = null;
								// The ids before and after are compared to find the new one. For
								// example, {S1} before and {S1, S2} after gives S2. Without
								// earlier ids, the whole file is extended.
								if(signaturesIds != null) {
									newSignaturesIds = readSignaturesIds(fileToSign, fileToSign.getSignatureFile());

									List<String> subtract = ListUtils.subtract(newSignaturesIds, signaturesIds);
									newSignatureId = subtract.get(0);
								}
								
								log.info("Rozszerzanie podpisu o id = {} do postaci: {}", newSignatureId,  conf.getSignSelectedVerifyType());
								
								signatureOutput.setModifyingOriginalFile(true);
								signatureOutput.setOriginalDestination(signatureFile); 
								signatureOutput.setDestination(signatureFile); 
								createFileOutputStream(signatureOutput);
								sfos = signatureOutput.getOutput();
								isFileToSign = openFast(fileToSign);								
								isSign = openFast(fileToSign.getSignatureFile());
								
								// xades?
								if(fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.XADES)) {

									// Maps the level to the XAdES validation format. Enveloped
									// signatures are extended without a separate document stream.
									ValidationDataFormat xadesLongType = null;
									switch(signSelectedVerifyType){
										case A:
											xadesLongType = ValidationDataFormat.XADES_A;
										break;
		
										case XL:
											xadesLongType = ValidationDataFormat.XADES_X_LONG;
										break;
		
										case X_Type_1:
											xadesLongType = ValidationDataFormat.XADES_X_TYPE_1;
										break;
		
										case X_Type_2:
											xadesLongType = ValidationDataFormat.XADES_X_TYPE_2;
										break;
		
										case XL_Type_1:
											xadesLongType = ValidationDataFormat.XADES_X_LONG_TYPE_1;
										break;
		
										case XL_Type_2:
											xadesLongType = ValidationDataFormat.XADES_X_LONG_TYPE_2;
										break;
		
										case C:
											xadesLongType = ValidationDataFormat.XADES_C;
										break;

										default:
										break;
									}


									if(isCertQualified()){
										if(newSignatureId != null) {
											if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
												xades.verifyQualified(newSignatureId, isSign, xadesLongType, sfos);
											} else {
												xades.verifyQualified(newSignatureId, isSign, isFileToSign, xadesLongType, sfos);												
											}
										} else {
											if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
												xades.verifyQualified(isSign, xadesLongType, sfos);
											} else {
												xades.verifyQualified(isSign, isFileToSign, xadesLongType, sfos);
											}
										}
									} else {
										if(newSignatureId != null) {
											if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
												xades.verify(newSignatureId, isSign, xadesLongType, sfos);
											} else {
												xades.verify(newSignatureId, isSign, isFileToSign, xadesLongType, sfos);
											}
										} else {
											if(fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
												xades.verify(isSign, xadesLongType, sfos);
											} else {
												xades.verify(isSign, isFileToSign, xadesLongType, sfos);
											}
										}
									}
								} else if(fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.ETSI)) {

									// Maps the same levels to the CAdES validation formats and
									// passes the document stream along.
									pl.pelritec.procertum.etsi.ValidationDataFormat etsiLongType = null;
									switch(signSelectedVerifyType){
										case A:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_A;
										break;
		
										case XL:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG;
										break;
		
										case X_Type_1:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_1;
										break;
		
										case X_Type_2:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_TYPE_2;
										break;
		
										case XL_Type_1:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_1;
										break;
		
										case XL_Type_2:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_X_LONG_TYPE_2;
										break;
		
										case C:
											etsiLongType = pl.pelritec.procertum.etsi.ValidationDataFormat.ES_C;
										break;

										default:
										break;
									}

									if(isCertQualified()){										
										if(newSignatureId != null) {
											etsi.verifyQualified(isSign, newSignatureId, isFileToSign, etsiLongType, sfos);
										} else {
											etsi.verifyQualified(isSign, isFileToSign, etsiLongType, sfos);
										}
									} else {
										if(newSignatureId != null) {
											etsi.verify(isSign, newSignatureId, isFileToSign, etsiLongType, sfos);
										} else {
											etsi.verify(isSign, isFileToSign, etsiLongType, sfos);
										}
									}
								}  else if(fileToSign.getSignatureFormat().equals(SignatureUtils.SignFormat.PDF)) {

									// PDF signatures are always extended to LTV, whatever level is
									// selected.
									pl.pelritec.procertum.pdf.ValidationDataFormat ltvType = pl.pelritec.procertum.pdf.ValidationDataFormat.PADES_LTV;

									if(isCertQualified()){										
										if(newSignatureId != null) {
											pdf.verifyQualified(isSign, newSignatureId, ltvType, sfos);
										} else {
											pdf.verifyQualified(isSign, ltvType, sfos);
										}
									} else {										
										if(newSignatureId != null) {
											pdf.verify(isSign, newSignatureId, ltvType, sfos);
										} else {
											pdf.verify(isSign, ltvType, sfos);
										}
									}
								} 
								
								// The same close-then-move as in signing, so the extended file
								// replaces the signature file.
								if (signatureOutput.getDestinationTmp() != null) {
									IOUtils.closeQuietly(isFileToSign);
									IOUtils.closeQuietly(isSign);									
									IOUtils.closeQuietly(sfos);
									
									moveFile(signatureOutput.getDestinationTmp(), signatureOutput.getDestination());
								}
								
								fileToSign.setSignatureFile(signatureOutput.getDestination());
								signatureFile = signatureOutput.getDestination();
							} catch (Exception ex) {
								fileToSign.setErrorMessage(FaultUtils.getFaultString(ex));
								throw ex;
							} finally {
								IOUtils.closeQuietly(isFileToSign);
								IOUtils.closeQuietly(isSign);
								IOUtils.closeQuietly(sfos);
								
								org.apache.commons.io.FileUtils.deleteQuietly(signatureOutput.getDestinationTmp());
							}
						} 
						break;
	
		
					default:
						break;
						
				}
				
				log.info("Plik {} został podpisany. Plik podpisu: {}", fileToSign, fileToSign.getSignatureFile());
			}
			catch(Exception e) {

				// A cancelled PIN is logged to history and then rethrown as its cause, an
				// OperationCancelled. It escapes this method, and signFiles shows the cancel
				// dialog and stops.
				if(e instanceof PinSelectionCancelled) {
					if (conf.isHistoryLogsSelected()) {
						status = FaultUtils.getFaultString(e);

						signFormat = fileToSign.getSignatureFormat().toString();
						certName = CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate());
						loggerFile = new LoggerFile();
						loggerFile.writeToFile(signFormat, "-", certName, status);
					}

					throw e.getCause();
				}
				else if(e instanceof OperationCancelled){
					opCallOnce = true;
					globalAction = Overridable.Action.DO_NOTHING;
				}
				else {

					// Other failures are logged to history, with a removed device shown by its
					// bundle text, and then rethrown, which stops the run.
					if(conf.isHistoryLogsSelected()) {
						status = FaultUtils.getFaultString(e);
						if(status.equalsIgnoreCase("CKR_DEVICE_REMOVED"))
							status = bundle.getString("SignPanel.sign.deviceRemoved");

						signFormat = fileToSign.getSignatureFormat().toString();
						certName = CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate());
						loggerFile = new LoggerFile();
						loggerFile.writeToFile(signFormat, "-", certName, status);
					}
					throw e;
				}
			}
		}while(opCallOnce);
		// Success history uses the status "OK" together with the final signature file path.
		if(conf.isHistoryLogsSelected()) {
			signFormat = fileToSign.getSignatureFormat().toString();
			String signFile = fileToSign.getSignatureFile().toString();
			certName = CertificateInfoUtil.getSubjectFriendlyName(certEntry.getCertificate());
			loggerFile = new LoggerFile();
			loggerFile.writeToFile(signFormat, signFile, certName, status);
		}
	}

	/*
	 * Sprawdza, czy plik leży w podanym katalogu lub jego podkatalogach.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		// The separator is appended so a sibling such as /data/ab is not seen as inside /data/a.
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

    private void moveFile(File source, File destination) throws IOException {
    	
        // The destination is moved to ".orig", the new file is moved into place, and the copy is
        // deleted. If the second move fails, the document remains under the .orig name, and a
        // leftover .orig file makes the first move throw.
        boolean useWindowsWorkaround = true;
        if (useWindowsWorkaround == false) {
            org.apache.commons.io.FileUtils.deleteQuietly(destination);
            org.apache.commons.io.FileUtils.moveFile(source, destination);
        } else {
            File originalCopy = new File(destination.getPath() + ".orig");
            boolean moved = false;

            System.gc();
            org.apache.commons.io.FileUtils.moveFile(destination, originalCopy);
            
            org.apache.commons.io.FileUtils.moveFile(source, destination);
            org.apache.commons.io.FileUtils.deleteQuietly(originalCopy);
        }
    }


    private void preparePrivateKey(CertificateEntry certEntry) throws CertificateException, PKIException, PinSelectionCancelled, Exception {
        // The key is fetched once per run. A cancelled PIN prompt is wrapped in
        // PinSelectionCancelled so sign can end the whole run instead of asking again.
        if (privateKey == null) {
            try {
                privateKey = crypto.getPrivateKey(certEntry);
            } catch (OperationCancelled ex) {
                throw new PinSelectionCancelled(ex);
            }
        }
    }

    /**
     * The ids in a signature file of the row's format, as getSignaturesIds lists them; null for a
     * format other than XAdES, CAdES or PDF.
     */
    private List<String> readSignaturesIds(FileToSign fileToSign, File signatureFile) throws IOException, PKIException {
        // The stream is opened before the format check, so a missing signature file throws even
        // for formats outside the three listed.
        InputStream is = openFast(signatureFile);
        try {
            if (SignatureUtils.SignFormat.XADES.equals(fileToSign.getSignatureFormat())) {
                return getSignaturesIds(xades.getSignatures(is));
            } else if (SignatureUtils.SignFormat.ETSI.equals(fileToSign.getSignatureFormat())) {
                return getSignaturesIds(etsi.getSignatures(is));
            } else if (SignatureUtils.SignFormat.PDF.equals(fileToSign.getSignatureFormat())) {
                return getSignaturesIds(pdf.getSignatures(is));
            }
            return null;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Flattens signatures and their countersignatures depth-first. For example, S1 with C1, which
     * has C2, followed by S2, gives [S1, C1, C2, S2]. A null list yields an empty list.
     */
    private List<String> getSignaturesIds(List<SignatureInfo> signatures) {
        List<String> ids = new ArrayList<String>();
        if (signatures == null) {
        	return ids;
        }
        for (SignatureInfo signatureInfo : signatures) {
            ids.add(signatureInfo.getId());
            ids.addAll(getSignaturesIds(signatureInfo.getCounterSignatures()));
        }
        return ids;
    }

    private void copySignAndDocumentFile(FileToSign file) throws OperationCancelled, IOException {
        // Copies only when a fixed signature location is configured, optionally into a dated
        // subfolder that is created on demand.
        if (conf.getSaveSignatureToSpecifiedLocation()) {

            String signatureLocationString = conf.getSaveSignatureLocation();
            File signatureLocationDir = new File(signatureLocationString);

            if (conf.getSaveSignatureToSpecifiedLocationWithDate()) {
                String date = dateFormat.format(Calendar.getInstance().getTime());
                signatureLocationDir = new File(signatureLocationDir, date);
            }


            // A regular file with the folder's name makes the copy fail with an IOException.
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

            // An external signature is useless without its document, so the document is copied too
            // unless it already lives in the target folder.
            if (file.getSignatureType().isExternal()) { // Czy podpis jest zewnetrzny?
                File destinationDataFile = new File(signatureLocationDir, file.getName());

                // Czy sciezka bezwgledna podpisywanego i docelowego pliku danych sa takie same?
                if (false == file.equals(destinationDataFile)) {
                    // Ustalenie odpowiedniej akcji do wykonania
                    Overridable.Action action = null;
                    // The user is asked only when the target exists and no all-files answer is
                    // stored. A missing target is copied without asking, and a stored OVERRIDE_ALL
                    // or SKIP_ALL answer is used otherwise.
                    if (copySignedFileGlobalAction.equals(Overridable.Action.DO_NOTHING) || !destinationDataFile.exists()) {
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
                        // OVERRIDE_ALL and SKIP_ALL are remembered for later files, SKIP_ONCE
                        // copies nothing, and CANCEL throws, which aborts the run in signFiles.
                        override = true;
                    } else if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
                        override = true;
                        copySignedFileGlobalAction = Overridable.Action.OVERRIDE_ALL;
                    } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                        copySignedFileGlobalAction = Overridable.Action.SKIP_ALL;
                    } else if (action.equals(Overridable.Action.CANCEL)) {
                        throw new OperationCancelled();
                    }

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

            // The signature file goes through the same choice as the document and uses the same
            // remembered answer.
            File destinationSignFile = new File(signatureLocationDir, file.getSignatureFile().getName());
            // Czy sciezka bezwgledna pliku podpisu i docelowego pliku podpisu sa takie same?
            if (false == file.getSignatureFile().equals(destinationSignFile)) {
                // Ustalenie odpowiedniej akcji do wykonania
                Overridable.Action action = null;
                if (copySignedFileGlobalAction.equals(Overridable.Action.DO_NOTHING) || !destinationSignFile.exists()) {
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
                } else if (action.equals(Overridable.Action.SKIP_ALL)) {
                    copySignedFileGlobalAction = Overridable.Action.SKIP_ALL;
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

    /**
     * Turns a remembered all-files answer into its single-file action. Otherwise it asks the user,
     * with buttons enabled according to the row's format.
     */
    private Overridable.Action selectAction(FileToSign fileToSign) throws OperationCancelled {
        assert fileToSign.getSignatureFile() != null;

        Overridable.Action action = Overridable.Action.OVERRIDE_ONCE;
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

            // The loop always ends after one answer, because every branch clears ask or throws.
            case DO_NOTHING:
                boolean ask = true;
                while (true == ask) {
                    boolean overrideSignatureButtonEnabled = true;
                    boolean addSignatureButtonEnabled = true;
                    boolean countersignSignatureButtonEnabled = true;

                    SignatureUtils.SignFormat signatureFormat = fileToSign.getSignatureFormat();

                    // A PDF signature can only be added to, not overridden or countersigned.
                    if (signatureFormat != null && signatureFormat.isPdf()) {
                    	overrideSignatureButtonEnabled = false;
                        addSignatureButtonEnabled = true;
                        countersignSignatureButtonEnabled = false;
                    }

                    // An enveloped XAdES cannot be overridden but can be countersigned. Adding a
                    // signature is allowed only when the last transform of its first reference is
                    // XPath, XPath2 or XSLT. For example, [ENVELOPED, XPATH] allows it and [XPATH,
                    // ENVELOPED] does not.
                    if (fileToSign.getSignatureType().equals(SignatureUtils.SignType.ENVELOPED)) {
                        boolean enhancedEnveloped = false;

                        // Sprawdzanie transformaty w elemencie Reference podpisu Enveloped
                        InputStream in = null;
                        try {
                            in = openFast(fileToSign.getSignatureFile());
                            UniXAdES xades = UniXAdESFactory.getInstance();
                            List<SignatureInfo> signatures = xades.getSignatures(in);

                            // Załozenie jest takie ze jest tylko jeden podpis w pliku...
                            SignatureInfo signatureInfo = signatures.get(0);

                            // Pobieranie referencji dokumentu Enveloped
                            SignedDataReference signedDataReference = (SignedDataReference) signatureInfo.getSignedDataReferences().get(0);

                            // The loop keeps the result of the last transform, so each later
                            // transform overwrites the decision of the earlier ones.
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

                        // If the signature could not be read, the flag stays false and adding is
                        // disabled.
                        if (enhancedEnveloped) {
                            addSignatureButtonEnabled = true;
                        } else {
                            addSignatureButtonEnabled = false;
                        }

                        overrideSignatureButtonEnabled = false;
                        countersignSignatureButtonEnabled = true;
                    }
                	

                    // The last two arguments are passed as "more than one row" and true.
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

                        // Any other answer, such as a single-file add or countersign, is returned
                        // as it is and clears the remembered choice.
                        default:
                            globalAction = Overridable.Action.DO_NOTHING;
                            ask = false;
                            break;
                    }
                }
                break;
            default:
                break;
        }

        return action;
    }
    
    protected JPopupMenu initPopupMenu() {
        // Built only on the first call, and later calls return the same menu. Email is offered
        // only when mail is supported, and "open location" only on Windows.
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

    /**
     * Returns focus to the table after each action, so keyboard navigation continues there.
     */
    protected void requestFocusOnFilesTable() {
        filesTable.requestFocusInWindow();
    }
 // requestFocusOnFilesTable

    /**
     * Wyświetla okno dialogowe umożliwiające użytkownikowi wpisanie powodu złożenia
     * podpisu.
     *
     * @return powód złożenia podpisu
     */
    protected String askForSignReason() {
        // Delegates to the reason dialog, which reads the panel's configuration.
        return SignReasonSelectionDialog.showSignReasonSelectionDialog(Dialogs.getInstance().getGlobalParent(), conf);
    }

    /**
     * Compares the file's current SHA-1 with the hash stored for the row, so a file changed on
     * disk after being added fails with the bundle message before it is signed.
     */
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

            if (false == Arrays.equals(hash, fileToSign.getSha1Hash())) {
                throw new Exception(bundle.getString("SignPanel.verifySignatureFileHash.exceptionMessage"));
            }

        } finally {
            IOUtils.closeQuietly(fis);
        }

    }

    private URL resolveSafeReferenceURL(File baseDir, String referenceURI) throws Exception {
        // UNC and protocol-relative forms are refused before parsing.
        if (referenceURI.startsWith("\\\\") || referenceURI.startsWith("//")) {
            throw new SecurityException("Zablokowano zdaln\u0105 referencj\u0119 URI: " + referenceURI);
        }

        URI uri = new URI(referenceURI);
        URL url;
        // An absolute URI is used as it is. A relative one is decoded against the base folder, and
        // a UNC result is refused.
        if (uri.isAbsolute()) {
            url = uri.toURL();

        } else {
            File file = CodecUtils.decodeFileName(baseDir, referenceURI);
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
        // A malformed URI throws URISyntaxException here.
        URI uri = new URI(referenceURI);
        String scheme = uri.getScheme();

        // Refuses UNC and "//" forms, any scheme other than file, and file URIs with an authority.
        // "#id" and "" have no scheme and pass. The message replaces %0 with the URI.
        if (referenceURI.startsWith("\\\\")
                || referenceURI.startsWith("//")
                || (StringUtils.isNotBlank(scheme)
                && !"file".equalsIgnoreCase(scheme))
                || ("file".equalsIgnoreCase(scheme)
                && StringUtils.isNotBlank(uri.getAuthority()))) {
            throw new FileNotFoundException(bundle.getString("xades.externalReference.blocked.signing").replace("%0", referenceURI));
        }
    }

    /**
     * Joins the items with the separator between them. For example, ["a", "b", "c"] with ", "
     * gives "a, b, c", and an empty list gives "".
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
        // Wraps the file in a 1 MiB (1,048,576-byte) buffer. The caller owns the stream and must
        // close it.
        return new BufferedInputStream(new FileInputStream(f), 1024*1024);
    }

    /**
     * Refreshes the details pane when the table's selection settles.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Reacts only to the table's own selection model and only after the adjusting events
            // are over, so dragging a selection refreshes the pane once.
            if (e.getSource() == filesTable.getSelectionModel()
                    && filesTable.getRowSelectionAllowed()) {
                if (!e.getValueIsAdjusting()) {
                    log.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
                    try {
                        // A wait cursor is shown while the details load and reset to null in
                        // finally, so the panel inherits its parent's cursor again even if loading
                        // throws.
                        SignPanel.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        fillFileInfos();
                    } finally {
                        SignPanel.this.setCursor(null);
                    }
                }
            }
        }
    };

    private JButton addDirectoryButton;
    private JButton addFileButton;
    private JTextField algorithmTypeLabel;
    private JPanel definedSignSettingsPanel;
    private JButton deleteFileButton;
    private JLabel errorLabel;
    private JTextArea errorTextArea;
    private JLabel fileDateLabel;
    private JTextField fileDateTextField;
    private JLabel fileNameLabel;
    private JTextField fileNameTextField;
    private JTextField fileSignatureDirectoryTextField;
    private JXTable filesTable;
    private JPanel jPanel17;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JXPanel jXPanel1;
    private JPanel panelError;
    private JPanel panelFileInfo;
    private JPanel panelSignatureButtons;
    private JLabel pathLabel;
    private JTextField pathTextField;
    private JButton removeAllButton;
    private JButton showFileButton;
    private JButton showSignatureButton;
    private JButton signButton;
    private JPanel signDetailsPanel;
    private JPanel signMainPanel;
    private JLabel signStatusLabel;
    private JTextField signStatusTextField;
    /**
     * Filled lazily by initPopupMenu and attached to the table's scroll pane.
     */
    private JPopupMenu signTablePopupMenu;
    private JTextField signatureFileTextField;
    private JTextField signatureFormatLabel;
    private JLabel signatureLabel;
    private SignatureTree signatureTree;
    private JPanel signerInfoPanel;
    private JLabel signerLabel;
    private JSplitPane splitPane;
    private JToggleButton toggleButtonFilterList;
    private JToggleButton toggleButtonFilterList1;
    private JToggleButton toggleButtonFilterList2;
    private JCheckBox useDefaultCertificateCheckBox;
    /**
     * Holds the bindings that copy button text into tooltips. Its bind() is called once at the end
     * of initComponents.
     */
    private BindingGroup bindingGroup;
}
