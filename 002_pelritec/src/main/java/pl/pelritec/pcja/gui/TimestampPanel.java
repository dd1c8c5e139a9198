/*
 * Swing panel that builds a list of files, obtains a timestamp token for each from the configured
 * time-stamping server, and writes each token next to its file or into one configured directory.
 * Files enter the TimestampTableModel through buttons, the popup menu or drag and drop, and
 * background workers append them one at a time. Stamping runs in one worker per run.
 * initializeCrypto sets up tst. For signed requests the worker also chooses a certificate and
 * private key. It then calls timestamp for each file, which writes the token, checks the file hash
 * and updates the entry and a StatsResult. The fields tst, certEntry, privateKey, crypto,
 * overrideAll and skipAll are shared between that worker and timestamp, so timestamp is only
 * meaningful inside a run. The table's selection listener refreshes the details panel, and an
 * Animator fades the panel in each time it is shown.
 */
package pl.pelritec.pcja.gui;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;

import java.awt.Color;
import java.awt.Component;
import java.awt.dnd.DropTargetDropEvent;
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
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.exceptions.OperationCancelled;
import pl.pelritec.pcja.gui.components.TimestampingStatsDialog;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.tst.UniTSTFactory;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.TimestampUtils;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.Overridable;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.filefilters.AcceptAllExceptExtensionFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.filefilters.TimestampFileFilter;
import pl.pelritec.swing.table.FileToProcess;
import pl.pelritec.swing.table.FileToTimestamp;
import pl.pelritec.swing.table.TimestampTableModel;
import pl.pelritec.swingx.renderer.FileLabelProvider;
import pl.pelritec.util.Comparators;
import pl.pelritec.util.SwingUtilities;

/**
 * Panel that owns the file table, its details and counters, and the stamping workflow; Saveable's
 * saveSettings only logs here, and TimingTarget lets the panel's own animator drive its alpha.
 */
@SuppressWarnings("serial")
public class TimestampPanel extends JXPanel implements Saveable, TimingTarget {

	private final static Logger log = LogManager.getLogger(TimestampPanel.class);

	/**
	 * Shared message bundle for dialogs and labels; initComponents declares a local variable with
	 * the same name loaded from the same base name, so inside that method the local one is used.
	 */
	private static final ResourceBundle bundle = 
			ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

	private static final long serialVersionUID = 7966838457570712802L;
	private final Dialogs dlgs;
	/**
	 * Read in the constructor before any component exists; if getInstance throws, the exception is
	 * only logged and the field keeps its default.
	 */
	private Configuration conf;
	/**
	 * Built with a 500 ms duration and this panel as its target, so each tick arrives in
	 * timingEvent as a fraction.
	 */
	private final Animator animator;
	/**
	 * Both flags are reset to false at the start of every stamping run and are set by the override
	 * dialog answers in timestamp, so a choice such as "override all" lasts only for the rest of
	 * that run.
	 */
	private boolean overrideAll;
	private boolean skipAll;
	/**
	 * Replaced by initializeCrypto at the start of every run; timestamp uses it for both the
	 * hash-based signed request and the stream-based plain request.
	 */
	private UniTST tst;
	/**
	 * Set only when the configuration asks for signed requests; certEntry is cleared before each
	 * certificate search, so a run never reuses a certificate chosen in an earlier run.
	 */
	private CertificateEntry certEntry = null;
	/**
	 * Private key matching certEntry, fetched once per signed run and used for every file in that
	 * run; the worker's done step passes it to PkiUtils.flushPinCache.
	 */
	private PrivateKey privateKey = null;
	/**
	 * Created per signed run and destroyed when the run ends or aborts; it supplies certificate
	 * lookup, certificate choice and private key access.
	 */
	private Crypto crypto;

	/**
	 * The order matters: initComponents must create filesTable and the text fields before
	 * initTable configures columns and loadSettings fills the settings panel; clearFileInfos then
	 * hides the empty details panel until a row is selected.
	 */
	public TimestampPanel() {
		dlgs = Dialogs.getInstance();
		try {
			conf = Configuration.getInstance();
		} catch (ConfigurationException ex) {
			log.error("Nie mozna wczytac ustawien aplikacji", ex);
		} 
		initComponents();
		initTable();
		loadSettings();
		animator = new Animator(500, this);
		clearFileInfos();
	}

