/*
 * Builds an about screen as a gradient-painted panel. A split pane's left side shows a logo with
 * the program and Java versions and an info text, and its right side shows a license text under a
 * heading. Below it are two clickable link labels and a system-information button. The license
 * side starts hidden with a zero-width divider; setLicenceVisible(true), or hiding the panel,
 * reveals it and restores the divider at half width. Link clicks open addresses from the resource
 * bundle in the system browser, the button opens a system-properties dialog through
 * SmartSign.runTask, and as a TimingTarget the panel turns animation fractions into its alpha for
 * fading.
 */
package pl.pelritec.pcja.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.smartsign.version.Version;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.JXImagePanel;
import pl.pelritec.swing.system.dialogs.SystemPropertiesDialog;
import pl.pelritec.swing.util.ScrollKeyListener;

/**
 * Panel informacji o aplikacji.
 *
 */
public class AboutPanel extends JXPanel implements TimingTarget {

	private static final long serialVersionUID = 135363274222496798L;
	/**
	 * Shared source for every visible text and for both link addresses, so changing a label means
	 * editing the Bundle resource, not this class.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	private final Logger log = LogManager.getLogger(AboutPanel.class);
	/**
	 * Divider width in pixels used whenever the license side is shown; the constructor sets the
	 * divider to 0 while that side is hidden, and the show paths set it back to this value.
	 */
	private int dividerSize = 15;
	/**
	 * Loaded once when the class initialises and shared by all instances; initComponents hands it
	 * to the logo panel, so a later setImage only reaches panels built afterwards.
	 */
	private static Image image = JFCUtils.loadImageIcon("resources/proCertum SmartSign logo info.png").getImage();
	private JXPanel appInfoPanel;
	private JLabel certumLabelLink;
	private JTextArea infoLabel;
	private JScrollPane jScrollPane1;
	private JXImagePanel jXImagePanel1;
	private JXPanel jXPanel1;
	private JXPanel jXPanel2;
	private JXPanel jXPanel3;
	private JXPanel jXPanel4;
	private JLabel javaVersionLabel;
	private JTextField javaVersionTextField;
	private JLabel licenseLabel;
	private JTextArea licenseTextArea;
	private JPanel linksPanel;
	private JLabel programVersionLabel;
	private JTextField programVersionTextField;
	private JSplitPane splitPane;
	private JButton systemInformationsButton;
	private JLabel pelritecLabelLink;
	/** Tworzy i inicjalizuje komponenty panelu informacji o aplikacji. */
	public AboutPanel() {
		super();
		initComponents();
		// Must follow initComponents, which creates jXPanel3 and splitPane; the panel therefore
		// opens with only the left side and no draggable divider until setLicenceVisible(true) or
		// a hide event reveals the license.
		jXPanel3.setVisible(false);
		splitPane.setDividerSize(0);
		// Key presses in the read-only license area are routed to a listener bound to the scroll
		// pane's viewport.
		licenseTextArea.addKeyListener(new ScrollKeyListener(jScrollPane1
				.getViewport()));
	}
	
	/**
	 * The animator's fraction, from 0 to 1, becomes the panel's alpha directly, e.g. 0.25 draws it
	 * at a quarter opacity; the inner panels set inheritAlpha to false, so they do not follow this
	 * fade.
	 */
	public void timingEvent(float fraction) {
		this.setAlpha(fraction);
		
	}
	/**
	 * These lifecycle callbacks need no action; only timingEvent changes the display.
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

	/** Inicjalizuje komponenty graficzne. */
	private void initComponents() {
		// Every component is created before any is configured, so later steps can refer to one
		// another, e.g. labels pointing at their text fields and appInfoPanel's painter reading
		// jXImagePanel1's background.
		jXPanel1 = new JXPanel();
		linksPanel = new JPanel();
		// The tooltip is placed 50 pixels left of and 40 pixels above the pointer, e.g. a hover at
		// (60, 45) puts it at (10, 5).
		certumLabelLink = new JLabel(){
			@Override
			public Point getToolTipLocation(MouseEvent event) {
				Point p = event.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		// Same tooltip offset as the other link label: 50 pixels left and 40 up from the pointer.
		pelritecLabelLink = new JLabel(){
			@Override
			public Point getToolTipLocation(MouseEvent event) {
				Point p = event.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		systemInformationsButton = new JButton();
		splitPane = new JSplitPane();
		jXPanel2 = new JXPanel();
		jXImagePanel1 = new JXImagePanel();
		programVersionLabel = new JLabel();
		javaVersionLabel = new JLabel();
		programVersionTextField = new JTextField();
		javaVersionTextField = new JTextField();
		appInfoPanel = new JXPanel();
		// Visibility is decided once from Config.isSignEnabled at construction; nothing in this
		// class changes it afterwards.
		appInfoPanel.setVisible(Config.isSignEnabled());
		infoLabel = new JTextArea();
		jXPanel3 = new JXPanel();
		jXPanel4 = new JXPanel();
		licenseLabel = new JLabel();
		jScrollPane1 = new JScrollPane();
		licenseTextArea = new JTextArea();

		setBackgroundPainter(Painters.getGradientPanelPainterTop());
		setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		setMinimumSize(new Dimension(780, 580));
		setPreferredSize(new Dimension(780, 580));
		// Hiding the panel calls formComponentHidden, which prepares the license side to be
		// visible the next time the panel is shown.
		addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent evt) {
				formComponentHidden(evt);
			}
		});
		setLayout(new GridBagLayout());

		// Five columns with 5-pixel spacers at indices 1 and 3; the links go into column 0 and the
		// button into column 4, where weightx 2 and an EAST anchor push it to the right edge.
		GridBagLayout jXPanel1Layout = new GridBagLayout();
		jXPanel1Layout.columnWidths = new int[] { 0, 5, 0, 5, 0 };
		jXPanel1Layout.rowHeights = new int[] { 0 };
		jXPanel1.setLayout(jXPanel1Layout);

		linksPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 5));

