/*
 * Shows the smart cards reachable through one PKCS#11 driver in a Swing panel: a combo box of
 * cards, the selected card's name, the driver's manufacturer and version, PIN and PUK lock status,
 * and a table of the X.509 certificate objects read from the cards. The constructor only builds
 * the widgets and picks the driver name. initialize must then load the native module, register one
 * IAIK JCA provider per slot that holds a token, install a CMS security provider and fill the
 * combo and table. finalize undoes this by shutting the module down, logging out, removing the
 * providers and restoring the earlier CMS provider. Refresh runs finalize then initialize, while
 * the PIN, PUK and preview buttons act on the current combo or table selection.
 */
package pl.pelritec.pcja.gui.components;

import iaik.cms.SecurityProvider;
import iaik.pkcs.pkcs11.Info;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXTable;

import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.gui.ChangePinDialog;
import pl.pelritec.procertum.dialogs.CertificateStoreTableModel;
import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.procertum.provider.PKCS11SecurityProvider;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.swing.Dialogs;

/**
 * Panel, który wyświetla informacje o kartach.
 */
public class CardsInfoPanel extends JPanel {

	private static final Logger log = LogManager.getLogger(CardsInfoPanel.class);

	/**
	 * Shared by the constructor's error dialog, the selection listener and the preview messages.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

	/**
	 * Zmienna reprezentująca moduł z implementacją biblioteki PKCS11.
	 */
	private iaik.pkcs.pkcs11.Module pkcs11Module = null;

	/**
	 * Providery PKCS11 dla poszczególnych slotów.
	 */
	private Map<Slot, IAIKPkcs11> pkcs11Providers = new HashMap<Slot, IAIKPkcs11>();

	/**
	 * Nazwa sterownika.
	 */
	private String driver = null;
	

	/** 
	 * Domyślna pozycja providera na liście zainstalowanych providerów
	 */
	protected int defaultProviderPosition = 2;

	/**
	 * Parametry dla providerów PKCS11.
	 */
	private Properties pkcs11Properties = null;

	/**
	 * Poprzedni security provider CMS, przywracany przy deinicjalizacji.
	 */
	private SecurityProvider oldSecurityProvider = null;

	/**
	 * Obiekt zawierający obecne parametry konfiguracyjne Platformy.
	 */
	private Configuration conf = null;

	/**
	 * Instancja na komunikaty
	 */
	private Dialogs dlgs = Dialogs.getInstance();

	/**
	 * Model tabeli certyfikatów
	 */
	private CertificateStoreTableModel cstm;

	/**
	 * Widgets created in initComponents. The value labels in column 1 keep their angle-bracket
	 * placeholder text until the combo selection listener overwrites them.
	 */
	private JLabel cardNameLabel;
	private JLabel certsListLabel;
	private JXTable certsTable;
	private JButton changePinButton;
	private JButton changePukButton;
	private JComboBox cmbCardsList;
	private JPanel jPanel2;
	private JScrollPane jScrollPane1;
	private JLabel libraryVersionLabel;
	private JLabel manufacturerIDLabel;
	private JLabel manufacturerLabel;
	private JLabel nameLabel;
	private JLabel pinStatusLabel;
	private JLabel pukStatusLabel;
	private JButton refreshButton;
	private JLabel selectCardLabel;
	private JButton setPinButton;
	private JButton showCertButton;
	private JLabel statusPinLabel;
	private JLabel statusPukLabel;
	private JLabel versionLabel;


	/**
	 * Tworzy instancję panelu graficznego informującego o kartach.
	 */
	public CardsInfoPanel() {

		// If loading the configuration fails, the error is shown to the user and construction
		// continues without a driver.
		try {
			conf = Configuration.getInstance();
		} catch (ConfigurationException ex) {
			log.error("Nie mozna pobrać obiektu konfiguracji", ex);
			dlgs.showErrorDialog(
			    bundle.getString("CardsInfoPanel.configurationError"), 
			    ex);
		}

		if (conf != null) {
			// Only the first configured driver name is used. It is later passed to
			// Module.getInstance and stored as PKCS11_NATIVE_MODULE, and it is forgotten again in
			// finalize.
			driver = (String) conf.getDriverNames().get(0);
		}

		// Runs even when the configuration failed, so the panel is always built, with driver left
		// null.
		initComponents();
	}


