package pl.pelritec.pcja.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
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
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.plaf.AlphaImageIcon;
import pl.pelritec.plaf.util.ImagePathToIcon;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.table.SignTableModel;

/**
 * Panel for choosing files to sign. It shows a filterable file table, the details and settings of
 * the selected entry, and the buttons that add, remove and sign files.
 */
public class SignPanel extends JXPanel implements Saveable, org.jdesktop.animation.timing.TimingTarget {

	/**
	 * Loaded once, when the class is initialised. getBundle throws MissingResourceException if the
	 * base name cannot be found, and getString throws the same for any missing key.
	 */
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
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
	private org.jdesktop.beansbinding.BindingGroup bindingGroup;

	/**
	 * Builds the whole panel in three grid rows: the filter toggles (row 0), the split pane with
	 * files and details (row 1), and the action button bar (row 2). Bindings are activated at the
	 * end.
	 */
	private void initComponents() {

		bindingGroup = new org.jdesktop.beansbinding.BindingGroup();

		signTablePopupMenu = new javax.swing.JPopupMenu();
		jPanel17 = new javax.swing.JPanel();
		// A local variable is enough here, because each button's model keeps a reference to the
		// group it was added to.
		ButtonGroup buttonFilterGroup = new javax.swing.ButtonGroup();
		toggleButtonFilterList = new javax.swing.JToggleButton();
		toggleButtonFilterList1 = new javax.swing.JToggleButton();
		toggleButtonFilterList2 = new javax.swing.JToggleButton();
		signMainPanel = new javax.swing.JPanel();
		splitPane = new javax.swing.JSplitPane();
		JScrollPane filesTableScrollPane = new javax.swing.JScrollPane();
		filesTable = new org.jdesktop.swingx.JXTable() {

			// Shows the delete hint only over the left edge of the first column.
			@Override
			public String getToolTipText(MouseEvent event) {
				int tmpRow = rowAtPoint(event.getPoint());
				int tmpCol = columnAtPoint(event.getPoint());
				int rows = getRowCount();
				String text = null;
				// The hint shows only over a real row, within the first 30 pixels of the table,
				// and in view column 0. rowAtPoint gives -1 below the last row, so an empty table
				// never shows it.
				if (tmpRow > -1 && tmpRow < rows && event.getPoint().getX() < 30 && tmpCol == 0) {
					text = bundle.getString("SignPanel.fileTable.toolTipTextDelete");
				}
				return text;
			}

			// The tooltip is placed 50 px left of and 40 px above the cursor, in component
			// coordinates. A cursor at (100, 60) puts it at (50, 20). The same offset is repeated
			// on each button below.
			@Override
			public Point getToolTipLocation(MouseEvent e) {
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		filesTable.setDropTarget(new AbstractFileDropTarget(filesTable, new FileFilter[0]) {
			public void processFile(DropTargetDropEvent dtde, File file) {
				// isFile is false for directories and for paths that no longer exist, so only
				// regular files reach addFiles and anything else rejects the drop.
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
		// The error label starts hidden. Hidden components take no space in GridBagLayout, so the
		// error row collapses until the label is shown.
		errorLabel.setVisible(false);
		jScrollPane1 = new javax.swing.JScrollPane();
		// The error text area's scroll pane starts hidden, together with the error label.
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

		setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// The minimum and preferred sizes are equal, so a parent that honours minimum sizes never
		// lays this panel out smaller than 780 x 580.
		setMinimumSize(new java.awt.Dimension(780, 580));
		setName("SignPanel");
		setPreferredSize(new java.awt.Dimension(780, 580));
		setRequestFocusEnabled(false);
		setLayout(new java.awt.GridBagLayout());

		jPanel17.setMinimumSize(new java.awt.Dimension(360, 46));
		jPanel17.setName("jPanel17");
		jPanel17.setPreferredSize(new java.awt.Dimension(500, 46));
		// Flow layout with an 8 px horizontal gap and an 18 px vertical gap, left-aligned. Within
		// the 46 px height this leaves room for one row of toggles.
		jPanel17.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 8, 18));

		// The group makes the three filter toggles mutually exclusive, so selecting one deselects
		// the others.
		buttonFilterGroup.add(toggleButtonFilterList);
		// The count is added to the label once, with whatever getFileListAll returns during
		// construction. The label stays at that count unless its text is set again.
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
		// getResource returns null when the image is missing from the classpath, and ImageIcon
		// then throws NullPointerException during construction.
		toggleButtonFilterList1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/filterOkDisabledIcon.png")));
		// The mask clears only the bold bit and keeps any italic bit. For example, BOLD|ITALIC (3)
		// becomes ITALIC (2).
		toggleButtonFilterList1.setFont(toggleButtonFilterList1.getFont().deriveFont(toggleButtonFilterList1.getFont().getStyle() & ~java.awt.Font.BOLD));
		// The signed count is fixed into the label at construction, in the same way as the
		// all-files button.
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
		// The failed count is fixed into the label at construction, in the same way as the other
		// filter buttons.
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

		// The filter bar sits in row 0 and stretches horizontally only, anchored to the
		// bottom-left of its cell.
		GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTHWEST;
		add(jPanel17, gridBagConstraints);

		signMainPanel.setLayout(new java.awt.BorderLayout());

		splitPane.setBorder(null);
		// A proportional location is computed from the pane's current size, which is still zero
		// here. So this does not by itself give an 80% split once the pane is shown.
		splitPane.setDividerLocation(0.8);
		splitPane.setDividerSize(10);
		// Extra width is split 90:10 between the files table and the details side. For 100 extra
		// pixels, 90 go to the table and 10 to the details.
		splitPane.setResizeWeight(0.9);
		splitPane.setContinuousLayout(true);
		// This assumes the split pane's third child is its divider. If the look and feel puts
		// anything else at index 2, the cast throws ClassCastException, and with fewer than three
		// children getComponent throws ArrayIndexOutOfBoundsException.
		BasicSplitPaneDivider divider = (BasicSplitPaneDivider) splitPane.getComponent(2);
		divider.setBackground(Color.RED);

		// The popup is set on the scroll pane. The table inherits it (see setInheritsPopupMenu
		// below), so right-clicking a row or the empty area below the rows opens the same menu.
		filesTableScrollPane.setComponentPopupMenu(initPopupMenu());
		filesTableScrollPane.setBorder(BorderFactory.createTitledBorder(bundle.getString("SignPanel.filesToSign.border.title").toUpperCase()));
		filesTableScrollPane.setPreferredSize(new java.awt.Dimension(200, 150));

		filesTable.setModel(new SignTableModel());
		// DropMode.ON targets the existing row under the cursor and never inserts between rows.
		filesTable.setDropMode(DropMode.ON);
		filesTable.setInheritsPopupMenu(true);
		// Each 49 px row keeps a 3 px vertical gap to the next and no horizontal gap.
		filesTable.setIntercellSpacing(new Dimension(0, 3));
		filesTable.setName("filesToSignTable");
		// A preferred viewport width of 0 keeps the table from demanding width from the split
		// pane. The table gets whatever the divider leaves it.
		filesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(0, 150));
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
		// This local shadows the static bundle and is loaded from the same base name. Every
		// bundle.getString call below this line reads the local.
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
		filesTable.getAccessibleContext().setAccessibleName(bundle.getString("SignPanel.filesTable.AccessibleContext.accessibleName"));
		filesTable.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.filesTable.AccessibleContext.accessibleDescription"));

		splitPane.setLeftComponent(filesTableScrollPane);

		jScrollPane2.setBorder(null);
		// The split pane honours minimum sizes, so dragging the divider cannot shrink the details
		// side below 350 px.
		jScrollPane2.setMinimumSize(new java.awt.Dimension(350, 0));
		jScrollPane2.setPreferredSize(new java.awt.Dimension(350, 0));
		// Each wheel or arrow step scrolls the details side by 10 px instead of the default single
		// pixel.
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
		// The sample text is cleared right after the field is added (see below). Layout happens
		// later, so the field starts empty and is sized for empty text.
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
		// The sample name is cleared after the add and is never displayed.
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
		// The sample path is cleared after the add and is never displayed.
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
		// The sample signature file name is cleared after the add and is never displayed.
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
		// The READ_WRITE binding copies the button's text into its own tooltip, so a later setText
		// also updates the tooltip once the group is bound.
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
		// Row layout of the file details: 0 name, 1 path, 2 signature file, 3 date, 4 signer tree,
		// 5 status, 6 error, 7 buttons.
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

		jScrollPane1.setBackground(UIManager.getDefaults().getColor("window"));
		jScrollPane1.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jScrollPane1.setName("withoutBg");
		jScrollPane1.setPreferredSize(new java.awt.Dimension(160, 20));

		errorTextArea.setEditable(false);
		errorTextArea.setColumns(20);
		// The font is taken from a fresh JTextField so the error text matches the read-only fields
		// around it instead of the text-area default.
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
		// Rows 4 (signer info, 0.5) and 6 (error, 0.8) share the extra height by weight. Of 130
		// extra pixels, 50 go to row 4 and 80 to row 6.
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
		// The placeholder status is cleared after the add and is never displayed.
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
		// The output-directory row starts hidden. Its label and field at row 2 take no height
		// until both are made visible.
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

		// With the default grid position, this panel lands in row 0, above the details panel
		// placed explicitly in row 1.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		jPanel2.add(definedSignSettingsPanel, gridBagConstraints);

		jScrollPane2.setViewportView(jPanel2);

		splitPane.setRightComponent(jScrollPane2);

		signMainPanel.add(splitPane, java.awt.BorderLayout.CENTER);

		// The main panel in row 1 takes all extra height and width, with 15 px side insets and 10
		// px above.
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
		// Each mnemonic is the first character of its bundle entry. An empty entry throws
		// StringIndexOutOfBoundsException, and a missing key throws MissingResourceException.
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
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		// A gridheight of 0 is GridBagConstraints.REMAINDER, so each button spans down to the last
		// row of the bar.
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
		// The look-and-feel border is kept as the outer border, and 10 px of left padding is added
		// inside it between the border and the icon.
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
		// A gridwidth of 0 is REMAINDER, which makes the sign button the last cell of its row.
		gridBagConstraints.gridwidth = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 15);
		jXPanel1.add(signButton, gridBagConstraints);
		signButton.getAccessibleContext().setAccessibleDescription(bundle.getString("SignPanel.green_signButton.AccessibleContext.accessibleDescription"));

		// Alpha 0 makes the filler fully transparent, so only the bar's own background shows
		// behind it.
		jPanel3.setBackground(new java.awt.Color(255, 255, 255, 0));

		org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(
			jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 0, Short.MAX_VALUE));
		jPanel3Layout.setVerticalGroup(
			jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(0, 0, Short.MAX_VALUE));

		// The transparent filler at column 4 takes all extra width (weightx 1). This keeps the
		// file buttons at columns 0 to 3 on the left and pushes the sign button at column 5 to the
		// right edge. The buttons are added out of column order; only gridx decides their
		// position.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(jPanel3, gridBagConstraints);

		// The button bar has no vertical weight, so it keeps its 66 px preferred height. All extra
		// height goes to the main panel in row 1.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		add(jXPanel1, gridBagConstraints);

		// The text-to-tooltip bindings added above only take effect here. Until this call the
		// buttons have no tooltip from their text, so this stays the last step of initComponents.
		bindingGroup.bind();
	}
}
