/*
 * Renders one PDF page at a time into a scrollable panel, with a toolbar for paging, and carries a
 * signature area selection across page changes. The constructor loads the document with PDFBox,
 * builds the toolbar and page holder, then shows the first page. Every navigation path ends in
 * showPage, which renders the page image and replaces the ImagePanel. It then updates the page
 * fields and the button states. Before a panel is discarded, its selection rectangle and page
 * index are copied into fields and passed to the next panel. Signer name, location and signature
 * image file are kept here too and reapplied to each new panel.
 */
package pl.fenteto.procertum.pdf.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.RenderDestination;

public class PdfView extends JPanel{
	
	private static final ResourceBundle bundle = 
			ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");
	
	/**
	 * Prefixed to the page total, so a 5-page document shows " / 5" next to the page number.
	 */
	private static final String pageSeparator = " / ";
	/**
	 * Applied only by main; the constructor leaves the signer name null.
	 */
	private static final String defaultSignerInfo = "cn=Test User l=Sample City email=test.user@example.org c=PL Date:" +
					"testData";
	/**
	 * Preferred size of contentPanel; pageHolder is set 100 smaller in each dimension, giving
	 * 700x500.
	 */
	private static final int defaultWidth = 800;
	private static final int defaultHeight = 600;
	
	private JPanel contentPanel;
	private PDFRender renderer;
	
	
	private JPanel pageHolder;
	
	/**
	 * Fixed once in loadDocument and used as the bound for the next and last buttons;
	 * numberOfPages holds the same count, refreshed in each showPage, for validating typed page
	 * numbers.
	 */
	private int pageCount;
	/**
	 * Zero-based index of the page on screen; the page field shows it plus one.
	 */
	private int currentPage = 0;
	
	/**
	 * Last selection copied from a panel before it was replaced; selectionPageNo is zero-based and
	 * stays null until a panel with a selection has been replaced.
	 */
	private Rectangle selection;
	private Integer selectionPageNo;
	
	private JTextField pageLabel;
	private JButton lastPageButton;
	private JButton nextPageButton;
	private JButton previousPageButton;
	private JButton firstPageButton;
	/**
	 * Recreated by every showPage call; the setters below act on whichever instance is current, so
	 * they need the first page to have been shown.
	 */
	private ImagePanel imagePanel;

