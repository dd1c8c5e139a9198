/*
 * Dialog that wraps a PdfView with a side panel for choosing a signature image and with approve
 * and cancel buttons. initComponents builds the whole layout at construction. A chosen file is
 * first decoded with ImageIO so that non-images are rejected, then passed to the PdfView, and its
 * name is displayed. Approve and cancel each record a SignatureSelectionAction and dispose the
 * dialog; closing the window leaves the action null. Afterwards callers read the action, the
 * selection rectangle, the one-based page number and the image file, and must close the PDF
 * themselves.
 */
package pl.fenteto.procertum.pdf.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Dialog z podgłądem dokumentu PDF oraz elementami pozwalającymi na wskazanie obszaru i znacznika wodnego.
 *
 */
@SuppressWarnings("serial")
public class PdfViewDialog extends JDialog {

	private static ResourceBundle bundle = 
			ResourceBundle.getBundle("pl/pelritec/procertum/pdf/gui/Bundle");
	private JPanel pdfViewPanel;
	/**
	 * Created in initComponents; all selection and page queries delegate to it.
	 */
	private PdfView pdfView;
	private JPanel pdfViewWrapper;
	private JButton approveButton;
	
	private JPanel buttonPanel;
	private JButton cancelButton;
	private JButton clearImageButton;
	private JPanel spacerPanel;
	private JLabel imagePathLabel;
	private JPanel imageSelectionPanel;
	private JTextField imagePathField;
	private JLabel infoIconLabel;
	private JTextArea infoTextArea;
	private JPanel infoPanel;
	private JButton selectImageButton;
	
	private JFileChooser fileChooser;
	/**
	 * Last file set successfully; null after clearing. It is preselected when the chooser reopens
	 * and is returned by getWaterMarkImage.
	 */
	private File selectedImageFile;
	
	/**
	 * Null until approve or cancel is pressed.
	 */
	private SignatureSelectionAction selectionAction;
	
	/**
	 * Enumeration of two possible final actions which a user can take in this dialog.
	 *
	 */
	public enum SignatureSelectionAction {
		/**
		 * User chose to go ahead.
		 */
		APPROVE,
		/**
		 * User chose to abort.
		 */
		CANCEL
	}
	
	
	/**
	 * Decoded only to check that the chosen file is an image; it is flushed when the window is
	 * closed.
	 */
	BufferedImage selectedImage = null;
	
	/**
	 * An OutOfMemoryError from PdfView propagates. An unreadable PDF leaves an empty view and does
	 * not throw.
	 */
	public PdfViewDialog(File pdfFile, Frame parent, boolean modal) throws OutOfMemoryError {
		super(parent, modal);
		initComponents(pdfFile);
	}

	/**
	 * Metoda zwracająca wskazaną przez użytkownika operację (zatwierdzenie lub anulowanie).
	 * 
	 * @return wskazana operacja przez użytkownika
	 */
	public SignatureSelectionAction getAction() {
		// Null when the dialog was closed through its window instead of a button.
		return selectionAction;
	}
	
