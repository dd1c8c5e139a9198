/*
 * Shows certificate entries in a table backed by CertificateStoreTableModel and lets the user pick
 * one. The expired and qualified check boxes and the search field each push a setting into the
 * table model, and after each change updateButtonsState enables OK and Show only when exactly one
 * row is selected. The OK button, a double-click or Enter all go through approveSelection, which
 * stores the chosen entry and then notifies the listeners registered with
 * addOkButtonActionListener. Cancel listeners sit directly on the cancel button. When a
 * RefreshCertificatesListener is set, a refresh asks it for a new collection; when it is null, the
 * refresh button is hidden.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.pkcs11.CertificateEntry;

public class CertificateSelectionPanel extends JPanel 
{
	/**
	 * Used for the tool tips, the tab title, the check box labels and the refresh error dialog;
	 * initComponents loads the same base name again into a local bundle_l for most other texts.
	 */
	protected final ResourceBundle bundle                                           = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");  

	/**
	 * These three names are set on the buttons with setName, so the buttons can be found by name
	 * in the component tree.
	 */
	public static final String CANCEL_BUTTON_NAME                                   = "CANCEL_CERTIFICATE_SELECTION";
	public static final String OK_BUTTON_NAME                                       = "APPROVE_CERTIFICATE_SELECTION";
	public static final String REFRESH_BUTTON_NAME                                  = "REFRESH_CERTIFICATE_LIST";

	protected final Logger log = LogManager.getLogger(CertificateSelectionPanel.class); 
	/**
	 * Shared by every slow action, each of which sets it and resets the cursor to null in a
	 * finally block.
	 */
	protected static final Cursor PREDEFINIED_WAIT_CURSOR							= Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

	/**
	 * OK listeners are kept here rather than on okButton, so approveSelection can store
	 * selectedCertificateEntry before any of them runs. Double-click and Enter reach them through
	 * the same path.
	 */
	private final EventListenerList okButtonListeners 							    = new EventListenerList();

	/**
	 * Null until the first approval. Later selection or filter changes do not clear it.
	 */
	private CertificateEntry selectedCertificateEntry;

	/**
	 * Null means refreshing is off: the refresh button is hidden and refreshCertificateTableModel
	 * does nothing.
	 */
	private RefreshCertificatesListener refreshListener;

	private JPanel buttonPanel;
	private JButton cancelButton;
	private CertificateStoreTableModel tableModel;
	private JPanel filterPanel;
	private JLabel findTextLabel;
	private JPanel findPanel;
	private JTextField findTextField;
	private JPanel refreshPanel;
	private JScrollPane tableScrollPane;
	private JTabbedPane tabbedPane;
	private JTable certificatesTable;
	private JButton okButton;
	private JCheckBox qualifiedCheckBox;
	private JCheckBox expiredCheckBox;
	private JButton refreshButton;
	private JButton showButton;

	public CertificateSelectionPanel() {
		this(null, null);
	}
	
	public CertificateSelectionPanel(Collection<CertificateEntry> certificates) {
		this(certificates, null);
	}

	/**
	 * initComponents must run first, because it creates tableModel and refreshButton, which the
	 * next calls use. The search panel starts hidden, and the column widths can only be set once
	 * the model has given the table its columns.
	 */
	public CertificateSelectionPanel(Collection<CertificateEntry> certificates, RefreshCertificatesListener refreshListener) {
		initComponents();

		tableModel.setCertificates(certificates);
		setRefreshableCertificateList(refreshListener);
		setFindCertificatesPanelVisible(false);

		setColumnsSizes();
	}
	
	/**
	 * Replaces the auto-resize mode 4 (AUTO_RESIZE_ALL_COLUMNS) set in initComponents. The minimum
	 * widths stop the first two columns shrinking below 200 and 100 pixels when the panel narrows.
	 * The table must have at least two columns, or getColumn throws.
	 */
	protected void setColumnsSizes()
	{
		certificatesTable.setAutoResizeMode( JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		int firstColumSize = 200;
		certificatesTable.getColumnModel().getColumn( 0).setPreferredWidth( firstColumSize);
		certificatesTable.getColumnModel().getColumn( 0).setWidth( firstColumSize);
		certificatesTable.getColumnModel().getColumn( 0).setMinWidth( firstColumSize);
		int secondColumSize = 100;
		certificatesTable.getColumnModel().getColumn( 1).setPreferredWidth( secondColumSize);
		certificatesTable.getColumnModel().getColumn( 1).setWidth( secondColumSize);
		certificatesTable.getColumnModel().getColumn( 1).setMinWidth( secondColumSize);

	}

	/**
	 * Replaces only the listed entries; the filter settings and the refresh listener stay as they
	 * are.
	 */
	void setCertificates(Collection<CertificateEntry> certificates) {
		this.tableModel.setCertificates(certificates);
	}

	/**
	 * Returns the entry stored by the last approval, or null if nothing has been approved yet.
	 */
	public CertificateEntry getCertificateEntry() {
		return selectedCertificateEntry;
	}

	/**
	 * Called from approveSelection after the entry is stored, so a listener can read
	 * getCertificateEntry. The event it gets is the OK button's own event, or one with command
	 * "OK" and this panel as source for a double-click or Enter.
	 */
	public void addOkButtonActionListener(ActionListener al) {
		this.okButtonListeners.add(ActionListener.class, al);
	}

	/**
	 * Added straight to the button; on cancel the panel itself does nothing else and leaves
	 * selectedCertificateEntry untouched.
	 */
	public void addCancelButtonActionListener(ActionListener l) {
		this.cancelButton.addActionListener(l);
	}

	/**
	 * Runs in addition to the panel's own listener, which reloads the table through
	 * onRefreshClicked.
	 */
	public void addRefreshButtonActionListener(ActionListener al) {
		this.refreshButton.addActionListener(al);
	}

	/**
	 * May be called after construction to turn refreshing on or off; only the button's visibility
	 * follows the listener.
	 */
	public void setRefreshableCertificateList(RefreshCertificatesListener refreshListener) {
		this.refreshListener = refreshListener;
		if (refreshListener == null) {
			this.refreshButton.setVisible(false); 
		} else {
			this.refreshButton.setVisible(true);
		}
	}

	private void initComponents()
	{
		java.awt.GridBagConstraints gridBagConstraints;

		tableModel = new CertificateStoreTableModel();
		tabbedPane = new JTabbedPane();
		tableScrollPane = new JScrollPane();
		certificatesTable = new JTable() {
			//Implement table cell tool tips.
			public String getToolTipText(MouseEvent e) {
				String tip = null;
				java.awt.Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);

				if (rowIndex > -1 && rowIndex < getRowCount()) { 

					String certType = "";
					if (tableModel.getCertificateEntryAt(rowIndex).isCertificateQualified()) {
						certType += bundle.getString("Certyfikat kwalifikowany") + ":";
					} else {
						certType += bundle.getString("Certyfikat niekwalifikowany") + ":";
					}
					tip = certType + SystemUtils.LINE_SEPARATOR;


					// With four columns the tip has five lines: the header line plus four column
					// lines. The separator is added after each column line except the last, so the
					// tip never ends with an empty line.
					for (int i = 0, size = getColumnCount(); i < size; i++) {
						tip += this.getColumnName(i) + ": " +  this.getValueAt(rowIndex, i);
						if (i != size - 1) {
							tip += SystemUtils.LINE_SEPARATOR;
						}
					}
				}
				return tip;
			}

			//Multi-line tool tip for the table cells.
			public JToolTip createToolTip() {
				MultilineToolTip tip = new MultilineToolTip();
				tip.setComponent(this);
				return tip;
			}
		};
		// Single selection keeps the selected-row count at zero or one, which updateButtonsState
		// relies on.
		certificatesTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		certificatesTable.setRowHeight(22);
		refreshPanel = new JPanel();
		refreshButton = new JButton();
		showButton = new JButton();
		buttonPanel = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		filterPanel = new JPanel();
		expiredCheckBox = new JCheckBox();
		qualifiedCheckBox = new JCheckBox();
		findPanel = new JPanel();
		findTextField = new JTextField();
		// All three document callbacks call applyFilter, so the table is filtered again on every
		// insert, removal or attribute change in the search text.
		findTextField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				applyFilter();
			}
			public void insertUpdate(DocumentEvent e) {
				applyFilter();				
			}
			public void removeUpdate(DocumentEvent e) {
				applyFilter();
			}
			
			// The buttons are updated after filtering, because the filter can remove the selected
			// row. The finally block resets the cursor even if the model throws.
			public void applyFilter() {
				try { 
					setCursor(PREDEFINIED_WAIT_CURSOR);
					tableModel.setFilterCertificatesByTextInSubjectData(findTextField.getText());
					updateButtonsState();
				} finally {
					setCursor(null);
				}				
			}
		});
		findTextLabel = new JLabel();

		setLayout(new java.awt.GridBagLayout());

		tabbedPane.setPreferredSize(new java.awt.Dimension(525, 185));
		tableScrollPane.setBackground(java.awt.SystemColor.menu);
		tableScrollPane.setFocusable(false);
		certificatesTable.setModel(tableModel);
		// This resize mode is overridden later by setColumnsSizes, which the constructor calls.
		certificatesTable.setAutoResizeMode(4);
		certificatesTable.setIntercellSpacing(new java.awt.Dimension(0, 1));
		certificatesTable.setName("certificatesTable");
		certificatesTable.setShowHorizontalLines(false);
		certificatesTable.setShowVerticalLines(false);
		certificatesTable.setSurrendersFocusOnKeystroke(true);
		certificatesTable.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				onTableMouseClicked(evt);
			}
		});
		certificatesTable.addFocusListener(new java.awt.event.FocusAdapter() {
			public void focusGained(java.awt.event.FocusEvent evt) {
				onTableFocusGained(evt);
			}
			public void focusLost(java.awt.event.FocusEvent evt) {
				onTableFocusLost(evt);
			}
		});
		certificatesTable.addKeyListener(new java.awt.event.KeyAdapter() {
			public void keyTyped(java.awt.event.KeyEvent evt) {
				onTableKeyTyped(evt);
			}
			public void keyPressed(java.awt.event.KeyEvent evt) {
				onTableKeyPressed(evt);
			}
		});
		tableScrollPane.setViewportView(certificatesTable);
		ResourceBundle bundle_l = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		// The headers are set only when the model reports columns; once it does, it must have at
		// least four, or getColumn throws.
		if (certificatesTable.getColumnModel().getColumnCount() > 0) {
			certificatesTable.getColumnModel().getColumn(0).setHeaderValue(bundle_l.getString("issuedFor"));
			certificatesTable.getColumnModel().getColumn(1).setHeaderValue(bundle_l.getString("issuedBy"));
			certificatesTable.getColumnModel().getColumn(2).setHeaderValue(bundle_l.getString("certPropNotAfter"));
			certificatesTable.getColumnModel().getColumn(3).setHeaderValue(bundle_l.getString("certPropSerial"));
		}
		certificatesTable.setDefaultRenderer(Object.class, new CertificateTableCellRenderer());

		// After setViewportView the table's parent is the viewport, so the empty area below the
		// last row is painted white.
		certificatesTable.getParent().setBackground(Color.WHITE);

		tabbedPane.addTab(this.bundle.getString("Certyfikaty"), tableScrollPane);

		// The tab pane takes row 0 across both grid columns and all extra space, because both
		// weights are 1.0.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		tabbedPane.setBorder(new EmptyBorder(10, 10, 5, 10));
		this.add(tabbedPane, gridBagConstraints);

		refreshPanel.setLayout(new java.awt.GridBagLayout());

		refreshButton.setText(bundle_l.getString("Odśwież"));
		refreshButton.setMaximumSize(new java.awt.Dimension(91, 23));
		refreshButton.setMinimumSize(new java.awt.Dimension(100, 23));
		refreshButton.setName(REFRESH_BUTTON_NAME);
		refreshButton.setPreferredSize(new java.awt.Dimension(100, 23));
		refreshButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRefreshClicked(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		gridBagConstraints.weightx = 0.5;
		refreshPanel.add(refreshButton, gridBagConstraints);

		showButton.setText(bundle_l.getString("Pokaż"));
		// Show starts disabled and is enabled by updateButtonsState once exactly one row is
		// selected.
		showButton.setEnabled(false);
		showButton.setMaximumSize(new java.awt.Dimension(91, 23));
		showButton.setMinimumSize(new java.awt.Dimension(100, 23));
		showButton.setPreferredSize(new java.awt.Dimension(100, 23));
		showButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showCertificateDetails(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
		gridBagConstraints.weighty = 0.5;
		refreshPanel.add(showButton, gridBagConstraints);

		// The refresh panel sits at column 1, row 1, to the right of filterPanel, which is at
		// column 0, row 1.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		refreshPanel.setBorder(new EmptyBorder(5, 5, 5, 10));
		this.add(refreshPanel, gridBagConstraints);

		buttonPanel.setLayout(new java.awt.GridBagLayout());

		okButton.setText(bundle_l.getString("OK"));
		// OK starts disabled, for the same reason as Show.
		okButton.setEnabled(false);
		okButton.setMaximumSize(new java.awt.Dimension(63, 23));
		okButton.setMinimumSize(new java.awt.Dimension(100, 23));
		okButton.setName(OK_BUTTON_NAME);
		okButton.setPreferredSize(new java.awt.Dimension(100, 23));
		// OK goes through approveSelection, not straight to the outside listeners, so the entry is
		// stored first.
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				approveSelection(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 0.5;
		buttonPanel.add(okButton, gridBagConstraints);

		cancelButton.setText( bundle_l.getString("Anuluj"));
		// Outside cancel listeners receive this "CANCEL" command.
		cancelButton.setActionCommand("CANCEL");
		cancelButton.setMinimumSize(new java.awt.Dimension(100, 23));
		cancelButton.setName(CANCEL_BUTTON_NAME);
		cancelButton.setPreferredSize(new java.awt.Dimension(100, 23));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.weightx = 0.5;
		buttonPanel.add(cancelButton, gridBagConstraints);

		// The OK and cancel row is at row 2, across both grid columns.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		buttonPanel.setBorder(new EmptyBorder(5, 10, 10, 10));
		this.add(buttonPanel, gridBagConstraints);

		filterPanel.setLayout(new java.awt.GridBagLayout());

		// Checked means expired certificates are skipped. The state reaches the model only when
		// the box fires an action or setFilterExpiredCertificatesSelected is called; the
		// constructor does not push it.
		expiredCheckBox.setSelected(true);
		expiredCheckBox.setText(this.bundle.getString("Pomiń certyfikaty przedawnione"));
		expiredCheckBox.setName("pominPrzedawnioneCheckBox");
		expiredCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onExpiredFilterChanged(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		filterPanel.add(expiredCheckBox, gridBagConstraints);

		// Checked by default; its state is passed to the model as it is, without being inverted.
		qualifiedCheckBox.setSelected(true);
		qualifiedCheckBox.setText( bundle_l.getString("Pokaż tylko certyfikaty kwalifikowane"));
		qualifiedCheckBox.setActionCommand( bundle_l.getString("Pokaż tylko certyfikaty kwalifikowane"));
		qualifiedCheckBox.setName("pokazTylkoKwalifikowaneCheckBox");
		qualifiedCheckBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onQualifiedFilterChanged(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		filterPanel.add(qualifiedCheckBox, gridBagConstraints);

		findPanel.setLayout(new java.awt.GridBagLayout());

		findTextField.setColumns(20);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		findTextField.setBorder(new EmptyBorder(0, 5, 0, 0));
		findPanel.add(findTextField, gridBagConstraints);

		findTextLabel.setLabelFor(findTextField); 
		findTextLabel.setText(bundle_l.getString("CertificateSelectionPanel.findTextField.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		findTextLabel.setBorder(new EmptyBorder(0, 0, 0, 5));
		findPanel.add(findTextLabel, gridBagConstraints);


		// filterPanel is given a second border further down, and that border replaces the one set
		// here.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		filterPanel.setBorder(new EmptyBorder(0, 0, 5, 0));
		filterPanel.add(findPanel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		filterPanel.setBorder(new EmptyBorder(5, 10, 5, 5));
		this.add(filterPanel, gridBagConstraints);
	}

	/**
	 * With no selection and at least one row, selectAll in single-selection mode ends up selecting
	 * only the last row: with three rows, row 2 is selected. The selected count is then 1, so the
	 * update that follows enables OK and Show.
	 */
	private void onTableFocusGained(java.awt.event.FocusEvent evt) {
		if (certificatesTable.getSelectedRow() == -1 
				&& certificatesTable.getRowCount() > 0) {
			certificatesTable.selectAll();
		}
		updateButtonsState();
	}

	/**
	 * The wait cursor covers both the reload and the button update, and it is reset even if the
	 * reload fails.
	 */
	private void onRefreshClicked(java.awt.event.ActionEvent evt) {
		try {
			setCursor(PREDEFINIED_WAIT_CURSOR);
			refreshCertificateTableModel();
			updateButtonsState();
		} finally {
			setCursor(null);
		}
	}

	/**
	 * Does nothing without a selection. A CertificateException from the model is only logged. The
	 * dialog is parented to the root frame or dialog when there is one. Because the dialog is
	 * modal, setVisible blocks, so the wait cursor stays on until the dialog closes.
	 */
	private void showCertificateDetails(java.awt.event.ActionEvent evt) {
		int idx = certificatesTable.getSelectedRow();
		if (idx == -1) {
			return;
		}

		try { 
			setCursor(PREDEFINIED_WAIT_CURSOR);
			X509Certificate cert = this.tableModel.getCertificateAt(idx);
			CertificateDialog dlg = null;
			Component parent = SwingUtilities.getRoot(this);
			if (parent instanceof JFrame) {
				dlg = new CertificateDialog((JFrame)parent, cert);
			} else if (parent instanceof JDialog) {
				dlg = new CertificateDialog((JDialog)parent, cert);
			} else {
				dlg = new CertificateDialog((JFrame)null, cert);
			}
			JFCUtils.centerOnParent(parent, dlg);
			dlg.setModal(true);
			dlg.setVisible(true);
		} catch ( CertificateException ce ) {
			log.error("", ce);
		} finally {
			setCursor(null);
		}
	}

	/**
	 * The rule for both buttons: enabled exactly when one row is selected. With single selection,
	 * that means enabled when a row is selected and disabled when none is.
	 */
	private void updateButtonsState() {
		if (certificatesTable.getSelectedRowCount() == 1) {
			okButton.setEnabled(true);
			showButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
			showButton.setEnabled(false);
		}
	}

	private void onTableMouseClicked(java.awt.event.MouseEvent evt) {
		// A double-click approves at once and skips the button update. Without a selected row,
		// only the buttons are updated.
		if (evt.getClickCount() >= 2 && certificatesTable.getSelectedRow() != -1) {
			approveSelection(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
		} else {
			updateButtonsState();
		}
	}

	/**
	 * Brings the buttons into line with the selection after each key-typed event.
	 */
	private void onTableKeyTyped(java.awt.event.KeyEvent evt) {
		updateButtonsState();
	}

	/**
	 * Needs a selected row and throws RuntimeException without one. All three callers make sure
	 * there is one: OK is enabled only with a single selected row, and the double-click and Enter
	 * paths check for it. The entry is stored before the listeners run, so each of them sees the
	 * new choice.
	 */
	private void approveSelection(ActionEvent evt) {
		int selectedRow = certificatesTable.getSelectedRow();
		if (selectedRow == -1) {
			throw new RuntimeException("No certificate selected in table!");
		}
		CertificateEntry certEntry = tableModel.getCertificateEntryAt(selectedRow);
		if (certEntry == null) {
			throw new RuntimeException("No certificate found in table model! (" + selectedRow + ")");
		}
		this.selectedCertificateEntry = certEntry;
		// getListeners returns a new array, so a listener added during this loop is not called
		// until the next approval.
		ActionListener[] listeners = okButtonListeners.getListeners(ActionListener.class);
		for (ActionListener listener : listeners) {
			listener.actionPerformed(evt);
		}
	}

	/**
	 * The meaning is inverted here: a checked box (skip expired) becomes false for the model's
	 * show-expired flag.
	 */
	private void onExpiredFilterChanged(java.awt.event.ActionEvent evt) {
		try {
			setCursor(PREDEFINIED_WAIT_CURSOR);
			tableModel.setShowExpiredCertificates(!expiredCheckBox.isSelected());
			updateButtonsState();
		} finally {
			setCursor(null);
		}
	}

	/**
	 * Brings the buttons into line with the selection when the table loses focus.
	 */
	private void onTableFocusLost(java.awt.event.FocusEvent evt) {
		updateButtonsState();
	}

	/**
	 * Passed straight through: a checked box means only qualified certificates are shown.
	 */
	private void onQualifiedFilterChanged(java.awt.event.ActionEvent evt) {
		try { 
			setCursor(PREDEFINIED_WAIT_CURSOR);
			tableModel.setShowOnlyQualifiedCertificates(qualifiedCheckBox.isSelected());
			updateButtonsState();
		} finally {
			setCursor(null);
		}
	}

	/**
	 * Key listeners run before the table's key bindings, so consuming the event stops the table's
	 * own handling. Tab moves focus out of the table instead of to the next cell. Enter with a
	 * selection approves that row and does not move it down. Without a selection, Enter falls
	 * through to the table's default handling.
	 */
	private void onTableKeyPressed(java.awt.event.KeyEvent evt) {
		if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_TAB) {
			pl.pelritec.util.SwingUtilities.transferFocusAndConsume(evt);
		} else if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER && certificatesTable.getSelectedRow() != -1) {
			approveSelection(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "OK"));
			evt.consume();
		}
	}

	/**
	 * Does nothing when no listener is set. Any exception from the listener or the model is logged
	 * and shown in an error dialog, and the table keeps its earlier list.
	 */
	protected void refreshCertificateTableModel() {
		if (refreshListener != null) {
			try {
				Collection certificates = refreshListener.getCertificates();
				this.tableModel.setCertificates(certificates);
			} catch (Exception e) {
				log.error("", e);
				JOptionPane.showMessageDialog(this, bundle.getString("Nie można odświeżyć listy certyfikatów"), bundle.getString("Błąd"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public boolean isFilterQualifiedCertificatesSelected() {
		return qualifiedCheckBox.isSelected();
	}

	/**
	 * setSelected does not fire an ActionEvent, so the handler is called directly to push the new
	 * state into the model and update the buttons.
	 */
	public void setFilterExpiredCertificatesSelected(boolean selected) {
		this.expiredCheckBox.setSelected(selected);
		onExpiredFilterChanged(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}

	/**
	 * Only enables or disables the box; its checked state and the filter stay as they are.
	 */
	public void setFilterExpiredCertificatesChangable(boolean changable) {
		this.expiredCheckBox.setEnabled(changable);
	}

	/**
	 * Calls the handler directly for the same reason as the expired setter.
	 */
	public void setFilterQualifiedCertificatesSelected(boolean selected) {
		this.qualifiedCheckBox.setSelected(selected);
		onQualifiedFilterChanged(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
	}

	public void setFilterQualifiedCertificatesChangable(boolean enable) {
		this.qualifiedCheckBox.setEnabled(enable);
	}

	public boolean isShowFilterQualifiedCertificatesCheckBox() {
		return this.qualifiedCheckBox.isVisible();
	}

	/**
	 * Hides or shows the box only; its current checked state still filters the table.
	 */
	public void setShowFilterQualifiedCertificatesButton(boolean visible) {
		this.qualifiedCheckBox.setVisible(visible);
	}

	/**
	 * Hiding the panel does not clear the search text, so the model keeps filtering by the last
	 * text entered.
	 */
	public void setFindCertificatesPanelVisible(boolean visible) {
		this.findPanel.setVisible(visible);
	}

	public boolean isFindCertificatesPanelVisible() {
		return this.findPanel.isVisible();
	}

	/**
	 * A plain pass-through to the model. Unlike the check box handlers, it neither shows the wait
	 * cursor nor updates the buttons.
	 */
	public void setFilterCertificatesBySignPurpose(boolean filter) {
		this.tableModel.setFilterCertificatesBySignPurpose(filter);
	}

	public boolean isFilterCertificatesBySignPurpose() {
		return this.tableModel.isFilterCertificatesBySignPurpose();
	}

	public void setFilterCertificatesByEncryptPurpose(boolean filter) {
		this.tableModel.setFilterCertificatesByEncryptPurpose(filter);
	}

	public boolean isFilterCertificatesByEncryptPurpose() {
		return this.tableModel.isFilterCertificatesByEncryptPurpose();
	}
}
