/*
 * Collects recipient certificates into the list held in the selected field, which the bottom table
 * mirrors. Add copies the highlighted rows of whichever source tab is open: the key store table
 * filled through setCertificates, or the LDAP table filled by a directory search. Add from file
 * reads one certificate and checks it against the encryption filter itself. Both paths end in add,
 * which skips a certificate already chosen. Remove drops highlighted rows, and every change
 * refills the bottom model from the list. The encryption flag is stored here for file additions
 * and also passed on to the two source models.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Builds a list of recipients. Certificates are taken from the key store tab, from a certificate
 * file, or (when the tab is shown) found by name or e-mail in an LDAP directory; the chosen ones are
 * listed at the bottom. With the encryption purpose filter on, certificates whose key usage does
 * not allow encryption are neither listed nor added.
 */
public class MultiCertificateSelectionPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(MultiCertificateSelectionPanel.class);
	/**
	 * The binary option makes the directory return each value as raw DER bytes, which is why
	 * searchLdap can cast every value to byte[] and parse it directly.
	 */
	private static final String LDAP_CERTIFICATE_ATTRIBUTE = "userCertificate;binary";

	/** An LDAP directory to search for recipients' certificates. */
	public static class LDAPConfiguration {
		private final String visibleName;
		private final String hostname;
		private final int port;
		private final String baseDN;

		/**
		 * @throws IllegalArgumentException when a name is blank or the port is outside 1-65535
		 */
		public LDAPConfiguration(String visibleName, String hostname, int port, String baseDN) {
			// For example, port 0 or 70000 is rejected, as is a blank base DN. The message repeats
			// every value given, so a bad configuration can be spotted in the log.
			if (StringUtils.isAnyBlank(visibleName, hostname, baseDN) || port < 1 || port > 65535) {
				throw new IllegalArgumentException("Niepełna konfiguracja serwera LDAP: " + visibleName + ", " + hostname + ":" + port + ", " + baseDN);
			}
			this.visibleName = visibleName;
			this.hostname = hostname;
			this.port = port;
			this.baseDN = baseDN;
		}

		public String getVisibleName() {
			return visibleName;
		}

		public String getHostname() {
			return hostname;
		}

		public int getPort() {
			return port;
		}

		public String getBaseDN() {
			return baseDN;
		}

		/** The visible name, as the server list shows it. */
		@Override
		public String toString() {
			return visibleName;
		}
	}

	private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	/**
	 * The three models are built the same way. The selected model is never edited directly: it is
	 * refilled from the selected list after each change.
	 */
	private final CertificateStoreTableModel storeModel = sourceModel();
	private final CertificateStoreTableModel ldapModel = sourceModel();
	private final CertificateStoreTableModel selectedModel = sourceModel();
	/**
	 * The recipient list itself, in the order entries were added. removeSelected maps table rows
	 * back to entries through selectedModel.getCertificateEntryAt.
	 */
	private final List<CertificateEntry> selected = new ArrayList<>();
	private final JTable storeTable = table(storeModel);
	private final JTable ldapTable = table(ldapModel);
	private final JTable selectedTable = table(selectedModel);
	/**
	 * The store tab is always present, and the LDAP tab is added or removed at run time. Tab
	 * indices therefore shift, so addFromSourceTable compares the selected component instead of an
	 * index.
	 */
	private final JTabbedPane sourcesPane = new JTabbedPane();
	/**
	 * Built once in the constructor even while hidden, so showing the tab again keeps the server
	 * list and any earlier results.
	 */
	private final JPanel ldapTab = new JPanel(new BorderLayout(0, 5));
	private final JComboBox<LDAPConfiguration> ldapServers = new JComboBox<>();
	private final JTextField ldapSearchField = new JTextField(20);
	/**
	 * Only addFromFile reads this copy; the source models get the flag through their own setter.
	 */
	private boolean filterByEncryptPurpose;

	public MultiCertificateSelectionPanel() {
		super(new BorderLayout(0, 5));
		setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
		sourcesPane.addTab(bundle.getString("MultiCertificateSelectionPanel.storeTab"), new JScrollPane(storeTable));

		// the server and the search in two rows, which fit the tab's width
		JPanel serverPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		serverPanel.add(new JLabel(bundle.getString("MultiCertificateSelectionPanel.server")));
		serverPanel.add(ldapServers);
		JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		searchPanel.add(new JLabel(bundle.getString("MultiCertificateSelectionPanel.searchText")));
		searchPanel.add(ldapSearchField);
		JButton searchButton = new JButton(bundle.getString("MultiCertificateSelectionPanel.search"));
		// Both the button and Enter in the text field run the same search.
		searchButton.addActionListener(e -> searchLdap());
		ldapSearchField.addActionListener(e -> searchLdap());
		searchPanel.add(searchButton);
		JPanel searchRows = new JPanel(new BorderLayout(0, 5));
		searchRows.add(serverPanel, BorderLayout.NORTH);
		searchRows.add(searchPanel, BorderLayout.SOUTH);
		ldapTab.add(searchRows, BorderLayout.NORTH);
		ldapTab.add(new JScrollPane(ldapTable), BorderLayout.CENTER);
		sourcesPane.setPreferredSize(new Dimension(560, 200));
		add(sourcesPane, BorderLayout.NORTH);

		JButton addButton = new JButton(bundle.getString("MultiCertificateSelectionPanel.add"));
		addButton.addActionListener(e -> addFromSourceTable());
		JButton addFileButton = new JButton(bundle.getString("MultiCertificateSelectionPanel.addFromFile"));
		addFileButton.addActionListener(e -> addFromFile());
		JButton removeButton = new JButton(bundle.getString("MultiCertificateSelectionPanel.remove"));
		removeButton.addActionListener(e -> removeSelected());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		buttons.add(addButton);
		buttons.add(addFileButton);
		buttons.add(removeButton);
		// The label sits after the buttons and serves as the heading of the bottom table.
		buttons.add(new JLabel(bundle.getString("MultiCertificateSelectionPanel.selected")));
		add(buttons, BorderLayout.CENTER);

		JScrollPane selectedScroll = new JScrollPane(selectedTable);
		selectedScroll.setPreferredSize(new Dimension(560, 140));
		add(selectedScroll, BorderLayout.SOUTH);
	}

	/** Certificates of the key store tab. */
	public void setCertificates(Collection<CertificateEntry> certificates) {
		// Fills only the key store table; nothing is added to the recipients until the user
		// presses Add.
		storeModel.setCertificates(certificates);
	}

	public void setLDAPCertificateTabVisible(boolean visible) {
		// indexOfComponent gives -1 when the tab is absent. The two guards keep the tab from being
		// added twice or removed when it is not there.
		int index = sourcesPane.indexOfComponent(ldapTab);
		if (visible && index == -1) {
			sourcesPane.addTab(bundle.getString("MultiCertificateSelectionPanel.ldapTab"), ldapTab);
		} else if (!visible && index != -1) {
			sourcesPane.removeTabAt(index);
		}
	}

	/** Adds a server to the LDAP tab's list; null is ignored. */
	public void addLDAPConfiguration(LDAPConfiguration configuration) {
		if (configuration != null) {
			// No duplicate check is made. With the default combo model, the first server added
			// becomes the selected one.
			ldapServers.addItem(configuration);
		}
	}

	public void setFilterCertificatesByEncryptPurpose(boolean filter) {
		filterByEncryptPurpose = filter;
		// Both source models receive the flag, so LDAP results and store entries follow the same
		// rule as file additions.
		storeModel.setFilterCertificatesByEncryptPurpose(filter);
		ldapModel.setFilterCertificatesByEncryptPurpose(filter);
	}

	/** The recipients chosen so far, in the order they were added. */
	public Collection<CertificateEntry> getSelectedCertificates() {
		// Returns a copy, so callers cannot change the panel's list, and later edits in the panel
		// do not show up in a collection already returned.
		return new ArrayList<>(selected);
	}

	/**
	 * Certificates of the directory entries under the base DN whose common name or e-mail address
	 * contains the text (all entries with a certificate when the text is blank).
	 */
	static List<X509Certificate> searchLdap(LDAPConfiguration configuration, String text) throws NamingException, CertificateException {
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + configuration.getHostname() + ":" + configuration.getPort());
		// Both values are in milliseconds: a 10 s connect limit and a 30 s limit on waiting for a
		// reply.
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "30000");
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Only the certificate attribute is requested, so entries come back without their other
		// data.
		controls.setReturningAttributes(new String[] { LDAP_CERTIFICATE_ATTRIBUTE });
		// Text such as "abc" gives (|(cn=*abc*)(mail=*abc*)). JNDI fills {0} from the argument
		// array and escapes it, so characters such as * or ( in the text match literally. Blank
		// text lists every entry with a cn or mail.
		String filter = StringUtils.isBlank(text) ? "(|(cn=*)(mail=*))" : "(|(cn=*{0}*)(mail=*{0}*))";

		List<X509Certificate> certificates = new ArrayList<>();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// The context is created before the try, so close is reached only for a context that was
		// actually opened.
		DirContext context = new InitialDirContext(env);
		try {
			// trimToEmpty means the argument is never null. In the blank case the filter has no
			// {0}, so the argument goes unused.
			NamingEnumeration<SearchResult> results = context.search(configuration.getBaseDN(), filter, new Object[] { StringUtils.trimToEmpty(text) }, controls);
			while (results.hasMore()) {
				Attribute attribute = results.next().getAttributes().get(LDAP_CERTIFICATE_ATTRIBUTE);
				// Entries without the attribute are skipped. A multi-valued attribute yields one
				// certificate per value.
				for (int i = 0; attribute != null && i < attribute.size(); i++) {
					// One malformed value throws CertificateException and ends the whole search;
					// certificates parsed so far are not returned.
					certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream((byte[]) attribute.get(i))));
				}
			}
		} finally {
			// The connection is closed whether the search succeeds or throws.
			context.close();
		}
		return certificates;
	}

	private void searchLdap() {
		LDAPConfiguration configuration = (LDAPConfiguration) ldapServers.getSelectedItem();
		// With no server in the list, the search does nothing.
		if (configuration == null) {
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// The LDAP table is replaced with the new results. If the search fails, the previous
			// results stay listed.
			ldapModel.setCertificates(entries(searchLdap(configuration, ldapSearchField.getText())));
		} catch (Exception e) {
			logger.error("Błąd wyszukiwania w katalogu LDAP " + configuration.getHostname(), e);
			JOptionPane.showMessageDialog(this, bundle.getString("MultiCertificateSelectionPanel.ldapError") + "\n" + e.getMessage(),
					bundle.getString("Błąd"), JOptionPane.ERROR_MESSAGE);
		} finally {
			// Resets the cursor set above, on success and on error alike.
			setCursor(null);
		}
	}

	private void addFromSourceTable() {
		// Rows are taken from the LDAP table only while its tab is the open one; otherwise they
		// come from the store table.
		boolean ldap = sourcesPane.getSelectedComponent() == ldapTab;
		JTable table = ldap ? ldapTable : storeTable;
		CertificateStoreTableModel model = ldap ? ldapModel : storeModel;
		// Each highlighted row is added in turn; add silently skips rows that are already chosen.
		for (int row : table.getSelectedRows()) {
			add(model.getCertificateEntryAt(row));
		}
	}

	private void addFromFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(bundle.getString("chooseFile"));
		// Cancelling the chooser adds nothing and shows no message.
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		try {
			X509Certificate certificate = CertificateUtils.openCertificate(file.getPath());
			// A file certificate bypasses the source models, so the encryption purpose filter is
			// applied here instead.
			if (filterByEncryptPurpose && !CertificateStoreTableModel.isForEncryption(certificate)) {
				JOptionPane.showMessageDialog(this, bundle.getString("MultiCertificateSelectionPanel.notForEncryption"),
						bundle.getString("Błąd"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// Wrapped with a null second argument, the same way LDAP results are wrapped in
			// entries.
			add(new CertificateEntry(certificate, null));
		} catch (Exception e) {
			logger.error("Błąd odczytu certyfikatu z pliku " + file, e);
			JOptionPane.showMessageDialog(this, bundle.getString("MultiCertificateSelectionPanel.fileError") + "\n" + file,
					bundle.getString("Błąd"), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void add(CertificateEntry entry) {
		for (CertificateEntry present : selected) {
			// Duplicates are judged by the certificate, not the entry. X509Certificate.equals
			// compares the encoded forms, so the same certificate from the store, LDAP or a file
			// is added only once.
			if (present.getCertificate().equals(entry.getCertificate())) {
				return;
			}
		}
		selected.add(entry);
		// The bottom model is refilled from the whole list each time.
		selectedModel.setCertificates(selected);
	}

	private void removeSelected() {
		// Entries are collected first and removed together, so row numbers read from the table are
		// not shifted by earlier removals.
		List<CertificateEntry> removed = new ArrayList<>();
		for (int row : selectedTable.getSelectedRows()) {
			removed.add(selectedModel.getCertificateEntryAt(row));
		}
		selected.removeAll(removed);
		selectedModel.setCertificates(selected);
	}

	private static List<CertificateEntry> entries(List<X509Certificate> certificates) {
		List<CertificateEntry> entries = new ArrayList<>();
		for (X509Certificate certificate : certificates) {
			entries.add(new CertificateEntry(certificate, null));
		}
		return entries;
	}

	/** Lists every certificate: recipients need not hold qualified certificates. */
	private static CertificateStoreTableModel sourceModel() {
		CertificateStoreTableModel model = new CertificateStoreTableModel();
		// All certificates are listed, including ones that are not qualified.
		model.setShowOnlyQualifiedCertificates(false);
		return model;
	}

	private static JTable table(CertificateStoreTableModel model) {
		JTable table = new JTable(model);
		// One renderer serves every column type.
		table.setDefaultRenderer(Object.class, new CertificateTableCellRenderer());
		table.setShowGrid(false);
		return table;
	}
}
