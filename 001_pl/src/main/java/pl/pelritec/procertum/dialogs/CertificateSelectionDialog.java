package pl.pelritec.procertum.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pkcs11.CertificateEntry;
import pl.pelritec.procertum.util.cert.CertificateUtils;
import pl.pelritec.util.SwingUtilities;

/**
 * Lets the user pick a CertificateEntry. OK and Cancel only hide the dialog, so the caller reads
 * the choice afterwards through getCertificate or getCertificateEntry.
 */
public class CertificateSelectionDialog extends JDialog implements
 ActionListener {
    private static final ResourceBundle bundle = ResourceBundle.getBundle(
			"pl/pelritec/procertum/dialogs/Messages");
    private final Logger logger = LogManager.getLogger(CertificateSelectionDialog.class);
    private CertificateSelectionPanel selectionPanel;

    /**
     * Utwarza panel wyboru certyfikatów z danego magazynu windows
     * 
     * @param parent -
     *            ramka nadrzędna
     * @param modal -
     *            modalne okno
     * @param storeName -
     *            nazwa magazynu windows
     */
    public CertificateSelectionDialog(Frame parent, boolean modal,
			String storeName) {
		this( parent, modal, storeName, null);
	}

    /**
     * Utwarza panel wyboru certyfikatów z danego magazynu windows oraz ustawia
     * listenera wywoływanego przez przycisk odświeżenia listy certyfikatów
     * 
     * @param parent -
     *            ramka nadrzędna
     * @param modal -
     *            modalne okno
     * @param storeName -
     *            nazwa magazynu windows
     * @param l - listener wywoływany przez przycisk odświeżenia listy certyfikatów
     */
	@SuppressWarnings("unchecked")
	public CertificateSelectionDialog(	Frame parent, 
			boolean modal, 
			String storeName,
			RefreshCertificatesListener l) {
		// The superclass must be set up first. initComponents then creates selectionPanel, which
		// every later step relies on.
		super(parent, modal);
		initComponents();

		try {
			// The store manager returns a raw Collection. That is why this constructor suppresses
			// unchecked warnings around convert.
			Collection pelritecCertificates =
				UniCertificateStoreManagerFactory.getInstance().
				getCertificates(storeName);
			// A null result leaves the list empty. A PKIException is only logged, and the dialog
			// still opens with no certificates.
			if( pelritecCertificates!=null) {
				Collection<CertificateEntry> certs = CertificateUtils.
						convert(pelritecCertificates);
				selectionPanel.setCertificates(certs);
			}
		} catch(PKIException e) {
			logger.error("Błąd podczas wczytywania certyfikatów z " +
					"magazynu windows: " + storeName,e);
		}
        // dodanie listenerów
		selectionPanel.addCancelButtonActionListener(this);
		selectionPanel.addOkButtonActionListener(this);
		selectionPanel.setRefreshableCertificateList(l);
		// Escape hides rather than disposes, so the selection can still be read after the dialog
		// goes away.
		SwingUtilities.installHideWindowOnEscapeKeyAction(rootPane, this);
        pack();
		// Centring comes after pack because it needs the final window size.
		JFCUtils.centerOnScreen(this);
	}

    /**
     * Utwarza panel wyboru certyfikatów z danej listy certyfikatów
     * 
     * @param parent -
     *            ramka nadrzędna
     * @param modal -
     *            modalne okno
     * @param certs -
     *            lista certyfikatów do pokazania
     */
	public CertificateSelectionDialog(	Frame parent, 
			boolean modal, 
			Collection<CertificateEntry> certs) {
		this( parent, modal, certs, null);
	}

    /**
     * Utwarza panel wyboru certyfikatów z danej listy certyfikatów oraz ustawia
     * listenera wywoływanego przez przycisk odświeżenia listy certyfikatów
     * 
     * @param parent -
     *            ramka nadrzędna
     * @param modal -
     *            modalne okno
     * @param certs -
     *            lista certyfikatów do pokazania
     * @param l -
     *            listener wywoływany przez przycisk odświeżenia listy certyfikatów
     */
	public CertificateSelectionDialog(	Frame parent, 
			boolean modal, 
			Collection<CertificateEntry> certs,
			RefreshCertificatesListener l) {
		super(parent, modal);
		initComponents();
		// The collection is handed to the panel as given, with no null check here.
		selectionPanel.setCertificates(certs);
		selectionPanel.addCancelButtonActionListener(this);
		selectionPanel.addOkButtonActionListener(this);
		selectionPanel.setRefreshableCertificateList(l);
		SwingUtilities.installHideWindowOnEscapeKeyAction( rootPane, this );
        pack();
		JFCUtils.centerOnScreen(this);
	}

    /**
     * Utwarza panel wyboru certyfikatów z danego magazynu windows
     * 
     * @param parent -
     *            ramka nadrzędna
     * @param modal -
     *            modalne okno
     * @param storeName -
     *            nazwa magazynu windows
     */
	public CertificateSelectionDialog(	Dialog parent, 
			boolean modal, 
			String storeName) {
		this(parent,modal,storeName,null);
	}

    /**
     * Utwarza panel wyboru certyfikatów z danego magazynu windows oraz ustawia
     * listenera wywoływanego przez przycisk odświeżenia listy certyfikatów
     * 
     * @param parent -
     *            ramka nadrzędna
     * @param modal -
     *            modalne okno
     * @param storeName -
     *            nazwa magazynu windows
     * @param l - listener wywoływany przez przycisk odświeżenia listy certyfikatów
     */
	@SuppressWarnings("unchecked")
	public CertificateSelectionDialog(	Dialog parent, 
			boolean modal, 
			String storeName,
			RefreshCertificatesListener l) {
		super(parent, modal);
		initComponents();

		try {
			Collection pelritecCertificates =
				UniCertificateStoreManagerFactory.getInstance().
				getCertificates(storeName);
			if( pelritecCertificates!=null) {
				Collection<CertificateEntry> certs = CertificateUtils.
						convert(pelritecCertificates);
				selectionPanel.setCertificates(certs);
			}
		} catch(PKIException e) {
			logger.error("Błąd podczas wczytywania certyfikatów z " +
					"magazynu windows: " + storeName,e);
		}
        // dodanie listenerów
		selectionPanel.addCancelButtonActionListener(this);
		selectionPanel.addOkButtonActionListener(this);
		selectionPanel.setRefreshableCertificateList(l);
        pack();
		JFCUtils.centerOnScreen(this);
	}

    /**
     * Utwarza panel wyboru certyfikatów z danej listy certyfikatów
     * 
     * @param parent -
     *            ramka nadrzędna
     * @param modal -
     *            modalne okno
     * @param certs -
     *            lista certyfikatów do pokazania
     */
	public CertificateSelectionDialog(	Dialog parent, 
			boolean modal, 
			Collection<CertificateEntry> certs) {
		this( parent, modal, certs, null);
	}

    /**
     * Utwarza panel wyboru certyfikatów z danej listy certyfikatów oraz ustawia
     * listenera wywoływanego przez przycisk odświeżenia listy certyfikatów
     * 
     * @param parent -
     *            ramka nadrzędna
     * @param modal -
     *            modalne okno
     * @param certs -
     *            lista certyfikatów do pokazania
     * @param l - listener wywoływany przez przycisk odświeżenia listy certyfikatów
     */
	public CertificateSelectionDialog(	Dialog parent, 
			boolean modal, 
			Collection<CertificateEntry> certs,
			RefreshCertificatesListener l) {
		super(parent, modal);
		initComponents();
		selectionPanel.setCertificates(certs);
		selectionPanel.addCancelButtonActionListener(this);
		selectionPanel.addOkButtonActionListener(this);
		selectionPanel.setRefreshableCertificateList(l);
        pack();
		JFCUtils.centerOnScreen(this);
	}

    /**
     * Pobiera certyfikat wybrany przez użytkownika
     * 
     * @return zwraca wybrany przez użytkownika certyfikat
     */
	public X509Certificate getCertificate() {
        // Returns null when nothing is selected.
        CertificateEntry selectedCertificate =
			selectionPanel.getCertificateEntry();
        if (selectedCertificate != null)
            return selectedCertificate.getCertificate();
        else
            return null;
	}

    /**
     * Pobiera certyfikat wybrany przez użytkownika
     * 
     * @return zwraca wybrany przez użytkownika certyfikat
     */
	public CertificateEntry getCertificateEntry() {
		return selectionPanel.getCertificateEntry();
	}

    public void actionPerformed(ActionEvent e) {
        // Any other action command is ignored. For a modal dialog, hiding it returns control to
        // the caller's setVisible(true). The dialog is not disposed here, and Cancel hides it
        // exactly as OK does.
        if (e.getActionCommand().equals("OK")|| e.getActionCommand().equals("CANCEL")) {
            setVisible(false);
        }
    }
	
	/**
	 * Dodaje listenera przycisku "OK"
	 * 
	 * @param l - listener przycisku "OK"
	 */
    public void addOkButtonActionListener(ActionListener l) {
        selectionPanel.addOkButtonActionListener(l);
    }

	/**
	 * Dodaje listenera przycisku "Anuluj"
	 * 
	 * @param l - listener przycisku "Anuluj"
	 */
    public void addCancelButtonActionListener(ActionListener l) {
        selectionPanel.addCancelButtonActionListener(l);
    }

	/**
	 * dodaje listenera przycisku "Odśwież"
	 * 
	 * @param l - listener przycisku "Odśwież"
	 */
    public void addRefreshButtonActionListener(ActionListener l) {
        selectionPanel.addRefreshButtonActionListener(l);
    }

	private void initComponents() {
		selectionPanel = new CertificateSelectionPanel();
		// Disposal applies only to the title-bar close. The OK, Cancel and Escape paths hide the
		// window.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle(bundle
						.getString("Wybierz certyfikat"));
		// Keeps the list usable when pack would otherwise shrink it below 500x150.
		selectionPanel.setMinimumSize(new Dimension(500, 150));
		getContentPane().add(selectionPanel, BorderLayout.CENTER);

		pack();
	}

	/**
	 * @param args the command line arguments
	 */
	@SuppressWarnings("unchecked")
	public static void main(String args[]) {
		// Manual launcher reading the OTHER store. It exits the JVM only on the title-bar close,
		// since OK and Cancel merely hide the dialog.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					CertificateSelectionDialog dialog = null;
					Collection pelritecCertificates =
						UniCertificateStoreManagerFactory.getInstance().
						getCertificates("OTHER");
					dialog = new CertificateSelectionDialog(
							(Frame)null,
							true,
							CertificateUtils.convert(pelritecCertificates));
					dialog.setFindCertificatesPanelVisible(true);
					
					dialog.addWindowListener( new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							System.exit(0);
						}
					});
					dialog.setFilterExpiredCertificatesSelected(false);
					dialog.setFilterExpiredCertificatesChangable(true);
					// Packs again because the find panel and filter settings made visible above
					// can change the preferred size.
					dialog.pack();
					dialog.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * These accessors only delegate to selectionPanel. The dialog itself keeps no filter or
	 * visibility state.
	 */
	public void setFilterQualifiedCertificatesSelected(boolean b) {
		selectionPanel.setFilterQualifiedCertificatesSelected(b);
	}
	
	public void setFilterExpiredCertificatesSelected(boolean b) {
		selectionPanel.setFilterExpiredCertificatesSelected(b);
	}

	public void setFilterExpiredCertificatesChangable(boolean b) {
		selectionPanel.setFilterExpiredCertificatesChangable(b);
	}

	public boolean isFilterQualifiedCertificatesSelected() {
		return selectionPanel.isFilterQualifiedCertificatesSelected();
	}

	public void setFilterQualifiedCertificatesChangable(boolean b) {
		selectionPanel.setFilterQualifiedCertificatesChangable(b);
	}

	public boolean isShowFilterQualifiedCertificatesCheckBox() {
		return selectionPanel.isShowFilterQualifiedCertificatesCheckBox();
	}

	public void setShowFilterQualifiedCertificatesButton(boolean b) {
		selectionPanel.setShowFilterQualifiedCertificatesButton(b);		
	}

	public void setFindCertificatesPanelVisible(boolean b) {
		selectionPanel.setFindCertificatesPanelVisible(b);
	}
	
	public boolean isFindCertificatesPanelVisible() {
		return selectionPanel.isFindCertificatesPanelVisible();
	}

	public void setFilterCertificatesBySignPurpose(boolean b) {
		selectionPanel.setFilterCertificatesBySignPurpose(b);
	}
	
	public boolean isFilterCertificatesBySignPurpose() {
		return selectionPanel.isFilterCertificatesBySignPurpose();
	}
	

	public void setFilterCertificatesByEncryptPurpose(boolean b) {
		selectionPanel.setFilterCertificatesByEncryptPurpose(b);
	}
	
	public boolean isFilterCertificatesByEncryptPurpose() {
		return selectionPanel.isFilterCertificatesByEncryptPurpose();
	}
	
}