	/**
	 * Stays null when loading fails, and the panel then has no content.
	 */
	private PDDocument document = null;
	private String signerCommonName;
	private String signerLocation;
	private File signatureImageFile;
	private JTextField pageNumberField;
	private int numberOfPages;
	private JTextField totalPagesField;
	private BufferedImage selectedImage;


	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds the frame on the event dispatch thread; catching Throwable also prints an
		// OutOfMemoryError rethrown by the constructor.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					JFrame frame = new JFrame();
					PdfView view = new PdfView(new File("D:/Workspace/2021-02-10/LW-109/Mapa 700x1100 kolor.pdf"));
					view.setSignerCommonName(defaultSignerInfo);
					frame.add(view);
					frame.pack();
					frame.repaint();
					frame.setVisible(true);
					frame.show();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
	}

	


	/**
	 * State 0 disables the backward buttons and 1 disables the forward ones; any other value
	 * enables all four. For a one-page document showPage picks 0, so next and last stay enabled:
	 * the next handler's bound check then does nothing, and last re-shows page 0.
	 */
	private void updateNavigationButtons(int state) {
		switch(state) {
		case 0: {
			firstPageButton.setEnabled(false);
			previousPageButton.setEnabled(false);
			nextPageButton.setEnabled(true);
			lastPageButton.setEnabled(true);
			break;
		}
		case 1: {
			firstPageButton.setEnabled(true);
			previousPageButton.setEnabled(true);
			nextPageButton.setEnabled(false);
			lastPageButton.setEnabled(false);
			break;
		}
		default: {
			firstPageButton.setEnabled(true);
			previousPageButton.setEnabled(true);
			nextPageButton.setEnabled(true);
			lastPageButton.setEnabled(true);
			break;
		}
		
		}	
	}





	
	/**
	 * All work is done in loadDocument; if the file cannot be read, the IOException is printed and
	 * the view is left empty.
	 */
	public PdfView(File file) throws OutOfMemoryError {
		loadDocument(file);
	}
	
	/**
	 * NextPage is a zero-based index.
	 */
	private void showPage(int NextPage, int prevPage) {
		BufferedImage image = null;
		try {
			renderer.setSubsamplingAllowed(true);
			image = renderer.renderImage(NextPage, 1.0f, ImageType.ARGB, RenderDestination.EXPORT);
		} catch (IOException e) {
			e.printStackTrace();
			// On a rendering failure nothing changes: the old panel, the page fields and
			// currentPage all stay as they were.
			return;
		}
		
		// The copy is made only when the outgoing panel has a selection, so a selection saved from
		// an earlier page is otherwise kept.
		if (imagePanel!=null && imagePanel.getSelection()!=null) {
			selection = imagePanel.getSelection();
			selectionPageNo = imagePanel.getSelectionPageNo();
		}
		
		pageHolder.removeAll();
		numberOfPages = this.document.getNumberOfPages();
		this.totalPagesField.setText(pageSeparator + numberOfPages);
		// One-based display: index 2 is shown as "3".
		this.pageNumberField.setText(String.valueOf(NextPage+1));
		
		imagePanel = new  ImagePanel(
				image, image.getWidth(), image.getHeight(), this.document.getPage(NextPage), NextPage, 
				selection, selectionPageNo );
		imagePanel.setName("pdfViewImagePanel");
		imagePanel.setSignerCommonName(signerCommonName);
		imagePanel.setSignerLocation(signerLocation);
		// The signature image is reloaded from its file for every page; a read failure is printed
		// and the page is still shown.
		try {
			imagePanel.loadWaterMarkImage(signatureImageFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		imagePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		imagePanel.setLayout(new CardLayout(0, 0));
		imagePanel.setPreferredSize(new Dimension(image.getWidth(),image.getHeight()));

		JScrollPane scrollPane = new JScrollPane(imagePanel);
		pageHolder.add(scrollPane, BorderLayout.CENTER);

		// currentPage is updated only after the new panel has been built, so an early return above
		// leaves it pointing at the old page.
		currentPage = NextPage;

		String pageText = String.format( PdfView.bundle.getString("SignatureAreaSelector.labelPage.text"));
		pageLabel.setText(pageText);

		// With 5 pages, index 0 gives state 0, index 4 gives state 1, and index 2 gives -1, which
		// enables all buttons.
		if (NextPage == 0) {
			updateNavigationButtons(0);
		} else {
			if (NextPage == pageCount-1) {
				updateNavigationButtons(1);
			} else {
				updateNavigationButtons(-1);
			}
		}

		// Revalidation is needed because children were removed and added; without it the scroll
		// pane would not be laid out.
		pageHolder.revalidate();
		contentPanel.repaint();

	}
	
	private void loadDocument(File file) throws OutOfMemoryError {

		try {
			// On IOException the method returns before any component is built, so renderer, fields
			// and buttons stay null.
			document = Loader.loadPDF(file);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		pageCount = document.getNumberOfPages();

		renderer = new PDFRender(document);

		contentPanel = new JPanel();
		contentPanel.setPreferredSize(new Dimension(defaultWidth, defaultHeight));
		
		JPanel toolbarPanel = new JPanel();
		toolbarPanel.setLayout(new BorderLayout(0, 0));
		toolbarPanel.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
		
		Box toolBarBox = Box.createHorizontalBox();
		toolbarPanel.add(toolBarBox);
		
		toolBarBox.add(Box.createHorizontalStrut(10));
		
		pageLabel = new JTextField(); // stworzenie tekstowego pola "Strona"
		pageNumberField = new JTextField(); // stworzenie pola na numer strony.
		totalPagesField = new JTextField(); // stworzenie pola na informację " / 5", czyli liczbę stron
		
		//label bloc
		totalPagesField.setEditable(false);
		totalPagesField.setColumns(4);
		totalPagesField.setHorizontalAlignment(SwingConstants.CENTER);
		
		toolBarBox.add(pageLabel); // nazwa sekcji (pola tekstowego, gdzie wpisuje się numer strony)
		toolBarBox.add(pageNumberField); //numer
		toolBarBox.add(totalPagesField); // liczba stron dokumentu, np. " / 5"
		
		pageNumberField.setColumns(3);
		pageNumberField.setHorizontalAlignment(SwingConstants.CENTER);
		// Pressing Enter in the page field fires this listener.
		pageNumberField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onPageNumberEntered(e);
			}
		});
		pageLabel.setHorizontalAlignment(JTextField.CENTER);
		pageLabel.setEditable(false);
		pageLabel.setPreferredSize(new Dimension(50, pageLabel.getPreferredSize().width));
		pageLabel.setColumns(7);
		
		toolBarBox.add(Box.createHorizontalStrut(15));

		//paging bloc
		firstPageButton = new JButton();
		// The icon resources must be on the classpath: getResource returns null otherwise, and the
		// ImageIcon constructor then fails.
		ImageIcon fbackImage = new ImageIcon(this.getClass().getResource(
				"/org/jpedal/examples/viewer/res/fback.gif"));
		firstPageButton.setIcon(fbackImage);
		firstPageButton.setToolTipText(bundle.getString("SignatureAreaSelector.action.firstPage"));
		firstPageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPage(0, 0);
			}
		});
		toolBarBox.add(firstPageButton);
		
		toolBarBox.add(Box.createHorizontalStrut(10));
		
		previousPageButton = new JButton();
		ImageIcon backImage = new ImageIcon(this.getClass().getResource(
				"/org/jpedal/examples/viewer/res/back.gif"));
		previousPageButton.setIcon(backImage);
		previousPageButton.setToolTipText(bundle.getString("SignatureAreaSelector.action.previousPage"));
		previousPageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The previous and next handlers check bounds themselves, so a button that is
				// still enabled cannot move past either end.
				if (currentPage > 0) {
					showPage(currentPage - 1, currentPage);
				} 
			}
		});
		toolBarBox.add(previousPageButton);
		
		toolBarBox.add(Box.createHorizontalStrut(10));

		nextPageButton = new JButton();
		ImageIcon forwardImage = new ImageIcon(this.getClass().getResource(
				"/org/jpedal/examples/viewer/res/forward.gif"));
		nextPageButton.setIcon(forwardImage);
		nextPageButton.setToolTipText(bundle.getString("SignatureAreaSelector.action.nextPage"));
		nextPageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (currentPage < pageCount - 1) {
					showPage(currentPage + 1, currentPage);
				}
			}
		});
		toolBarBox.add(nextPageButton);
		
		toolBarBox.add(Box.createHorizontalStrut(10));
		
		lastPageButton = new JButton();
		ImageIcon fforwardImage = new ImageIcon(this.getClass().getResource(
				"/org/jpedal/examples/viewer/res/fforward.gif"));
		lastPageButton.setIcon(fforwardImage);
		lastPageButton.setToolTipText(bundle.getString("SignatureAreaSelector.action.lastPage"));
		lastPageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showPage(pageCount - 1, currentPage);
			}
		});
		toolBarBox.add(lastPageButton);
		
		toolBarBox.add(Box.createHorizontalStrut(10));

		
		toolbarPanel.add(Box.createVerticalStrut(10), BorderLayout.SOUTH);
				
		Box vBox = Box.createVerticalBox();
		// contentPanel keeps JPanel's default FlowLayout, which ignores the BorderLayout
		// constraints, so children are placed in the order they are added.
		contentPanel.add(vBox, BorderLayout.WEST);

		vBox.add(Box.createVerticalStrut(10));

		final Box hBox = Box.createHorizontalBox();
		vBox.add(hBox);

		hBox.add(Box.createHorizontalStrut(10));
		
		
		pageHolder = new JPanel();
		hBox.add(pageHolder);
		pageHolder.setBackground(Color.LIGHT_GRAY);
		pageHolder.setPreferredSize(new Dimension(defaultWidth - 100, defaultHeight - 100));
		pageHolder.setBorder(new EmptyBorder(0, 0, 0, 0));
		pageHolder.setLayout(new BorderLayout(0, 0));

		hBox.add(Box.createHorizontalStrut(10));
		
		// Called last because showPage needs pageHolder, the text fields and all four buttons. On
		// OutOfMemoryError the document is closed and the error rethrown; if closing throws
		// IOException, that is printed and the error is not rethrown.
		try {
			showPage(0, 0);
		} catch (OutOfMemoryError e) {
			try {
				closePdf();
				throw e;
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
		
		// A Swing component has one parent, so this moves pageHolder out of hBox and into
		// contentPanel.
		contentPanel.add(pageHolder, BorderLayout.NORTH);
		contentPanel.add(toolbarPanel, BorderLayout.SOUTH);
		add(contentPanel);
	}
	
	private void onPageNumberEntered(ActionEvent e) {
		changedPageNoAction();
	}
	
	/**
	 * Parses the typed one-based number: "3" in a 5-page document shows index 2. Text that is not
	 * a number or lies outside 1..numberOfPages causes a beep. The field is then reset to
	 * currentPage + 1 and a message with the typed text is shown.
	 */
	protected void changedPageNoAction() {
		String pageStr = this.pageNumberField.getText();
		boolean validPageEntered = false;
		try {
			int entered = Integer.parseInt(pageStr);
			if (isValidPageNo(entered)) {
				showPage(entered - 1, Integer.parseInt(pageStr));
				pageNumberField.setText(Integer.toString(entered));
				validPageEntered = true;
			}
		} catch (NumberFormatException nfe) {
			// ingore
		}
		if (!validPageEntered) {
			Toolkit.getDefaultToolkit().beep();
			pageNumberField.setText(Integer.toString(currentPage + 1));
			JOptionPane.showMessageDialog(this, MessageFormat.format(
					bundle.getString("SignatureAreaSelector.errorChangingPage"), pageStr));
		}
	}
	
	/**
	 * Bounds come from numberOfPages as set by the last showPage.
	 */
	private boolean isValidPageNo(int pageNumber) {
		return pageNumber >= 1 && pageNumber <= numberOfPages;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	protected void processSelectImageEvent() {
		BufferedImage img = getSelectedImage();
		Object imageXObject = null;
		if (img != null) {
			ImageUtil.convertToBufferedImage(img);
		}
		contentPanel.repaint();
	}

	public BufferedImage getSelectedImage() {
		return selectedImage;
	}

	public int getSelectedPage() {
		return currentPage;
	}

	Rectangle getPanelSelection() {
		return imagePanel.getSelection();
	}

	/**
	 * Converts the panel's zero-based page to one-based: index 2 returns 3. A result of 0 means
	 * the current panel has no selection.
	 */
	public int getSelectedPageNo() {
		return imagePanel.getSelectionPageNo()==null ? 
			0 : imagePanel.getSelectionPageNo().intValue()+1 ;
	}
	
	/**
	 * The view itself closes the document only when the first page runs out of memory; otherwise
	 * the owner must call this.
	 */
	public void closePdf() throws IOException {
		this.document.close();
	}


	/**
	 * Not stored, unlike the signer name, so only the current panel receives the reason and panels
	 * built by later page changes do not.
	 */
	public void setSignatureReason(String signatureReason) {
		imagePanel.setSignatureReason(signatureReason);
	}

	/**
	 * Stored so that showPage can apply it to every later panel.
	 */
	public void setSignerCommonName(String signerCommonName) {
		this.signerCommonName = signerCommonName;
		imagePanel.setSignerCommonName(signerCommonName);
	}


	public void setSignerLocation(String signerLocation) {
		this.signerLocation = signerLocation;
		imagePanel.setSignerLocation(signerLocation);
	}


	/**
	 * The file is stored before loading, so later pages still try it even if this load fails; the
	 * failure is printed to standard output.
	 */
	void setSignatureImage(File file) {
		try {
			signatureImageFile = file;
			this.imagePanel.loadWaterMarkImage(file);
			this.imagePanel.setSignerCommonName(signerCommonName);
		} catch (IOException e) {
			System.out.println("EXCEPTION: " +e.getMessage());
		}
	}

	/**
	 * A failure to clear the image is ignored; the stored file is already null, so later pages
	 * show no signature image.
	 */
	void clearSignatureImage() {
		try {
			signatureImageFile = null;
			this.imagePanel.loadWaterMarkImage(null);
			contentPanel.repaint();
		} catch (IOException e) {
		}
	}

	/**
	 * Uses the one-based page number to fetch the PDPage for the panel's conversion: a selection
	 * on index 1 gives number 2 and getPage(1). This returns null when the current panel has no
	 * selection, even if an earlier selection was saved.
	 */
	public Rectangle getSelection() {
		return getSelectedPageNo()==0 ? null : 
			imagePanel.getFinalRectangle(document.getPage(getSelectedPageNo()-1));
	}

	/**
	 * Prefers the current panel's selection page. Otherwise it falls back to the copy saved from
	 * an earlier panel, converted to one-based, and returns 0 if there is neither.
	 */
	public int getSelectionPageNo() {
		return imagePanel.getSelectionPageNo()!=null ? 
			getSelectedPageNo() : selectionPageNo==null ? 0 : selectionPageNo.intValue()+1;
	}
	





}
