/*
 * Builds a fixed help screen with three parts: a blue header with a banner image chosen by
 * language, a grid of flat text rows whose labels come from the resource bundle, and a visit
 * button that opens a help web page chosen by language. One of the rows opens the mail client. The
 * whole component tree is built once, in the constructor, through initComponents. Implementing
 * TimingTarget lets an animator fade the panel through its alpha. The static openWebpage pair
 * wraps Desktop browsing for the visit button, and main downloads a file over HTTPS and shows the
 * panel in a frame.
 */
package pl.pelritec.pcja.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.openide.awt.Mnemonics;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.procertum.dialogs.JFCUtils;

/**
 * Klasa pomocy.
 */
public class HelpPanel extends JXPanel implements TimingTarget {

	/**
	 * Unikalne id
	 */
	private static final long serialVersionUID = 135363274222496798L;
	/**
	 * Bundle read by the mouse handlers; initComponents loads its own local copy of the same
	 * bundle for the row texts.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	private final Logger log = LogManager.getLogger(HelpPanel.class);
	/**
	 * Loaded once when the class initializes and shared by every instance; setImage replaces it
	 * for all of them at once.
	 */
	private static Image image = JFCUtils.loadImageIcon("resources/aboutBackground.png").getImage();
	private Configuration conf;
	private JLabel infoliniaPelritecEmailLabel;
	private JLabel jLabel21;
	private JXPanel jXPanel6;
	private JLabel jLabel1, jLabel12, jLabel15, jLabel18;
	private JButton button1;
	private JLabel jLabel2, jLabel3, jLabel6, jLabel9;
	private JPanel jPanel1, jPanel2, jPanel3;

	/**
	 * Constructor.
	 * @throws IOException
	 * @throws JAXBException
	 * @throws MalformedURLException 
	 * @throws UnknownHostException 
	 */
	public HelpPanel(File help1, File help2) throws MalformedURLException, JAXBException, IOException, UnknownHostException {
		// Every component is created and added here, so the panel is complete when the constructor
		// returns.
		initComponents();
	}

	/**
	 * The animator passes the elapsed fraction, which becomes the panel's alpha directly: 0.25
	 * paints it at quarter opacity and 1.0 fully opaque.
	 */
	@Override
	public void timingEvent(float fraction) {
		setAlpha(fraction);
	}

	/**
	 * Start, end and repeat need no work, because opacity changes only in timingEvent; after an
	 * animation the panel keeps the alpha of the last event.
	 */
	@Override
	public void begin() {

	}

	@Override
	public void end() {

	}

