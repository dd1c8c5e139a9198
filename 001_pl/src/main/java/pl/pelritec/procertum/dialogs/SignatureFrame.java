/*
 * Shows the signature read from an input stream in a SignaturePanel, with an OK button under it,
 * in a top-level window. The constructor lays out the empty frame first, then builds the panel
 * from the stream and adds it to the main panel. The public setters and getters pass through to
 * that panel only when it exists. The default close operation is EXIT_ON_CLOSE, so any
 * window-closing event ends the whole process, not just this window. The OK button and ESC are
 * routed through the window-closing helpers. main is a demonstration launcher that registers
 * security providers and opens a fixed file.
 */
package pl.pelritec.procertum.dialogs;

import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.util.SwingUtilities;

/**
 * Okno prezentujace bloki XAdES.
 * 
 *
 */
public class SignatureFrame extends JFrame {
	private static final long serialVersionUID = -2033978331860368671L;
	/**
	 * Per-instance logger, used only to record the stream read failure in the constructor.
	 */
	private final Logger logger = LogManager.getLogger(SignatureFrame.class);

	/**
	 * Ustawia domyslny plik konfiguracji log4j, jezeli nie zostal podany.
	 */
	static {
                // Runs once when the class loads, before any instance initialises its logger
                // field, so the property is in place before this class first asks LogManager for a
                // logger; a value already given on the command line is kept.
                if (System.getProperty( "log4j.configuration", null ) == null) {
					System.setProperty( "log4j.configuration", "log4j.properties");
                }  
				
	}
	
	/**
	 * Stays null when the stream could not be read, which is why every delegating method below
	 * checks it first.
	 */
	private SignaturePanel signaturePanel;	
    private JButton okButton;
    private JPanel mainPanel;

    /**
	 * Tworzy nowe okno.
	 * @param dataStream
	 */
	public SignatureFrame(InputStream dataStream) {
		// The layout is built before the stream is read, so the failure path still has a main
		// panel and OK button to show.
		this.initComponents();
		
		// On IOException the frame still opens with an empty main panel, and the error goes only
		// to the log. The delegating setters below do nothing when signaturePanel was not created
		// here.
		try {
			this.signaturePanel = new SignaturePanel(dataStream);
			this.mainPanel.add(signaturePanel, BorderLayout.CENTER);
		} catch (IOException e) {
			logger.error("", e);
		}
		
		// dodanie obslugi zamykania okna przy wcisnieciu klawisza ESC
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);

		// Packed again because initComponents packed before the SignaturePanel was added.
		this.pack();
	}	

	private void initComponents() {
        mainPanel = new JPanel();
        okButton = new JButton();

        // This also ends the process when OK or ESC closes the window, since both raise a
        // window-closing event.
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        // getString throws MissingResourceException for a key absent from the Messages bundle,
        // which would abort construction.
        ResourceBundle messages =  ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
        this.setTitle(messages.getString("signedData"));
        getContentPane().setLayout(new GridBagLayout());

        // Fixed at 450x500 as both minimum and preferred; the weights of 1.0 below give it all
        // extra space when the frame is enlarged.
        mainPanel.setMinimumSize(new Dimension(450, 500));
        mainPanel.setPreferredSize(new Dimension(450, 500));
        mainPanel.setLayout(new BorderLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 5, 10);
        getContentPane().add(mainPanel, gridBagConstraints);

        okButton.setText(messages.getString("OK"));
        okButton.setMaximumSize(new Dimension(100, 23));
        okButton.setMinimumSize(new Dimension(75, 23));
        okButton.setPreferredSize(new Dimension(75, 23));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOkClicked(evt);
            }
        });
        // A fresh constraints object, so the fill, weights and insets of the panel's cell are not
        // carried into the button's cell.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        // With fill left at NONE, the button keeps its 75x23 size and sits at the right edge of
        // row 1 instead of stretching.
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 10, 10, 10);
        getContentPane().add(okButton, gridBagConstraints);

        pack();
	}

	private void onOkClicked(ActionEvent evt) {
		SwingUtilities.fireWindowClosingEvent(this);
	}

	public void setVerifyIntegrityButtonVisible(boolean signedDocumentFileVisible) {
		if (this.signaturePanel != null) {
			this.signaturePanel.setVerifyIntegrityButtonVisible(signedDocumentFileVisible);
		}
	}

	public void setSignedDocumentFileName(String signedDocumentFileName) {
		if (this.signaturePanel != null) {
			this.signaturePanel.setSignedDocumentFileName(signedDocumentFileName);
		}
	}
        
        public boolean isSignAndCertInfoTextAreaVisible() {
            // Reports false, rather than failing, when the panel was never created.
            return signaturePanel != null && signaturePanel.isSignAndCertInfoTextAreaVisible();
        }
        
        public void setSignAndCertInfoTextAreaVisible(boolean signAndCertInfoTextAreaVisible) {
            if (signaturePanel != null) {
                signaturePanel.setSignAndCertInfoTextAreaVisible(signAndCertInfoTextAreaVisible);
            }
        }

	public static void main(String[] args) {
		// All startup work runs on the event dispatch thread, and any exception, including a
		// missing file, is only printed.
		java.awt.EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					// Positions 2 to 4 rank these providers after whatever provider is first and
					// ahead of the rest of the installed list.
					Security.insertProviderAt(new CryptoAPIProvider(), 2);
					Security.insertProviderAt(new IAIK(), 3);
					Security.insertProviderAt(new XSecProvider(), 4);
					FileInputStream xadesSignature = new FileInputStream("C:/Users/exampleuser/Desktop/A.txt.xadeS");
					SignatureFrame okienko = new SignatureFrame(xadesSignature);
					okienko.setVerifyIntegrityButtonVisible(true);
					okienko.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void setSignedDocumentsDir(File signedDocumentsDir) {
		if (this.signaturePanel != null) {
			this.signaturePanel.setSignedDocumentsDir(signedDocumentsDir);
		}
	}
}
