/*
 * A dialog showing an XML document rendered by an embedded XMLViewerPanel, with a print button and
 * a close button beneath it. The constructors build the layout and make Escape fire a
 * window-closing event. loadXML passes the bytes to the panel, and title and stylesheet cache
 * calls are forwarded to it. main is a demo that puts a stylesheet into the cache before loading
 * the XML.
 */
package pl.pelritec.swing;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.util.SwingUtilities;

public class XMLViewerDialog extends JDialog {
	private static final Logger LOG = LogManager.getLogger(XMLViewerDialog.class);
    /**
	 * Creates new form XMLViewerDialog
	 * @param parent ramka macierzysta
	 * @param modal modalsnosc
	 */
	public XMLViewerDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this);
    }
	
	/**
	 * Creates new form XMLViewerDialog
	 * @param parent ramka macierzysta
	 * @param modal modalsnosc
	 * @param xml tablica bajtow zawierajaca XML do wyswietlenia
	 * @throws Exception blad parsowania XML'a
	 */
	public XMLViewerDialog(Frame parent, boolean modal, byte[] xml) throws Exception {
        // Loads only after this(parent, modal) has built the panel, which loadXML uses.
        this(parent, modal);
        loadXML(xml);
    }

    /**
     * This method is called from within the constructor to
     * init the form.
     */
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        // Every later method uses these components, so initComponents runs in both constructors
        // before anything else.
        closeButton = new JButton();
        xmlViewerPanel1 = new XMLViewerPanel();
        printButton = new JButton();

        // The window-closing event fired by the close button and by Escape therefore disposes the
        // dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new GridBagLayout());

        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
        closeButton.setText(bundle.getString("XMLViewerDialog.closeButton.text"));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        // Close goes in row 1, column 1, pinned east; print goes in row 1, column 0, pinned west;
        // each has half the horizontal weight.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(5, 5, 10, 10);
        getContentPane().add(closeButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        // The viewer spans both button columns and has full weight in both directions, so it takes
        // all the extra space when the dialog grows.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        getContentPane().add(xmlViewerPanel1, gridBagConstraints);

        printButton.setText(bundle.getString("XMLViewerDialog.printButton.text"));
        // Minimum, maximum and preferred are all 69 by 23, so the layout keeps the print button at
        // that size.
        printButton.setMaximumSize(new Dimension(69, 23));
        printButton.setMinimumSize(new Dimension(69, 23));
        printButton.setPreferredSize(new Dimension(69, 23));
        printButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                printButtonActionPerformed(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.5;
        gridBagConstraints.insets = new Insets(5, 10, 10, 5);
        getContentPane().add(printButton, gridBagConstraints);

        pack();
    }

    private void closeButtonActionPerformed(ActionEvent evt) {
        // Closes through the same window-closing event as Escape, so DISPOSE_ON_CLOSE and any
        // window listeners apply.
        SwingUtilities.fireWindowClosingEvent(this);
    }

    private void printButtonActionPerformed(ActionEvent evt) {
        xmlViewerPanel1.print();
    }
    
    /**
     * parsuj XML i stworz interfejs graficzny
     * @param xml
     * @throws java.lang.Exception
     */
    public void loadXML(byte[] xml) throws Exception {
        // A null is rejected here before the panel is used.
        if (xml == null){
        	throw new IllegalArgumentException("Parameter xml is null");
        }
        xmlViewerPanel1.loadXML(xml);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The demo builds and shows the dialog on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
        @Override
        public void run() {
                try {
                    byte[] xml = FileUtils.readFileToByteArray(new File("c:/Umowa_na_świadczenie_usługi_uniF@ktura_100.xml"));
					XMLViewerDialog dialog = new XMLViewerDialog(new JFrame(), true);
                    Map<URL, byte[]> xsltCache = dialog.getXsltCache();
                    // The key is the stylesheet's URL, so the panel uses these bytes instead of
                    // opening the URL.
                    xsltCache.put(new URL("file:///c:/Umowa_na_świadczenie_usługi_uniF@ktura_100.xsl"), FileUtils.readFileToByteArray(new File("c:/Umowa_na_świadczenie_usługi_uniF@ktura_100.xsl")));
                    dialog.loadXML(xml);
					dialog.setSize(800, 600);
					dialog.setLocationRelativeTo(null);
                    dialog.setTitle("Umowa na świadczenie usługi uniF@ktura 100");
					dialog.setVisible(true);
				} catch (Exception e) {
					// Any failure in the demo is logged here, including one in reading, parsing or
					// transforming, and no dialog is shown.
					LOG.error("Błąd podczas odczytywania zawartości pliku XML do tablicy bajtów. ",e);
				}
                
            }
        });
    }

    private JButton closeButton;
    private JButton printButton;
    private XMLViewerPanel xmlViewerPanel1;

    @Override
    public void setTitle(String title) {
        // The title is also passed to the panel, which uses it as the print job name.
        super.setTitle(title);
        xmlViewerPanel1.setTitle(title);
    }
    
    /**
     * getter dla pamięci podręcznej stylów transformacji
     * @return
     */
    public Map<URL, byte[]> getXsltCache() {
        // Returns the panel's own map, so entries added to it are used by later calls to loadXML.
        return xmlViewerPanel1.getXsltCache();
    }
    
    /**
     * setter dla pamięci podręcznej stylów transformacji
     * @param xsltCache
     */
    public void setXsltCache(Map<URL, byte[]> xsltCache) {
        // Replaces the panel's map; stylesheets fetched later are stored in the new map.
        xmlViewerPanel1.setXsltCache(xsltCache);
    }
}