	/**
	 * Lays the panel out on a GridBagLayout with captions in column 0, values in column 1, and the
	 * refresh and preview buttons in column 2. Rows 0 to 5 hold card choice, name, manufacturer,
	 * version, PIN status and PUK status. Row 6 is the button strip, row 7 the table caption, and
	 * row 8 the table, which takes all spare width and height through weightx and weighty 1.0.
	 */
	private void initComponents() {

		GridBagConstraints gridBagConstraints;

		cmbCardsList = new JComboBox();
		statusPinLabel = new JLabel();
		statusPukLabel = new JLabel();
		pinStatusLabel = new JLabel();
		pukStatusLabel = new JLabel();
		nameLabel = new JLabel();
		cardNameLabel = new JLabel();
		selectCardLabel = new JLabel();
		manufacturerLabel = new JLabel();
		versionLabel = new JLabel();
		jPanel2 = new JPanel();
		changePinButton = new JButton();
		setPinButton = new JButton();
		changePukButton = new JButton();
		jScrollPane1 = new JScrollPane();
		certsTable = new JXTable();
		manufacturerIDLabel = new JLabel();
		libraryVersionLabel = new JLabel();
		showCertButton = new JButton();
		certsListLabel = new JLabel();
		refreshButton = new JButton();

		setLayout(new GridBagLayout());

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 0, 5, 5);
		add(cmbCardsList, gridBagConstraints);

		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

		statusPinLabel.setText(bundle.getString("CardsInfoPanel.statusPinLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 5, 5);
		add(statusPinLabel, gridBagConstraints);

		statusPukLabel.setText(bundle.getString("CardsInfoPanel.statusPukLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 5, 5);
		add(statusPukLabel, gridBagConstraints);

		// Placeholder text. The selection listener replaces it with the localized blocked or OK
		// text and a red or black colour.
		pinStatusLabel.setText("<PIN STATUS>");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 10);
		add(pinStatusLabel, gridBagConstraints);

		pukStatusLabel.setText("<PUK STATUS>");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 10);
		add(pukStatusLabel, gridBagConstraints);

		nameLabel.setText(bundle.getString("CardsInfoPanel.nameLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 5, 5);
		add(nameLabel, gridBagConstraints);

		cardNameLabel.setText("<StarSign Token>");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 10);
		add(cardNameLabel, gridBagConstraints);

		selectCardLabel.setText(bundle.getString("CardsInfoPanel.selectCardLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 10, 5, 5);
		add(selectCardLabel, gridBagConstraints);

		manufacturerLabel.setText(bundle.getString("CardsInfoPanel.manufacturerLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 5, 5);
		add(manufacturerLabel, gridBagConstraints);

		versionLabel.setText(bundle.getString("CardsInfoPanel.versionLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 10, 5, 5);
		add(versionLabel, gridBagConstraints);

		jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

		changePinButton.setText(bundle.getString("CardsInfoPanel.changePinButton.text"));
		changePinButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				changePinActionPerformed(evt);
			}
		});

		jPanel2.add(changePinButton);

		setPinButton.setText(bundle.getString("CardsInfoPanel.setPinButton.text"));
		setPinButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				setPinActionPerformed(evt);
			}
		});

		jPanel2.add(setPinButton);

		changePukButton.setText(bundle.getString("CardsInfoPanel.changePukButton.text"));
		changePukButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				changePukActionPerformed(evt);
			}
		});

		jPanel2.add(changePukButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 15, 10);
		add(jPanel2, gridBagConstraints);

