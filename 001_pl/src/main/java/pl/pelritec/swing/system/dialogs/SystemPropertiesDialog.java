/*
 * Shows a dialog with the JVM's properties in one tab and, optionally, a versioned library list in
 * a second tab placed first, plus buttons to copy both as text or close the dialog. The
 * constructor builds every component through initComponents and only then calls setLibrariesList,
 * which needs the tabbed pane and the libraries scroll pane to exist. The libraries tab is not
 * added during construction; setLibrariesList inserts or removes it depending on whether the map
 * has entries, and it may be called again later to replace the list. The copy action reads back
 * whatever models the two tables hold at that moment.
 */
package pl.pelritec.swing.system.dialogs;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.procertum.dialogs.swing.table.EmptyBorderTableCellRenderer;
import pl.pelritec.swing.system.DLLVersion;
import pl.pelritec.util.SwingUtilities;

/**
 * Dialog SystemPropertiesDialog przedstawia wybrane informacje z java.lang.System.properties
 *
 */
public class SystemPropertiesDialog extends JDialog {
	private static final long serialVersionUID = -6481187596102637260L;
	/**
	 * Still empty when initComponents builds the first libraries model, so the libraries table
	 * starts with no rows until setLibrariesList installs the real model.
	 */
	private Map<String, DLLVersion> libraryList = Collections.emptyMap();
    /**
     * Shared by every instance for the tab title and the clipboard headings used outside
     * initComponents.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/system/Bundle");

	private javax.swing.JPanel buttonsPanel;
    private javax.swing.JButton closeButton;
    private javax.swing.JButton copyToClipboardButton;
    private javax.swing.JScrollPane javaPropertiesScrollPane;
    private javax.swing.JTable javaPropertiesTable;
    private javax.swing.JScrollPane librariesScrollPane;
    private javax.swing.JTable librariesTable;
    private javax.swing.JTabbedPane tabbedPane;

    public SystemPropertiesDialog(Frame parent){
    	this(parent, true, null);
    }
    
    public SystemPropertiesDialog(Frame parent, Map<String, DLLVersion> libraryList){
        this(parent, true, libraryList);
    }

    /**
     * The order matters: setLibrariesList touches tabbedPane and librariesScrollPane, which are
     * null until initComponents has run. Escape disposes the window, and Enter triggers the close
     * button as the root pane's default button.
     */
    public SystemPropertiesDialog(Frame parent, boolean modal, Map<String, DLLVersion> libraryList) {
    	super(parent, modal);
    	initComponents();
        setLibrariesList(libraryList);
        SwingUtilities.installDisposeWindowOnEscapeKeyAction( rootPane, this );
        getRootPane().setDefaultButton(closeButton);
    }

