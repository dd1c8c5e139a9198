/*
 * Lets the user pick one or more signatures from a signature file or stream, listed by a
 * SignatureSelectionPanel above a row of Select and Cancel buttons. The panel reports each change
 * of ticks through a selection listener, and the dialog keeps Select enabled only while at least
 * one signature is ticked. Select copies the panel's current selection into selectedSignatures and
 * disposes the dialog. Cancel and the window's close control dispose without setting it, so the
 * result stays null. A caller reads getSelectedSignatures once a modal setVisible(true) has
 * returned.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

/**
 * Dialog do wyboru podpisow.
 * 
 *
 */
public class SignatureSelectionDialog extends JDialog {
	private static final long serialVersionUID = -5309070847058091959L;
	/**
	 * Null until Select is pressed and still null after Cancel or closing; callers use this to
	 * tell a choice from a cancellation.
	 */
	private List<SignatureInfo> selectedSignatures;	
	
	private JButton cancelButton;
    private JButton selectButton;
    private JPanel buttonPanel;
    private SignatureSelectionPanel selectionPanel;
    
    /**
     * Tworzy nowy dialog.
     */
    public SignatureSelectionDialog() {
    	// JDialog's no-argument constructor gives a modeless dialog with no owner, and no
    	// signatures are loaded here.
    	this.initComponents();

    	// With nothing loaded, Select starts disabled unconditionally and can only be enabled by a
    	// later selection event from the panel.
    	this.selectButton.setEnabled(false);
        
        // dodanie obslugi zamykania okna przy wcisnieciu klawisza ESC
		SwingUtilities.installDisposeWindowOnEscapeKeyAction(rootPane, this);
                
        this.pack();
    }
    
    /**
     * Tworzy nowy dialog.
	 * @param parent
	 * @param modal
     * @param signatureFile plik podpisanych dokumentow
     * @throws PKIException 
     * @throws IOException 
     * @throws FileNotFoundException 
	 */
	public SignatureSelectionDialog(Frame parent, File signatureFile, boolean modal) throws FileNotFoundException, IOException, PKIException {
		// Same as the four-argument form with single selection.
		this(parent, signatureFile, modal, false);
	}
	
	public SignatureSelectionDialog(Frame parent, File signatureFile, boolean modal, boolean multipleSelection) throws FileNotFoundException, IOException, PKIException {
		super(parent, modal);
		this.initComponents();

		this.selectionPanel.setMultipleSelectionAllowed(multipleSelection);
		// A FileNotFoundException, IOException or PKIException raised while loading leaves the
		// constructor, so the caller gets no dialog at all.
		this.selectionPanel.setSignatureFile(signatureFile);
		
		// dodatkowo deaktywowane, jezeli nie ma zadnych podpisow dostepnych do wyboru
		if (this.selectionPanel.getSelectedSignatures().size() == 0) {
			this.selectButton.setEnabled(false);
		}
		
		// dodanie obslugi zamykania okna przy wcisnieciu klawisza ESC
		SwingUtilities.installDisposeWindowOnEscapeKeyAction(rootPane, this);
        
		this.pack();
	}
	
	/**
	 * Like the file constructor, but the signatures come from the stream, and the given name is
	 * handed to the panel together with it.
	 */
	public SignatureSelectionDialog(Frame parent, InputStream signatureStream, String signatureFileName, boolean modal, boolean multipleSelection) throws FileNotFoundException, IOException, PKIException {
		super(parent, modal);
		this.initComponents();

		this.selectionPanel.setMultipleSelectionAllowed(multipleSelection);
		this.selectionPanel.setSignatureStream(signatureStream, signatureFileName);
		
		// dodatkowo deaktywowane, jezeli nie ma zadnych podpisow dostepnych do wyboru
		if (this.selectionPanel.getSelectedSignatures().size() == 0) {
			this.selectButton.setEnabled(false);
		}
		
		// dodanie obslugi zamykania okna przy wcisnieciu klawisza ESC
		SwingUtilities.installDisposeWindowOnEscapeKeyAction(rootPane, this);
                
		this.pack();
	}
	
	/**
	 * Zwraca liste wybranych podpisow. 
	 * @return lista {@link SignatureInfo} dla wybranych podpisow lub <code>null</code>, jezeli nacisnieto przycisk Anuluj.
	 */
	public List<SignatureInfo> getSelectedSignatures() {
		// Returns the list the panel gave at the moment Select was pressed, not a live view of
		// later ticks.
		return this.selectedSignatures;
	}
        
        /**
         * Wylacza checkbox zaznaczajacy wszystkie podpisy.
         */
        public void disableSelectAllCheckbox() {
            this.selectionPanel.disableSelectAllCheckbox();
        }
        
