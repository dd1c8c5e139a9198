/*
 * Builds and runs the program's main window. main turns command-line switches into Config flags,
 * loads the Configuration, installs the look and feel, shows an optional splash while
 * cryptographic providers start, and then builds the frame on the Swing event thread. The
 * constructor adds one tab per enabled feature and registers each tab that implements Saveable, so
 * saving or restoring settings can make every such panel reload them, and exit can make each one
 * store its own. The settings tab is a form mirrored to and from the shared Configuration:
 * loadSettingsIntoForm copies values in, and saveSettings copies them back and persists them.
 */
package pl.pelritec.pcja;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;

import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.gui.AboutPanel;
import pl.pelritec.pcja.gui.DecryptPanel;
import pl.pelritec.pcja.gui.EncryptPanel;
import pl.pelritec.pcja.gui.HelpPanel;
import pl.pelritec.pcja.gui.LogTableModel;
import pl.pelritec.pcja.gui.SignPanel;
import pl.pelritec.pcja.gui.TSAAddress;
import pl.pelritec.pcja.gui.TimestampPanel;
import pl.pelritec.pcja.gui.VerifyPanel;
import pl.pelritec.pcja.gui.components.CardsInfoPanel;
import pl.pelritec.pcja.gui.components.DefaultCertificatePanel;
import pl.pelritec.pcja.gui.components.SplashWindow;
import pl.pelritec.pcja.gui.components.TSAAddressComboBox;
import pl.pelritec.pcja.gui.components.VerifyTypeListCellRenderer;
import pl.pelritec.smartsign.version.Version;
import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.PelritecTheme;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.util.EnvelopeUtils;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.SelectDirectoryResult;

/**
 * Główne okno programu: zakładki podpisywania, weryfikacji, znakowania czasem, szyfrowania i
 * deszyfrowania (według przełączników {@link Config}), kart, historii, ustawień, pomocy i
 * informacji o programie. Ustawienia trzyma {@link Configuration}; zakładka ustawień zmienia je i
 * zapisuje, po czym panele odczytują je ponownie.
 */
public class SmartSign extends JFrame {
	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(SmartSign.class);
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

	/**
	 * Shared settings object. The settings form, the default-certificate listener, exit and the
	 * update check all read and write this same instance.
	 */
	private final Configuration conf;
	private final JTabbedPane tabs = new JTabbedPane();
	/**
	 * Tabs implementing Saveable, in the order they were added. Save and restore iterate them to
	 * make each panel reload its settings, and exit iterates them to make each store its own.
	 */
	private final List<Saveable> saveables = new ArrayList<>();
	/**
	 * Stays null when signing is disabled in Config. main checks this before handing command-line
	 * files to it.
	 */
	private SignPanel signPanel;
	private CardsInfoPanel cardsInfoPanel;
	/**
	 * Set on the first selection of the cards tab. exit ends card handling only when this is true.
	 */
	private boolean cardsInitialized;
	private JTable historyTable;
	private JPanel historyPanel;
	private JPanel settingsPanel;
	/**
	 * Saving only stores the chosen theme. installLookAndFeel applies a theme, and within this
	 * class it is called only from main at startup.
	 */
	private final JComboBox<Configuration.Theme> themeComboBox = new JComboBox<>(Configuration.Theme.values());
	private final JCheckBox confirmExitCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.confirmExit"));
	private final JCheckBox askForSignReasonCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.askForSignReason"));
	private final JCheckBox historyCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.history"));
	private final JCheckBox useDefaultCertificateCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.useDefaultCertificate"));
	private final DefaultCertificatePanel defaultCertificatePanel;
	private final TSAAddressComboBox tsaComboBox = new TSAAddressComboBox();
	// ustawienia, które zakładki pokazują jako swoje
	private final JComboBox<String> signFormatComboBox = new JComboBox<>(new String[] {
			bundle.getString("SignPanel.loadSettings.xades"), bundle.getString("SignPanel.loadSettings.etsi") });
	/**
	 * Saving maps index 0 to EXPLICIT and 1 to IMPLICIT. Loading maps DETACHED or EXPLICIT to 0,
	 * so a stored DETACHED comes back as EXPLICIT after the next save.
	 */
	private final JComboBox<String> signContentComboBox = new JComboBox<>(new String[] {
			bundle.getString("SignPanel.loadSettings.explicit"), bundle.getString("SignPanel.loadSettings.implicit") });
	private final JCheckBox envelopedCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.enveloped"));
	/**
	 * levelComboBox builds a new combo each call, so this field and verifyLevelComboBox are
	 * separate components with separate selections.
	 */
	private final JComboBox<SignatureUtils.VerifyType> signLevelComboBox = levelComboBox();
	private final JCheckBox pdfCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.pdf"));
	private final JCheckBox pdfVisibleCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.pdfVisible"));
	private final JCheckBox signFolderCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.signFolder"));
	/**
	 * Read-only; folderRow fills it from the directory dialog, and loadSettingsIntoForm fills it
	 * from the configuration.
	 */
	private final JTextField signFolderField = new JTextField();
	private final JCheckBox qualifiedCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.verifyQualified"));
	private final JComboBox<SignatureUtils.VerifyType> verifyLevelComboBox = levelComboBox();
	private final JCheckBox timestampFolderCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.timestampFolder"));
	private final JTextField timestampFolderField = new JTextField();
	private final JCheckBox signTimestampRequestCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.signTimestampRequest"));
	/**
	 * Index 0 stands for EnvelopeType.EXCLUSIVE and index 1 for INCLUSIVE, both when loading and
	 * when saving.
	 */
	private final JComboBox<String> envelopeComboBox = new JComboBox<>(new String[] {
			bundle.getString("EncryptPanel.loadSettings.explicit"), bundle.getString("EncryptPanel.loadSettings.implicit") });
	private final JCheckBox encryptFolderCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.encryptFolder"));
	private final JTextField encryptFolderField = new JTextField();
	private final JCheckBox decryptFolderCheckBox = new JCheckBox(bundle.getString("SmartSign.settings.decryptFolder"));
	private final JTextField decryptFolderField = new JTextField();