	/**
	 * Builds the whole component tree: a toolbar row of five buttons, then a split pane with the
	 * file table on the left and, on the right, a scrolling column holding the settings, details
	 * and counter panels.
	 */
	private void initComponents() {
		bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

		timestampTablePopupMenu = new javax.swing.JPopupMenu();
		jXPanel1 = new org.jdesktop.swingx.JXPanel();
		addFileButton = new javax.swing.JButton();
		addDirectoryButton = new javax.swing.JButton();
		deleteFileButton = new javax.swing.JButton();
		removeAllButton = new javax.swing.JButton();
		stampButton = new javax.swing.JButton();
		jPanel3 = new javax.swing.JPanel();
		timestampMainPanel = new javax.swing.JPanel();
		splitPane = new javax.swing.JSplitPane();
		filesTableScrollPane = new javax.swing.JScrollPane();
		filesTable = new JXTable();
		// Accepts only regular files dropped on the table: each dropped File that is a file is
		// added through addFiles, which starts its own progress worker, while a directory makes
		// the drop get rejected.
		filesTable.setDropTarget(new AbstractFileDropTarget(filesTable) {

			@Override
			public void processFile(DropTargetDropEvent dtde, File f) {
				if (f.isFile()) {
					addFiles(f);
				} else {
					dtde.rejectDrop();
				}
			}
		});

		jScrollPane1 = new javax.swing.JScrollPane();
		jPanel1 = new javax.swing.JPanel();
		timestampDetailsPanel = new javax.swing.JPanel();
		panelFileInfo = new javax.swing.JPanel();
		fileNameLabel = new javax.swing.JLabel();
		pathLabel = new javax.swing.JLabel();
		timestampDateTextField = new javax.swing.JTextField();
		fileNameTextField = new javax.swing.JTextField();
		pathTextField = new javax.swing.JTextField();
		timestampLabel = new javax.swing.JLabel();
		timestampFileTextField = new javax.swing.JTextField();
		panelTimestampButtons = new javax.swing.JPanel();
		showFileButton = new javax.swing.JButton();
		showTimestampButton = new javax.swing.JButton();
		timestampDateLabel = new javax.swing.JLabel();
		panelError = new javax.swing.JPanel();
		errorLabel = new javax.swing.JLabel();
		// Starts hidden; fillFileInfos shows it only for an entry that was stamped and failed.
		errorLabel.setVisible(false);

		jScrollPane2 = new javax.swing.JScrollPane();
		errorTextArea = new javax.swing.JTextArea();
		timestampStatusLabel = new javax.swing.JLabel();
		timestampStatusTextField = new javax.swing.JTextField();
		informationPanel = new javax.swing.JPanel();
		totalFilesLabel = new javax.swing.JLabel();
		filesToTimestampLabel = new javax.swing.JLabel();
		successLabel = new javax.swing.JLabel();
		failedLabel = new javax.swing.JLabel();
		totalFilesCountLabel = new javax.swing.JTextField();
		filesToTimestampCountLabel = new javax.swing.JTextField();
		successCountLabel = new javax.swing.JTextField();
		failedCountLabel = new javax.swing.JTextField();
		definedTimestampSettingsPanel = new javax.swing.JPanel();
		timestampServerAddressLabel = new javax.swing.JLabel();
		outputDirectoryLabel = new javax.swing.JLabel();
		outputDirectoryTextField = new javax.swing.JTextField();
		timestampServerAddressTextField = new javax.swing.JTextField();
		signTimestampRequestLabel = new javax.swing.JLabel();
		signTimestampRequestTextField = new javax.swing.JTextField();

		// Same top gradient painter as the toolbar panel below, so the whole panel shares one
		// background style.
		this.setBackgroundPainter(Painters.getGradientPanelPainterTop());
		setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
		setMinimumSize(new java.awt.Dimension(780, 580));
		setName("TimestampPanel"); // NOI18N
		setPreferredSize(new java.awt.Dimension(780, 580));
		setRequestFocusEnabled(false);
		setLayout(new java.awt.GridBagLayout());

		jXPanel1.setBackgroundPainter(Painters.getGradientPanelPainterTop());
		jXPanel1.setBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0,
				javax.swing.UIManager.getDefaults().getColor("ToolBar.darkShadow")));
		jXPanel1.setLayout(new java.awt.GridBagLayout());

		addFileButton.setFont(addFileButton.getFont());
		// The mnemonic is the first character of the bundle entry, so an empty entry would make
		// charAt(0) throw while the panel is built.
		addFileButton
		.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.addFileButton.mnemonic")
				.charAt(0));
		java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
		addFileButton.setText(bundle.getString("TimestampPanel.addFileButton.text")); 
		addFileButton.setMaximumSize(new java.awt.Dimension(142, 40));
		addFileButton.setMinimumSize(new java.awt.Dimension(142, 40));
		addFileButton.setPreferredSize(new java.awt.Dimension(142, 40));
		// READ_WRITE auto binding copies the button text into its tooltip; like the other bindings
		// in bindingGroup, it takes effect only when bind() is called at the end of this method.
		org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addFileButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), addFileButton, org.jdesktop.beansbinding.BeanProperty
				.create("toolTipText"));
		bindingGroup.addBinding(binding);

		addFileButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addFileActionPerformed(evt);
			}
		});

		// One constraints object is reused by replacing it before each add, because GridBagLayout
		// copies the constraints when a component is added.
		java.awt.GridBagConstraints gridBagConstraints;
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// A gridheight of 0 equals GridBagConstraints.REMAINDER, making each toolbar button the
		// last cell in its column of the single toolbar row.
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.insets = new java.awt.Insets(12, 15, 12, 0);
		jXPanel1.add(addFileButton, gridBagConstraints);
		addFileButton.getAccessibleContext().setAccessibleName(
				bundle.getString("TimestampPanel.addFileButton.AccessibleContext.accessibleName"));
		addFileButton.getAccessibleContext().setAccessibleDescription(
				bundle.getString("TimestampPanel.addFileButton.AccessibleContext.accessibleDescription"));

		addDirectoryButton.setFont(addDirectoryButton.getFont());
		addDirectoryButton
		.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.addDirectoryButton.mnemonic")
				.charAt(0));
		addDirectoryButton.setText(bundle.getString("TimestampPanel.addDirectoryButton.text")); 
		addDirectoryButton.setMaximumSize(new java.awt.Dimension(142, 40));
		addDirectoryButton.setMinimumSize(new java.awt.Dimension(142, 40));
		addDirectoryButton.setPreferredSize(new java.awt.Dimension(142, 40));
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addDirectoryButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), addDirectoryButton, org.jdesktop.beansbinding.BeanProperty
				.create("toolTipText"));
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
		addDirectoryButton.getAccessibleContext().setAccessibleName(
				bundle.getString("TimestampPanel.addDirectoryButton.AccessibleContext.accessibleName"));
		addDirectoryButton.getAccessibleContext().setAccessibleDescription(
				bundle.getString("TimestampPanel.addDirectoryButton.AccessibleContext.accessibleDescription"));

		deleteFileButton.setFont(deleteFileButton.getFont());
		deleteFileButton
		.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.deleteFileButton.mnemonic")
				.charAt(0));
		deleteFileButton.setText(bundle.getString("TimestampPanel.deleteFileButton.text")); 
		deleteFileButton.setMaximumSize(new java.awt.Dimension(142, 40));
		deleteFileButton.setMinimumSize(new java.awt.Dimension(142, 40));
		deleteFileButton.setPreferredSize(new java.awt.Dimension(142, 40));
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, deleteFileButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), deleteFileButton, org.jdesktop.beansbinding.BeanProperty
				.create("toolTipText"));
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
		deleteFileButton.getAccessibleContext().setAccessibleName(
				bundle.getString("TimestampPanel.deleteFileButton.AccessibleContext.accessibleName"));
		deleteFileButton.getAccessibleContext().setAccessibleDescription(
				bundle.getString("TimestampPanel.deleteFileButton.AccessibleContext.accessibleDescription"));

		removeAllButton.setFont(removeAllButton.getFont());
		removeAllButton
		.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.removeAllButton.mnemonic")
				.charAt(0));
		removeAllButton.setText(bundle.getString("TimestampPanel.removeAllButton.text")); 
		removeAllButton.setMaximumSize(new java.awt.Dimension(142, 40));
		removeAllButton.setMinimumSize(new java.awt.Dimension(142, 40));
		removeAllButton.setPreferredSize(new java.awt.Dimension(150, 48));
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, removeAllButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), removeAllButton, org.jdesktop.beansbinding.BeanProperty
				.create("toolTipText"));
		bindingGroup.addBinding(binding);

		removeAllButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeAllButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(removeAllButton, gridBagConstraints);
		removeAllButton.getAccessibleContext().setAccessibleName(
				bundle.getString("TimestampPanel.removeAllButton.AccessibleContext.accessibleName"));
		removeAllButton.getAccessibleContext().setAccessibleDescription(
				bundle.getString("TimestampPanel.removeAllButton.AccessibleContext.accessibleDescription"));

		// The stamp button is placed at gridx 5, after the spacer at gridx 4, so it sits at the
		// right end of the toolbar while the four list buttons stay on the left.
		stampButton.setFont(stampButton.getFont());
		stampButton
		.setMnemonic(java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle").getString("TimestampPanel.stampButton.mnemonic")
				.charAt(0));
		stampButton.setText(bundle.getString("TimestampPanel.green_stampButton.text")); 
		stampButton.setMaximumSize(new java.awt.Dimension(142, 40));
		stampButton.setMinimumSize(new java.awt.Dimension(142, 40));
		stampButton.setName("green_stampButton"); // NOI18N
		stampButton.setPreferredSize(new java.awt.Dimension(142, 40));
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, stampButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), stampButton, org.jdesktop.beansbinding.BeanProperty
				.create("toolTipText"));
		bindingGroup.addBinding(binding);

		stampButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				stampFileButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		// gridwidth 0 is REMAINDER as well, so the stamp button closes the row and its right inset
		// of 15 mirrors the left inset of the first button.
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 15);
		jXPanel1.add(stampButton, gridBagConstraints);
		stampButton.getAccessibleContext().setAccessibleDescription(
				bundle.getString("TimestampPanel.green_stampButton.AccessibleContext.accessibleDescription"));

		// Fully transparent spacer; its weightx of 1.0 and BOTH fill take all spare toolbar width,
		// which pushes the stamp button to the far right.
		jPanel3.setBackground(new java.awt.Color(255, 255, 255, 0));

		org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 15,
				Short.MAX_VALUE));
		jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 40,
				Short.MAX_VALUE));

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
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		add(jXPanel1, gridBagConstraints);

		timestampMainPanel.setLayout(new java.awt.BorderLayout());

		// The resize weight of 0.9 gives nine tenths of any extra width to the file table and one
		// tenth to the details column on the right.
		splitPane.setBorder(null);
		splitPane.setDividerLocation(0.8);
		splitPane.setDividerSize(10);
		splitPane.setResizeWeight(0.9);
		splitPane.setContinuousLayout(true);

		// The popup menu is attached to the scroll pane, and the table inherits it, so a right
		// click over rows or over the empty area below them opens the same menu.
		filesTableScrollPane.setComponentPopupMenu(initPopupMenu());
		filesTableScrollPane.setPreferredSize(new java.awt.Dimension(200, 150));

		// Every later cast of filesTable.getModel() to TimestampTableModel depends on this model
		// being set here.
		filesTable.setModel(new pl.pelritec.swing.table.TimestampTableModel());
		filesTable.setColumnMargin(0);
		filesTable.setInheritsPopupMenu(true);
		filesTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
		filesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(0, 150));
		filesTable.setShowHorizontalLines(false);
		filesTable.setShowVerticalLines(false);
		// Right clicks go through filesTableMousePressed, which adjusts the selection before the
		// inherited popup acts on it.
		filesTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent evt) {
				filesTableMousePressed(evt);
			}
		});
		// Tab is handled on key press so focus leaves the table, while End, Home and Delete are
		// handled on key release.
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
		filesTableScrollPane.setViewportView(filesTable);
		filesTable.getAccessibleContext().setAccessibleName(
				bundle.getString("TimestampPanel.filesTable.AccessibleContext.accessibleName"));
		filesTable.getAccessibleContext().setAccessibleDescription(
				bundle.getString("TimestampPanel.filesTable.AccessibleContext.accessibleDescription"));

		// Table on the left of the split; the right side gets the scrolling details column.
		splitPane.setLeftComponent(filesTableScrollPane);

		jScrollPane1.setBorder(null);
		jScrollPane1.setMinimumSize(new java.awt.Dimension(350, 0));
		jScrollPane1.setPreferredSize(new java.awt.Dimension(350, 0));
		// Unit increment of 10 pixels so the wheel and arrows scroll the narrow details column at
		// a usable speed.
		jScrollPane1.getVerticalScrollBar().setUnitIncrement(10);
		jScrollPane1.getHorizontalScrollBar().setUnitIncrement(10);

		jPanel1.setMinimumSize(new java.awt.Dimension(350, 0));
		jPanel1.setPreferredSize(new java.awt.Dimension(350, 0));
		jPanel1.setLayout(new java.awt.GridBagLayout());

		timestampDetailsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle
				.getString("TimestampPanel.timestampDetailsPanel.border.title"))); 
		timestampDetailsPanel.setLayout(new java.awt.BorderLayout());

		// Details grid rows: 0 file name, 1 path, 2 token file, 3 timestamp date, 5 status, 6
		// error panel, 7 preview buttons; row 4 is unused.
		panelFileInfo.setLayout(new java.awt.GridBagLayout());

		fileNameLabel.setFont(fileNameLabel.getFont().deriveFont(fileNameLabel.getFont().getStyle() | java.awt.Font.BOLD));
		fileNameLabel.setLabelFor(fileNameTextField);
		fileNameLabel.setText(bundle.getString("TimestampPanel.fileNameLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		panelFileInfo.add(fileNameLabel, gridBagConstraints);

		pathLabel.setFont(pathLabel.getFont().deriveFont(pathLabel.getFont().getStyle() | java.awt.Font.BOLD));
		pathLabel.setLabelFor(pathTextField);
		pathLabel.setText(bundle.getString("TimestampPanel.pathLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		panelFileInfo.add(pathLabel, gridBagConstraints);

		timestampDateTextField.setEditable(false);
		timestampDateTextField.setFont(timestampDateTextField.getFont());
		timestampDateTextField.setText("2007-12-18 14:23:76"); // NOI18N
		timestampDateTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		timestampDateTextField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(timestampDateTextField, gridBagConstraints);

		// Cleared right after layout so the panel starts empty; fillFileInfos sets the real values
		// for the selected entry.
		timestampDateTextField.setText("");

		fileNameTextField.setEditable(false);
		fileNameTextField.setFont(fileNameTextField.getFont());
		fileNameTextField.setText("Umowa.doc"); // NOI18N
		fileNameTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		fileNameTextField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(fileNameTextField, gridBagConstraints);

		fileNameTextField.setText("");

		pathTextField.setEditable(false);
		pathTextField.setFont(pathTextField.getFont());
		pathTextField.setText("C:\\Dokumenty\\Umowa.doc"); // NOI18N
		pathTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		pathTextField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(pathTextField, gridBagConstraints);

		pathTextField.setText("");

		timestampLabel.setFont(timestampLabel.getFont().deriveFont(timestampLabel.getFont().getStyle() | java.awt.Font.BOLD));
		timestampLabel.setLabelFor(timestampFileTextField);
		timestampLabel.setText(bundle.getString("TimestampPanel.timestampLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		panelFileInfo.add(timestampLabel, gridBagConstraints);

		timestampFileTextField.setEditable(false);
		timestampFileTextField.setFont(timestampFileTextField.getFont());
		timestampFileTextField.setText("Umowa.doc.tsr"); // NOI18N
		timestampFileTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		timestampFileTextField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(timestampFileTextField, gridBagConstraints);

		timestampFileTextField.setText("");

		showFileButton.setFont(showFileButton.getFont());
		showFileButton.setText(bundle.getString("TimestampPanel.showFileButton.text")); 
		// Both preview buttons start disabled; fillFileInfos enables the file preview for any
		// selected entry and the token preview only for a successfully stamped one.
		showFileButton.setEnabled(false);
		showFileButton.setMaximumSize(new java.awt.Dimension(150, 23));
		showFileButton.setMinimumSize(new java.awt.Dimension(120, 23));
		showFileButton.setPreferredSize(new java.awt.Dimension(120, 23));
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showFileButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), showFileButton, org.jdesktop.beansbinding.BeanProperty
				.create("toolTipText"));
		bindingGroup.addBinding(binding);

		showFileButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				previewFileToTimestamp(evt);
			}
		});

		panelTimestampButtons.add(showFileButton);

		showTimestampButton.setFont(showTimestampButton.getFont());
		showTimestampButton.setText(bundle.getString("TimestampPanel.showTimestampButton.text")); 
		showTimestampButton.setEnabled(false);
		showTimestampButton.setMaximumSize(new java.awt.Dimension(150, 23));
		showTimestampButton.setMinimumSize(new java.awt.Dimension(120, 23));
		showTimestampButton.setPreferredSize(new java.awt.Dimension(120, 23));
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showTimestampButton,
				org.jdesktop.beansbinding.ELProperty.create("${text}"), showTimestampButton, org.jdesktop.beansbinding.BeanProperty
				.create("toolTipText"));
		bindingGroup.addBinding(binding);

		showTimestampButton.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showTimestampButtonActionPerformed(evt);
			}
		});

		panelTimestampButtons.add(showTimestampButton);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		panelFileInfo.add(panelTimestampButtons, gridBagConstraints);

		timestampDateLabel.setFont(timestampDateLabel.getFont().deriveFont(timestampDateLabel.getFont().getStyle() | java.awt.Font.BOLD));
		timestampDateLabel.setLabelFor(timestampDateTextField);
		timestampDateLabel.setText(bundle.getString("TimestampPanel.timestampDateLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		panelFileInfo.add(timestampDateLabel, gridBagConstraints);

		panelError.setLayout(new java.awt.GridBagLayout());

		errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle() | java.awt.Font.BOLD));
		errorLabel.setLabelFor(errorTextArea);
		errorLabel.setText(bundle.getString("TimestampPanel.errorLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		panelError.add(errorLabel, gridBagConstraints);

		jScrollPane2.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jScrollPane2.setOpaque(false);
		jScrollPane2.setPreferredSize(new java.awt.Dimension(160, 20));

		errorTextArea.setColumns(20);
		errorTextArea.setEditable(false);
		// A fresh JTextField's font is borrowed so the multi-line error text matches the
		// single-line fields around it.
		errorTextArea.setFont(new JTextField().getFont());
		// Word wrapping in a one-row area inside a scroll pane lets long error messages wrap and
		// scroll instead of widening the narrow details column.
		errorTextArea.setLineWrap(true);
		errorTextArea.setRows(1);
		errorTextArea.setText(bundle.getString("TimestampPanel.errorTextArea.text")); 
		errorTextArea.setWrapStyleWord(true);
		errorTextArea.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
		errorTextArea.setOpaque(false);
		jScrollPane2.setViewportView(errorTextArea);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		panelError.add(jScrollPane2, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		panelFileInfo.add(panelError, gridBagConstraints);

		timestampStatusLabel.setFont(timestampStatusLabel.getFont().deriveFont(timestampStatusLabel.getFont().getStyle() | java.awt.Font.BOLD));
		timestampStatusLabel.setLabelFor(timestampStatusTextField);
		timestampStatusLabel.setText(bundle.getString("TimestampPanel.timestampStatusLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		panelFileInfo.add(timestampStatusLabel, gridBagConstraints);

		timestampStatusTextField.setEditable(false);
		timestampStatusTextField.setFont(timestampStatusTextField.getFont());
		timestampStatusTextField.setText("Status");
		timestampStatusTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		timestampStatusTextField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelFileInfo.add(timestampStatusTextField, gridBagConstraints);

		timestampStatusTextField.setText("");

		// panelFileInfo fills the titled details border; clearFileInfos hides this inner panel, so
		// the border stays visible even with nothing selected.
		timestampDetailsPanel.add(panelFileInfo, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		// Right column order: settings at row 0, details at row 1 taking all spare height through
		// weighty 1.0, counters at row 2.
		jPanel1.add(timestampDetailsPanel, gridBagConstraints);

		informationPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle
				.getString("TimestampPanel.informationPanel.border.title"))); 
		informationPanel.setLayout(new java.awt.GridBagLayout());

		totalFilesLabel.setFont(totalFilesLabel.getFont().deriveFont(totalFilesLabel.getFont().getStyle() | java.awt.Font.BOLD));
		totalFilesLabel.setLabelFor(totalFilesCountLabel);
		totalFilesLabel.setText(bundle.getString("TimestampPanel.totalFilesLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		informationPanel.add(totalFilesLabel, gridBagConstraints);

		filesToTimestampLabel.setFont(filesToTimestampLabel.getFont().deriveFont(
				filesToTimestampLabel.getFont().getStyle() | java.awt.Font.BOLD));
		filesToTimestampLabel.setLabelFor(filesToTimestampCountLabel);
		filesToTimestampLabel.setText(bundle.getString("TimestampPanel.filesToTimestampLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		informationPanel.add(filesToTimestampLabel, gridBagConstraints);

		successLabel.setFont(successLabel.getFont().deriveFont(successLabel.getFont().getStyle() | java.awt.Font.BOLD));
		successLabel.setLabelFor(successCountLabel);
		successLabel.setText(bundle.getString("TimestampPanel.successLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		informationPanel.add(successLabel, gridBagConstraints);

		failedLabel.setFont(failedLabel.getFont().deriveFont(failedLabel.getFont().getStyle() | java.awt.Font.BOLD));
		failedLabel.setLabelFor(failedCountLabel);
		failedLabel.setText(bundle.getString("TimestampPanel.failedLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
		informationPanel.add(failedLabel, gridBagConstraints);

		// The counters are read-only text fields without borders rather than labels;
		// fillFilesStatusInfo overwrites them after every list change and every run.
		totalFilesCountLabel.setEditable(false);
		totalFilesCountLabel.setFont(totalFilesCountLabel.getFont());
		totalFilesCountLabel.setText("0"); // NOI18N
		totalFilesCountLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		totalFilesCountLabel.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		// No gridx or gridy is set, so RELATIVE placement puts the total counter next to its label
		// in the first row.
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		informationPanel.add(totalFilesCountLabel, gridBagConstraints);

		filesToTimestampCountLabel.setEditable(false);
		filesToTimestampCountLabel.setFont(filesToTimestampCountLabel.getFont());
		filesToTimestampCountLabel.setText("0");
		filesToTimestampCountLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		filesToTimestampCountLabel.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		informationPanel.add(filesToTimestampCountLabel, gridBagConstraints);

		successCountLabel.setEditable(false);
		successCountLabel.setFont(successCountLabel.getFont());
		successCountLabel.setText("0"); // NOI18N
		successCountLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		successCountLabel.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		informationPanel.add(successCountLabel, gridBagConstraints);

		failedCountLabel.setEditable(false);
		failedCountLabel.setFont(failedCountLabel.getFont());
		failedCountLabel.setText("0"); // NOI18N
		failedCountLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		failedCountLabel.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 10);
		informationPanel.add(failedCountLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		jPanel1.add(informationPanel, gridBagConstraints);

		definedTimestampSettingsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle
				.getString("TimestampPanel.definedTimestampSettingsPanel.border.title"))); 
		definedTimestampSettingsPanel.setLayout(new java.awt.GridBagLayout());

		timestampServerAddressLabel.setFont(timestampServerAddressLabel.getFont().deriveFont(
				timestampServerAddressLabel.getFont().getStyle() | java.awt.Font.BOLD));
		timestampServerAddressLabel.setLabelFor(timestampServerAddressTextField);
		timestampServerAddressLabel.setText(bundle.getString("TimestampPanel.timestampServerAddressLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		definedTimestampSettingsPanel.add(timestampServerAddressLabel, gridBagConstraints);

		outputDirectoryLabel.setFont(outputDirectoryLabel.getFont().deriveFont(outputDirectoryLabel.getFont().getStyle() | java.awt.Font.BOLD));
		outputDirectoryLabel.setLabelFor(outputDirectoryTextField);
		outputDirectoryLabel.setText(bundle.getString("TimestampPanel.outputDirectoryLabel.text")); 
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		definedTimestampSettingsPanel.add(outputDirectoryLabel, gridBagConstraints);

		// The settings fields are read-only; their real values come from loadSettings, which runs
		// at construction and every time the panel is shown.
		outputDirectoryTextField.setEditable(false);
		outputDirectoryTextField.setFont(outputDirectoryTextField.getFont());
		outputDirectoryTextField.setText(bundle.getString("TimestampPanel.outputDirectoryTextField.text")); 
		outputDirectoryTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		outputDirectoryTextField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		definedTimestampSettingsPanel.add(outputDirectoryTextField, gridBagConstraints);

		timestampServerAddressTextField.setEditable(false);
		timestampServerAddressTextField.setFont(timestampServerAddressTextField.getFont());
		timestampServerAddressTextField.setText(bundle.getString("TimestampPanel.timestampServerAddressTextField.text")); 
		timestampServerAddressTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		timestampServerAddressTextField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		definedTimestampSettingsPanel.add(timestampServerAddressTextField, gridBagConstraints);

		signTimestampRequestLabel.setFont(signTimestampRequestLabel.getFont().deriveFont(signTimestampRequestLabel.getFont().getStyle() | java.awt.Font.BOLD));
		signTimestampRequestLabel.setLabelFor(signTimestampRequestTextField);
		signTimestampRequestLabel.setText(bundle.getString("TimestampPanel.signTimestampRequestLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 5);
		definedTimestampSettingsPanel.add(signTimestampRequestLabel, gridBagConstraints);

		signTimestampRequestTextField.setEditable(false);
		signTimestampRequestTextField.setFont(signTimestampRequestTextField.getFont());
		signTimestampRequestTextField.setText(bundle.getString("TimestampPanel.signTimestampRequestTextField.text"));
		signTimestampRequestTextField.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		signTimestampRequestTextField.setOpaque(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		definedTimestampSettingsPanel.add(signTimestampRequestTextField, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		jPanel1.add(definedTimestampSettingsPanel, gridBagConstraints);

		jScrollPane1.setViewportView(jPanel1);

		splitPane.setRightComponent(jScrollPane1);

		timestampMainPanel.add(splitPane, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(10, 15, 15, 15);
		add(timestampMainPanel, gridBagConstraints);

		// Activates all text-to-tooltip bindings registered above; bindings added to the group
		// after this call would not be bound.
		bindingGroup.bind();
	}

	/**
	 * Lets the user pick files and queues them through addFiles; fillFileInfos runs even when the
	 * dialog is cancelled, so the details panel always reflects the current selection afterwards.
	 */
	private void addFileActionPerformed(java.awt.event.ActionEvent evt) {
		SmartSign.runTask(new Task() {

			public void run() {
				File[] file = dlgs.showSelectFilesToTimestampDialog();
				if (file != null) {
					addFiles(file);
					requestFocusOnFilesTable();
				}
				fillFileInfos();
			}
		});
	}

	/**
	 * The dialog result carries the directory, the subdirectory flag and the chosen filter;
	 * nothing is added or refreshed when it returns null.
	 */
	private void addFolderActionPerformed(java.awt.event.ActionEvent evt) {
		SmartSign.runTask(new Task() {

			public void run() {
				SelectDirectoryResult res = dlgs.showSelectDirectoryToTimestampDialog(false, true, true, true);
				if (res != null) {
					File dir = res.getDirectory();
					addDirectory(dir, res.isSearchSubdirectories(), res.getFileFilter());
					fillFileInfos();
					requestFocusOnFilesTable();
				}
			}
		});
	}

	/**
	 * Removes the selected rows and keeps the selection at the same visual position. Example: with
	 * 5 rows and view rows 3 and 4 selected, 3 rows remain, so the remembered row 3 is clamped to
	 * 2 and the new last row is selected.
	 */
	private void removeFilesActionPerformed(java.awt.event.ActionEvent evt) {
		SmartSign.runTask(new Task() {

			public void run() {
				if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0) {
					int viewSelectedRow = filesTable.getSelectedRows()[0];
					TimestampTableModel tm = (TimestampTableModel) filesTable.getModel();
					// Selected view indices are converted to model indices first, because a sorted
					// table shows rows in a different order than the model holds them.
					int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable,
							filesTable.getSelectedRows());
					log.info("Usuwanie wybranych plik\u00f3w: " + selectedRows.length);
					tm.removeRows(selectedRows);
					// updateUI after removeRows makes the table repaint and refetch its rows from
					// the model.
					filesTable.updateUI();
					fillFileInfos();
					if (filesTable.getRowCount() > 0) {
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

	/**
	 * Clears the whole list; with an empty table nothing happens, not even a refresh.
	 */
	private void removeAllButtonActionPerformed(java.awt.event.ActionEvent evt) {
		SmartSign.runTask(new Task() {

			public void run() {
				log.info("Usuwanie wszystkich plik\u00f3w z listy");
				if (filesTable.getRowCount() > 0) {
					TimestampTableModel tm = (TimestampTableModel) filesTable.getModel();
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
	 * Stamps every file that TableUtils.getFilesToProcess returns for the table; the empty-list
	 * check lives in timestampFiles.
	 */
	private void stampFileButtonActionPerformed(java.awt.event.ActionEvent evt) {
		SmartSign.runTask(new Task() {

			public void run() {
				timestampFiles(TableUtils.getFilesToProcess(filesTable));
			}
		});
	}

	/**
	 * Stamps only the selected rows, converted to model indices so a sorted view still picks the
	 * right files.
	 */
	private void stampSelectedActionPerformed(java.awt.event.ActionEvent evt) {
		SmartSign.runTask(new Task() {

			public void run() {
				int[] selectedRows = TableUtils.convertRowIndexToModel(filesTable,
						filesTable.getSelectedRows());
				TimestampTableModel tm = (TimestampTableModel) filesTable.getModel();
				log.debug("Zaznaczone wiersze: " + selectedRows.length);
				List<File> files = tm.getFiles(selectedRows);
				timestampFiles(files);
			}
		});
	}

	/**
	 * Opens the selected source file in the system viewer after the user confirms; the warning
	 * dialog appears when the read-only flag could not be set, yet the file is still opened.
	 */
	private void previewFileToTimestamp(java.awt.event.ActionEvent evt) {
		int opt = JOptionPane.showConfirmDialog(this,
				bundle.getString("TimestampPanel.previewFileToTimestamp.previewInfo"),
				bundle.getString("TimestampPanel.previewFileToTimestamp.information"), JOptionPane.OK_CANCEL_OPTION);
		if (opt == JOptionPane.OK_OPTION) {
			File file = getSelectedFileToTimestamp();
			if (file != null) {
				log.info("Otwieranie pliku do oznaczenia czasem: " + file.getName());
				boolean canWrite = file.canWrite();
				// the file is opened read-only for the preview and its write flag restored afterwards
				boolean changed = file.setWritable(false);
				try {
					if (changed == false) {
						JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(),
								bundle.getString("TimestampPanel.previewFileToTimestamp.previewWarn"),
								bundle.getString("Ostrze\u017cenie"), JOptionPane.WARNING_MESSAGE);
					}
					SystemUtils.showFile(file, true);
				} catch (Throwable ex) {
					log.error("B\u0142\u0105d podczas otwierania pliku do oznaczenia czasem", ex);
					dlgs.showErrorDialog(ex);
				} finally {
					// The original write permission is restored only when this method changed it,
					// so a file that was already read-only stays read-only.
					if (changed) {
						file.setWritable(canWrite);
					}
				}
			} else {
				log.warn("Nie zaznaczono pliku do oznaczenia czase");
			}
		}
	}

	/**
	 * Opens the token preview for the selected entry; an entry without a token file returns
	 * quietly, and a preview failure is logged and shown.
	 */
	private void showTimestampButtonActionPerformed(java.awt.event.ActionEvent evt) {
		SmartSign.runTask(new Task() {

			public void run() {
				FileToTimestamp file = getSelectedFileToTimestamp();
				if (file != null) {
					File timestampFile = file.getTimestampFile();
					if (timestampFile == null) {
						return;
					}
					log.info("Pokazywanie znacznika czasu z pliku: " + timestampFile.getPath());
					try {
						dlgs.showPreviewTimestampDialog(timestampFile);
					} catch (Exception ex) {
						log.error("B\u0142ad podczas otwierania pliku znacznika czasu", ex);
						dlgs.showErrorDialog(ex);
					}
				}
			}
		});
	}

	/**
	 * Tab would normally move between table cells; transferring focus and consuming the event lets
	 * Tab leave the table instead.
	 */
	private void filesTableKeyPressed(java.awt.event.KeyEvent evt) {
		switch (evt.getKeyCode()) {
		case KeyEvent.VK_TAB:
			SwingUtilities.transferFocusAndConsume(evt);
			break;
		}
	}

	/**
	 * End and Home jump to the last or first row; with Shift, toggle and extend both true apply
	 * the anchor's selection state to every row up to the target. Delete clicks the delete button,
	 * so it follows the same path as removing with the mouse.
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
		}
	}

	/**
	 * Right button only: Ctrl toggles the clicked row, Shift extends to it, and a plain right
	 * click selects just that row unless it is already selected, so the popup can act on an
	 * existing multi-row selection.
	 */
	private void filesTableMousePressed(MouseEvent evt) {
		if (evt.getButton() == MouseEvent.BUTTON3) {
			int rowIndex = filesTable.rowAtPoint(evt.getPoint());
			if (evt.isControlDown()) {
				filesTable.changeSelection(rowIndex, 0, true, false);
			} else {
				if (evt.isShiftDown()) {
					filesTable.changeSelection(rowIndex, 0, true, true);
				} else {
					if (filesTable.isRowSelected(rowIndex) == false) {
						filesTable.changeSelection(rowIndex, 0, false, false);
					}
				}
			}
		}
	}

	/**
	 * Runs one stamping pass over files: it rejects an empty list and prepares the output
	 * directory on the calling thread, then does all server and key work in a SwingWorker while a
	 * progress dialog is shown.
	 */
	private void timestampFiles(final List<File> files) {
		if (files.size() == 0) {
			dlgs.showErrorDialog(bundle.getString("TimestampPanel.timestampFiles.noFileToTimestamp"));
			return;
		}
		// With a configured output location, a regular file under that name aborts the run, and a
		// missing directory is created with its parents; a creation failure aborts the run before
		// any worker starts.
		if (conf.getSaveTimestampToSpecifiedLocation()) {
			String str = conf.getSaveTimestampLocation();
			File dir = new File(str);
			if (dir.exists() && dir.isFile()) {
				log.error(bundle.getString("TimestampPanel.timestampFiles.sameOutputDirectoryNameAsExistingFile"));
				dlgs.showErrorDialog(
						bundle.getString("TimestampPanel.timestampFiles.sameOutputDirectoryNameAsExistingFile"));
				return;
			}
			if (false == dir.exists()) {
				try {
					FileUtils.forceMkdir(dir);
				} catch (IOException ex) {
					log.error(bundle.getString("TimestampPanel.timestampFiles.cannotCreateOutputDirectory")+" "+dir.getPath(), ex);
					dlgs.showErrorDialog(bundle.getString("TimestampPanel.timestampFiles.cannotCreateOutputDirectory")+" "+dir.getPath(), ex);
					return;
				}
			}
		}
		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(
				Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("TimestampPanel.timestampFiles.timestamping...")); 
		// Reset per run, so override and skip choices made in an earlier run never carry over.
		overrideAll = false;
		skipAll = false;
		SwingWorker<StatsResult, Object> worker = new SwingWorker<StatsResult, Object>() {
			// sr collects the counters for this run; timestampingStarted turns true only once all
			// setup has succeeded, and done uses it to tell an aborted setup from a finished run.
			StatsResult sr = new StatsResult();
			boolean inTimestamping = false;
			boolean timestampingStarted = false;

			protected StatsResult doInBackground() throws Exception {
				// Busy-waits until startProgress has shown the dialog, because execute is called
				// before startProgress and the messages set below need a visible dialog.
				while (!progress.isVisible()) {
					Thread.yield();
				}
				progress.setStaticMessage(bundle
						.getString("TimestampPanel.timestampFiles.preparing")); 
				try {
					// Any failure here ends the worker with null before a certificate or key is
					// requested, so done only stops the progress dialog.
					initializeCrypto();
				} catch (Exception e) {
					log.error("B\u0142ad podczas inicjowania ustawie\u0144 bibliotek kryptograficznych", e);
					progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
					dlgs.showErrorDialog(e);
					return null;
				}
				// Signed requests need a certificate and its private key; plain requests skip this
				// whole block and use no key material.
				if (conf.getSignTimestampRequest()) {
					progress.setStaticMessage(bundle
							.getString("TimestampPanel.timestampFiles.searchingCertificates")); 
					try {
						crypto = new Crypto(conf.isPkcs11Enabled(), conf.isMsCryptoApiEnabled());
						//
						// Sprawdzamy czy w ustawieniach podano domyślny certyfikat do podpisywania znaczników czasu,
						// jeśli tak - szukamy go
						//
						X509Certificate cert = null;
						certEntry = null;
						// A configured default certificate is used only if it is valid right now
						// and crypto finds a matching entry; each failure shows a warning and
						// leaves certEntry null, so the interactive choice below takes over.
						if( (cert = conf.getDefaultTimestampCertificate()) != null) {
							boolean isCertValid = false;
							try {
								// checkValidity tests against the current time; expired and
								// not-yet-valid certificates both leave isCertValid false.
								cert.checkValidity();
								isCertValid = true;
							} catch (CertificateExpiredException | CertificateNotYetValidException e) {}
							if(isCertValid) {
								certEntry = crypto.getCertificateEntryForCertificate(cert);
								if(null == certEntry) {
									JOptionPane.showMessageDialog(dlgs.getGlobalParent(),
											bundle.getString("TimestampPanel.signTimestampRequest.useDefaultCertificate.certificateNotFound.message"),
											bundle.getString("TimestampPanel.signTimestampRequest.useDefaultCertificate.certificateNotFound.title"),
											JOptionPane.WARNING_MESSAGE);
								}
							} else {
								JOptionPane.showMessageDialog(dlgs.getGlobalParent(),
										bundle.getString("TimestampPanel.signTimestampRequest.useDefaultCertificate.certificateNotValid.message"),
										bundle.getString("TimestampPanel.signTimestampRequest.useDefaultCertificate.certificateNotValid.title"),
										JOptionPane.WARNING_MESSAGE);
							}
						}
						//Jeśli nie znaleziono certyfikatu domyślnego - wybieramy przez okno dialogowe
						if(null == certEntry) {
							certEntry = crypto.getClideCertificate();
						}
						// Qualified certificates are refused; the CertificateException thrown here
						// is caught by the Throwable branch below, which shows it and ends the
						// run.
						if (CertificateUsage.isQualified(certEntry.getCertificate()))
						{
							throw new CertificateException(bundle
									.getString("TimestampPanel.timestampFiles.qualifiedCertificatesNotAllowed")); 
						}
					} catch (OperationCancelled ex) {
						log.debug("Operacja anulowana", ex); 
						progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
						dlgs.showOperationCanceledDialog();
						crypto.destroy();
						return null;
					} catch (Throwable t) {
						log.error("B\u0142ad podczas wybierania certyfikatu", t); 
						progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
						dlgs.showErrorDialog(t);
						if (crypto != null) {
							crypto.destroy();
						}
						return null;
					}

					progress.setStaticMessage(bundle
							.getString("TimestampPanel.timestampFiles.searchingKeys")); 

					try {
						// Each failure branch ends the run with null after destroying crypto; a
						// wrong PIN, an unrecoverable key and any other error get different
						// messages, and the unrecoverable-key message depends on whether the entry
						// has token info.
						privateKey = crypto.getPrivateKey(certEntry);
					} catch (OperationCancelled ex) {
						log.debug("Operacja anulowana", ex); 
						progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
						dlgs.showOperationCanceledDialog();
						crypto.destroy();
						return null;
					} catch (IAIKPkcs11AuthenticationException ex) {
						log.error(
								"Wprowadzono nieprawid\u0142owy kod PIN podczas pr\u00f3by pobrania klucza prywatnego powi\u0105zanego z certyfikatem "
										+ CertificateInfoUtil.getSubjectAndSerialNumberString(certEntry
												.getCertificate()), ex); 
						progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
						dlgs.showErrorDialog(ex);
						crypto.destroy();
						return null;
					} catch (UnrecoverableKeyException ex) {
						log.error(
								"Wyst\u0105pi\u0142 b\u0142\u0105d podczas pobierania klucza prywatnego powi\u0105zanego z certyfikatem "
										+ CertificateInfoUtil.getSubjectAndSerialNumberString(certEntry
												.getCertificate()), ex); 
						progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
						String message = bundle
								.getString("SignPanel.signFiles.errorWhileGettingPrivateKeyForSelectedCertificate");
						if (certEntry.getTokenInfo() != null) {
							dlgs.showErrorDialog(message, ex);
						} else {
							message += "\n"
									+ bundle.getString("SignPanel.signFiles.checkIsCardInReader"); 
							dlgs.showErrorDialog(message);
						}
						crypto.destroy();
						return null;
					} catch (Throwable t) {
						log.error("B\u0142ad podczas pobierania klucza prywatnego", t); 
						progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
						dlgs.showErrorDialog(bundle
								.getString("TimestampPanel.timestampFiles.errorWhileGettingPrivateKey"), t); 
						crypto.destroy();
						return null;
					}
				}
				progress.setStaticMessage(bundle.getString("TimestampPanel.timestampFiles.makingTimestamp")); 
				progress.setWorker(this);
				// The progress range runs from 0 to the number of files, and progress gets this
				// worker so its cancel request reaches isCancelRequested.
				progress.prepare(0, files.size(), false, true);
				// Set only after every setup step passed; done then shows statistics instead of
				// just closing the dialog.
				timestampingStarted = true;
				try {
					// Every element must be a FileToTimestamp, because each one is cast below;
					// cancellation is checked only between files, never inside one.
					for (File file : files) {
						if (isCancelRequested()) {
							log.debug("Operacja anulowana"); 
							break;
						}
						final FileToTimestamp fileToTimestamp = (FileToTimestamp) file;
						progress.nextStep(fileToTimestamp.getPath());
						try {
							inTimestamping = true;
							// The processing flag drives the orange row highlighter; finally
							// clears it and repaints even when timestamp throws.
							fileToTimestamp.setProcessing(true);
							// Any exception from timestamp leaves the loop, so one failed or
							// cancelled file ends the run and later files are never attempted or
							// counted in sr.
							timestamp(fileToTimestamp, sr);
						} finally {
							inTimestamping = false;
							fileToTimestamp.setProcessing(false);
							filesTable.updateUI();
						}
					}
				} catch (OperationCancelled ex) {
					log.debug("Operacja anulowana", ex); 
					progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
					dlgs.showOperationCanceledDialog();
				} catch (Throwable t) {
					log.error("B\u0142ad podczas generowania pliku znacznika czasu", t); 
					progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
					dlgs.showErrorDialog(t);
				} finally {
					if (crypto != null) {
						crypto.destroy();
					}
				}
				// Failed files are derived, not counted. Example: 10 files, 5 stamped, one skipped
				// once and the run cancelled at the 7th: total 7, success 5, skipped 2, failed
				// 7-5-2 = 0.
				sr.setFailed(sr.getTotal() - sr.getSuccess() - sr.getSkipped());
				if (log.isDebugEnabled()) {
					log.debug("Oznaczono pliki:"); 
					TimestampTableModel model = (TimestampTableModel) filesTable.getModel();
					// This local list shadows the files parameter inside the debug block and lists
					// every table entry that has a token file, not just this run's files.
					List<File> files = model.getAllFiles();
					for (File f : files) {
						FileToTimestamp fileToTimestamp = (FileToTimestamp) f;
						if (fileToTimestamp.getTimestampFile() != null) {
							log.debug("Nazwa: " + fileToTimestamp.getPath() + ", plik znacznika: "
									+ fileToTimestamp.getTimestampFile().getPath() + ", status: "
									+ fileToTimestamp.getStatus()); 
						}
					}
				}
				progress.finalStep(bundle.getString("Ko\u0144czenie operacji")); 
				fillFileInfos();
				return sr;
			}

			@Override
			protected void done() {
				try {
					if (false == timestampingStarted) {
						progress.stopProgress();
						return;
					}
					PkiUtils.flushPinCache(privateKey);
					fillFileInfos();
					fillFilesStatusInfo();
					filesTable.updateUI();
					TimestampingStatsDialog dlg = new TimestampingStatsDialog(dlgs.getGlobalParent(), true);
					JFCUtils.centerOnParent(dlgs.getGlobalParent(), dlg);
					progress.stopProgress();
					// Files never reached are reported together with the skipped ones. Continuing
					// the example above: 10 files give 10 total, 5 success, 0 failed and 2 + (10 -
					// 7) = 5 skipped.
					dlg.show(files.size(), sr.getSuccess(), sr.getFailed(), sr.getSkipped() + 
							(files.size() - sr.getTotal()));
				} catch (Exception e) {
					TimestampPanel.log.error(
							"B\u0142ad podczas ko\u0144czenia procesu generowania znacznik\u00f3w czasu", e);
				}
			}
		};
		worker.execute();
		progress.startProgress(bundle.getString("TimestampPanel.timestampFiles.makingTimestamp")); 

	}

	/**
	 * Stamps one file and records the outcome on its entry and in sr; it throws to end the whole
	 * run on failure or cancellation, after storing the error message on the entry.
	 */
	private void timestamp(FileToTimestamp fileToTimestamp, StatsResult sr) throws Throwable {
		FileInputStream isFileToTimestamp = null;
		FileOutputStream osFileTimestamp = null;
		File timestampFile = null;
		// Counted before any checks, so every file that reaches this method enters the total
		// whether it succeeds, is skipped or fails.
		sr.incTotal();
		try {
			fileToTimestamp.setTimestampFile(null);
			// The entry starts each attempt as stamped but not ok, so a failure leaves it in the
			// failed state (pink row, failed counter) without further updates; skip paths set
			// stamped back to false.
			fileToTimestamp.setStamped(true);
			fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.notTimestamped")); 
			fileToTimestamp.setOk(false);
			// The token name always uses the first extension in
			// TimestampUtils.TIMESTAMP_FILE_EXTS.
			timestampFile = new File(generateTimestampFileName(fileToTimestamp, TimestampUtils.TIMESTAMP_FILE_EXTS[0]));
			// With skip-all chosen earlier in this run, an existing token file is skipped without
			// asking.
			if (timestampFile.exists() && skipAll) {
				fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.fileSkipped")); 
				fileToTimestamp.setStamped(false);
				sr.incSkipped();
				return;
			}
			// Asks only when the token exists and override-all has not been chosen; the offer of
			// "all" answers depends on the table holding more than one row.
			if (timestampFile.exists() && (overrideAll == false)) {
				log.info("Plik znacznika: " + timestampFile.getAbsolutePath() + " istnieje"); 
				Overridable.Action action = dlgs.showOverrideTimeStampDialog(timestampFile,
						filesTable.getRowCount() > 1, true);
				if (action.equals(Overridable.Action.OVERRIDE_ALL)) {
					overrideAll = true;
				} else {
					// OVERRIDE_ONCE has an empty branch on purpose: it falls through to writing
					// the token over the existing file.
					if (action.equals(Overridable.Action.OVERRIDE_ONCE)) {
					} else {
						if (action.equals(Overridable.Action.SKIP_ONCE)) {
							fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.fileSkipped")); 
							fileToTimestamp.setStamped(false);
							sr.incSkipped();
							return;
						} else {
							if (action.equals(Overridable.Action.SKIP_ALL)) {
								skipAll = true;
								sr.incSkipped();
								fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.fileSkipped")); 
								fileToTimestamp.setStamped(false);
								return;
							} else {
								sr.incSkipped();
								throw new OperationCancelled();
							}
						}
					}
				}
			}
			isFileToTimestamp = new FileInputStream(fileToTimestamp);
			// Checks the file's current SHA-1 against the hash stored on the entry before the token
			// file is opened and any request is made. The same check runs again after the token is
			// written, so a file whose content changed after its hash was taken fails here, before
			// an existing token is touched.
			verifyTimestampFileHash(fileToTimestamp);
			// The returned pair can name a different file than the one requested, because
			// createFileOutputStream may ask for a new location; timestampFile is updated so later
			// steps use the file actually opened.
			AbstractMap.SimpleEntry<File, FileOutputStream> entry = 
					createFileOutputStream(timestampFile);
			osFileTimestamp = entry.getValue();
			timestampFile = entry.getKey();
			log.debug("Oznaczanie pliku: " + fileToTimestamp.getPath()); 
			byte[] stamp = null;
			// Signed requests send only the entry's stored SHA-256 hash together with the
			// certificate and key; plain requests let tst read the file content through the open
			// input stream.
			if (conf.getSignTimestampRequest()) {
				stamp = tst.getTimeStampTokenFromHashAuth(fileToTimestamp.getSha256Hash(), 
						certEntry.getCertificate(), privateKey);
			} else {
				stamp = tst.getTimeStamp(isFileToTimestamp);
			}
			IOUtils.copy(new ByteArrayInputStream(stamp), osFileTimestamp);
			// The token file is set on the entry before the second hash check, so the entry names
			// its token even if that check then fails.
			fileToTimestamp.setTimestampFile(timestampFile);
			// Re-hashes the source after the token is written, so content that changed during the
			// request fails the file and the new token is deleted in the catch block.
			verifyTimestampFileHash(fileToTimestamp);
			fileToTimestamp.setStatus(bundle.getString("TimestampPanel.timestamp.timestamped")); 
			fileToTimestamp.setOk(true);
			sr.incSuccess();
		} catch (Throwable e) {
			// The output is closed before the delete, so an open handle does not block removing
			// the token file. Only a token file this run opened is deleted; an existing token is
			// kept when the run stops before that (cancel, failed hash check).
			IOUtils.closeQuietly(osFileTimestamp);
			try {
				if ((osFileTimestamp != null) && timestampFile.exists() && timestampFile.isFile()) {
					FileUtils.forceDelete(timestampFile);
				}
			} catch (IOException ex) {
				log.error("Nie uda\u0142o si\u0119 usun\u0105\u0107 b\u0142\u0119dnego pliku znacznika czasu", ex); //$NON-NLS-1$
			}
			fileToTimestamp.setErrorMessage(FaultUtils.getFaultString(e));
			throw e;
		} finally {
			IOUtils.closeQuietly(isFileToTimestamp);
			IOUtils.closeQuietly(osFileTimestamp);
		}
	}

	/**
	 * Builds the token path by appending the extension, with leading dots stripped. Example: ext
	 * ".ext" becomes "ext", so /home/u/a.pdf gives /home/u/a.pdf.ext, or /out/a.pdf.ext when the
	 * configured location is /out.
	 */
	private String generateTimestampFileName(FileToTimestamp file, String ext) {
		String path = null;
		ext = StringUtils.stripStart(ext, ".");
		if (conf.getSaveTimestampToSpecifiedLocation()) {
			String parent = conf.getSaveTimestampLocation();
			// Only the bare file name is kept here, so same-named files from different directories
			// map to one token path in the output directory and trigger the override dialog.
			path = FilenameUtils.concat(parent, file.getName() + "." + ext);
		} else {
			path = file.getPath() + "." + ext;
		}
		return path;
	}

	/**
	 * Compares a fresh SHA-256 of the file content with the hash stored on the entry (FileToTimestamp
	 * computes it with SHA-256). Any difference
	 * throws, which fails the current file.
	 */
	private void verifyTimestampFileHash(FileToTimestamp fileToTimestamp) throws Exception {
		log.info("Weryfikowanie poprawno\u015bci skr\u00f3tu w pliku: " + fileToTimestamp.getAbsolutePath()); 
		byte[] hash;
		// The whole file is read on each call, and timestamp calls this twice per file, so the
		// cost grows with file size.
		try (FileInputStream fis = new FileInputStream(fileToTimestamp)) {
			hash = Digest.digest(fis, "SHA256");
		}
		if (log.isDebugEnabled()) {
			log.debug("Skr\u00f3t SHA1 z oznaczanego czasem pliku: " + HexUtil.bytesToHex(fileToTimestamp.getSha256Hash())); 
			log.debug("Skr\u00f3t SHA1 z aktualnej zawarto\u015bci pliku: " + HexUtil.bytesToHex(hash)); 
		}
		// Arrays.equals also returns false when the stored hash is null, so an entry without a
		// stored hash always fails this check.
		if (false == Arrays.equals(hash, fileToTimestamp.getSha256Hash())) {
			throw new Exception(bundle.getString("TimestampPanel.verifyTimestampFileHash.exceptionMessage")); //$NON-NLS-1$
		}
	}

	/**
	 * Opens the token file for writing; when the file cannot be opened, the user sees the error
	 * and a save-as dialog preset to the same path, and the method calls itself with the new
	 * choice until a file opens or the dialog returns null, which throws OperationCancelled.
	 */
	private AbstractMap.SimpleEntry<File, FileOutputStream> createFileOutputStream(File f) throws IOException,
	OperationCancelled {
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(f);
		} catch (FileNotFoundException ex) {
			log.error("Nie mo\u017cna zapisa\u0107 pliku znacznika czasu", ex); 
			dlgs.showErrorDialog(
					bundle.getString("TimestampPanel.cannotOpenSelectedFileChooseAnother"), ex); 
			File newFile = dlgs.showSaveAsDialog(
					bundle.getString("TimestampPanel.createFileOutputStream.saveTimestampIn"), f.getPath(), 
					new TimestampFileFilter());
			if (newFile == null) {
				throw new OperationCancelled();
			}
			return createFileOutputStream(newFile);
		}
		return new AbstractMap.SimpleEntry<File, FileOutputStream>(f, outputStream);
	}

	/**
	 * Gets a fresh time-stamping client and points it at the configured server; a failure to set
	 * the address is only logged, and the run goes on.
	 */
	private void initializeCrypto() {
		tst = UniTSTFactory.getInstance();

		try {
			String tsaURL = conf.getTimestampTsaAddress();
			log.debug("Ustawianie serwera znacznika czasu na: {}", tsaURL);
			tst.setTSAURL(tsaURL);
		} catch (Exception ex) {
			log.error("B\u0142\u0105d podczas ustawiania serwera znacznika czasu", ex); 
		}
	}

	/**
	 * Public entry point, also used by drag and drop, that appends files through a background
	 * worker; each file is appended on its own so cancellation is checked between files, and the
	 * first error shows a dialog and stops the remaining files.
	 */
	public void addFiles(final File... files) {
		log.debug("Dodaje " + files.length + " plik\u00f3w");
		final TimestampTableModel tm = (TimestampTableModel) filesTable.getModel();
		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("TimestampPanel.addFiles.title"));
		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
			private boolean addingFiles = false;

			protected Object doInBackground() throws Exception {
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
						List<File> fileList = Collections.checkedList(new ArrayList<File>(), File.class);
						fileList.add(file);
						tm.append(fileList);
					} catch (Throwable e) {
						log.error("B\u0142\u0105d podczas dodawania pliku do oznaczenia czasem", e);
						dlgs.showErrorDialog(
								bundle.getString("TimestampPanel.addFiles.errorWhileAddingFiles"), 
								e);
						break;
					} finally {
						addingFiles = false;
					}
				}
				return null;
			}

			@Override
			protected void done() {
				// After appending, the counters are recomputed and the first row is selected only
				// when nothing was selected, which fires the selection listener and fills the
				// details panel.
				progress.stopProgress();
				fillFilesStatusInfo();
				if ((filesTable.getRowCount() > 0) && (filesTable.getSelectedRowCount() == 0)) {
					filesTable.setRowSelectionInterval(0, 0);
				}
			}
		};
		worker.execute();
		// setWorker comes after execute; the background loop does not start appending until the
		// progress dialog is visible.
		progress.setWorker(worker);
		progress.startProgress(bundle.getString("TimestampPanel.addFiles.addingFile:")); 
	}

	/**
	 * Adds every file under dir that the filter accepts, optionally recursing; the dialog's filter
	 * decides both which files are enumerated and which are kept.
	 */
	public void addDirectory(final File dir, final boolean searchSubdirectories,
			final FileFilter filter) {
		log.info("Dodawanie plik\u00f3w z katalogu: " + dir);
		final TimestampTableModel tm = (TimestampTableModel) filesTable.getModel();
		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("TimestampPanel.addDirectory.title")); 
		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
			private boolean addingFiles = false;

			protected Object doInBackground() throws Exception {
				while (!progress.isVisible()) {
					Thread.yield();
				}
				// A plain ExtensionFileFilter narrows enumeration to its extensions. An
				// AcceptAllExceptExtensionFileFilter, or any other filter, leaves extensions null,
				// so FileUtils.iterateFiles returns every file and accept() decides alone.
				String[] extensions = null;
				if ((filter instanceof ExtensionFileFilter)
						&& !(filter instanceof AcceptAllExceptExtensionFileFilter)) {
					extensions = ((ExtensionFileFilter) filter).getExtensions();
				}
				Iterator<File> it = FileUtils.iterateFiles(dir, extensions, searchSubdirectories);
				while (it.hasNext()) {
					if (isCancelRequested()) {
						break;
					}
					try {
						addingFiles = true;
						File file = it.next();
						// A null filter accepts everything; rejected files do not advance the
						// progress dialog, so progress steps count only files actually added.
						if ((filter == null) || filter.accept(file)) {
							progress.nextStep(file.getPath());
							log.debug("Dodawanie pliku: " + file.getPath()); 
							List<File> fileList = Collections.checkedList(new ArrayList<File>(), File.class);
							fileList.add(file);
							tm.append(fileList);
						}
					} catch (Throwable e) {
						log.error("B\u0142\u0105d podczas dodawania pliku do oznaczenia czasem", e); 
						dlgs.showErrorDialog(
								bundle.getString("TimestampPanel.addFiles.errorWhileAddingFiles"), 
								e);
						break;
					} finally {
						addingFiles = false;
					}
				}
				return null;
			}

			@Override
			protected void done() {
				progress.stopProgress();
				fillFilesStatusInfo();
				if ((filesTable.getRowCount() > 0) && (filesTable.getSelectedRowCount() == 0)) {
					filesTable.setRowSelectionInterval(0, 0);
				}
			}
		};
		worker.execute();
		progress.setWorker(worker);
		progress.startProgress(bundle.getString("TimestampPanel.addDirectory.addingFile:")); 
	}

	/**
	 * Configures rendering, column widths and the number comparator for column 2, wires the
	 * selection listener, and installs two row highlighters that both map the view row to the
	 * model row before reading the entry.
	 */
	private void initTable() {
		filesTable.setDefaultRenderer(Object.class, new DefaultTableRenderer(new FileLabelProvider()));
		filesTable.getColumnModel().getColumn(0).setPreferredWidth(150);
		filesTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		filesTable.getColumnModel().getColumn(2).setPreferredWidth(40);
		filesTable.getColumnModel().getColumn(3).setPreferredWidth(70);
		filesTable.getColumnExt(2).setComparator(Comparators.getNumberComparator());
		filesTable.getSelectionModel().addListSelectionListener(selectionListener);

		HighlightPredicate hp1 = new HighlightPredicate() {

			public boolean isHighlighted(Component component, ComponentAdapter adapter) {
				TimestampTableModel tm = (TimestampTableModel) filesTable.getModel();
				FileToTimestamp fileToTimestamp = (FileToTimestamp) tm.getFile(filesTable
						.convertRowIndexToModel(adapter.row));
				// Pink marks entries whose last attempt failed: stamped but not ok.
				if (fileToTimestamp.isStamped() && (false == fileToTimestamp.isOk())) {
					return true;
				} else {
					return false;
				}
			}
		};
		// Arguments are background, foreground, selected background and selected foreground, so an
		// unselected failed row gets a pink background, and a selected one keeps the selection
		// background with pink text.
		ColorHighlighter hl1 = new ColorHighlighter(hp1, java.awt.Color.PINK, UIManager.getDefaults().getColor(
				"Table.foreground"), UIManager.getDefaults().getColor(
						"Table.selectionBackground"), java.awt.Color.PINK) {};

		HighlightPredicate hp2 = new HighlightPredicate() {

			public boolean isHighlighted(Component component, ComponentAdapter adapter) {
				TimestampTableModel tm = (TimestampTableModel) filesTable.getModel();
				FileToProcess fileToProcess = (FileToProcess) tm.getFile(filesTable.convertRowIndexToModel(adapter.row));
				// Orange marks the entry being stamped right now; timestamp also marks that entry
				// stamped but not ok while it works, so both predicates match.
				if (fileToProcess.isProcessing()) {
					return true;
				} else {
					return false;
				}
			}
		};
		ColorHighlighter hl2 = new ColorHighlighter(hp2, Color.ORANGE, UIManager.getDefaults().getColor(
				"Table.foreground"), UIManager.getDefaults().getColor(
						"Table.selectionBackground"), Color.ORANGE) {};

		// SwingX applies highlighters in array order, so the orange highlighter, listed after the
		// pink one, sets the colours of a row that is being processed.
		filesTable.setHighlighters(new Highlighter[] {
				hl1, hl2
		});
	}

	/**
	 * Resets every details field and hides the file section; fillFileInfos calls it first, so no
	 * value from the previous selection is left behind.
	 */
	private void clearFileInfos() {
		panelFileInfo.setVisible(false);
		fileNameTextField.setText("");
		pathTextField.setText("");
		timestampFileTextField.setText("");
		timestampDateTextField.setText("");
		showFileButton.setEnabled(false);
		showTimestampButton.setEnabled(false);
		timestampStatusTextField.setText("");
		errorTextArea.setText("");
	}

	/**
	 * Fills the details panel from the selected entry, or leaves it hidden when nothing is
	 * selected; the token name and its preview button appear only for an entry that is stamped and
	 * ok.
	 */
	private void fillFileInfos() {
		FileToTimestamp file = getSelectedFileToTimestamp();
		clearFileInfos();
		if (file != null) {
			panelFileInfo.setVisible(true);
			if (file.isStamped() == false) {
				errorLabel.setVisible(false);
			} else {
				if ((file.isStamped()) && (file.isOk() == false)) {
					errorLabel.setVisible(true);
					String msg = file.getErrorMessage();
					errorTextArea.setText(msg);
					errorTextArea.setCaretPosition(0);
				}
			}
			fileNameTextField.setText(file.getName());
			fileNameTextField.setToolTipText(file.getName());
			fileNameTextField.setCaretPosition(0);
			pathTextField.setText(file.getPath());
			pathTextField.setToolTipText(file.getPath());
			pathTextField.setCaretPosition(0);
			// A date of 0 or less means none is known, so the field is emptied; otherwise it is
			// formatted with the pattern yyyy-MM-dd HH:mm:ss.
			long time = file.getTimestampDate();
			if (time > 0) {
				String date = DateFormatUtils.format(time, "yyyy-MM-dd HH:mm:ss");
				timestampDateTextField.setText(date);
				timestampDateTextField.setToolTipText(date);
			} else {
				timestampDateTextField.setText(null);
				timestampDateTextField.setToolTipText(null);
			}
			timestampDateTextField.setCaretPosition(0);
			showFileButton.setEnabled(true);
			timestampStatusLabel.setVisible(true);
			timestampStatusTextField.setText(file.getStatus());
			timestampStatusTextField.setToolTipText(file.getStatus());
			if (file.isStamped() && file.isOk()) {
				timestampFileTextField.setText(file.getTimestampFile().getName());
				timestampFileTextField.setToolTipText(file.getTimestampFile().getName());
				timestampFileTextField.setCaretPosition(0);
				showTimestampButton.setEnabled(true);
			}
		}
	}

	/**
	 * Recounts the whole model into three buckets. Example: 2 ok, 1 failed and 1 never stamped
	 * give total 4, to stamp 1, success 2, failed 1; skipped entries have stamped false and land
	 * in to stamp.
	 */
	private void fillFilesStatusInfo() {
		int stamped = 0;
		int faild = 0;
		int toStamp = 0;
		List<File> list = ((TimestampTableModel) filesTable.getModel()).getAllFiles();
		for (File file : list) {
			FileToTimestamp fToTimestamp = (FileToTimestamp) file;
			if ((fToTimestamp.isStamped()) && fToTimestamp.isOk()) {
				stamped++;
			} else {
				if ((fToTimestamp.isStamped()) && (fToTimestamp.isOk() == false)) {
					faild++;
				} else {
					if (fToTimestamp.isStamped() == false) {
						toStamp++;
					}
				}
			}
		}
		totalFilesCountLabel.setText("" + list.size()); 
		filesToTimestampCountLabel.setText("" + toStamp); 
		successCountLabel.setText("" + stamped); 
		failedCountLabel.setText("" + faild); 
	}

	/**
	 * Returns the entry for the first selected view row, mapped to its model row, or null when
	 * nothing is selected; the fallback to model row 0 covers a conversion result of -1 while rows
	 * exist.
	 */
	private FileToTimestamp getSelectedFileToTimestamp() {
		TimestampTableModel tm = (TimestampTableModel) filesTable.getModel();
		int tmpRow = filesTable.getSelectedRow();
		if (tmpRow == -1) {
			return null;
		}
		int row = filesTable.convertRowIndexToModel(tmpRow);
		FileToTimestamp file = null;
		if ((filesTable.getRowCount() > 0) && (row != -1)) {
			file = (FileToTimestamp) tm.getFile(row);
		} else {
			if (filesTable.getRowCount() > 0) {
				file = (FileToTimestamp) tm.getFile(0);
			}
		}
		return file;
	}

	/**
	 * Nothing is persisted here; the panel only shows settings from Configuration and never edits
	 * them.
	 */
	public void saveSettings() throws ConfigurationException {
		log.debug("Zapisywanie ustawie\u0144 oznaczania czasem"); 
	}

	/**
	 * Copies the server address, output location and signing choice from Configuration into the
	 * read-only settings fields; it runs each time the panel is shown, so changes made elsewhere
	 * appear on return.
	 */
	public void loadSettings() {
		log.debug("\u0141adowanie ustawie\u0144 oznaczania czasem");
		timestampServerAddressTextField.setText(conf.getTimestampTsaAddress());
		timestampServerAddressTextField.setToolTipText(conf.getTimestampTsaAddress());
		if (conf.getSaveTimestampToSpecifiedLocation()) {
			outputDirectoryTextField.setText(conf.getSaveTimestampLocation());
			outputDirectoryTextField.setToolTipText(conf.getSaveTimestampLocation());
		} else {
			outputDirectoryTextField.setText(bundle
					.getString("TimestampPanel.loadSettings.stampingFileDirectory")); 
			outputDirectoryTextField.setToolTipText(bundle
					.getString("TimestampPanel.loadSettings.stampingFileDirectory")); 
		}
		if (conf.getSignTimestampRequest()) {
			signTimestampRequestTextField.setText(bundle
					.getString("TimestampPanel.loadSettings.signTimestampRequest.yes")); 
			signTimestampRequestTextField.setToolTipText(bundle
					.getString("TimestampPanel.loadSettings.signTimestampRequest.yes")); 
		} else {
			signTimestampRequestTextField.setText(bundle
					.getString("TimestampPanel.loadSettings.signTimestampRequest.no")); 
			signTimestampRequestTextField.setToolTipText(bundle
					.getString("TimestampPanel.loadSettings.signTimestampRequest.no")); 
		}
	}

	/**
	 * The animator passes fractions rising from 0 to 1 over 500 ms, which become the panel alpha
	 * and fade the panel in.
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
	 * Stops any running animation first; when showing, it reloads settings, drops alpha to 0.1 and
	 * sets a forward direction before start, while start is called on every call.
	 */
	@Override
	public void setVisible(boolean b) {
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
	 * Refreshes the details panel whenever the table selection changes; events from other
	 * selection models, or with row selection disabled, are ignored.
	 */
	private final ListSelectionListener selectionListener = new ListSelectionListener() {

		public void valueChanged(ListSelectionEvent e) {
			if ((e.getSource() == filesTable.getSelectionModel()) && filesTable.getRowSelectionAllowed()) {
				log.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
				try {
					setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
					fillFileInfos();
				} finally {
					// A null cursor makes the panel inherit its parent's cursor again, and finally
					// restores it even if fillFileInfos throws.
					setCursor(null);
				}
			}
		}
	};

	private org.jdesktop.swingx.JXPanel jXPanel1;
	private javax.swing.JButton addFileButton;
	private javax.swing.JButton addDirectoryButton;
	private javax.swing.JButton deleteFileButton;
	private javax.swing.JButton removeAllButton;
	private javax.swing.JButton stampButton;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel timestampMainPanel;
	private javax.swing.JSplitPane splitPane;
	private javax.swing.JScrollPane filesTableScrollPane;
	private org.jdesktop.swingx.JXTable filesTable;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JPopupMenu timestampTablePopupMenu;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel timestampDetailsPanel;
	private javax.swing.JPanel panelFileInfo;
	private javax.swing.JLabel fileNameLabel;
	private javax.swing.JLabel pathLabel;
	private javax.swing.JTextField timestampDateTextField;
	private javax.swing.JTextField fileNameTextField;
	private javax.swing.JTextField pathTextField;
	private javax.swing.JLabel timestampLabel;
	private javax.swing.JTextField timestampFileTextField;
	private javax.swing.JPanel panelTimestampButtons;
	private javax.swing.JButton showFileButton;
	private javax.swing.JButton showTimestampButton;
	private javax.swing.JLabel timestampDateLabel;
	private javax.swing.JPanel panelError;
	private javax.swing.JLabel errorLabel;
	private javax.swing.JTextArea errorTextArea;
	private javax.swing.JLabel timestampStatusLabel;
	private javax.swing.JTextField timestampStatusTextField;
	private javax.swing.JPanel informationPanel;
	private javax.swing.JLabel totalFilesLabel;
	private javax.swing.JLabel filesToTimestampLabel;
	private javax.swing.JLabel successLabel;
	private javax.swing.JLabel failedLabel;
	private javax.swing.JTextField totalFilesCountLabel;
	private javax.swing.JTextField filesToTimestampCountLabel;
	private javax.swing.JTextField successCountLabel;
	private javax.swing.JTextField failedCountLabel;
	private javax.swing.JPanel definedTimestampSettingsPanel;
	private javax.swing.JLabel timestampServerAddressLabel;
	private javax.swing.JLabel outputDirectoryLabel;
	private javax.swing.JTextField outputDirectoryTextField;
	private javax.swing.JTextField timestampServerAddressTextField;
	private javax.swing.JLabel signTimestampRequestLabel;
	private javax.swing.JTextField signTimestampRequestTextField;

	private org.jdesktop.beansbinding.BindingGroup bindingGroup;

	/**
	 * Fills the shared popup menu only on the first call, when it has no items, so repeated calls
	 * never duplicate entries; every item calls the same handler as its toolbar button.
	 */
	protected JPopupMenu initPopupMenu() {
		if (timestampTablePopupMenu.getComponentCount() <= 0) {
			JMenuItem item = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.timestampAll")); 
			item.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					stampFileButtonActionPerformed(evt);
				}
			});

			timestampTablePopupMenu.add(item);
			item = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.timestampSelected")); 
			item.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					stampSelectedActionPerformed(evt);
				}
			});

			timestampTablePopupMenu.add(item);

			timestampTablePopupMenu.addSeparator();

			item = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.addFile")); 
			item.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					addFileActionPerformed(evt);
				}
			});

			timestampTablePopupMenu.add(item);
			item = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.addDirectory")); 
			item.setActionCommand(bundle.getString("TimestampPanel.initPopupMenu.addDirectory")); 
			item.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					addFolderActionPerformed(evt);
				}
			});

			timestampTablePopupMenu.add(item);
			item = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.deleteFile")); 
			item.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					removeFilesActionPerformed(evt);
				}
			});

			timestampTablePopupMenu.add(item);
			item = new JMenuItem(bundle.getString("TimestampPanel.initPopupMenu.clearList")); 
			item.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent evt) {
					removeAllButtonActionPerformed(evt);
				}
			});

			timestampTablePopupMenu.add(item);
		}
		return timestampTablePopupMenu;
	}

	/**
	 * Used after list changes so keyboard actions such as Delete and Home reach the table without
	 * an extra click.
	 */
	protected void requestFocusOnFilesTable() {
		filesTable.requestFocusInWindow();
	}

}