        /**
         * Must run first in every constructor, because every other method dereferences
         * selectionPanel or selectButton. The selection panel fills row 0 in both directions, and
         * the button row stretches across row 1 with the buttons flush right.
         */
        private void initComponents() {
        buttonPanel = new JPanel();
        selectButton = new JButton();
        cancelButton = new JButton();
        selectionPanel = new SignatureSelectionPanel();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        // The keys are the Polish labels themselves; a key missing from Messages throws
        // MissingResourceException.
        setTitle(messages.getString("Wybierz podpis"));
        getContentPane().setLayout(new GridBagLayout());

        // Right-aligned, with a 5-pixel gap between buttons and no vertical gap.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));

        selectButton.setText(messages.getString("Wybierz"));
        selectButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onSelectClicked(evt);
            }
        });
        buttonPanel.add(selectButton);

        cancelButton.setText(messages.getString("Anuluj"));
        cancelButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent evt) {
        		onCancelClicked(evt);
        	}
        });
        buttonPanel.add(cancelButton);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        buttonPanel.setBorder(new EmptyBorder(5, 10, 10, 10));
        getContentPane().add(buttonPanel, gridBagConstraints);

        // The only path that re-enables Select after construction.
        selectionPanel.addSignatureSelectionListener(new pl.pelritec.procertum.dialogs.SignatureSelectionListener() {
            public void signatureSelectionActionPerformed(SignatureSelectionEvent evt) {
                onSignatureSelectionChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        selectionPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
        getContentPane().add(selectionPanel, gridBagConstraints);

        pack();
    }
	
	private void onSelectClicked(ActionEvent evt) {
		// Read from the panel at click time rather than taken from the last selection event.
		this.selectedSignatures = this.selectionPanel.getSelectedSignatures();
		this.dispose();		
	}

	private void onCancelClicked(ActionEvent evt) {
		this.dispose();
	}

	// dezaktywacja przycisku wybrania, jezeli nie ma zadnych zaznaczonych podpisow
	private void onSignatureSelectionChanged(SignatureSelectionEvent evt) {
		// Two ticked signatures give size 2 and enable Select; unticking both gives 0 and disables
		// it again.
		if (evt.getSelectedSignaturesInfos().size() == 0) {
			this.selectButton.setEnabled(false);
		} else {
			this.selectButton.setEnabled(true);
		}
	}
	
	public static void main(String[] args) {		
		java.awt.EventQueue.invokeLater(new Runnable() {				
			@Override
			public void run() {					
				// Providers go in at positions 2 and 3, ahead of the remaining installed
				// providers.
				Security.insertProviderAt(new IAIK(), 2);
				Security.insertProviderAt(new XSecProvider(), 3);
				
				try {					

					File signatureFile = new File("./src/test/resources/pl/pelritec/procertum/dialogs/test/data/SignatureSelectionDialogTest/piec.podpisow.xades.wewnętrzny.xades");
					// No parent, modal, with multiple selection allowed.
					SignatureSelectionDialog okno = new SignatureSelectionDialog(null, signatureFile, true, true);
					okno.setSignatureFileNameVisible(true);
					okno.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosing(WindowEvent e) {
							// Reached only through the window's close control. Select and Cancel
							// call dispose, which raises no windowClosing event, so execution
							// carries on to print the result.
							System.exit(0);							
						}
					});
					// Blocks here until the dialog is disposed, because the dialog is modal.
					okno.setVisible(true);
					List<SignatureInfo> selectedSignatures = okno.getSelectedSignatures();
					
					if (selectedSignatures != null) {
						for (SignatureInfo selectedSignatureInfo : selectedSignatures) {
							System.out.println("Selected signature: " + selectedSignatureInfo.getId());
						}
					} else {
						System.out.println("Użytkownik anulował");
					}
				} catch(Exception e) {				
					e.printStackTrace();
				}
				
			}			
		});		
	}

	public boolean isSignatureFileNameVisible() {
		return this.selectionPanel.isSignatureFileNameVisible();
	}

	public void setSignatureFileNameVisible(boolean signatureFileNameVisible) {
		this.selectionPanel.setSignatureFileNameVisible(signatureFileNameVisible);
	}

	/**
	 * Constructors apply this before loading signatures; calling it afterwards only passes the
	 * flag on to the panel.
	 */
	public void setMultipleSelectionAllowed(boolean multipleSelectionAllowed) {
		this.selectionPanel.setMultipleSelectionAllowed(multipleSelectionAllowed);
	}

	public boolean isMultipleSelectionAllowed() {
		return this.selectionPanel.isMultipleSelectionAllowed();
	}
	
}