		// Four empty placeholder rows shown until initDescription installs a
		// CertificateStoreTableModel. The preview action checks the model type so it never works
		// on this placeholder.
		certsTable.setModel(new DefaultTableModel(
			new Object[][] {
				{null, null, null, null},
				{null, null, null, null},
				{null, null, null, null},
				{null, null, null, null}
			},
			new String[] {
				"Title 1", "Title 2", "Title 3", "Title 4"
			}
		));
		certsTable.setEditable(false);
		certsTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
		// Single selection makes the preview act on exactly one certificate row.
		certsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		jScrollPane1.setViewportView(certsTable);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 10, 5);
		add(jScrollPane1, gridBagConstraints);

		manufacturerIDLabel.setText("<PRODUCENT STEROWNIKA>");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 10);
		add(manufacturerIDLabel, gridBagConstraints);

		libraryVersionLabel.setText("<WERSJA STEROWNIKA>");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 10);
		add(libraryVersionLabel, gridBagConstraints);

		showCertButton.setText(bundle.getString("CardsInfoPanel.showCertButton.text"));
		showCertButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showCertActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 10);
		add(showCertButton, gridBagConstraints);

		certsListLabel.setText(bundle.getString("CardsInfoPanel.certsListLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 5, 10);
		add(certsListLabel, gridBagConstraints);

		refreshButton.setText(bundle.getString("CardsInfoPanel.refreshButton.text"));
		refreshButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				refreshActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 0, 5, 10);
		add(refreshButton, gridBagConstraints);

	}

	/**
	 * Opens the PIN dialog in SET_PUK mode for the card chosen in the combo. Nothing happens when
	 * the combo is empty.
	 */
	private void changePukActionPerformed(ActionEvent evt) {
		Slot slot = getSelectedSlot();
		if (slot != null) {
			ChangePinDialog cpd = new ChangePinDialog(dlgs.getGlobalParent(), slot,
			    ChangePinPanel.Option.SET_PUK);
			cpd.setLocationRelativeTo(dlgs.getGlobalParent().getParent());
			cpd.setVisible(true);
		}
	}

	/**
	 * Same dialog in UNBLOCK_PIN mode. It is silently skipped when no card is selected.
	 */
	private void setPinActionPerformed(ActionEvent evt) {
		Slot slot = getSelectedSlot();
		if (slot != null) {
			ChangePinDialog cpd = new ChangePinDialog(dlgs.getGlobalParent(), slot,
			    ChangePinPanel.Option.UNBLOCK_PIN);
			cpd.setLocationRelativeTo(dlgs.getGlobalParent().getParent());
			cpd.setVisible(true);
		}
	}

	/**
	 * Rebuilds everything from scratch, so cards inserted or removed since the last initialize
	 * show up.
	 */
	private void refreshActionPerformed(ActionEvent evt) {
		log.debug("Odswiezam informacje o kartach");
		try {
			try {
				// Any teardown error is logged and swallowed so initialize still runs. This covers
				// the first refresh after a failed initialize, when providers or the module may be
				// in a partial state.
				finalize(null);
			} catch (Exception ex) {
				log.error("", ex);
			}
			// Errors from initialize are only logged, which leaves the combo and table as
			// initDescription last left them, or as they were if it was never reached.
			initialize();
		} catch (IOException ex) {
			log.error("", ex);
		} catch (TokenException ex) {
			log.error("", ex);
		}
	}

	/**
	 * Opens the PIN dialog in SET_PIN mode for the selected card, or does nothing without one.
	 */
	private void changePinActionPerformed(ActionEvent evt) {
		Slot slot = getSelectedSlot();
		if (slot != null) {
			ChangePinDialog cpd = new ChangePinDialog(dlgs.getGlobalParent(), slot,
			    ChangePinPanel.Option.SET_PIN);
			cpd.setLocationRelativeTo(dlgs.getGlobalParent().getParent());
			cpd.setVisible(true);
		}
	}

	/**
	 * Shows a preview of the selected certificate. When no row is selected, or the table still has
	 * the placeholder model, it asks the user to pick one instead.
	 */
	private void showCertActionPerformed(ActionEvent evt) {
		int row = certsTable.getSelectedRow();
		if (row != -1 && certsTable.getModel() instanceof CertificateStoreTableModel) {
			try {
				CertificateStoreTableModel model = 
				    (CertificateStoreTableModel)certsTable.getModel();

				// The JXTable may sort, so the view row is mapped back to the model. For example,
				// view row 0 could be model row 3 after sorting by a column.
				java.security.cert.X509Certificate cert = model.getCertificateAt(
				    certsTable.convertRowIndexToModel(row));

				Dialogs.getInstance().showPreviewCertificateDialog(cert);
			} catch (CertificateException ex) {
				Dialogs.getInstance().showErrorDialog(ex);
			}
		} else {
			Dialogs.getInstance().showInformationDialog(
			    bundle.getString("CardsInfoPanel.selectCertToView"));
		}
	}

	/**
	 * Runs on every combo item event, both deselect and select, and always reads the current
	 * selection rather than the event's item.
	 */
	private ItemListener selectCardChangeListener = new ItemListener() {

		@Override
		public void itemStateChanged(ItemEvent e) {

			TokenInfo tokenInfo = getSelectedTokenInfo();

			String blocked = bundle.getString("CardsInfoPanel.blocked");
			String ok = bundle.getString("CardsInfoPanel.OK");

			// The selection is null while removeAllItems empties the combo during initDescription,
			// so the labels are left untouched then.
			if (tokenInfo == null) {
				return;
			}

			if (tokenInfo.isUserPinLocked()) {
				pinStatusLabel.setForeground(Color.RED);
				pinStatusLabel.setText(blocked);
			} else {
				pinStatusLabel.setForeground(Color.BLACK);
				pinStatusLabel.setText(ok);
			}

			if (tokenInfo.isSoPinLocked()) {
				pukStatusLabel.setForeground(Color.RED);
				pukStatusLabel.setText(blocked);
			} else {
				pukStatusLabel.setForeground(Color.BLACK);
				pukStatusLabel.setText(ok);
			}

			// PKCS#11 token labels are fixed-length, blank-padded fields, hence the trim.
			cardNameLabel.setText(tokenInfo.getLabel().trim());

			try {
				// The module info describes the driver library rather than the card, so every slot
				// shows the same manufacturer and version. On failure the old texts stay and the
				// error is logged only at debug level.
				Info info = getSelectedSlot().getModule().getInfo();
				manufacturerIDLabel.setText(info.getManufacturerID().trim());
				libraryVersionLabel.setText(info.getLibraryVersion().toString().trim());
			} catch (TokenException ex) {
				log.debug("", ex);
			}

		}
	};


	/**
	 * Inicjalizuje parametry obsługi kart.
	 * @throws TokenException 
	 * @throws IOException 
	 * 
	 */
	public void initialize() throws IOException, TokenException {
		log.debug("Inicjalizacja odczytu informacji z karty");

		// Loads the native PKCS#11 library named by driver, the first configured driver name.
		pkcs11Module = iaik.pkcs.pkcs11.Module.getInstance(driver);
		try {
			pkcs11Module.initialize(null);
		} catch (PKCS11Exception e) {
			// An already-initialized library is accepted, which lets refresh or a second
			// initialize reuse a module another component started. Every other initialization
			// error propagates to the caller.
			if (e.getErrorCode() != iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
				throw e;
			}
		}

		List<Slot> slots = getSlots();
		Iterator<Slot> iter = slots.iterator();
		while (iter.hasNext()) {
			Slot element = iter.next();

			// Inicjalizacja parametrow providera PKCS11
			if (null == pkcs11Properties) {
				// Built once and reused for all slots and later refreshes. Only SLOT_ID is
				// rewritten before each provider is constructed.
				pkcs11Properties = new Properties();
				pkcs11Properties.setProperty("PKCS11_NATIVE_MODULE", driver);
				pkcs11Properties.setProperty("KEY_STORE_SUPPORT_PROVIDER", "IAIK");
				pkcs11Properties.setProperty("CHECK_MECHANISM_SUPPORTED", "true");
				pkcs11Properties.setProperty("SESSION_POOL_MAX_SIZE", "100");
				pkcs11Properties.setProperty("MULTI_THREAD_INIT", "true");
			}

			pkcs11Properties.setProperty("SLOT_ID", Long.toString(element.getSlotID()));

			IAIKPkcs11 pkcs11Provider = new IAIKPkcs11(pkcs11Properties);

			// Fresh login settings for each provider. The PIN is requested through a passphrase
			// dialog whose wrong-PIN message includes the TRIALS_LEFT substitution.
			Properties loginProperties = new Properties();
			loginProperties.put("DEFAULT_PROMPT_DIALOG",
			    "iaik.apps.util.passphrase.PassphraseDialog");
			loginProperties.put("DEFAULT_PROMPT_MESSAGE_PREFIX", "Prosz\u0119 poda\u0107 PIN");
			loginProperties.put("WRONG_PIN_WARNING", "B\u0142\u0119dny PIN! Pozosta\u0142o $(TRIALS_LEFT) pr\u00f3b");
			loginProperties.put("USE_PROTECTED_AUTHENTICATION_PATH", "false");

			DefaultLoginManager loginManager = new DefaultLoginManager(loginProperties);
			pkcs11Provider.setLoginManager(loginManager);

			// The common property overrides the position if it is not blank. For example, " 5 "
			// trims to 5, while "abc" logs an error and falls back to defaultProviderPosition,
			// which is 2 unless a subclass changes it.
			int providerPosition = defaultProviderPosition;
			if (CommonProperties.getInstance()
			    .getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition")
			    .trim()
			    .equals("") == false) {
				try {
					providerPosition = Integer.parseInt(CommonProperties.getInstance()
					    .getProperty("pl.pelritec.procertum.pkcs11.defaultProviderPosition")
					    .trim());
				} catch (Exception e) {
					log.error("z\u0142a warto\u015b\u0107 parametru pl.pelritec.procertum.pkcs11.defaultProviderPosition");
					providerPosition = defaultProviderPosition;
				}
			}
			// JCA positions are 1-based and later providers shift down. With two slots at position
			// 2, the second slot's provider takes position 2 and pushes the first slot's provider
			// to 3.
			Security.insertProviderAt(pkcs11Provider, providerPosition);

			// Kept per slot so finalize can log out and remove each provider by name.
			pkcs11Providers.put(element, pkcs11Provider);

			// Security provider CMS korzystajacy z providera PKCS11
			PKCS11SecurityProvider pkcs11CmsSecurityProvider = new PKCS11SecurityProvider(pkcs11Provider);

			// Saved only the first time, so finalize restores the provider that was active before
			// any PKCS#11 one. This holds across several slots and repeated refreshes.
			if (null == oldSecurityProvider) {
				oldSecurityProvider = SecurityProvider.getSecurityProvider();
			}
			// Each slot replaces the previous CMS provider, so with several cards the one left
			// active is built on the last slot's provider.
			SecurityProvider.setSecurityProvider(pkcs11CmsSecurityProvider);
		}

		// Removing before adding keeps exactly one registration when initialize runs again on
		// refresh.
		cmbCardsList.removeItemListener(selectCardChangeListener);
		cmbCardsList.addItemListener(selectCardChangeListener);

		// Must come after the listener is attached. The first item added then selects itself and
		// fires the listener, which fills the labels for the first card.
		initDescription();
	}

	/**
	 * Kończy operacje na karcie i usuwa providera.
	 * 
	 * @throws TokenException 
	 * 
	 */
	public void finalize(Object o) throws TokenException {
		log.debug("Deinicjalizacja obslugi kart");
		if (pkcs11Module != null) {
			// The argument is passed straight to the module. Refresh passes null.
			pkcs11Module.finalize(o);
			UniPkcs11.forgetModule(driver);
		}

		log.debug("Usuwanie provider\u00f3w");

		Iterator<IAIKPkcs11> iter = pkcs11Providers.values().iterator();
		while (iter.hasNext()) {
			IAIKPkcs11 element = iter.next();
			// Each provider is logged out before removal. A failed logout does not stop the
			// removal. It is logged only when the wrapped error is CKR_USER_NOT_LOGGED_IN, and
			// otherwise it is dropped.
			try {
				element.getTokenManager().logout(null);
			} catch (TokenException e) {
				if (e.getEncapsulatedException() instanceof PKCS11Exception) {
					if (((PKCS11Exception)e.getEncapsulatedException()).getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
						log.error("", e);
					}
				}
			}

			// Removal is by provider name, which is a no-op in JCA when that name is not
			// installed.
			Security.removeProvider(element.getName());
		}

		// Emptied so a later initialize starts fresh and a second finalize has nothing to remove.
		pkcs11Providers.clear();

		log.debug("Usuwanie provider\u00f3w zako\u0144czone");
		
		// Puts back the CMS provider saved by the first initialize.
		SecurityProvider.setSecurityProvider(oldSecurityProvider);
	}

	/**
	 * Requires pkcs11Module to be set by initialize. The true flag limits the list to slots with a
	 * token present. A TokenException is logged and yields an empty list, so callers see no cards
	 * rather than an error.
	 */
	protected List<Slot> getSlots() {
		log.debug("Pobieram sloty");
		List<Slot> slots = new ArrayList<Slot>();
		try {
			Slot[] slotsArray = pkcs11Module.getSlotList(true);
			for (int i = 0; i < slotsArray.length; i++) {
				slots.add(slotsArray[i]);
			}
		} catch (TokenException e) {
			log.error("", e);
		}
		return slots;
	}

	/**
	 * Inicjalizuje elementy graficzne tej zakładki, czyli przeglądanie
	 * wszystkich certyfikatów i wypełnia informacjami tabelę ze
	 * certyfikatami.
	 * 
	 */
	private void initDescription() {
		log.debug("Zaczynam wyswietlac informacje");

		// Clearing first fires a deselect that the listener ignores because the selection is then
		// null.
		cmbCardsList.removeAllItems();

		try {
			for (Slot slot : getSlots()) {
				try {
					// A slot whose token data cannot be read is logged and left out of the combo,
					// while the remaining slots are still listed.
					TokenInfoItem tii = new TokenInfoItem(slot);
					cmbCardsList.addItem(tii);
					log.debug("Dodaje wpis: " + tii);
				} catch (TokenException ex) {
					log.error("", ex);
				}
			}

			try {
				// Certificates from all cards go into one table. On any failure the previous model
				// stays in place, either the placeholder or the last loaded list.
				cstm = new CertificateStoreTableModel(CertificateUtils.convert(getCertificates()));

				certsTable.setModel(cstm);

				log.debug("Wyswietlam certyfikaty w tabeli");
			} catch (Exception ex) {
				log.error("", ex);
			}
		} catch (Exception ex) {
			log.error("", ex);
		}
	}


	/**
	 * Pobiera certyfikaty ze wszystkich dostępnych kart.
	 * 
	 * @throws TokenException 
	 * @throws CertificateException 
	 * 
	 */
	public List<X509Certificate> getCertificates() throws TokenException, CertificateException {
		// Reads every X.509 certificate object from each slot's token, one at a time, and parses
		// it with the standard X.509 CertificateFactory. The result is an empty list when no slot
		// has a token.
		log.debug("Pobieram certyfikaty z karty");

		List<X509Certificate> certs = new ArrayList<X509Certificate>();

		Slot[] slots = getSlots().toArray(new Slot[0]);

		for (int slot = 0; slot < slots.length; slot++) {
			Token token = slots[slot].getToken();
			// Slots whose getToken returns null are skipped.
			if (null == token) {
				continue;
			}

			Session session = null;

			try {
				// Opens a serial, read-only session with no application object or notify callback,
				// since only public certificate objects are read.
				session = token.openSession(true, false, null, null);
			} catch (PKCS11Exception e) {
				// For these two error codes the slot is skipped with a debug log. Any other code
				// is logged and rethrown, which aborts the whole listing and discards certificates
				// already collected.
				if (e.getErrorCode() == 0x00000E1L) {
					log.debug("Nierozpoznany token: " + token.toString());
					continue;
				} else if (e.getErrorCode() == 0x00000E0L) {
					log.debug("Nieobecny token: " + token.toString());
					continue;
				} 
				log.error("B\u0142\u0105d podczas otwierania sesji. Token: " + token.toString(), e);
				throw e;
			}

			try {
				// A blank template with no attributes set matches every X.509 public-key
				// certificate object on the token.
				session.findObjectsInit(new X509PublicKeyCertificate());
				// Fetches at most one object per call, and an empty array ends the search. For
				// example, a token with two certificates takes three calls, the last returning
				// length 0.
				Object[] objects = session.findObjects(1);
				while (objects.length > 0) {
					X509PublicKeyCertificate cardCert = (X509PublicKeyCertificate)objects[0];
					// The CKA_VALUE attribute holds the encoded certificate bytes that the factory
					// parses.
					ByteArrayInputStream bis = new ByteArrayInputStream(cardCert.getValue()
					    .getByteArrayValue());
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					X509Certificate foundCert = (X509Certificate)cf.generateCertificate(bis);

					certs.add(foundCert);

					objects = session.findObjects(1);
				}

				// Reached only when the loop completes. A parse error skips it, but the finally
				// block still closes the session.
				session.findObjectsFinal();
			} finally {
				session.closeSession();
			}
		}

		return certs;
	}

	/**
	 * Zwraca zaznaczony obiekt Slot
	 * 
	 * @return zaznaczony obiekt Slot
	 */
	private Slot getSelectedSlot() {
		// Combo items are always TokenInfoItem instances added by initDescription, so the cast
		// holds. The result is null when no card is listed.
		Object obj = cmbCardsList.getSelectedItem();

		if (obj == null) {
			return null;
		}

		return ((TokenInfoItem)obj).getSlot();
	}

	/**
	 * Zwraca zaznaczony obiekt Token
	 * 
	 * @return zaznaczony obiekt Token
	 */
	private Token getSelectedToken() {
		// Same lookup as getSelectedSlot, returning the item's Token, or null when the combo is
		// empty.
		Object obj = cmbCardsList.getSelectedItem();

		if (obj == null) {
			return null;
		}

		return ((TokenInfoItem)obj).getToken();
	}

	/**
	 * Zwraca zaznaczony obiekt TokenInfo
	 * 
	 * @return zaznaczony obiekt TokenInfo
	 */
	private TokenInfo getSelectedTokenInfo() {
		// Used by the selection listener. It returns null during removeAllItems or when no card is
		// present.
		Object obj = cmbCardsList.getSelectedItem();

		if (obj == null) {
			return null;
		}

		return ((TokenInfoItem)obj).getTokenInfo();
	}
}