	/**
	 * Kolejkuje zadanie interfejsu i wraca od razu. Zadania wykonują się po kolei w wątku zdarzeń
	 * Swing (otwierają okna wyboru plików i dialogi, zmieniają tabele); długie operacje zadania
	 * uruchamiają same w osobnym wątku. Błąd zadania trafia do logu i do okna błędu.
	 */
	public static void runTask(final Task task) {
		// invokeLater makes the method callable from any thread. Each task's Throwable is caught
		// inside its own runnable, so one failing task does not stop the tasks queued after it.
		SwingUtilities.invokeLater(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				log.error("Błąd podczas wykonywania zadania", t);
				Dialogs.getInstance().showErrorDialog(t);
			}
		});
	}

	/**
	 * Tworzy okno. Musi powstać w wątku zdarzeń, po odczycie konfiguracji i ustawieniu wyglądu.
	 * Okno staje się rodzicem wszystkich dialogów, zanim powstaną panele.
	 */
	public SmartSign(Configuration conf) {
		super(Config.getAppTitle());
		this.conf = conf;
		// The same icon is used for the frame and for every dialog shown through Dialogs.
		Image icon = JFCUtils.loadImage("resources/smartSign.png");
		setIconImage(icon);
		Dialogs.getInstance().setGlobalParent(this);
		Dialogs.getInstance().setIconImage(icon);

		// Tab order follows the order of the addTab calls. A disabled feature gets no panel, and
		// for signing that leaves signPanel null.
		if (Config.isSignEnabled()) {
			signPanel = new SignPanel();
			addTab("SmartSign.menuSignButton.text", signPanel);
		}
		if (Config.isVerifyEnabled()) {
			addTab("SmartSign.menuVerifyButton.text", new VerifyPanel());
		}
		if (Config.isTimestampEnabled()) {
			addTab("SmartSign.menuTimestampButton.text", new TimestampPanel());
		}
		if (Config.isEncryptEnabled()) {
			addTab("SmartSign.menuEncryptButton.text", new EncryptPanel());
		}
		if (Config.isDecryptEnabled()) {
			addTab("SmartSign.menuDecryptButton.text", new DecryptPanel());
		}
		// The cards panel is built here, but reading the cards waits until the tab is first
		// selected (see tabSelected).
		cardsInfoPanel = new CardsInfoPanel();
		addTab("SmartSign.menuCardsButton.text", cardsInfoPanel);
		// The table stays empty until the history tab is selected and gets a model.
		historyTable = new JTable();
		historyPanel = new JPanel(new BorderLayout());
		historyPanel.add(new JScrollPane(historyTable), BorderLayout.CENTER);
		addTab("SmartSign.menuHistoryButton.text", historyPanel);
		// Must exist before createSettingsPanel, which places it and listens to it. It is assigned
		// here because the field is final.
		defaultCertificatePanel = new DefaultCertificatePanel();
		settingsPanel = createSettingsPanel();
		addTab("SmartSign.menuSettingsButton.text", settingsPanel);
		if (Config.isHelpEnabled()) {
			try {
				// HelpPanel builds its screen without the help files, so none is fetched for it
				addTab("SmartSign.menuHelpButton.text", new HelpPanel(null, null));
			} catch (Exception e) {
				log.error("Nie można utworzyć panelu pomocy", e);
			}
		}
		if (Config.isAboutEnabled()) {
			AboutPanel aboutPanel = new AboutPanel();
			aboutPanel.setSystemInformationsEnabled(Config.isSystemInformationsEnabled());
			aboutPanel.setLicenceVisible(false);
			addTab("SmartSign.menuAboutButton.text", aboutPanel);
		}
		// The listener is added after all tabs, so the automatic selection of the first tab during
		// addTab does not run tabSelected while the frame is still being built.
		tabs.addChangeListener(e -> tabSelected());
		getContentPane().add(tabs, BorderLayout.CENTER);

		// The close button does nothing by itself, so only exit decides whether to close. Its
		// dispose call then fires windowClosed.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}

			@Override
			public void windowClosed(WindowEvent e) {
				// Without this flag the frame is only disposed and the process is not ended here.
				if (Config.isSystemExitAfterCloseEnabled()) {
					System.exit(0);
				}
			}
		});
		// The form is filled before pack, so the preferred sizes include the loaded texts such as
		// folder paths.
		loadSettingsIntoForm();
		setMinimumSize(new Dimension(800, 600));
		pack();
		// Gives a floor above the minimum size. For example, a packed size of 900×650 becomes
		// 1000×720, while 1100×800 stays unchanged.
		setSize(Math.max(getWidth(), 1000), Math.max(getHeight(), 720));
		setLocationRelativeTo(null);
	}

	/**
	 * The title comes from the bundle by key; ResourceBundle throws MissingResourceException for
	 * an unknown key. Panels that are not Saveable are never told to load or save settings.
	 */
	private void addTab(String titleKey, JComponent panel) {
		tabs.addTab(bundle.getString(titleKey), panel);
		if (panel instanceof Saveable) {
			saveables.add((Saveable) panel);
		}
	}

	/** Wybrana zakładka: przygasanie paneli bez własnej animacji, odświeżenie kart, historii i ustawień. */
	private void tabSelected() {
		Component selected = tabs.getSelectedComponent();
		// The flag is set before the task is queued, so reselecting the tab while initialisation
		// is pending queues nothing more. A failed initialisation is not retried, because the flag
		// stays true.
		if (selected == cardsInfoPanel && !cardsInitialized) {
			cardsInitialized = true;
			runTask(() -> {
				try {
					cardsInfoPanel.initialize();
				} catch (Exception e) {
					log.error("Nie można odczytać informacji o kartach", e);
					Dialogs.getInstance().showErrorDialog(bundle.getString("SmartSign.cardsError"), e);
				}
			});
		} else if (selected == historyPanel) {
			// A new model on every selection, so the table shows the history as it is at that
			// moment.
			historyTable.setModel(new LogTableModel());
		} else if (selected == settingsPanel) {
			// Reloads from the configuration, so edits left unsaved in the form are dropped when
			// the user returns to the tab.
			loadSettingsIntoForm();
		} else if ((selected instanceof SignPanel || selected instanceof VerifyPanel || selected instanceof HelpPanel || selected instanceof AboutPanel)
				&& conf.isEffectsEnabled()) {
			// Runs a 500 ms animation with the selected panel as its TimingTarget, and only when
			// effects are enabled in the configuration.
			new Animator(500, (TimingTarget) selected).start();
		}
	}

	private JPanel createSettingsPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		GridBagConstraints c = new GridBagConstraints();
		// gridx is fixed at 0 while gridy keeps its RELATIVE default, so each add goes below the
		// previous one in a single column.
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.insets = new Insets(2, 0, 2, 0);
		JPanel themePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		themePanel.add(new JLabel(bundle.getString("SmartSign.settings.theme")));
		themePanel.add(themeComboBox);
		panel.add(themePanel, c);
		// The server chooser appears only when timestamping is enabled. saveSettings reads it
		// under the same flag, so a hidden chooser never overwrites the stored addresses.
		if (Config.isTimestampEnabled()) {
			JPanel tsaPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
			tsaPanel.add(new JLabel(bundle.getString("TimestampPanel.timestampServerAddressLabel.text")));
			tsaPanel.add(tsaComboBox);
			panel.add(tsaPanel, c);
		}
		panel.add(confirmExitCheckBox, c);
		if (Config.isAskForSignReasonEnabled()) {
			panel.add(askForSignReasonCheckBox, c);
		}
		panel.add(historyCheckBox, c);
		panel.add(useDefaultCertificateCheckBox, c);
		defaultCertificatePanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("SmartSign.settings.defaultCertificate")));
		// stały rozmiar panelu nie mieści ramki z tytułem, więc rozmiar wynika z zawartości i ramki
		defaultCertificatePanel.setPreferredSize(null);
		// Each change of the chosen certificate goes straight into conf (see
		// defaultCertificateChanged).
		defaultCertificatePanel.addPropertyChangeListener(DefaultCertificatePanel.DEFAULT_CERTIFICATE_PROP, this::defaultCertificateChanged);
		panel.add(defaultCertificatePanel, c);
		JPanel sign = section(panel, c, "SmartSign.menuSignButton.text");
		sign.add(row(new JLabel(bundle.getString("SignPanel.signFormatLabel.text")), signFormatComboBox,
				new JLabel(bundle.getString("SignPanel.signatureLabel.text")), signContentComboBox,
				new JLabel(bundle.getString("VerifyPanel.signVerifyTypeLabel.text")), signLevelComboBox));
		sign.add(row(envelopedCheckBox));
		// When PDF signing is disabled, these boxes are not shown, and saveSettings leaves the
		// stored PDF values unchanged.
		if (Config.isSignPdfEnabled()) {
			sign.add(row(pdfCheckBox, pdfVisibleCheckBox));
		}
		sign.add(folderRow(signFolderCheckBox, signFolderField));
		section(panel, c, "SmartSign.menuVerifyButton.text").add(row(qualifiedCheckBox,
				new JLabel(bundle.getString("VerifyPanel.signVerifyTypeLabel.text")), verifyLevelComboBox));
		if (Config.isTimestampEnabled()) {
			JPanel timestamp = section(panel, c, "SmartSign.menuTimestampButton.text");
			timestamp.add(folderRow(timestampFolderCheckBox, timestampFolderField));
			timestamp.add(row(signTimestampRequestCheckBox));
		}
		if (Config.isEncryptEnabled()) {
			JPanel encrypt = section(panel, c, "SmartSign.menuEncryptButton.text");
			encrypt.add(row(new JLabel(bundle.getString("EncryptPanel.envelopeLabel.text")), envelopeComboBox));
			encrypt.add(folderRow(encryptFolderCheckBox, encryptFolderField));
		}
		if (Config.isDecryptEnabled()) {
			section(panel, c, "SmartSign.menuDecryptButton.text").add(folderRow(decryptFolderCheckBox, decryptFolderField));
		}

		JButton saveButton = new JButton(bundle.getString("SmartSign.settings.save"));
		saveButton.addActionListener(e -> saveSettings());
		JButton restoreButton = new JButton(bundle.getString("SmartSign.settings.restoreDefaults"));
		restoreButton.addActionListener(e -> restoreDefaultSettings());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttons.add(restoreButton);
		buttons.add(saveButton);
		// The empty filler added last takes all spare height (weighty 1), which keeps the rows at
		// the top.
		c.weighty = 1;
		panel.add(new JPanel(), c);
		// formularz przewijany, gdy nie mieści się w oknie; przyciski zawsze widoczne
		JScrollPane scroll = new JScrollPane(panel);
		scroll.setBorder(null);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		// A zero preferred size keeps the long form from driving pack. The window size then comes
		// from the other tabs and the minimums set in the constructor.
		scroll.setPreferredSize(new Dimension(0, 0));
		JPanel settings = new JPanel(new BorderLayout());
		settings.add(scroll, BorderLayout.CENTER);
		buttons.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		settings.add(buttons, BorderLayout.SOUTH);
		return settings;
	}

	/**
	 * Static so that field initialisers can call it. The renderer draws each VerifyType value in
	 * the list.
	 */
	private static JComboBox<SignatureUtils.VerifyType> levelComboBox() {
		JComboBox<SignatureUtils.VerifyType> comboBox = new JComboBox<>(SignatureUtils.VerifyType.values());
		comboBox.setRenderer(new VerifyTypeListCellRenderer());
		return comboBox;
	}

	/** Ramka z tytułem zakładki, której ustawienia zawiera; wiersze jeden pod drugim. */
	private static JPanel section(JPanel panel, GridBagConstraints c, String titleKey) {
		// GridLayout(0, 1): as many rows as are added, one column, each row the same height.
		JPanel section = new JPanel(new GridLayout(0, 1, 0, 2));
		section.setBorder(BorderFactory.createTitledBorder(bundle.getString(titleKey)));
		panel.add(section, c);
		return section;
	}

	private static JPanel row(JComponent... components) {
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		// przezroczysty: panel w ramce z tytułem nie maluje tła (UPanelUI), maluje je ramka
		row.setOpaque(false);
		for (JComponent component : components) {
			row.add(component);
		}
		return row;
	}

	/** Katalog wyników: pole wyboru i katalog wskazany oknem wyboru katalogu. */
	private static JPanel folderRow(JCheckBox checkBox, JTextField folder) {
		// Not editable, so the folder can only come from the dialog below or from the
		// configuration.
		folder.setEditable(false);
		folder.setColumns(30);
		JButton choose = new JButton(bundle.getString("SmartSign.settings.chooseFolder"));
		choose.addActionListener(e -> {
			SelectDirectoryResult result = Dialogs.getInstance().showSelectDirectoryDialog();
			// A null result, as when the dialog is cancelled, leaves the field and the checkbox as
			// they were. Choosing a folder also ticks the checkbox.
			if (result != null) {
				folder.setText(result.getDirectory().getPath());
				checkBox.setSelected(true);
			}
		});
		return row(checkBox, folder, choose);
	}

	/**
	 * Writes into conf at once, without waiting for the save button. It reaches storage at the
	 * next conf.saveSettings, from the save button, restore or exit. A failure is only shown in a
	 * dialog.
	 */
	private void defaultCertificateChanged(PropertyChangeEvent e) {
		try {
			conf.setDefaultSignCertificate(defaultCertificatePanel.getDefaultCertificate());
		} catch (Exception ex) {
			Dialogs.getInstance().showErrorDialog(ex);
		}
	}

	private void loadSettingsIntoForm() {
		themeComboBox.setSelectedItem(conf.getTheme());
		// Boolean.TRUE.equals turns a null setting into false, so a value missing from the
		// configuration shows as unticked.
		confirmExitCheckBox.setSelected(Boolean.TRUE.equals(conf.getConfirmExit()));
		askForSignReasonCheckBox.setSelected(Boolean.TRUE.equals(conf.isAskForSignReason()));
		historyCheckBox.setSelected(Boolean.TRUE.equals(conf.isHistoryLogsSelected()));
		useDefaultCertificateCheckBox.setSelected(Boolean.TRUE.equals(conf.isUseDefaultSignCertificate()));
		// Any format other than XADES, null included, selects index 1.
		signFormatComboBox.setSelectedIndex(conf.getSelectedSigType() == SignatureUtils.SignFormat.XADES ? 0 : 1);
		SignatureUtils.SignType content = conf.getSigContentType();
		signContentComboBox.setSelectedIndex(content == SignatureUtils.SignType.DETACHED || content == SignatureUtils.SignType.EXPLICIT ? 0 : 1);
		envelopedCheckBox.setSelected(Boolean.TRUE.equals(conf.isEnvelopedSignAllowed()));
		signLevelComboBox.setSelectedItem(conf.getSignSelectedVerifyType());
		pdfCheckBox.setSelected(Boolean.TRUE.equals(conf.isPdfSignAllowed()));
		pdfVisibleCheckBox.setSelected(Boolean.TRUE.equals(conf.isPdfVisualizationEnabled()));
		signFolderCheckBox.setSelected(Boolean.TRUE.equals(conf.getSaveSignatureToSpecifiedLocation()));
		signFolderField.setText(conf.getSaveSignatureLocation());
		qualifiedCheckBox.setSelected(Boolean.TRUE.equals(conf.isVerifyQualifiedRequired()));
		verifyLevelComboBox.setSelectedItem(conf.getVerifySelectedVerifyType());
		timestampFolderCheckBox.setSelected(Boolean.TRUE.equals(conf.getSaveTimestampToSpecifiedLocation()));
		timestampFolderField.setText(conf.getSaveTimestampLocation());
		signTimestampRequestCheckBox.setSelected(Boolean.TRUE.equals(conf.getSignTimestampRequest()));
		envelopeComboBox.setSelectedIndex(conf.getEnvelopeType() == EnvelopeUtils.EnvelopeType.EXCLUSIVE ? 0 : 1);
		encryptFolderCheckBox.setSelected(Boolean.TRUE.equals(conf.getSaveEncryptedToSpecifiedLocation()));
		encryptFolderField.setText(conf.getSaveEncryptedLocation());
		decryptFolderCheckBox.setSelected(Boolean.TRUE.equals(conf.getSaveDecryptedToSpecifiedLocation()));
		decryptFolderField.setText(conf.getSaveDecryptedLocation());
		loadTsaAddresses();
		try {
			// A failure here is only logged. Every other field of the form has already been
			// filled.
			defaultCertificatePanel.setDefaultCertificate(conf.getDefaultSignCertificate());
		} catch (Exception e) {
			log.error("Nie można odczytać certyfikatu domyślnego", e);
		}
	}

	/** Lista serwerów znaczników czasu z konfiguracji; wybrany serwer jest serwerem zakładki znakowania czasem. */
	private void loadTsaAddresses() {
		// A fresh model on each load, so addresses added in the chooser but never saved are
		// dropped.
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
		for (String url : conf.getTimestampTsaAdresses()) {
			try {
				// A malformed address is logged and left out. The next save then stores the list
				// without it.
				model.addElement(TSAAddress.fromString(url));
			} catch (MalformedURLException e) {
				log.error("Błędny adres serwera znaczników czasu w konfiguracji", e);
			}
		}
		try {
			if (conf.getTimestampTsaAddress() != null) {
				TSAAddress selected = TSAAddress.fromString(conf.getTimestampTsaAddress());
				// getIndexOf compares with equals. With a list of A and B and a selected address
				// C, the model becomes C, A, B with C selected. With A selected, the order stays
				// A, B.
				if (model.getIndexOf(selected) < 0) {
					model.insertElementAt(selected, 0);
				}
				model.setSelectedItem(selected);
			}
		} catch (MalformedURLException e) {
			log.error("Błędny adres serwera znaczników czasu w konfiguracji", e);
		}
		tsaComboBox.setModel(model);
	}

	/** Zapisuje ustawienia z zakładki ustawień; panele odczytują je ponownie. */
	private void saveSettings() {
		conf.setTheme((Configuration.Theme) themeComboBox.getSelectedItem());
		conf.setConfirmExit(confirmExitCheckBox.isSelected());
		conf.setAskForSignReason(askForSignReasonCheckBox.isSelected());
		conf.setHistoryLogsSelected(historyCheckBox.isSelected());
		conf.setUseDefaultSignCertificate(useDefaultCertificateCheckBox.isSelected());
		// Index 0 stores XADES; any other index, including -1 for no selection, stores ETSI.
		conf.setSelectedSigType(signFormatComboBox.getSelectedIndex() == 0 ? SignatureUtils.SignFormat.XADES : SignatureUtils.SignFormat.ETSI);
		conf.setSigContentType(signContentComboBox.getSelectedIndex() == 0 ? SignatureUtils.SignType.EXPLICIT : SignatureUtils.SignType.IMPLICIT);
		conf.setEnvelopedSignAllowed(envelopedCheckBox.isSelected());
		conf.setSignSelectedVerifyType((SignatureUtils.VerifyType) signLevelComboBox.getSelectedItem());
		if (Config.isSignPdfEnabled()) {
			conf.setPdfSignAllowed(pdfCheckBox.isSelected());
			conf.setPdfVisualizationEnabled(pdfVisibleCheckBox.isSelected());
		}
		// katalog wyników tylko wtedy, gdy go wskazano
		conf.setSaveSignatureToSpecifiedLocation(signFolderCheckBox.isSelected() && !signFolderField.getText().isEmpty());
		// The path is stored even when the flag above is false, so it shows again on the next
		// load.
		conf.setSaveSignatureLocation(signFolderField.getText());
		conf.setVerifyQualifiedRequired(qualifiedCheckBox.isSelected());
		conf.setVerifySelectedVerifyType((SignatureUtils.VerifyType) verifyLevelComboBox.getSelectedItem());
		if (Config.isEncryptEnabled()) {
			conf.setEnvelopeType(envelopeComboBox.getSelectedIndex() == 0 ? EnvelopeUtils.EnvelopeType.EXCLUSIVE : EnvelopeUtils.EnvelopeType.INCLUSIVE);
			conf.setSaveEncryptedToSpecifiedLocation(encryptFolderCheckBox.isSelected() && !encryptFolderField.getText().isEmpty());
			conf.setSaveEncryptedLocation(encryptFolderField.getText());
		}
		if (Config.isDecryptEnabled()) {
			conf.setSaveDecryptedToSpecifiedLocation(decryptFolderCheckBox.isSelected() && !decryptFolderField.getText().isEmpty());
			conf.setSaveDecryptedLocation(decryptFolderField.getText());
		}
		if (Config.isTimestampEnabled()) {
			conf.setSaveTimestampToSpecifiedLocation(timestampFolderCheckBox.isSelected() && !timestampFolderField.getText().isEmpty());
			conf.setSaveTimestampLocation(timestampFolderField.getText());
			conf.setSignTimestampRequest(signTimestampRequestCheckBox.isSelected());
			List<String> urls = new ArrayList<>();
			// Each item is stored by its toString, which is the same form that loadTsaAddresses
			// parses back with TSAAddress.fromString.
			for (int i = 0; i < tsaComboBox.getRealItemCount(); i++) {
				urls.add(tsaComboBox.getItemAt(i).toString());
			}
			conf.setTimestampTsaAdresses(urls);
			Object selected = tsaComboBox.getSelectedItem();
			// Anything that is not a TSAAddress, null included, clears the stored address.
			conf.setTimestampTsaAddress(selected instanceof TSAAddress ? ((TSAAddress) selected).getUrl() : null);
		}
		try {
			// The configuration is persisted first. If that throws, the panels are not reloaded
			// and the success dialog is not shown.
			conf.saveSettings();
			for (Saveable panel : saveables) {
				panel.loadSettings();
			}
			Dialogs.getInstance().showInformationDialog(bundle.getString("SmartSign.settings.saved"));
		} catch (Exception e) {
			log.error("Nie można zapisać ustawień", e);
			Dialogs.getInstance().showErrorDialog(e);
		}
	}

	private void restoreDefaultSettings() {
		try {
			// Order matters: the defaults are restored and persisted before the form and the
			// panels read them back. Without the form reload, the next save would write the old
			// values again.
			conf.restoreDefaultSettings();
			conf.saveSettings();
			loadSettingsIntoForm();
			for (Saveable panel : saveables) {
				panel.loadSettings();
			}
		} catch (Exception e) {
			log.error("Nie można przywrócić ustawień domyślnych", e);
			Dialogs.getInstance().showErrorDialog(e);
		}
	}

	/** Zamyka okno po potwierdzeniu (gdy konfiguracja go wymaga), zapisując ustawienia. */
	void exit() {
		// A null setting counts as false, so then the window closes without asking.
		if (Boolean.TRUE.equals(conf.getConfirmExit())) {
			JCheckBox dontAsk = new JCheckBox(bundle.getString("SmartSign.exitConfirmation.dontAskAgain"));
			int answer = JOptionPane.showConfirmDialog(this, new Object[] { bundle.getString("SmartSign.exitConfirmation.message"), dontAsk },
					bundle.getString("SmartSign.exitConfirmation.title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			// NO, or closing the dialog (CLOSED_OPTION), returns here and keeps the window open.
			if (answer != JOptionPane.YES_OPTION) {
				return;
			}
			// Clearing the flag reaches storage through the conf.saveSettings call below.
			if (dontAsk.isSelected()) {
				conf.setConfirmExit(false);
			}
		}
		try {
			// Panels store their settings into the configuration before it is written. A panel
			// that threw skips both the remaining panels and the write.
			for (Saveable panel : saveables) {
				panel.saveSettings();
			}
			conf.saveSettings();
		} catch (Exception e) {
			// A save failure is only logged; the window still closes.
			log.error("Nie można zapisać ustawień", e);
		}
		if (cardsInitialized) {
			try {
				cardsInfoPanel.finalize(null);
			} catch (Exception e) {
				log.warn("Błąd podczas kończenia obsługi kart", e);
			}
		}
		// dispose fires windowClosed, which may end the process (see the constructor).
		dispose();
	}

	/**
	 * Ustawia wygląd wybrany w konfiguracji. Motyw programu ustawia się zawsze, bo panele czytają
	 * go bez względu na wygląd.
	 */
	public static void installLookAndFeel(Configuration.Theme theme) {
		// wczytuje domyślne ustawienia Swing, na których buduje wygląd programu
		UIManager.getLookAndFeel();
		// The program theme is set before the switch, so all three branches have it.
		PelritecLookAndFeel.setTheme(new PelritecTheme());
		try {
			switch (theme) {
			case SYSTEM_DEFAULT:
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				break;
			case CROSS_PLATFORM:
				UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				break;
			default:
				// The program's own look and feel already defines the "pelritec." keys, so the
				// return skips the copy below.
				UIManager.setLookAndFeel(new PelritecLookAndFeel());
				return;
			}
			// panele biorą ikony przycisków i obrazy ramek z kluczy "pelritec.*", które określa tylko wygląd programu
			UIDefaults pelritec = new PelritecLookAndFeel().getDefaults();
			for (Object key : pelritec.keySet()) {
				// Only keys with this prefix are copied. Every other default comes from the chosen
				// standard look and feel.
				if (key.toString().startsWith("pelritec.")) {
					UIManager.put(key, pelritec.get(key));
				}
			}
		} catch (Exception e) {
			// A failure is only logged, and startup goes on with whatever look and feel UIManager
			// holds.
			log.error("Nie można ustawić wyglądu " + theme, e);
		}
	}

	/** Sprawdza w tle, czy jest nowsza wersja, gdy minął okres z konfiguracji. */
	private void checkUpdates() {
		// NEVER turns the check off entirely.
		if (conf.getUpdateCheckPeriod() == Configuration.UpdateCheckPeriod.NEVER) {
			return;
		}
		Date last = conf.getLastUpdateCheck();
		Calendar next = Calendar.getInstance();
		// With no recorded check, the check runs now. Otherwise the next date is the last check
		// plus the period; for example, a weekly period with a last check on Monday at 10:00 waits
		// until the following Monday at 10:00.
		if (last != null) {
			next.setTime(last);
			switch (conf.getUpdateCheckPeriod()) {
			case ONCE_PER_DAY:
				next.add(Calendar.DAY_OF_MONTH, 1);
				break;
			case ONCE_PER_WEEK:
				next.add(Calendar.WEEK_OF_YEAR, 1);
				break;
			// Any period other than daily or weekly adds one month.
			default:
				next.add(Calendar.MONTH, 1);
			}
			if (next.getTime().after(new Date())) {
				return;
			}
		}
		// The network call runs off the event thread so the window stays responsive.
		Thread checker = new Thread(() -> {
			try {
				URL update = UpdateChecker.checkUpdates(new URL(conf.getUpdateServerAddress()), Version.currentVersion());
				// The time is recorded only when the check did not throw, so a failed check is
				// tried again on the next start.
				conf.setLastUpdateCheck(new Date());
				if (update != null) {
					// The dialog is shown on the event thread, because this code runs on the
					// checker thread.
					SwingUtilities.invokeLater(() -> UpdateChecker.showUpdateAvailableOnInformation(this, bundle.getString("SmartSign.update.title"),
							bundle.getString("SmartSign.update.message") + " " + UpdateChecker.getLatestVersion(), update));
				}
			} catch (Exception e) {
				log.warn("Nie można sprawdzić dostępności aktualizacji", e);
			}
		}, "update-check");
		// A daemon thread, so a pending check does not keep the JVM alive after the window is
		// gone.
		checker.setDaemon(true);
		checker.start();
	}

	/**
	 * Uruchamia program: konfiguracja, wygląd, ekran powitalny, dostawcy kryptograficzni, okno.
	 * Opcje: {@code -timestamp}, {@code -encrypt}, {@code -decrypt} włączają wyłączone domyślnie
	 * zakładki, {@code -config <plik>} wskazuje plik konfiguracji użytkownika, {@code -nosplash}
	 * pomija ekran powitalny. Pozostałe argumenty to pliki dodawane do listy plików do podpisania.
	 */
	public static void main(final String[] args) throws InterruptedException, InvocationTargetException {
		// Files named on the command line, later passed to the sign panel.
		final List<File> files = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			// The switches set Config flags before the frame exists, because the constructor reads
			// those flags to choose its tabs.
			switch (args[i]) {
			case "-timestamp":
				Config.setTimestampEnabled(true);
				break;
			case "-encrypt":
				Config.setEncryptEnabled(true);
				break;
			case "-decrypt":
				Config.setDecryptEnabled(true);
				break;
			case "-ldap":
				// odbiorcy szyfrowania także z katalogu LDAP, o ile pozwala na to konfiguracja
				// (cipher.userCertificatesFromLdapServer, cipher.ldapServer.*)
				Config.setEncryptUsingLdapServerEnabled(true);
				break;
			case "-signencrypt":
				// "Podpisz i zaszyfruj" w przycisku i menu zakładki Szyfrowanie
				Config.setSignWithEncryptionEnabled(true);
				break;
			case "-nosplash":
				Config.setSplashVisible(false);
				break;
			case "-config":
				// A trailing -config with no file after it is ignored.
				if (i + 1 < args.length) {
					Config.setConfigurationFile(new File(args[++i]));
				}
				break;
			default:
				// Only existing regular files are kept. Directories, missing paths and unknown
				// options are dropped without a message.
				if (new File(args[i]).isFile()) {
					files.add(new File(args[i]));
				}
			}
		}
		final Configuration conf;
		try {
			conf = Configuration.getInstance();
		} catch (Exception e) {
			log.fatal("Nie można odczytać konfiguracji", e);
			JOptionPane.showMessageDialog(null, bundle.getString("SmartSign.readConfigErrorMessage"), Config.getAppTitle(), JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			// The return lets the compiler see that conf is assigned on every path that goes on.
			return;
		}
		// The look and feel is installed before any Swing component is created, so the splash and
		// the frame pick it up.
		installLookAndFeel(conf.getTheme());

		final SplashWindow[] splash = new SplashWindow[1];
		if (Config.isSplashVisible()) {
			// invokeAndWait makes sure the splash is on screen before provider setup starts on
			// this thread.
			SwingUtilities.invokeAndWait(() -> {
				splash[0] = new SplashWindow(null);
				// Three steps: providers, window, and the last step set after the frame is built.
				splash[0].setMaxSteps(3);
				splash[0].setMessage(bundle.getString("SmartSign.splash.providers"));
				splash[0].setLocationRelativeTo(null);
				splash[0].setVisible(true);
			});
		}
		try {
			// Runs on the main thread while the splash is shown.
			Crypto.initializeProviders();
		} catch (RuntimeException e) {
			// Crypto pokazał już błąd; operacje na kluczach spróbują zainicjować dostawców ponownie.
			log.error("Nie można zainicjować dostawców kryptograficznych", e);
		}
		// One-element arrays let the lambdas hand their results back, because captured locals must
		// be effectively final.
		final SmartSign[] frame = new SmartSign[1];
		// The frame is built on the event thread, and this thread waits for it before scheduling
		// the step that shows it.
		SwingUtilities.invokeAndWait(() -> {
			if (splash[0] != null) {
				splash[0].nextStep();
				splash[0].setMessage(bundle.getString("SmartSign.splash.window"));
			}
			frame[0] = new SmartSign(conf);
			if (splash[0] != null) {
				splash[0].setLastStep();
			}
		});
		// The splash is disposed and the frame is shown only after construction has finished.
		SwingUtilities.invokeLater(() -> {
			if (splash[0] != null) {
				splash[0].dispose();
			}
			frame[0].setVisible(true);
			// Command-line files are used only when the sign tab exists; otherwise they are
			// dropped.
			if (frame[0].signPanel != null && !files.isEmpty()) {
				frame[0].signPanel.addFiles(files.toArray(new File[0]));
			}
			if (Config.isUpdateEnabled()) {
				frame[0].checkUpdates();
			}
		});
	}
}
