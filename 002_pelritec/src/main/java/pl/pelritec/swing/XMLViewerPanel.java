package pl.pelritec.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

import pl.pelritec.commons.lang.exception.FaultUtils;

/**
 * Panel pozwalający na wygodne przeglądanie i drukowanie dokumentów XML 
 * widocznych dla użytkownika jako dokumenty pewnego rodzaju
 * (umowy, dokumenty rejestracyjne, deklaracje).
 * 
 *
 */
public class XMLViewerPanel extends JPanel implements Printable {
    
    private static final Logger log = LogManager.getLogger(XMLViewerPanel.class);
    private Map<URL,byte[]> xsltCache = new HashMap<URL, byte[]>();
   
    private String title;
    
    /**
	 * Creates new form XMLViewerPanel
	 */
	public XMLViewerPanel() {
        initComponents();
    }
	
	/**
	 * Creates new form XMLViewerPanel
	 * @param xml tablica bajtów zawierajaca XML do wyswietlenia
	 * @throws Exception blad parsowania XML'a
	 */
	public XMLViewerPanel(byte[] xml) throws Exception {
        this();
        loadXML(xml);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        jScrollPane3 = new JScrollPane();
        xmlTextPane = new JTextPane();

        setLayout(new GridBagLayout());

        xmlTextPane.setEditable(false);
        jScrollPane3.setViewportView(xmlTextPane);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(jScrollPane3, gridBagConstraints);
    }
    
        
    /**
     * parsuj XML i stworz interfejs graficzny
     * @param xml
     * @throws java.lang.Exception
     */
    public void loadXML(byte[] xml) throws TransformerException, IOException, SAXException, ParserConfigurationException, URISyntaxException {
        Set<URI> xmlStyleSheetURLs = DOMUtils.getXMLStyleSheetURLs(new ByteArrayInputStream(xml));
        if (xmlStyleSheetURLs.size() > 1){
        	throw new IllegalArgumentException("XML documents with multiple XML StyleSheet instructions not supported");
        }
        if(xmlStyleSheetURLs.size() == 0){
        	throw new IllegalArgumentException("XML StyleSheet instruction not found in XML document");
        }
        URL url = xmlStyleSheetURLs.iterator().next().toURL();
        ByteArrayOutputStream xslt = new ByteArrayOutputStream();
        if (xsltCache.containsKey(url)) {
            IOUtils.write(xsltCache.get(url), xslt);
        } 
	    else {
            URLConnection conn = url.openConnection();
            try (InputStream in = conn.getInputStream()) {
                IOUtils.copy(in, xslt);
            }
            xsltCache.put(url, xslt.toByteArray());
        }
        displayXML(xml, xslt.toByteArray());
    }

    /**
     * Stworz interfejs graficzny
     * @param xml tablica bajtowz zawierajaca XML do sparsowania
     * @param xslt styl do wyswietlania XML'a wyciagniety z tego XML'a
     * @throws java.lang.Exception
     */
    private void displayXML(byte[] xml, byte[] xslt) throws TransformerException, IOException {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        // bez funkcji rozszerzen (wywolan klas Java) w arkuszu stylow
        transFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // bez pobierania zewnetrznych DTD
        transFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        StringWriter html = new StringWriter();
        StreamSource xmlSrc = new StreamSource(new ByteArrayInputStream(xml));
        StreamResult htmlRes = new StreamResult(html);
        Transformer trans = transFactory.newTransformer(new StreamSource(new ByteArrayInputStream(xslt)));
        trans.transform(xmlSrc, htmlRes);
        String htmlString = html.toString();

        HTMLEditorKit editorKit = new HTMLEditorKit();
        HTMLDocument document = (HTMLDocument) editorKit.createDefaultDocument();
        xmlTextPane.setEditorKit(editorKit);
        xmlTextPane.setContentType("text/html; charset=UTF-8");
        InputStream is = new ByteArrayInputStream(htmlString.getBytes("UTF-8"));
        xmlTextPane.read(is, document);
        xmlTextPane.setDocument(document);
        xmlTextPane.setCaretPosition(0);
    }

    /**
     * Strona do wydrukowania
     * @param graphics
     * @param pageFormat
     * @param pageIndex
     * @return
     * @throws java.awt.print.PrinterException
     */
	@Override
	public int print(java.awt.Graphics graphics, 
                     java.awt.print.PageFormat pageFormat, 
                     int pageIndex)
                     throws java.awt.print.PrinterException {
        if (pageIndex >= 1) {
            return Printable.NO_SUCH_PAGE;
        }    
        scaleForPrint(graphics,pageFormat,xmlTextPane.getWidth(),xmlTextPane.getHeight());
        export((Graphics2D) graphics,xmlTextPane);
        return Printable.PAGE_EXISTS;
    }    
    
    /**
     * Eksport do grafiki
     * @param g Grafika do wypelniania
     * @param pane komponent z tekstem
     */
	public void export(Graphics2D g, JTextPane pane) {
        pane.print(g);
    }
    

    
    /**
     *    Przeskalej  stronę
     * @param g grafika
     * @param pageFormat format drukowanej strony
     * @param width skalowana szerokość
     * @param height skalowana wysokość
     */
    public static void scaleForPrint(Graphics g, 
                                     PageFormat pageFormat,int width, int height) {
        double pageWidth = pageFormat.getImageableWidth();
        double pageHeight = pageFormat.getImageableHeight();
        double xScale = pageWidth/width;
        double yScale = pageHeight/height;
        double scale = Math.min(xScale,yScale);
        double tx = 0.0, ty = 0.0;
        if (xScale > scale) {
            tx = .5 * (xScale - scale) * width;
        } 
        else {
            ty = .5 * (yScale - scale) * height;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.translate((int)pageFormat.getImageableX(), (int)pageFormat.getImageableY());
        g2.translate(tx, ty);
        g2.scale(scale, scale);
    }
    
    /**
     * Wydrukuj
     */
    public void print(){
    	log.info("Drukowanie dokumentu {}", getTitle());
    	PrinterJob job = PrinterJob.getPrinterJob();
    	job.setPrintable(this);
    	if(StringUtils.isNotBlank(getTitle())){
    		job.setJobName(getTitle());
    	}else{
    		job.setJobName("Document");
    	}
    	if (job.printDialog()){
    		try{
    			job.print();
    		} catch (PrinterException e){
    			log.error("Błąd podczas drukowania",e);
    			JOptionPane.showMessageDialog(this, FaultUtils.getFaultString(e),
    					"Błąd podczas drukowania", JOptionPane.ERROR_MESSAGE);
    		}
    	}
    }
    
    private JScrollPane jScrollPane3;
    private JTextPane xmlTextPane;

	/**
	 * Pobierz nazwę dokumentu
	 * @return nazwa dokumentu
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Ustaw nazwę dokumentu
	 * @param title nazwa dokumentu
	 */
	public void setTitle(String title) {
		this.title = title;
	}
    
    /**
     * getter dla pamięci podręcznej stylów transformacji
     * @return
     */
    public Map<URL, byte[]> getXsltCache() {
        return xsltCache;
    }
    
    /**
     * setter dla pamięci podręcznej stylów transformacji
     * @param xsltCache
     */
    public void setXsltCache(Map<URL, byte[]> xsltCache) {
        this.xsltCache = xsltCache;
    }
}