	@Override
	public void repeat() {

	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		jXPanel6 = new JXPanel();
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		jPanel3 = new JPanel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel6 = new JLabel();
		jLabel9 = new JLabel();
		jLabel12 = new JLabel();
		jLabel15 = new JLabel();
		jLabel18 = new JLabel();
		button1 = new JButton();
		jLabel21 = new JLabel();

		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// Minimum and preferred size are both 780 by 580, so pack() sizes a window around that.
		setMinimumSize(new Dimension(780, 580));
		setPreferredSize(new Dimension(780, 580));
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent evt) {
				formComponentHidden(evt);
			}
		});
		setLayout(new GridLayout(1, 1));

		jXPanel6.setBackground(new Color(248, 248, 248));
		// With inherited alpha off, this inner panel's effective alpha comes from its own alpha
		// alone, not multiplied by HelpPanel's.
		jXPanel6.setInheritAlpha(false);
		jXPanel6.setOpaque(false);
		jXPanel6.setName("jXPanel2"); // NOI18N
		jXPanel6.setLayout(new BorderLayout());

		jPanel1.setBackground(new Color(5, 177, 243)); // NOI18N
		jPanel1.setName("helpLogoPanel");
		jPanel1.setLayout(new BorderLayout());

		jLabel21.setBackground(new Color(5, 177, 243)); // NOI18N
		jLabel21.setFont(PelritecLookAndFeel.getMyTheme().getGeomanistRegularFont(10));
		jLabel21.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel21.setVerticalAlignment(SwingConstants.CENTER);
		Locale locale = Locale.getDefault();
		String pngHelpName;
		// Default language "pl" selects the Polish banner, and any other language, such as en or
		// de, gets the English one. The same test picks the help link further down.
		if (locale != null && (locale.getLanguage().equals("pl"))) {
			pngHelpName = "/resources/helpOnline-pl.png"; 
		} else {
			pngHelpName = "/resources/helpOnline-en.png";
		}

		// The path is absolute on the classpath, so the chosen PNG has to be packaged under
		// /resources.
		jLabel21.setIcon(new ImageIcon(getClass().getResource(pngHelpName)));

		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
		jLabel21.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jLabel21.setHorizontalTextPosition(SwingConstants.CENTER);
		jLabel21.setMaximumSize(new Dimension(280, 285));
		jLabel21.setMinimumSize(new Dimension(280, 285));
		jLabel21.setName("helpLogoLabel"); // NOI18N
		jLabel21.setPreferredSize(new Dimension(280, 275));

		// This must run after line 151. It replaces the 10 pt font with a 16 pt semibold one, but
		// only under the Pelritec look and feel.
		if (UIManager.getLookAndFeel().toString().contains("Pelritec")) {
			jLabel21.setFont(PelritecLookAndFeel.getTheme().getMyriadProSemiboldFont(16));
		}
		
		jPanel1.add(jLabel21, BorderLayout.NORTH);

		jXPanel6.add(jPanel1, BorderLayout.PAGE_START);

		jPanel2.setLayout(new BorderLayout());
		jPanel2.setBorder(new EmptyBorder(20, 0, 0, 0));
		
		// Column 0 holds the head icon beside the first row. Column 1 holds the six text rows at
		// gridy 0 to 5 and the visit button at gridy 6.
		jPanel3.setLayout(new GridBagLayout());
	    
		jLabel2.setHorizontalAlignment(SwingConstants.RIGHT);
		jLabel2.setIcon(new ImageIcon(getClass().getResource("/resources/head.png"))); // NOI18N
		jLabel2.setSize(100, 40);
		jLabel2.setPreferredSize(new Dimension(100,40));
		// Default RELATIVE positions put this first component at column 0, row 0; the EAST anchor
		// and 10 px right inset keep the icon close to the text column.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 10);
		jPanel3.add(jLabel2, gridBagConstraints);
		
		// Each row is a JButton styled as plain text: no painted border, not opaque, left aligned,
		// 750 by 30 preferred. A missing HelpPanel.jLabelHelpLineN key throws
		// MissingResourceException and aborts construction.
		JButton jLabel3 = new JButton();
		jLabel3.setForeground(new Color(35, 31, 32)); // NOI18N
		// Font sizes step down: the first row uses 18 pt, rows two to five use 14 pt and the last
		// row uses 12 pt.
		jLabel3.setFont(PelritecLookAndFeel.getMyTheme().getGeomanistRegularFont(18));
		jLabel3.setText(bundle.getString("HelpPanel.jLabelHelpLine1.text"));
		jLabel3.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel3.setBorderPainted(false);
		jLabel3.setOpaque(false);
		jLabel3.setPreferredSize(new Dimension(750,30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		jPanel3.add(jLabel3, gridBagConstraints);
		
		JButton jLabel6 = new JButton();
		jLabel6.setForeground(new Color(35, 31, 32)); // NOI18N
		jLabel6.setFont(PelritecLookAndFeel.getMyTheme().getGeomanistRegularFont(14));
		jLabel6.setText(bundle.getString("HelpPanel.jLabelHelpLine2.text"));
		jLabel6.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel6.setBorderPainted(false);
		jLabel6.setOpaque(false);
		jLabel6.setPreferredSize(new Dimension(750,30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		jPanel3.add(jLabel6, gridBagConstraints);
		
		JButton jLabel9 = new JButton();
		jLabel9.setForeground(new Color(35, 31, 32)); // NOI18N
		jLabel9.setFont(PelritecLookAndFeel.getMyTheme().getGeomanistRegularFont(14));
		jLabel9.setText(bundle.getString("HelpPanel.jLabelHelpLine3.text"));
		jLabel9.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel9.setBorderPainted(false);
		jLabel9.setOpaque(false);
		jLabel9.setPreferredSize(new Dimension(750,30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		jPanel3.add(jLabel9, gridBagConstraints);
		
		JButton jLabel12 = new JButton();
		jLabel12.setForeground(new Color(35, 31, 32)); // NOI18N
		jLabel12.setFont(PelritecLookAndFeel.getMyTheme().getGeomanistRegularFont(14));
		jLabel12.setText(bundle.getString("HelpPanel.jLabelHelpLine4.text"));
		jLabel12.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel12.setBorderPainted(false);
		jLabel12.setOpaque(false);
		jLabel12.setPreferredSize(new Dimension(750,30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		jPanel3.add(jLabel12, gridBagConstraints);
		
		// The fifth row is the only clickable one. The hand cursor marks it, and its action opens
		// the default mail client addressed to the helpline.
		JButton mailButton = new JButton();
		mailButton.setForeground(new Color(35, 31, 32)); // NOI18N
		mailButton.setFont(PelritecLookAndFeel.getMyTheme().getGeomanistRegularFont(14));
		mailButton.setText(bundle.getString("HelpPanel.jLabelHelpLine5.text"));
		mailButton.setHorizontalAlignment(SwingConstants.LEFT);
		mailButton.setBorderPainted(false);
		mailButton.setOpaque(false);
		mailButton.setPreferredSize(new Dimension(750,30));
		mailButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// A URI syntax error or I/O failure from the mail client is only printed to standard
		// error.
		mailButton.addActionListener(e -> {
			try {
				Desktop.getDesktop().mail(new URI("mailto:helpline@support.example"));
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		});
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		jPanel3.add(mailButton, gridBagConstraints);
		
		JButton jLabel18 = new JButton();
		jLabel18.setForeground(new Color(35, 31, 32)); // NOI18N
		jLabel18.setFont(PelritecLookAndFeel.getMyTheme().getGeomanistRegularFont(12));
		jLabel18.setText(bundle.getString("HelpPanel.jLabelHelpLine6.text"));
		jLabel18.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel18.setBorderPainted(false);
		jLabel18.setOpaque(false);
		jLabel18.setPreferredSize(new Dimension(750,30));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.insets = new Insets(0, 0, 0, 0);
		jPanel3.add(jLabel18, gridBagConstraints);
		
		Border border = button1.getBorder();
		Border margin = new EmptyBorder(0, 0, 0, 0);
		button1.setBorder(new CompoundBorder(border, margin));
		button1.setFont(PelritecLookAndFeel.getMyTheme().getGeomanistRegularFont(16));
		button1.setName("green_visit");
		button1.setMaximumSize(new Dimension(220, 52));
		button1.setMinimumSize(new Dimension(220, 52));
		button1.setPreferredSize(new Dimension(220, 52));
		String helpLinkPath;
		// helpLinkPath is assigned exactly once on each branch, which lets the lambda below
		// capture it.
		if (locale != null && (locale.getLanguage().equals("pl"))) {
			helpLinkPath = "https://help-pl.example/docs-and-faq/";
		} else {
			helpLinkPath = "https://help-en.example/support/";
		}
		button1.addActionListener(e -> openWebpage(helpLinkPath));
		
		// Sets the text from the bundle; an ampersand in the string marks the mnemonic character.
		Mnemonics.setLocalizedText(button1, bundle.getString("HelpPanel.jbutton.visit"));
		
		gridBagConstraints = new GridBagConstraints();
		button1.setHorizontalAlignment(SwingConstants.CENTER);
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		// The negative left inset widens the cell 510 px to the left before the default CENTER
		// anchor places the button. With column 1 at its 750 px width, the area is 1260 wide, so
		// the 220 px button sits at -510 + (1260 - 220) / 2 = 10, which is 10 px in from the
		// column's left edge. The 20 px top inset separates it from the last row.
		gridBagConstraints.insets = new Insets(20, -510, 0, 0);
		jPanel3.add(button1, gridBagConstraints);
		
		// NORTH keeps the grid at its preferred height at the top instead of stretching it over
		// the remaining space.
		jPanel2.add(jPanel3, BorderLayout.NORTH);
		
		jXPanel6.add(jPanel2, BorderLayout.CENTER);

		jXPanel6.add(jPanel2, BorderLayout.CENTER);

		add(jXPanel6);
	}

	/**
	 * Target of the component-hidden listener; hiding the panel triggers no action.
	 */
	private void formComponentHidden(ComponentEvent evt) {

	}

	/**
	 * Any click count passes the test. A missing key, a malformed URL or a launch failure is
	 * caught and logged, never thrown.
	 */
	private void jLabel1MouseClicked(MouseEvent evt) {
		if (evt.getClickCount() > 0) {
			try {
				SystemUtils.launchBrowser(new URL(bundle.getString("HelpPanel.jLabel1.linkToInstuction")));
			} catch (Exception ex) {
				log.error("Błąd podczas próby otworzenia strony w przeglądarce internetowej", ex);
			}
		}
	}

	/**
	 * Builds a mailto URI from the bundle's e-mail entry. Every exception, including an entry that
	 * is not valid URI syntax, is logged.
	 */
	private void infoliniaPelritecEmailLabelMouseClicked(MouseEvent evt) {

		if (evt.getClickCount() > 0) {
			try {
				Desktop.getDesktop().mail(new URI("mailto:" + bundle.getString("HelpPanel.jLabel1.email")));
			} catch (Exception ex) {
				log.error("Błąd podczas próby otworzenia programu pocztowego", ex);
			}
		}
	}

	public static Image getImage() {
		return image;
	}

	public static void setImage(Image aimage) {
		HelpPanel.image = aimage;
	}

	/**
	 * Downloads the XML document over HTTPS to a local file, then builds a HelpPanel with that
	 * file as both arguments and shows it in a packed JFrame.
	 */
	public static void main(String[] args) {
		java.net.URL url = null;
		InputStream reader = null;
		HttpsURLConnection conec = null;
		FileOutputStream writer = null;
		try {
			url = new URL("https://files.example/XML/helpPanel_1_pl.xml");
			conec = (HttpsURLConnection) url.openConnection();
			File xmlFile = new File("c:\\users\\someuser\\test.xml");
			reader = conec.getInputStream();
			// The response is decoded, and IOUtils.copy re-encodes it, with the platform default
			// charset, so the file matches the response only when their encodings agree.
			BufferedReader br = new BufferedReader(new InputStreamReader(reader));
			writer = new FileOutputStream(xmlFile);
			IOUtils.copy(br, writer);
			// Errors from building the panel are rethrown unchecked and leave main, because the
			// outer catches cover only the download; the finally block still closes both streams.
			try {
				HelpPanel helpPanel = new HelpPanel(xmlFile, xmlFile);
				JFrame jFrame = new JFrame();
				jFrame.add(helpPanel);
				jFrame.pack();
				jFrame.show();
			} catch (JAXBException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(writer);
		}
	}

	/**
	 * Returns true only when browse returns normally. It returns false when Desktop or the BROWSE
	 * action is unsupported, or when browse throws, in which case the exception is printed.
	 */
	public static boolean openWebpage(URI uri) {
		Desktop desktop = java.awt.Desktop.isDesktopSupported() ? java.awt.Desktop.getDesktop() : null;
		if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
			try {
				desktop.browse(uri);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Converts the string to a URL first and then to a URI, and either failure returns false. For
	 * example, a string with no protocol fails as MalformedURLException, and one containing a
	 * space passes URL but fails toURI.
	 */
	public static boolean openWebpage(String url){
		try {
			return openWebpage(new URL(url).toURI());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return false;	
	}
}