		certumLabelLink.setIcon(new ImageIcon(getClass().getResource("/resources/Certum by Asseco.png"))); // NOI18N
		certumLabelLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		certumLabelLink.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				certumXHyperlinkActionPerformed(evt);
			}
		});
		linksPanel.add(certumLabelLink, new FlowLayout(FlowLayout.CENTER, 50, 5));

		pelritecLabelLink.setText(bundle.getString("AboutPanel.pelritecXHyperlink.text")); // NOI18N
		pelritecLabelLink.setCursor(new Cursor(Cursor.HAND_CURSOR));
		pelritecLabelLink.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				pelritecXHyperlinkActionPerformed(evt);
			}
		});
		linksPanel.add(pelritecLabelLink, new FlowLayout(FlowLayout.CENTER, 150, 5));

		jXPanel1.add(linksPanel, new GridBagConstraints());

		systemInformationsButton.setText(bundle.getString("AboutPanel.systemInformationsButton.text")); // NOI18N
		systemInformationsButton.setMaximumSize(new Dimension(220, 52));
		systemInformationsButton.setMinimumSize(new Dimension(220, 52));
		systemInformationsButton.setPreferredSize(new Dimension(220, 52));
		systemInformationsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				systemInformationsButtonActionPerformed(evt);
			}
		});
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 2.0;
		gridBagConstraints.insets = new Insets(12, 0, 12, 15);
		jXPanel1.add(systemInformationsButton, gridBagConstraints);

		// The links-and-button row sits in row 1 of the outer grid and spans the width; with no
		// weighty it keeps its preferred height while the split pane above absorbs spare vertical
		// space.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		add(jXPanel1, gridBagConstraints);

		// resizeWeight 0.5 gives each side an equal share of extra width when the pane grows, and
		// continuous layout redraws both sides while the divider is dragged.
		splitPane.setDividerSize(dividerSize);
		splitPane.setResizeWeight(0.5);
		splitPane.setContinuousLayout(true);
		splitPane.setMinimumSize(new java.awt.Dimension(84, 56));
		splitPane.setName("splitPaneAbout"); // NOI18N
		splitPane.setPreferredSize(new java.awt.Dimension(206, 142));

		jXPanel2.setBackground(new java.awt.Color(248, 248, 248));
		jXPanel2.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED, new java.awt.Color(172, 174, 176), new java.awt.Color(255, 255, 255)));
		jXPanel2.setInheritAlpha(false);
		jXPanel2.setOpaque(false);
		jXPanel2.setName("jXPanel2"); // NOI18N
		jXPanel2.setLayout(new java.awt.GridBagLayout());

		jXImagePanel1.setBackground(new java.awt.Color(255, 255, 255));
		jXImagePanel1.setInheritAlpha(false);
		jXImagePanel1.setOpaque(false);
		
		// The static image is read here, at construction, and scaled to fit the panel while
		// keeping its aspect ratio.
		jXImagePanel1.setImage(getImage());
		jXImagePanel1.setStyle(JXImagePanel.Style.SCALED_KEEP_ASPECT_RATIO);  //NOI18N
		jXImagePanel1.setLayout(new java.awt.GridBagLayout());

		programVersionLabel.setFont(programVersionLabel.getFont());
		programVersionLabel.setLabelFor(programVersionTextField);
		programVersionLabel.setText(bundle.getString("AboutPanel.programVersionLabel.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		
		// Row 0 takes all extra height through weighty 1, and the SOUTHEAST anchor puts the
		// program version at the bottom of that row, just above the Java version row, so both
		// lines sit at the bottom of the logo area.
		gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 5);
		jXImagePanel1.add(programVersionLabel, gridBagConstraints);

		javaVersionLabel.setFont(javaVersionLabel.getFont());
		javaVersionLabel.setLabelFor(javaVersionTextField);
		javaVersionLabel.setText(bundle.getString("AboutPanel.javaVersionLabel.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		jXImagePanel1.add(javaVersionLabel, gridBagConstraints);

		programVersionTextField.setEditable(false);
		programVersionTextField.setFont(programVersionTextField.getFont());
		// Both version fields are read-only and borderless, so they look like labels while their
		// text can still be selected; the values come from Version.currentVersion and the running
		// JVM's java.version property.
		Version version = Version.currentVersion();
		programVersionTextField.setText(version.getFullVersionString()); // NOI18N
		programVersionTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		programVersionTextField.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		
		gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 10);
		jXImagePanel1.add(programVersionTextField, gridBagConstraints);

		javaVersionTextField.setEditable(false);
		javaVersionTextField.setFont(javaVersionTextField.getFont());
		javaVersionTextField.setText(System.getProperty("java.version")); // NOI18N
		javaVersionTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		javaVersionTextField.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 5, 0, 10);
		jXImagePanel1.add(javaVersionTextField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		jXPanel2.add(jXImagePanel1, gridBagConstraints);

		// The info section's background painter is built from the image panel's white background
		// and the look-and-feel Panel.background colour.
		appInfoPanel.setBackgroundPainter(Painters.getGradientPanelPainterTop(jXImagePanel1.getBackground(), UIManager.getColor("Panel.background")));
		appInfoPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		appInfoPanel.setInheritAlpha(false);
		appInfoPanel.setOpaque(false);
		appInfoPanel.setLayout(new java.awt.GridBagLayout());

		infoLabel.setColumns(20);
		infoLabel.setEditable(false);
		infoLabel.setFont(infoLabel.getFont());
		infoLabel.setLineWrap(true);
		infoLabel.setRows(5);
		infoLabel.setText(bundle.getString("AboutPanel.infoLabel.text")); // NOI18N
		infoLabel.setWrapStyleWord(true);
		// Adds a one-pixel line above and below in the look-and-feel selection colour, with 10
		// pixels of padding inside.
		infoLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, UIManager.getDefaults().getColor("Tree.selectionBackground")), BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		infoLabel.setName("infoLabel"); // NOI18N
		infoLabel.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 11, 11, 11);
		appInfoPanel.add(infoLabel, gridBagConstraints);

		// Places the info section in row 1 below the logo, filling the width with no weighty, so
		// the info text keeps its preferred height and the logo row takes the rest.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		jXPanel2.add(appInfoPanel, gridBagConstraints);

		splitPane.setLeftComponent(jXPanel2);

		jXPanel3.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED, new java.awt.Color(172, 174, 176), Color.white));
		jXPanel3.setInheritAlpha(false);
		jXPanel3.setOpaque(false);
		jXPanel3.setName("jXPanel3"); // NOI18N
		jXPanel3.setLayout(new java.awt.BorderLayout());

		jXPanel4.setBackgroundPainter(Painters.getGradientPanelPainterTop());
		jXPanel4.setInheritAlpha(false);
		jXPanel4.setOpaque(false);
		jXPanel4.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 7));

		// Derives a font 3 points larger with BOLD added to the existing style bits, so an italic
		// default stays italic.
		licenseLabel.setFont(licenseLabel.getFont().deriveFont(licenseLabel.getFont().getStyle() | java.awt.Font.BOLD, licenseLabel.getFont().getSize() + 3));
		licenseLabel.setLabelFor(licenseTextArea);
		licenseLabel.setText(bundle.getString("AboutPanel.licenseLabel.text")); // NOI18N
		jXPanel4.add(licenseLabel);

		jXPanel3.add(jXPanel4, BorderLayout.PAGE_START);

		jScrollPane1.setBorder(null);

		licenseTextArea.setColumns(20);
		licenseTextArea.setEditable(false);
		licenseTextArea.setFont(licenseTextArea.getFont());
		licenseTextArea.setLineWrap(true);
		licenseTextArea.setRows(5);
		licenseTextArea.setText(bundle.getString("AboutPanel.licenseTextArea.text")); // NOI18N
		licenseTextArea.setWrapStyleWord(true);
		licenseTextArea.setBackground(new java.awt.Color(254, 255, 255));
		licenseTextArea.setMargin(new Insets(10, 10, 10, 10));
		licenseTextArea.setName("licenseTextArea"); // NOI18N
		jScrollPane1.setViewportView(licenseTextArea);

		jXPanel3.add(jScrollPane1, BorderLayout.CENTER);

		splitPane.setRightComponent(jXPanel3);

		// The split pane takes row 0 across the full width with weighty 1, absorbing all spare
		// height above the button row.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 15, 15, 15);
		add(splitPane, gridBagConstraints);
	}

	/**
	 * Runs whenever this panel is hidden: if the license side is hidden, it is shown again with
	 * the divider restored at half the width, so the next display includes the license; if it is
	 * already visible, nothing changes.
	 */
	private void formComponentHidden(ComponentEvent evt) {
		if (!jXPanel3.isVisible()) {
			jXPanel3.setVisible(true);
			splitPane.setDividerSize(dividerSize);
			splitPane.setDividerLocation(0.5);
		}
	}

	/**
	 * Opens the system-information dialog inside a Task passed to SmartSign.runTask. The dialog is
	 * parented on the global parent, receives the driver names-and-versions map from
	 * Configuration, copies the parent's icon when it has one, and is centred on its parent. Any
	 * exception is logged, not rethrown.
	 */
	private void systemInformationsButtonActionPerformed(ActionEvent evt) {
		SmartSign.runTask(new Task() {
			@Override
			public void run() {
				try {
					SystemPropertiesDialog dialog = new SystemPropertiesDialog(Dialogs.getInstance().getGlobalParent(),Configuration.getInstance().getDriversNamesAndVersionsMap());
					Image image = Dialogs.getInstance().getGlobalParent().getIconImage();
					if (image != null)
						dialog.setIconImage(image);
					dialog.setLocationRelativeTo(dialog.getParent());
					dialog.setVisible(true);
				} catch (Exception ex) {
					log.error("Bład podczas wyświetlania informacji o systemie", ex);
				}
			}
		});
	}

	private void certumXHyperlinkActionPerformed(MouseEvent evt) {

		// mouseClicked reports a click count of at least 1, so a single click opens the page; the
		// address comes from the bundle, and a malformed URL or a browser failure is caught and
		// logged.
		if (evt.getClickCount() > 0) {
			try {
				SystemUtils.launchBrowser(new URL(bundle.getString("AboutPanel.certumXHyperlink.address")));
			} catch (Exception ex) {
				log.error("Błąd podczas próby otworzenia strony www.signing-portal.example w domyśnej systemowej przeglądarce internetowej", ex);
			}
		}
	}

	private void pelritecXHyperlinkActionPerformed(MouseEvent evt) {
		// Same flow as the other link, using the second address from the bundle.
		if (evt.getClickCount() > 0) {
			try {
				SystemUtils.launchBrowser(new URL(bundle.getString("AboutPanel.pelritecXHyperlink.address")));
			} catch (Exception ex) {
				log.error("Błąd podczas próby otworzenia strony www.vendor-site.example w domyśnej systemowej przeglądarce internetowej", ex);
			}
		}
	}

	/** Ustawia czy panel licencji jest widoczny. */
	public void setLicenceVisible(boolean licenceVisible) {
		// Showing restores the divider width and centres the divider; hiding only hides jXPanel3
		// and leaves the divider size as it was, unlike the constructor, which also sets it to 0.
		if (licenceVisible)
		{
			jXPanel3.setVisible(true);
			splitPane.setDividerSize(dividerSize);
			splitPane.setDividerLocation(0.5);
		}
		else
			jXPanel3.setVisible(false);
	}

	/** Zwraca obraz panelu z informacjami o programie. */
	public static Image getImage() {
		// Returns the shared static image, the same one every panel built afterwards will show.
		return image;
	}

	/** Ustawia obraz panelu z informacjami o programie. */
	public static void setImage(Image image) {
		// Replaces the shared image for future panels; panels already built keep the image they
		// received in initComponents.
		AboutPanel.image = image;
	}

	/**
	 * @param systemInformationsEnabled
	 *            nowa wartość SystemInformationsEnabled
	 */
	public void setSystemInformationsEnabled(boolean systemInformationsEnabled) {
		// The enabled flag is stored as the button's visibility, so this hides or shows the button
		// rather than disabling it.
		systemInformationsButton.setVisible(systemInformationsEnabled);
	}

	/**
	 * @return SystemInformationsEnabled
	 */
	public boolean isSystemInformationsEnabled() {
		// Reads back the button's visibility, the only place this flag is kept.
		return systemInformationsButton.isVisible();
	}

}