    private void initComponents() {
        librariesScrollPane = new JScrollPane();
        librariesScrollPane.getViewport().setBackground(PelritecLookAndFeel.getTheme().getBackgroundColor());
        librariesTable = new JTable();
        tabbedPane = new JTabbedPane();
        javaPropertiesScrollPane = new JScrollPane();
        javaPropertiesScrollPane.getViewport().setBackground(PelritecLookAndFeel.getTheme().getBackgroundColor());
        javaPropertiesTable = new JTable();
        buttonsPanel = new JPanel();
        closeButton = new JButton();
        copyToClipboardButton = new JButton();

        librariesScrollPane.setName("librariesScrollPane"); // NOI18N
        librariesScrollPane.setOpaque(false);

        // Only a placeholder model, since the field is empty here; setLibrariesList replaces it
        // right after construction.
        librariesTable.setModel(SystemDialogTableModelFactory.libraryModel(libraryList));
        librariesTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        librariesTable.setName("librariesTable"); // NOI18N
        librariesTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        librariesTable.setShowHorizontalLines(false);
        librariesTable.setShowVerticalLines(false);
        // Routes Tab through librariesTableKeyPressed so that focus leaves the table instead of
        // moving between cells.
        librariesTable.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                librariesTableKeyPressed(evt);
            }
        });
        librariesScrollPane.setViewportView(librariesTable);
        librariesTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/system/Bundle"); // NOI18N
        setTitle(bundle.getString("SystemPropertiesDialog.title")); // NOI18N
        setName("Form"); // NOI18N
        getContentPane().setLayout(new GridBagLayout());

        tabbedPane.setBackground(PelritecLookAndFeel.getTheme().getBackgroundColor());
        tabbedPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        tabbedPane.setName("tabbedPane"); // NOI18N
        tabbedPane.setOpaque(true);

        javaPropertiesScrollPane.setBackground(PelritecLookAndFeel.getTheme().getBackgroundColor());
        javaPropertiesScrollPane.setName("javaPropertiesScrollPane");
        javaPropertiesTable.setBackground(PelritecLookAndFeel.getTheme().getBackgroundColor());

        javaPropertiesTable.setModel(SystemDialogTableModelFactory.propertiesModel());
        javaPropertiesTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        javaPropertiesTable.setName("javaPropertiesTable"); // NOI18N
        javaPropertiesTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        javaPropertiesTable.setShowHorizontalLines(false);
        javaPropertiesTable.setShowVerticalLines(false);
        // Typing in a focused cell hands focus to the cell editor rather than leaving it on the
        // table.
        javaPropertiesTable.setSurrendersFocusOnKeystroke(true);
        javaPropertiesTable.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                javaPropertiesTableKeyPressed(evt);
            }
        });
        javaPropertiesScrollPane.setViewportView(javaPropertiesTable);
        javaPropertiesTable.setDefaultRenderer(Object.class, new EmptyBorderTableCellRenderer());

        // Only the properties tab is added here; the libraries tab is added by setLibrariesList
        // when there is something to show.
        tabbedPane.addTab(bundle.getString("SystemPropertiesDialog.javaPropertiesScrollPane.TabConstraints.tabTitle"), javaPropertiesScrollPane); // NOI18N

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The tabbed pane takes all extra space in both directions, and the buttons panel below it
        // grows only in width.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(tabbedPane, gridBagConstraints);

        buttonsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonsPanel.setName("buttonsPanel"); // NOI18N
        buttonsPanel.setLayout(new GridBagLayout());

        closeButton.setText(bundle.getString("SystemPropertiesDialog.closeButton.text")); // NOI18N
        closeButton.setMaximumSize(new java.awt.Dimension(100, 23));
        closeButton.setMinimumSize(new java.awt.Dimension(80, 23));
        closeButton.setName("closeButton"); // NOI18N
        closeButton.setPreferredSize(new java.awt.Dimension(80, 23));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        // With weightx 1 and an EAST anchor in column 1, the close button is pushed to the right
        // edge, and the copy button stays at the left in column 0.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        buttonsPanel.add(closeButton, gridBagConstraints);

        copyToClipboardButton.setText(bundle.getString("SystemPropertiesDialog.copyToClipboardButton.text")); // NOI18N
        copyToClipboardButton.setMaximumSize(new java.awt.Dimension(165, 23));
        copyToClipboardButton.setMinimumSize(new java.awt.Dimension(145, 23));
        copyToClipboardButton.setName("copyToClipboardButton"); // NOI18N
        copyToClipboardButton.setPreferredSize(new java.awt.Dimension(145, 23));
        copyToClipboardButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                copyToClipboardButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        buttonsPanel.add(copyToClipboardButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(buttonsPanel, gridBagConstraints);

        // Sized before setLibrariesList may add the libraries tab, so callers such as main pack
        // again once the list is set.
        pack();
    }

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /**
     * Builds plain text in this order: the title and a blank line, then, only if the libraries
     * table has rows, its heading, one line per row and a blank line, then the properties heading
     * and one line per property. A library row with cells a, b, c becomes "a = b (c)", and a
     * property row with cells k, v becomes "k = v". No clipboard owner is registered, so the
     * dialog is not told when the contents are replaced.
     */
    private void copyToClipboardButtonActionPerformed(java.awt.event.ActionEvent evt) {
    	Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    	String toClipBoard = bundle.getString("SystemPropertiesDialog.title") + "\n\n";
    	// Skips the libraries section entirely when the model has no rows, for example after
    	// setLibrariesList was given null or an empty map.
    	if(librariesTable.getModel().getRowCount() != 0) {
    		toClipBoard += bundle.getString("SystemPropertiesDialog.librariesScrollPane.TabConstraints.tabTitle") + ":\n";
    		for(int i = 0; i< librariesTable.getModel().getRowCount(); i++)
        		toClipBoard += librariesTable.getModel ().getValueAt(i, 0) + " = " 
        		+ librariesTable.getModel().getValueAt(i, 1) + " (" 
        		+ librariesTable.getModel().getValueAt(i, 2) + ")\n";
    		toClipBoard += "\n";
    	}
    	toClipBoard += bundle.getString("SystemPropertiesDialog.javaPropertiesScrollPane.TabConstraints.tabTitle") + ":\n";    		
    	for(int i = 0; i< javaPropertiesTable.getModel().getRowCount(); i++)
    		toClipBoard += javaPropertiesTable.getModel ().getValueAt(i, 0) + " = " 
    		+ javaPropertiesTable.getModel().getValueAt(i, 1) + "\n";
    	
    	StringSelection contents = new StringSelection(toClipBoard);
    	clipboard.setContents(contents, null);
    }

    /**
     * Tab moves focus to the next component and consumes the event, so the table's own handling of
     * Tab does not run.
     */
    private void javaPropertiesTableKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_TAB) {
            SwingUtilities.transferFocusAndConsume(evt);
        }
    }

    private void librariesTableKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_TAB) {
            SwingUtilities.transferFocusAndConsume(evt);
        }
    }

    public static void main( String args[] ) {
        java.awt.EventQueue.invokeLater( new Runnable() {
            @Override
			public void run() {
                try {
                	javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
                } catch (Exception e) { }
                final String[] data = { "version.dll", "kernel32.dll", "wow32.dll", "WMVENCOD.DLL", "crypto3CSP.dll", "winver.exe", "asdfasdf.dll" };
                Map map = new HashMap();

                for(int i = 0; i < data.length; i++) {
                    map.put(data[i], new DLLVersion("1.1.1.1"));
                }
                // The two-argument constructor makes the dialog modal, so setVisible below blocks
                // until the dialog is disposed; only then does System.exit end the demo.
                SystemPropertiesDialog dialog = new SystemPropertiesDialog( null, map);
                dialog.pack();
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                
                System.exit( 0 );
            }
        } );
     }
    
    /**
     * Null and empty maps are treated the same: the libraries tab is removed, and the table gets a
     * model built from an empty map, so rows from an earlier list do not remain. A non-empty map
     * always gets a fresh model. The tab is inserted at index 0 only when it is not already in the
     * tabbed pane, so repeated calls never add it twice.
     */
    public void setLibrariesList(Map<String, DLLVersion> libraryList) {
        if (libraryList == null || libraryList.isEmpty()) {
            tabbedPane.remove(librariesScrollPane);
            librariesTable.setModel(SystemDialogTableModelFactory.libraryModel(Collections.emptyMap()));
        } else {
            librariesTable.setModel(SystemDialogTableModelFactory.libraryModel(libraryList));
            if (!tabbedPane.isAncestorOf(librariesScrollPane)) {
                tabbedPane.add(librariesScrollPane,0);
                // Inserting a component by index titles the tab with the component's name,
                // "librariesScrollPane", so the localized title is set over it here.
                tabbedPane.setTitleAt(0, bundle.getString("SystemPropertiesDialog.librariesScrollPane.TabConstraints.tabTitle"));

            }
        }
        // Selects the libraries tab when it is present, and otherwise the properties tab, which is
        // then the only tab at index 0.
        tabbedPane.setSelectedIndex(0);
    }
}