	/**
	 * With modal set to true, setVisible blocks until the dialog is disposed; the results are then
	 * read and the JVM exits.
	 */
	public static void main(String[] args) {

		try {
			PdfViewDialog dialog = new PdfViewDialog(new File("C:\\Users\\user\\Downloads\\20954346_E_Faktura_20210421.pdf"), 
					new JFrame(), true);
			dialog.getPdfView().setSignerCommonName("Cómmon nąme");
			dialog.getPdfView().setSignerLocation("Łócatioń");
			dialog.getPdfView().setSignatureImage(new File("D:\\Workspace\\2020-11-05\\1600\\myfakesignature.png"));
			dialog.setVisible(true);
			System.out.println("Selected area: " + dialog.getSignatureSelection());
			System.out.println("Selected page: " + dialog.getSelectedPageNo());
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	
		
	}

	/**
	 * The content pane uses GridBagLayout. Components without a gridy fill row 0 from left to
	 * right: the PDF view first, then the image selection panel. The button panel is placed in row
	 * 1 and spans both columns.
	 */
	private void initComponents(File pdfFile) throws OutOfMemoryError {
		pdfView = new PdfView(pdfFile);
		pdfView.setPreferredSize(new Dimension(800, 600));
		pdfViewWrapper = new JPanel();
		imageSelectionPanel = new JPanel();
		imagePathLabel = new JLabel();
		imagePathField = new JTextField();
		selectImageButton = new JButton();
		clearImageButton = new JButton();
		infoPanel = new JPanel();
		infoIconLabel = new JLabel();
		infoTextArea = new JTextArea();
		spacerPanel = new JPanel();
		buttonPanel = new JPanel();
		approveButton = new JButton();
		cancelButton = new JButton();

		// Cancel calls cancelAction, which sets the action before disposing.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onCancel(evt);
			}
		});

		setTitle(bundle.getString("PdfSignaureSelectionDialog.title"));
		// Closing through the window frame goes through onWindowClosing, which sets no action.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				onWindowClosing(evt);
			}
		});

		pdfViewPanel = new JPanel();
		pdfViewPanel.setName("pdfView");

		getContentPane().setLayout(new GridBagLayout());

		getRootPane().setOpaque(false);

		pdfViewWrapper.setPreferredSize(new Dimension(800, 600));
		pdfViewWrapper.setLayout(new BorderLayout());

		pdfViewWrapper.add(pdfView, BorderLayout.CENTER);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 5, 5);
		getContentPane().add(pdfViewWrapper, gridBagConstraints);


		// Adding pdfViewWrapper again removes it and re-adds it, so only these constraints apply
		// and the spacing comes from the EmptyBorder below.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		pdfViewWrapper.setBorder(new EmptyBorder(10, 10, 5, 5));
		getContentPane().add(pdfViewWrapper, gridBagConstraints);

		imageSelectionPanel.setLayout(new GridBagLayout());

		imagePathLabel.setLabelFor(imagePathField);
		imagePathLabel.setText(bundle.getString("PdfSignaureSelectionDialog.iimagePathLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		// The label and the path field each span two columns, above the select and clear buttons
		// in columns 0 and 1 of row 2.
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		imageSelectionPanel.add(imagePathLabel, gridBagConstraints);

		imagePathField.setEditable(false);
		imagePathField.setColumns(16);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		imageSelectionPanel.add(imagePathField, gridBagConstraints);

		selectImageButton.setText(bundle.getString("PdfSignaureSelectionDialog.selectImageButton.text"));
		selectImageButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.selectImageButton.toolTipText"));
		selectImageButton.setMaximumSize(new Dimension(100, 23));
		selectImageButton.setMinimumSize(new Dimension(90, 23));
		selectImageButton.setPreferredSize(new Dimension(90, 23));
		selectImageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onSelectImage(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 5);
		imageSelectionPanel.add(selectImageButton, gridBagConstraints);

		clearImageButton.setText(bundle.getString("PdfSignaureSelectionDialog.clearImageButton.text"));
		clearImageButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.clearImageButton.toolTipText"));
		clearImageButton.setMaximumSize(new Dimension(100, 23));
		clearImageButton.setMinimumSize(new Dimension(90, 23));
		clearImageButton.setPreferredSize(new Dimension(90, 23));
		clearImageButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onClearImage(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		imageSelectionPanel.add(clearImageButton, gridBagConstraints);

		infoPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("PdfSignaureSelectionDialog.informationPanel.border.title")));
		infoPanel.setLayout(new GridBagLayout());

		// The icon comes from the current look and feel.
		infoIconLabel.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 0);
		infoPanel.add(infoIconLabel, gridBagConstraints);

		infoTextArea.setEditable(false);
		infoTextArea.setColumns(20);
		infoTextArea.setFont(infoTextArea.getFont());
		infoTextArea.setLineWrap(true);
		infoTextArea.setRows(5);
		infoTextArea.setText(bundle.getString("PdfSignaureSelectionDialog.informationMesssageTextArea.text"));
		infoTextArea.setWrapStyleWord(true);
		infoTextArea.setFocusable(false);
		infoTextArea.setOpaque(false);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 5, 5, 5);
		infoPanel.add(infoTextArea, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		imageSelectionPanel.add(infoPanel, gridBagConstraints);

		// The spacer takes the vertical weight, so rows 0 to 3 stay at the top of the panel.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		imageSelectionPanel.add(spacerPanel, gridBagConstraints);

		// weighty 1 without weightx gives this panel extra height but no extra width, so the PDF
		// view takes the horizontal slack.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		imageSelectionPanel.setBorder(new EmptyBorder(10, 5, 5, 10));
		getContentPane().add(imageSelectionPanel, gridBagConstraints);

		buttonPanel.setLayout(new GridBagLayout());

		approveButton.setText(bundle.getString("PdfSignaureSelectionDialog.action.approve"));
		approveButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.approveButton.toolTipText"));
		approveButton.setMaximumSize(new Dimension(100, 23));
		approveButton.setMinimumSize(new Dimension(75, 23));
		approveButton.setPreferredSize(new Dimension(75, 23));
		approveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onApprove(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		buttonPanel.add(approveButton, gridBagConstraints);

		cancelButton.setText(bundle.getString("PdfSignaureSelectionDialog.action.cancel"));
		cancelButton.setToolTipText(bundle.getString("PdfSignaureSelectionDialog.cancelButton.toolTipText"));
		cancelButton.setMaximumSize(new Dimension(100, 23));
		cancelButton.setMinimumSize(new Dimension(75, 23));
		cancelButton.setPreferredSize(new Dimension(75, 23));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 5, 0, 0);
		buttonPanel.add(cancelButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		buttonPanel.setBorder(new EmptyBorder(5, 10, 10, 10));
		getContentPane().add(buttonPanel, gridBagConstraints);

		pack();
		pack();
	}
	
	/**
	 * Hides, releases the decoded image and disposes; selectionAction is left as it was.
	 */
	private void onWindowClosing(WindowEvent evt) {
		setVisible(false);
		if (selectedImage != null) {
			selectedImage.flush();
		}
		dispose();
	}


	private void onSelectImage(ActionEvent evt) {

		// The chooser is built once and reused, so its filter and last directory persist between
		// openings.
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setFileView(new TempSystemFileView(fileChooser));
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fileChooser.setAcceptAllFileFilterUsed(false);
			// FileNameExtensionFilter matches extensions case-insensitively and also accepts
			// directories, so folders can still be browsed.
			fileChooser.addChoosableFileFilter(new FileFilter() {

				// Kontener na filtr.
				private final FileNameExtensionFilter extensionFilter =
						new FileNameExtensionFilter("(*.gif, *.png, *.jpg)", "gif", "png", "jpg");

				@Override
				public boolean accept(File file) {
					return extensionFilter.accept(file);
				}

				@Override
				public String getDescription() {
					return "(*.gif, *.png, *.jpg)";
				}
			});
		}

		// Reselects the previous file; when it is null, nothing is preselected.
		fileChooser.setSelectedFile(selectedImageFile);

		// The image is set only when the user approves. Any Throwable while setting it causes a
		// beep and a not-an-image message, and selectedImageFile keeps its old value.
		if (fileChooser.showOpenDialog(PdfViewDialog.this) == JFileChooser.APPROVE_OPTION) {

			File fl = fileChooser.getSelectedFile();
			try {
				setSelectedImageFile(fl);
			} catch (Throwable t) {
				Toolkit.getDefaultToolkit().beep();
				JOptionPane.showMessageDialog(this,  bundle.getString("pdfSignature.notImage"));
			}
		}
	}
	
	private void onClearImage(ActionEvent evt) {
		clearSelectedImageFile();
	}
	
	/**
	 * Leaves the PdfView without a signature image file, blanks the path field and repaints the
	 * view.
	 */
	public void clearSelectedImageFile() {
		pdfView.setSignatureImage(null);

		selectedImageFile = null;
		imagePathField.setText(null);
		pdfView.clearSignatureImage();

	}
	
	/**
	 * The file is decoded first, so a non-image throws before the PdfView or the path field
	 * change. A null file skips decoding, and the PdfView image and the field are cleared.
	 */
	public void setSelectedImageFile(File fl) throws IOException {
		loadSelectedImage(fl);
		pdfView.setSignatureImage(fl);

		selectedImageFile = fl;
		if (selectedImageFile == null) {
			imagePathField.setText(null);
		} else {
			imagePathField.setText(fl.getName());
		}
	}

	private void loadSelectedImage(File fl) throws IOException {
		if (fl == null) {
			return;
		} else {
			// ImageIO.read returns null when no installed reader recognises the file; that case
			// becomes an IOException with the absolute path.
			selectedImage = ImageIO.read(fl);
			if (selectedImage == null) {
				throw new IOException("Wskazany plik nie jest plikiem graficznym: " + fl.getAbsolutePath());
			}
		}
	}
	
	private void onApprove(ActionEvent evt) {
		approveAction();
	}
	
	/**
	 * dispose ends a modal setVisible call, returning control to the code that showed the dialog.
	 */
	protected void cancelAction() {
		selectionAction = SignatureSelectionAction.CANCEL;
		dispose();
	}


	protected void approveAction() {
		selectionAction = SignatureSelectionAction.APPROVE;
		dispose();
	}


	private void onCancel(ActionEvent evt) {
		cancelAction();
	}

	/**
	 * Null when the current page panel has no selection.
	 */
	public Rectangle getSignatureSelection() {
		return pdfView.getSelection();
	}

	/**
	 * One-based page number, or 0 when no selection exists.
	 */
	public int getSelectedPageNo() {
		return pdfView.getSelectionPageNo();
	}
	
	/**
	 * Disposing the dialog does not close the document, so callers must call this after reading
	 * the results.
	 */
	public void closePdf() throws IOException {
		this.pdfView.closePdf();
	}
	
	public PdfView getPdfView() {
		return pdfView;
	}

	public File getWaterMarkImage() {
		// Null when no image was chosen or after clearing.
		return selectedImageFile;
	}

}
