/*
 * Provides the Swing tab that collects signature files in a table, verifies them in the background
 * and shows the details of the selected one. Files enter through the add-file and add-directory
 * dialogs or by drag and drop, and addFiles and addDirectory append them to the VerifyTableModel
 * one at a time on a SwingWorker behind a MultiInfoProgressDialog. A change of row selection calls
 * fillSignInfos, which clears the detail pane and refills it through fillSignInfoXades,
 * fillSignInfoEtsi or fillSignInfoPDF according to the file's signature format; the SignatureTree
 * callback then updates the signing time and algorithm for the signature picked in the tree.
 * verifyFiles runs PkiUtils.verify per file inside one SmartSignVerifyContext. Every action that
 * changes the list recomputes the three counters (all, verified, failed) shown on the filter
 * toggle buttons.
 */
package pl.pelritec.pcja.gui;

import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;

import pl.pelritec.pcja.SmartSign;
import pl.pelritec.pcja.Task;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.pcja.gui.components.VerifyStatsDialog;
import pl.pelritec.plaf.AlphaImageIcon;
import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.FontFallbackHelper;
import pl.pelritec.plaf.util.ImagePathToIcon;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.SignedDataReferenceSelectionDialog;
import pl.pelritec.procertum.dialogs.swing.MultilineToolTip;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.procertum.etsi.UniETSI;
import pl.pelritec.procertum.etsi.UniETSIFactory;
import pl.pelritec.procertum.pdf.PDFUtil;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.tsl.UniTSL;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.util.internet.URIUtils;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.swing.AbstractFileDropTarget;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.MultiInfoProgressDialog;
import pl.pelritec.swing.SelectDirectoryResult;
import pl.pelritec.swing.SwingWorker;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;
import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToVerify;
import pl.pelritec.swing.table.SingleVerificationStatus;
import pl.pelritec.swing.table.VerifyTableModel;
import pl.pelritec.swingx.renderer.FileLabelProvider;
import pl.pelritec.util.SwingUtilities;
import pl.pelritec.util.codec.CodecUtils;

/**
 * Zakładka do weryfikowania plików podpisów.
 */
public class VerifyPanel extends JXPanel implements Saveable, TimingTarget
{
	/**
	 * Wersja obiektu
	 */
	private static final long serialVersionUID = -8235260543779552823L;
	/**
	 * Logger do logowania komunikatów
	 */
	private static final Logger log = LogManager.getLogger(VerifyPanel.class);
	/**
	 * Bundle komunikatów
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	/**
	 * Komunikacja z użytkownikiem
	 */
	private final Dialogs dlgs;
	/**
	 * Klasa przechowująca wszystkie ustawienia programu
	 */
	private Configuration conf;
	/**
	 * Threshold for the "big file" progress messages, compared against a size in kilobytes
	 * computed as file.length() / 1024L. The division is done on longs before widening, so
	 * fractions are dropped. For example, a 1 GiB file gives 1073741824 / 1024 = 1048576 KB, which
	 * exceeds 1e6, so the big-file text is used; a 900 MB file gives about 878906 KB and gets the
	 * normal message.
	 */
	private final double bigSizeOfFile = 1e6;
	// liczniki plików na listach
	int verifiedAll = 0;
	/**
	 * Together with verifiedAll and fileListAll, these counters are only stored values. The toggle
	 * button labels change only when fillFilesStatusInfoForAll runs, so every caller that uses the
	 * setters below calls it afterwards.
	 */
	int failedAll = 0;
	int fileListAll = 0;

	/**
	 * Plain setter. The caller must still call fillFilesStatusInfoForAll for the "all files"
	 * button label to show the new number.
	 */
	public void setFileListAll(int fileListAll)
	{
		this.fileListAll = fileListAll;
	}

	public int getFileListAll()
	{
		return fileListAll;
	}

	/**
	 * Plain setter for the count of files verified with a positive result, as shown on the second
	 * filter button.
	 */
	public void setVerifiedAll(int verifiedAll)
	{
		this.verifiedAll = verifiedAll;
	}

	public int getVerifiedAll()
	{
		return verifiedAll;
	}

	/**
	 * Plain setter for the count of files whose verification finished with a negative result, as
	 * shown on the third filter button.
	 */
	public void setFailedAll(int failedAll)
	{
		this.failedAll = failedAll;
	}

	public int getFailedAll()
	{
		return failedAll;
	}

	/*
	 * Listener obsługi wyboru podpisu w drzewie podpisów. Pozwala na
	 * wyświetlenie informacji o wybranym podpisie w panelu informacji o
	 * weryfikowanym / wybranym podpisie
	 */
	private final SignatureTree.SignatureSelectionCallback signatureSelectionCallBack = new SignatureTree.SignatureSelectionCallback()
	{

		// Receives the signatures currently selected in the SignatureTree. Details are shown only
		// when exactly one signature is selected. With zero or several, null is passed on, so
		// setSigningTime clears the date field instead of picking one arbitrarily.
		public void handle(List<SignatureInfo> selectedSignatures)
		{
			SignatureInfo selectedSignature = null;
			if (selectedSignatures.size() == 1)
			{
				selectedSignature = selectedSignatures.get(0);
			}
			fillSelectedSignatureInfo(selectedSignature);
		}
	};
	/**
	 * Listener umożliwiający obsługę zmiany zaznaczenia w tabeli
	 */
	private final ListSelectionListener selectionListener = new ListSelectionListener()
	{
		/**
		 * Metoda wywoływana po zmianie wybranych wierszy w tabeli
		 */
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			// Reacts only to events coming from the table's own selection model, and only while
			// row selection is enabled. fillSignInfos opens and parses the selected file, so a
			// wait cursor is shown around it. The finally block resets the cursor to null, meaning
			// "inherit from the parent", even if parsing throws.
			if (e.getSource() == filesTable.getSelectionModel() && filesTable.getRowSelectionAllowed())
			{
				log.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
				try
				{
					setCursor(new Cursor(Cursor.WAIT_CURSOR));
					fillSignInfos();
				}
				finally
				{
					setCursor(null);
				}
			}
		}
	};
	/**
	 * The components declared here are created and laid out in initComponents. clearSignInfos and
	 * fillSignInfos rewrite the detail text fields every time the selected row changes, so their
	 * initial texts are only placeholders.
	 */
	private javax.swing.JTextField RequiredQualifiedLabel;
	private javax.swing.JButton addDirectoryButton;
	private javax.swing.JButton addFileButton;
	private javax.swing.JLabel algTypeLabel;
	private javax.swing.JTextField algorithmTypeLabel;
	private javax.swing.JButton buttonSelectSignedDocument;
	private javax.swing.JPanel definedVerificationSettingsPanel;
	private javax.swing.JButton deleteFileButton;
	private javax.swing.JLabel errorLabel;
	private javax.swing.JTextArea errorMessageTextArea;
	private javax.swing.JTextField fileNameTextField;
	/**
	 * Replaced in initComponents by an anonymous JXTable subclass that supplies the "delete"
	 * tooltip for the left edge of the first column.
	 */
	private org.jdesktop.swingx.JXTable filesTable;
	private javax.swing.JPanel infoPanel;
	private javax.swing.JLabel isQualifiedRequiredLabel;
	private javax.swing.JLabel jLabel12;
	private javax.swing.JPanel jPanel17;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JPanel jPanel6;
	private javax.swing.JPanel jPanel7;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private JXPanel jXPanel1;
	private javax.swing.JPanel panelSignatureInfo;
	private javax.swing.JButton removeAllButton;
	private javax.swing.JButton showDocumentButton;
	private javax.swing.JButton showSignatureButton;
	private javax.swing.JLabel signDateLabel;
	private javax.swing.JTextField signDateTextField;
	private javax.swing.JPanel signInformationPanel;
	private javax.swing.JLabel signTypeLabel;
	private javax.swing.JTextField signTypeTextField;
	private javax.swing.JLabel signVerifyType;
	private javax.swing.JLabel signVerifyTypeLabel;
	/**
	 * Built in initComponents with signatureSelectionCallBack. That field initializer has already
	 * run before the constructor body, so the tree gets a non-null callback.
	 */
	private SignatureTree signatureTree;
	private javax.swing.JLabel signedFileLabel;
	private javax.swing.JTextField signedFileTextField;
	private javax.swing.JLabel signerLabel;
	private javax.swing.JSplitPane splitPane;
	private javax.swing.JScrollPane tablePane;
	private javax.swing.JToggleButton toggleButtonFilterList;
	private javax.swing.JToggleButton toggleButtonFilterList1;
	private javax.swing.JToggleButton toggleButtonFilterList2;
	private javax.swing.JButton verifyButton;
	private javax.swing.JPopupMenu verifyTablePopupMenu;
	private org.jdesktop.beansbinding.BindingGroup bindingGroup;

	/**
	 * Tworzy nowe wystąpienie VerifyPanel
	 */
	public VerifyPanel()
	{
		// Initialization order matters here. The configuration must be read before loadSettings,
		// and initComponents must create filesTable and the labels before initTable and
		// loadSettings touch them.
		dlgs = Dialogs.getInstance();
		try
		{
			// A ConfigurationException is only logged and construction carries on, leaving conf
			// unassigned.
			conf = Configuration.getInstance();
		}
		catch (ConfigurationException ex)
		{
			log.error(bundle.getString("SmartSign.readConfigErrorMessage"), ex);
		}
		initComponents();
		initTable();
		loadSettings();
		// doClick selects the "all files" toggle inside its ButtonGroup and fires its action
		// listener, which switches the model to the full list and refreshes the counters.
		toggleButtonFilterList.doClick();
		// Starts with the detail panel hidden and the placeholder texts from initComponents wiped.
		// The panel only becomes visible again when fillSignInfos finds a selected file.
		clearSignInfos();
		Dialogs.applyFontFallbackToComponent(this);

		// rejestracja certyfikatów
		String tslAddress = System.getProperty("pl.pelritec.smartsign.tsl.url",
			null);
		// Qualified-certificate registration from a trusted list happens only when the system
		// property is set. A malformed URL or a registration failure is logged, and the panel
		// stays usable without it.
		if (tslAddress != null)
		{
			log.info("Rejestrowanie certyfikatów z listy TSL: {}", tslAddress);
			try
			{
				UniTSL.registerQualified(new URL(tslAddress));
			}
			catch (Exception e)
			{
				log.error("Błąd podczas rejestracji listy TSL", e);
			}
		}
	}

	/*
	 * Czyści informacje o podpisie, pliku wybranym pliku i przycisków
	 */
	private void clearSignInfos()
	{
		// Resets the detail pane to the "nothing selected" state. Passing null to
		// setSignedDocument does not leave the field empty: it shows the localized "information
		// unavailable" text in red bold.
		panelSignatureInfo.setVisible(false);
		fileNameTextField.setText(null);
		fileNameTextField.setToolTipText(null);
		errorMessageTextArea.setText(null);
		errorMessageTextArea.setToolTipText(null);
		setSigningTime(null);
		setSignedDocument(null);
		showSignatureButton.setEnabled(false);
		signTypeTextField.setText(null);
		signTypeTextField.setToolTipText(null);
		buttonSelectSignedDocument.setEnabled(false);
		showDocumentButton.setEnabled(false);
		// Passing null to the tree empties it. Any later selection callback then reports no
		// signatures, which keeps the date field cleared.
		signatureTree.setSignatures(null);
		signInformationPanel.repaint();
		definedVerificationSettingsPanel.repaint();
	}

	/*
	 * Wypełnia informacje o podpisie dla podpisu w standardzie ETSI
	 */
	private void fillSignInfoEtsi(FileToVerify fileToVerify)
	{
		// Reads the ETSI signature file as a stream, lists its signatures in the tree and
		// preselects the first one. That selection fires the tree callback, which fills the
		// signing time and algorithm. The signed-file field is then set from the content type: for
		// EXPLICIT it shows the attached document path, or the red "unavailable" text; for
		// IMPLICIT it shows that the content is inside the signature. Any other type leaves the
		// field as clearSignInfos set it.
		FileInputStream is = null;
		try
		{
			UniETSI etsi = UniETSIFactory.getInstance();
			is = new FileInputStream(fileToVerify);
			List<SignatureInfo> sigatureList = etsi.getSignatures(is);
			signatureTree.setSignatures(sigatureList);
			signatureTree.selectFirstSignature();
			SignatureUtils.SignType st = fileToVerify.getSignatureContentType();
			// A null content type makes the enum switch throw a NullPointerException, which the
			// catch below logs like any other parse error.
			switch (st)
			{
			case EXPLICIT:
				signTypeTextField.setText(bundle
					.getString("VerifyPanel.fillSignInfoEtsi.ETSI.expicit"));
				// Both branches go through setSignedDocument. A null file produces the red
				// "information unavailable" text, which prompts the user to pick the external
				// document.
				if (fileToVerify.getSignedDocumentFile() != null)
				{
					setSignedDocument(fileToVerify.getSignedDocumentFile());
				}
				else
				{
					setSignedDocument(null);
				}
				break;
			case IMPLICIT:
				signTypeTextField.setText(bundle
					.getString("VerifyPanel.fillSignInfoEtsi.ETSI.implicit"));
				// The label foreground colour and plain font are restored here because
				// clearSignInfos may have left this field red and bold.
				signedFileTextField.setForeground(UIManager.getDefaults()
					.getColor("Label.foreground"));
				signedFileTextField.setFont(signedFileTextField.getFont()
					.deriveFont(Font.PLAIN));

				signedFileTextField.setText(bundle
					.getString("VerifyPanel.fillSignInfoEtsi.fileIsInSign"));
				signedFileTextField.setCaretPosition(0);

				break;
			}
		}
		catch (Exception ex)
		{
			log.error("Błąd podczas wypełniania informacji o podpisie ESTI", ex);
		}
		finally
		{
			// Closes the stream on every path, including a parse failure. The stream is still null
			// if opening the file itself threw.
			IOUtils.closeQuietly(is);
		}
	}

	/*
	 * Wypełnia informacje o podpisie dla podpisu w standardzie XAdES
	 */
	private void fillSignInfoXades(FileToVerify fileToVerify)
	{
		// Works the same way as the ETSI variant but with the XAdES parser, and has four cases for
		// the signed-file field. ENVELOPING means the data sits inside the signature. ENVELOPED
		// means the signature file itself is the signed document, so its own name is shown.
		// DETACHED shows the external document path or the red "unavailable" text. Any other
		// content type gets a multi-file description.
		FileInputStream is = null;
		try
		{
			UniXAdES xades = UniXAdESFactory.getInstance();
			is = new FileInputStream(fileToVerify);
			List<SignatureInfo> sigatureList = xades.getSignatures(is);
			signatureTree.setSignatures(sigatureList);
			signatureTree.selectFirstSignature();
			if (fileToVerify.getSignatureContentType().equals(
				SignatureUtils.SignType.ENVELOPING))
			{
				signTypeTextField.setText(bundle
					.getString("VerifyPanel.fillSignInfoXades.XAdES.implicit"));
				signedFileTextField.setForeground(UIManager
					.getDefaults().getColor("Label.foreground"));
				signedFileTextField.setText(bundle
					.getString("VerifyPanel.fillSignInfoXades.fileIsInSign"));
				signedFileTextField.setCaretPosition(0);
				signedFileTextField.setFont(signedFileTextField.getFont()
					.deriveFont(Font.PLAIN));
			}
			else
				if (fileToVerify.getSignatureContentType().equals(
					SignatureUtils.SignType.ENVELOPED))
				{
					signTypeTextField.setText(bundle
						.getString("VerifyPanel.fillSignInfoXades.XAdES.enveloped"));
					signedFileTextField.setForeground(UIManager.getDefaults()
						.getColor("Label.foreground"));
					signedFileTextField.setText(fileToVerify.getName());
					signedFileTextField.setCaretPosition(0);
					signedFileTextField.setFont(signedFileTextField.getFont()
						.deriveFont(Font.PLAIN));
				}
				else
					if (fileToVerify.getSignatureContentType().equals(
						SignatureUtils.SignType.DETACHED))
					{
						signTypeTextField.setText(bundle
							.getString("VerifyPanel.fillSignInfoXades.XAdES.expicit"));
						setSignedDocument(fileToVerify.getSignedDocumentFile());
						signedFileTextField.setCaretPosition(0);
					}
					else
					{
						// XADES w wielu plikach.
						signTypeTextField.setText(bundle
							.getString("VerifyPanel.fillSignInfoXades.signTypeTextField.xadesManyFiles"));
						// A File is built from a localized text only so that setSignedDocument
						// takes its non-empty-path branch and shows that text in normal style,
						// rather than the red "unavailable" message.
						setSignedDocument(new File(
							bundle.getString("VerifyPanel.fillSignInfoXades.signedDocumentFile")));
						signedFileTextField.setCaretPosition(0);
					}
		}
		catch (Exception ex)
		{
			log.error("Błąd podczas wypełniania informacji o podpisie XAdES", ex);
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}

	/*
	 * Zwraca true jeśli wszystkie podane pliki posiadają możliwość weryfikacji
	 * (w przypadku podpisów zewnętrznych nie jest ustawiony podpisywany
	 * dokument)
	 */
	private boolean isSelectedFilesReadyToVerify(List<File> files)
	{
		// Precondition: every element is really a FileToVerify, otherwise the cast throws
		// ClassCastException. The loop returns false at the first file that is not ready, for
		// example a detached signature with no document chosen. An empty list returns true, which
		// is why verifyFiles checks for emptiness before calling this.
		Iterator<File> it = files.iterator();
		while (it.hasNext())
		{
			FileToVerify fileToVerify = (FileToVerify) it.next();
			if (!fileToVerify.isReadyToProcess())
			{
				return false;
			}
		}
		return true;
	}

	/*
	 * Wyświetla okienko dialogowe wyboru podpisywanego pliku i ustawia
	 * wybrane dane w wybranym pliku do weryfikacji.
	 */
	private void selectSignedDocumentFile()
	{
		// Expects a selected row. The "select signed document" button that leads here is enabled
		// only by fillSignInfos, and only for a selected file with an external content type.
		FileToVerify fileToVerify = getSelectedFileToVerify();
		File f = null;

		// When the signed document type is fixed, the chooser is limited to that extension in
		// upper case. Otherwise any file may be picked.
		if (!fileToVerify.isAllowChangeSignedDocumentType())
		{
			f = dlgs.showSelectSignedFileDialog(fileToVerify,
				new FileFilter[]{new ExtensionFileFilter("",
					new String[]{fileToVerify.getSignedDocumentType()
						.toUpperCase()})});
		}
		else
		{
			f = dlgs.showSelectSignedFileDialog(fileToVerify);
		}

		if (f != null) // jeżeli jakiś plik został wybrany
		{

			String allowedType = fileToVerify.getSignedDocumentType();
			String selectedType = FilenameUtils.getExtension(f.getName());

			// The extension is checked again on the returned file, so a mismatch is rejected
			// whatever the chooser let through. For example, with allowed type "pdf", "umowa.PDF"
			// passes through equalsIgnoreCase, while "umowa.docx" produces an error and nothing is
			// stored.
			if (!fileToVerify.isAllowChangeSignedDocumentType()
				&& !allowedType.equalsIgnoreCase(selectedType))
			{
				String message = String.format(
					bundle.getString("VerifyPanel.wrongFileContentTypeError"),
					allowedType.toUpperCase());
				log.error(message);
				dlgs.showErrorDialog(message);
				return;
			}

			// The choice is stored on the model object first, so later verification and any
			// fillSignInfos call see the document. Only then is it shown in the field.
			fileToVerify.setSignedDocumentFile(f);
			// Wyświetlenie ścieżki pliku w polu informacji o podpisie
			setSignedDocument(f);
		}
	}

	/*
	 * Wyświetla ścieżkę do podpisywanego dokumentu w polu informacji o podpisie
	 */
	private void setSignedDocument(File file)
	{
		// A null file or a path that is blank after trimming counts as "no document" and is shown
		// as a red, bold warning. Any other path is shown as-is in the look-and-feel label colour.
		if (file == null || file.getPath().trim().equals(""))
		{

			signedFileTextField.setText(bundle
				.getString("VerifyPanel.setSignedDocument.informationUnavailable"));
			signedFileTextField.setForeground(Color.RED);
			signedFileTextField.setFont(signedFileTextField.getFont().deriveFont(
				Font.BOLD));
		}
		else
		{
			signedFileTextField.setText(file.getPath());
			signedFileTextField.setForeground(UIManager.getDefaults().getColor(
				"Label.foreground"));
			signedFileTextField.setFont(signedFileTextField.getFont().deriveFont(
				Font.PLAIN));

		}
		// Moving the caret to 0 keeps the start of a long path visible. updateUI then re-applies
		// the look-and-feel so the new colour and font show at once.
		signedFileTextField.setCaretPosition(0);
		signedFileTextField.updateUI();
	}

	/**
	 * Inicjalizacja obsługi tabeli plików wybranych do weryfikacji
	 */
	private void initTable()
	{
		// Installs one renderer for every column. It delegates content and icon to SwingX's
		// DefaultTableRenderer with FileLabelProvider, then overlays a rounded border that
		// reflects the row's verification state. Each state has three border pieces: a left cap
		// for column 0, a right cap for column 1 and a straight middle piece for any other column.
		// Drawn side by side, they make a row look like one pill-shaped outline.
		final TableCellRenderer fileLabelRenderer = new DefaultTableRenderer(
			new FileLabelProvider());

		filesTable.setDefaultRenderer(Object.class,
			new DefaultTableCellRenderer()
			{
				// Border colours per state: blue for selection, green for verified OK, red for
				// verified with errors, orange while processing.
				TableCellRenderer renderer = fileLabelRenderer;
				Color selectBorder = new Color(104, 205, 252);
				Color signedBorder = new Color(105, 200, 127);
				Color notSignedBorder = new Color(227, 113, 113);
				Color processingBorder = new Color(255, 153, 51);
				@SuppressWarnings("unused")
				Color conditionallyBorder = new Color(255, 255, 0);
				Color skippedBorder = new Color(143, 175, 206);
				// Inner padding wrapped inside every status border through a compound border, so
				// the text keeps 3 px above and below and 10 px on each side.
				Border borderPadding = new EmptyBorder(3, 10, 3, 10);
				// Left cap. The outer rounded rectangle is drawn to width + 1, so its right end
				// falls outside the cell and gets clipped, leaving only the rounded left end. The
				// second, inset rectangle with a smaller arc makes the line two pixels thick.
				private Border cellLeft = new LineBorder(selectBorder,
					1)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(lineColor);
						g.drawRoundRect(0, 0, width + 1, height - 1, 7, 7);
						g.drawRoundRect(1, 1, width, height - 3, 3, 3);
					}
				};
				// Right cap, the mirror of the left one. Drawing starts at x = -2, so the rounded
				// left end is clipped and only the right end stays visible. The 1 px right inset
				// of the MatteBorder reserves room for that end.
				private Border cellRight = new MatteBorder(1, 0, 1, 1,
					selectBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(color);
						g.drawRoundRect(-2, 0, width - 3, height - 1, 7, 7);
						g.drawRoundRect(-2, 1, width - 4, height - 3, 3,
							3);
					}
				};
				// Middle piece. It fills two rows of pixels at the top and two at the bottom to
				// match the doubled lines of the caps. With the table's 49 px row height and 1 px
				// top and bottom insets, it fills y = 0 and y = 1 at the top and y = 48 and y = 47
				// at the bottom.
				private Border cellCenter = new MatteBorder(1, 0, 1, 0,
					selectBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						Insets insets = getBorderInsets(c);
						g.setColor(color);
						g.fillRect(0, 0, width - insets.right, insets.top);
						g.fillRect(insets.left,
							height - insets.bottom, width - insets.left,
							insets.bottom);
						g.fillRect(0, 1, width - insets.right, insets.top);
						g.fillRect(insets.left, height - insets.bottom
							- 1, width - insets.left, insets.bottom);
					}
				};
				// The green, red, orange and steel-blue variants below repeat the same left, right
				// and middle geometry with another colour, so the pieces line up whatever state a
				// row is in.
				private Border signedCellLeft = new LineBorder(signedBorder, 1)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(lineColor);
						g.drawRoundRect(0, 0, width + 1, height - 1, 7, 7);
						g.drawRoundRect(1, 1, width - 1, height - 3, 3,
							3);
					}
				};
				private Border signedCellRight = new MatteBorder(1, 0, 1, 1,
					signedBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(color);
						g.drawRoundRect(-2, 0, width - 3, height - 1, 7, 7);
						g.drawRoundRect(-2, 1, width - 4, height - 3, 3,
							3);
					}
				};
				private Border signedCellCenter = new MatteBorder(1, 0, 1, 0,
					signedBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						Insets insets = getBorderInsets(c);
						g.setColor(color);
						g.fillRect(0, 0, width - insets.right, insets.top);
						g.fillRect(insets.left,
							height - insets.bottom, width - insets.left,
							insets.bottom);
						g.fillRect(0, 1, width - insets.right, insets.top);
						g.fillRect(insets.left, height - insets.bottom
							- 1, width - insets.left, insets.bottom);
					}
				};
				private Border notSignedCellLeft = new LineBorder(
					notSignedBorder, 1)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(lineColor);
						g.drawRoundRect(0, 0, width + 1, height - 1, 7, 7);
						g.drawRoundRect(1, 1, width - 1, height - 3, 3,
							3);
					}
				};
				private Border notSignedCellRight = new MatteBorder(1, 0, 1, 1,
					notSignedBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(color);
						g.drawRoundRect(-2, 0, width - 3, height - 1, 7, 7);
						g.drawRoundRect(-2, 1, width - 4, height - 3, 3,
							3);
					}
				};
				private Border notSignedCellCenter = new MatteBorder(1, 0, 1,
					0, notSignedBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						Insets insets = getBorderInsets(c);
						g.setColor(color);
						g.fillRect(0, 0, width - insets.right, insets.top);
						g.fillRect(insets.left,
							height - insets.bottom, width - insets.left,
							insets.bottom);
						g.fillRect(0, 1, width - insets.right, insets.top);
						g.fillRect(insets.left, height - insets.bottom
							- 1, width - insets.left, insets.bottom);
					}
				};
				private Border processingCellLeft = new LineBorder(
					processingBorder, 1)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(lineColor);
						g.drawRoundRect(0, 0, width + 1, height - 1, 7, 7);
						g.drawRoundRect(1, 1, width - 1, height - 3, 3,
							3);
					}
				};
				private Border processingCellRight = new MatteBorder(1, 0, 1,
					1, processingBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(color);
						g.drawRoundRect(-2, 0, width - 3, height - 1, 7, 7);
						g.drawRoundRect(-2, 1, width - 4, height - 3, 3,
							3);
					}
				};
				private Border processingCellCenter = new MatteBorder(1, 0, 1,
					0, processingBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						Insets insets = getBorderInsets(c);
						g.setColor(color);
						g.fillRect(0, 0, width - insets.right, insets.top);
						g.fillRect(insets.left,
							height - insets.bottom, width - insets.left,
							insets.bottom);
						g.fillRect(0, 1, width - insets.right, insets.top);
						g.fillRect(insets.left, height - insets.bottom
							- 1, width - insets.left, insets.bottom);
					}
				};
				private Border skippedCellLeft = new LineBorder(
					skippedBorder, 1)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(lineColor);
						g.drawRoundRect(0, 0, width + 1, height - 1, 7, 7);
						g.drawRoundRect(1, 1, width - 1, height - 3, 3,
							3);
					}
				};
				private Border skippedCellRight = new MatteBorder(1, 0, 1,
					1, skippedBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						g.setColor(color);
						g.drawRoundRect(-2, 0, width - 3, height - 1, 7, 7);
						g.drawRoundRect(-2, 1, width - 4, height - 3, 3,
							3);
					}
				};
				private Border skippedCellCenter = new MatteBorder(1, 0, 1,
					0, skippedBorder)
				{
					@Override
					public void paintBorder(Component c, Graphics g, int x,
						int y, int width, int height)
					{
						Insets insets = getBorderInsets(c);
						g.setColor(color);
						g.fillRect(0, 0, width - insets.right, insets.top);
						g.fillRect(insets.left,
							height - insets.bottom, width - insets.left,
							insets.bottom);
						g.fillRect(0, 1, width - insets.right, insets.top);
						g.fillRect(insets.left, height - insets.bottom
							- 1, width - insets.left, insets.bottom);
					}
				};

				// Assigns borders in a fixed order: failed, then processing, then verified OK,
				// then selected. A later assignment replaces an earlier one, so a selected row
				// always shows the blue selection outline whatever its status. When no condition
				// matches, the border from the delegate renderer is left in place.
				public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus, int row,
					int column)
				{
					Component c = renderer.getTableCellRendererComponent(
						table, value, isSelected, hasFocus, row, column);
					JComponent jc = (JComponent) c;

					if (jc instanceof JLabel)
					{
						JLabel label = (JLabel) jc;
						String labelText = label.getText();

						// Applies a fallback font when the label's current font cannot display the
						// file name's characters, as decided by FontFallbackHelper.
						FontFallbackHelper.applyDialogFallbackIfNeeded(label,
							labelText);
					}

					// The renderer receives a view row index. It is converted to a model index
					// because sorting or filtering in the JXTable can reorder rows, and using the
					// raw index would colour a row with another file's status.
					VerifyTableModel tm = (VerifyTableModel) filesTable
						.getModel();
					FileToVerify fileToVerify = tm.getFile(filesTable
						.convertRowIndexToModel(row));

					if (fileToVerify.isVerified() && !fileToVerify.isOk())
					{
						if (column == 0)
						{
							jc.setBorder(BorderFactory.createCompoundBorder(
								notSignedCellLeft, borderPadding));
						}
						else
							if (column == 1)
							{
								jc.setBorder(BorderFactory.createCompoundBorder(
									notSignedCellRight, borderPadding));
							}
							else
							{
								jc.setBorder(BorderFactory.createCompoundBorder(
									notSignedCellCenter, borderPadding));
							}

					}

					// A file that is not ready, for example a detached signature without its
					// document, gets a warning icon in the second column. No border is set for
					// this state.
					if (!fileToVerify.isReadyToProcess())
					{
						// statusy
						if (column == 1)
						{
							((JLabel) c).setIcon(new ImageIcon(getClass().getResource(
								"/resources/notReady.png")));
						}
					}
					// The processing flag is set and cleared by the background loop in
					// verifyFiles, which schedules updateUI after each file so the orange outline
					// and processing icon move from row to row.
					if (fileToVerify.isProcessing())
					{
						if (column == 0)
						{
							jc.setBorder(BorderFactory.createCompoundBorder(
								processingCellLeft, borderPadding));
						}
						else
							if (column == 1)
							{
								jc.setBorder(BorderFactory.createCompoundBorder(
									processingCellRight, borderPadding));
								((JLabel) c).setIcon(new ImageIcon(getClass().getResource(
									"/resources/processingIcon.png")));
							}
							else
							{
								jc.setBorder(BorderFactory.createCompoundBorder(
									processingCellCenter, borderPadding));
							}
					}
					// ustawienie ramki przy przetworzonym pliku
					if (fileToVerify.isVerified() && fileToVerify.isOk())
					{
						if (column == 0)
						{
							jc.setBorder(BorderFactory.createCompoundBorder(
								signedCellLeft, borderPadding));
						}
						else
							if (column == 1)
							{
								jc.setBorder(BorderFactory.createCompoundBorder(
									signedCellRight, borderPadding));
							}
							else
							{
								jc.setBorder(BorderFactory.createCompoundBorder(
									signedCellCenter, borderPadding));
							}
					}

					if (isSelected)
					{
						if (column == 0)
						{
							jc.setBorder(BorderFactory.createCompoundBorder(
								cellLeft, borderPadding));
						}
						else
							if (column == 1)
							{
								jc.setBorder(BorderFactory.createCompoundBorder(
									cellRight, borderPadding));
							}
							else
							{
								jc.setBorder(BorderFactory.createCompoundBorder(
									cellCenter, borderPadding));
							}
					}

					return c;
				}
			});

		filesTable.getColumnModel().getColumn(0).setPreferredWidth(260);
		filesTable.getColumnModel().getColumn(0).setPreferredWidth(100);

		// Only under the Pelritec look-and-feel, detected by its toString containing that name, is
		// the selection fill replaced with the theme's transparent colour. The blue rounded border
		// then marks the selection.
		if (UIManager.getLookAndFeel().toString().contains("Pelritec"))
		{
			filesTable.setSelectionBackground(PelritecLookAndFeel.getTheme()
				.getTransparent());
		}
		// Removing the header leaves the table as a bare list of file rows.
		filesTable.setTableHeader(null);
		filesTable.getSelectionModel().addListSelectionListener(
			selectionListener);

		// A double-click in the first column removes the selected files. The column is taken from
		// the table selection, not from the click point.
		filesTable.addMouseListener(new java.awt.event.MouseAdapter()
		{

			public void mouseClicked(java.awt.event.MouseEvent e)
			{
				JTable target = (JTable) e.getSource();

				int column = target.getSelectedColumn();

				if (column == 0 && e.getClickCount() == 2)
				{
					removeFilesMouseActionPerformed(e);
				}
			}
		});

		// Shows a hand cursor over the leftmost 30 px of the first column on an existing row. That
		// is the same zone where getToolTipText offers the "delete" hint.
		filesTable.addMouseMotionListener(new java.awt.event.MouseMotionListener()
		{

			@Override
			public void mouseMoved(java.awt.event.MouseEvent e)
			{
				Point p = e.getPoint();
				Cursor handCursor = Cursor.getPredefinedCursor(
					Cursor.HAND_CURSOR);
				Cursor defaultCursor = Cursor.getDefaultCursor();
				if ((filesTable.columnAtPoint(p) == 0)
					&& (filesTable.rowAtPoint(p) > -1)
					&& e.getPoint().getX() < 30)
				{
					filesTable.setCursor(handCursor);
				}
				else
				{
					filesTable.setCursor(defaultCursor);
				}
			}

			@Override
			public void mouseDragged(java.awt.event.MouseEvent e)
			{
			}
		});

	}

	/*
	 * Wyświetla informację o podpisie
	 */
	private void showSignatureMouseActionPerformed(java.awt.event.MouseEvent evt)
	{// GEN-FIRST:event_showSignatureMouseActionPerformed
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				try
				{
					FileToVerify file = getSelectedFileToVerify();
					if (file == null)
					{
						return;
					}

					log.info("Pokazywanie szczegółów podpisu z pliku: "
						+ file.getAbsolutePath());

					if (FilenameUtils.isExtension(file.getName(), "pdf"))
					{
						List<SignatureInfo> signatures = signatureTree.getSelectedSignatures();
						if (signatures.isEmpty())
						{
							signatures = signatureTree.getSignatures();
						}
						if (!signatures.isEmpty())
						{
							SignatureInfo signatureInfo = signatures.get(0);
							String signatureId = signatureInfo.getId();
							InputStream pdfStream = null;
							try
							{
								pdfStream = new FileInputStream(file);
								byte[] signature = PDFUtil.getSignature(pdfStream,
									signatureId);
								dlgs.changeSigTypePades(true);
								dlgs.showPreviewSignatureDialog(new ByteArrayInputStream(
									signature));
							}
							finally
							{
								IOUtils.closeQuietly(pdfStream);
							}
						}
					}
					else
					{
						dlgs.showPreviewSignatureDialog(file.getAbsolutePath());
					}
				}
				catch (Exception ex)
				{
					log.error("Błąd podczas pokazywania szczegółów podpisu", ex);
					dlgs.showErrorDialog(ex);
				}
			}
		});
	}// GEN-LAST:event_showSignatureMouseActionPerformed

	/*
	 * Usuwa zaznaczone pliki z listy
	 */
	private void removeFilesMouseActionPerformed(java.awt.event.MouseEvent evt)
	{// GEN-FIRST:event_removeFilesMouseActionPerformed

		SmartSign.runTask(new Task()
		{
			public void run()
			{

				if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0)
				{
					int viewSelectedRow = filesTable.getSelectedRows()[0];
					VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
					int[] selectedRows = TableUtils.convertRowIndexToModel(
						filesTable, filesTable.getSelectedRows());
					log.info("Usuwanie wybranych plików: "
						+ selectedRows.length);
					tm.removeRows(selectedRows);
					filesTable.updateUI();
					fillSignInfos();
					if (filesTable.getRowCount() > 0)
					{
						if (viewSelectedRow > filesTable.getRowCount() - 1)
						{
							viewSelectedRow = filesTable.getRowCount() - 1;
						}
						filesTable.setRowSelectionInterval(viewSelectedRow,
							viewSelectedRow);
					}
					setFileListAll(tm.getStatusForAllAfterAction());
					setVerifiedAll(tm.getStatusForVerifiedAfterAction());
					setFailedAll(tm.getStatusForNotVerifiedAfterAction());
					fillFilesStatusInfoForAll();
					requestFocusOnFilesTable();
				}
			}
		});
	}// GEN-LAST:event_removeFilesMouseActionPerformed

	/** Inicjalizuje interfejs użytkownika */
	private void initComponents()
	{
		bindingGroup = new org.jdesktop.beansbinding.BindingGroup();
		verifyTablePopupMenu = new javax.swing.JPopupMenu();
		jPanel17 = new javax.swing.JPanel();
		// Grouping the three filter toggles makes them mutually exclusive, so exactly one list
		// view (all, verified, failed) is active at a time.
		ButtonGroup buttonFilterGroup = new ButtonGroup();
		toggleButtonFilterList = new javax.swing.JToggleButton();
		toggleButtonFilterList1 = new javax.swing.JToggleButton();
		toggleButtonFilterList2 = new javax.swing.JToggleButton();
		jPanel6 = new javax.swing.JPanel();
		splitPane = new javax.swing.JSplitPane();
		tablePane = new javax.swing.JScrollPane();
		// Returns a tooltip only inside the delete zone: a valid row, x below 30 px, and column 0.
		// Returning null everywhere else suppresses the tooltip.
		filesTable = new org.jdesktop.swingx.JXTable()
		{
			@Override
			public String getToolTipText(MouseEvent event)
			{
				java.awt.Point p = event.getPoint();
				int tmpRow = rowAtPoint(event.getPoint());
				int tmpCol = columnAtPoint(event.getPoint());
				int rows = this.getRowCount();

				String text = null;

				if (tmpRow > -1 && tmpRow < rows && p.getX() < 30 && tmpCol == 0)
				{
					text = bundle.getString("SignPanel.fileTable.toolTipTextDelete");
				}
				return text;
			}

			// Moves the tooltip 50 px left and 40 px up from the pointer so it does not cover the
			// cell under the cursor. The buttons below use the same offset.
			@Override
			public Point getToolTipLocation(MouseEvent e)
			{
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}

		};
		// The empty filter array means no extension filtering at drop time. Each call accepts only
		// a regular file and starts a separate addFiles run for it. A directory makes the whole
		// drop be rejected.
		filesTable.setDropTarget(new AbstractFileDropTarget(filesTable,
			new FileFilter[0])
		{
			@Override
			public void processFile(
				java.awt.dnd.DropTargetDropEvent dtde, File file)
			{
				if (file.isFile())
				{
					addFiles(file);
				}
				else
				{
					dtde.rejectDrop();
				}
			}
		});

		jScrollPane2 = new javax.swing.JScrollPane();
		infoPanel = new javax.swing.JPanel();
		definedVerificationSettingsPanel = new javax.swing.JPanel();
		isQualifiedRequiredLabel = new javax.swing.JLabel();
		RequiredQualifiedLabel = new javax.swing.JTextField();
		signVerifyTypeLabel = new javax.swing.JLabel();
		signVerifyType = new javax.swing.JLabel();
		signInformationPanel = new javax.swing.JPanel();
		panelSignatureInfo = new javax.swing.JPanel();
		signDateLabel = new javax.swing.JLabel();
		algTypeLabel = new javax.swing.JLabel();
		buttonSelectSignedDocument = new javax.swing.JButton();
		signTypeLabel = new javax.swing.JLabel();
		signedFileLabel = new javax.swing.JLabel();
		signDateTextField = new javax.swing.JTextField();
		signerLabel = new javax.swing.JLabel();
		signTypeTextField = new javax.swing.JTextField();
		jPanel2 = new javax.swing.JPanel();
		showDocumentButton = new javax.swing.JButton()
		{
			public Point getToolTipLocation(MouseEvent e)
			{
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		showSignatureButton = new javax.swing.JButton()
		{
			public Point getToolTipLocation(MouseEvent e)
			{
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		jLabel12 = new javax.swing.JLabel();
		fileNameTextField = new javax.swing.JTextField();
		jPanel7 = new javax.swing.JPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		// The error area's scroll pane starts hidden. fillSignInfos makes it visible when the
		// selected file carries a non-empty error message.
		jScrollPane1.setVisible(false);
		// Uses a MultilineToolTip on a dark grey background, so the long status explanations set
		// in fillSignInfos wrap instead of stretching across the screen.
		errorMessageTextArea = new javax.swing.JTextArea()
		{
			@Override
			public JToolTip createToolTip()
			{
				MultilineToolTip tip = new MultilineToolTip();
				tip.setComponent(this);
				tip.setBackground(Color.DARK_GRAY);
				return tip;
			}
		};

		errorLabel = new javax.swing.JLabel();
		signatureTree = new SignatureTree(null, signatureSelectionCallBack);
		signedFileTextField = new javax.swing.JTextField();
		algorithmTypeLabel = new javax.swing.JTextField();
		jXPanel1 = new org.jdesktop.swingx.JXPanel();
		addFileButton = new javax.swing.JButton()
		{
			public Point getToolTipLocation(MouseEvent e)
			{
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		addDirectoryButton = new javax.swing.JButton()
		{
			public Point getToolTipLocation(MouseEvent e)
			{
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		deleteFileButton = new javax.swing.JButton()
		{
			public Point getToolTipLocation(MouseEvent e)
			{
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		removeAllButton = new javax.swing.JButton()
		{
			public Point getToolTipLocation(MouseEvent e)
			{
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		verifyButton = new javax.swing.JButton()
		{
			public Point getToolTipLocation(MouseEvent e)
			{
				Point p = e.getPoint();
				p.x -= 50;
				p.y -= 40;
				return p;
			}
		};
		jPanel5 = new javax.swing.JPanel();

		// The panel is laid out on a GridBagLayout in three rows: the filter buttons (row 0), the
		// split pane holding the table and details (row 1) and the action button bar (row 2).
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		setMinimumSize(new java.awt.Dimension(780, 580));
		setName("VerifyPanel"); // NOI18N
		setPreferredSize(new java.awt.Dimension(780, 580));
		setLayout(new java.awt.GridBagLayout());

		jPanel17.setMinimumSize(new java.awt.Dimension(320, 46));
		jPanel17.setName("jPanel17"); // NOI18N
		jPanel17.setPreferredSize(new java.awt.Dimension(560, 46));
		// Left-aligned flow with an 8 px horizontal gap and an 18 px vertical gap, which gives the
		// filter bar its 46 px preferred height.
		jPanel17.setLayout(new java.awt.FlowLayout(
			java.awt.FlowLayout.LEFT, 8, 18));

		buttonFilterGroup.add(toggleButtonFilterList);
		// At construction the counters are still 0, so the label reads "<text> (0)".
		// fillFilesStatusInfoForAll rewrites it later in the same format.
		toggleButtonFilterList.setText(bundle.getString("VerifyPanel.toggleButtonFilterList.text") + " (" + getFileListAll() + ")");
		toggleButtonFilterList.setBorderPainted(false);
		toggleButtonFilterList.setHorizontalAlignment(SwingConstants.LEFT);
		toggleButtonFilterList.setHorizontalTextPosition(SwingConstants.RIGHT);
		toggleButtonFilterList.setMargin(new java.awt.Insets(2, 6, 2, 6));
		toggleButtonFilterList.setName("toggleButtonFilterList"); // NOI18N
		toggleButtonFilterList.setVerticalTextPosition(SwingConstants.BOTTOM);
		toggleButtonFilterList.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				toggleButtonFilterListMouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				toggleButtonFilterListMouseExited(evt);
			}
		});
		toggleButtonFilterList.addChangeListener(new javax.swing.event.ChangeListener()
		{
			public void stateChanged(javax.swing.event.ChangeEvent evt)
			{
				toggleButtonFilterListStateChanged(evt);
			}
		});
		// Of all the listeners on this toggle, only the action listener does work: it switches the
		// table to the full list. The mouse, change, focus and key handlers it calls are empty.
		toggleButtonFilterList.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				toggleButtonFilterListallFilesActionPerformed(evt);
			}
		});
		toggleButtonFilterList.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusGained(java.awt.event.FocusEvent evt)
			{
				toggleButtonFilterListFocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt)
			{
				toggleButtonFilterListFocusLost(evt);
			}
		});
		toggleButtonFilterList.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyReleased(java.awt.event.KeyEvent evt)
			{
				toggleButtonFilterListKeyReleased(evt);
			}
		});
		jPanel17.add(toggleButtonFilterList);

		buttonFilterGroup.add(toggleButtonFilterList1);
		// Uses a dimmed icon normally and the full icon on rollover and when selected, so the
		// active filter stands out.
		toggleButtonFilterList1.setIcon(new javax.swing.ImageIcon(
			getClass()
				.getResource("/resources/filterOkDisabledIcon.png"))); // NOI18N
		toggleButtonFilterList1.setText(bundle.getString("VerifyPanel.toggleButtonFilterList1.text") + " (" + getVerifiedAll() + ")");
		toggleButtonFilterList1.setBorderPainted(false);
		toggleButtonFilterList1.setHorizontalAlignment(SwingConstants.LEFT);
		toggleButtonFilterList1.setHorizontalTextPosition(SwingConstants.RIGHT);
		toggleButtonFilterList1.setIconTextGap(6);
		toggleButtonFilterList1.setMargin(new java.awt.Insets(2, 6, 2, 6));
		toggleButtonFilterList1.setMaximumSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList1.setName("toggleButtonFilterList1"); // NOI18N
		toggleButtonFilterList1.setMinimumSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList1.setPreferredSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList1.setRolloverIcon(new javax.swing.ImageIcon(
			getClass()
				.getResource("/resources/filterOkIcon.png"))); // NOI18N
		toggleButtonFilterList1.setSelectedIcon(new javax.swing.ImageIcon(
			getClass()
				.getResource("/resources/filterOkIcon.png"))); // NOI18N
		toggleButtonFilterList1.setVerticalTextPosition(SwingConstants.BOTTOM);
		toggleButtonFilterList1.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				toggleButtonFilterList1MouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				toggleButtonFilterList1MouseExited(evt);
			}
		});
		toggleButtonFilterList1.addChangeListener(new javax.swing.event.ChangeListener()
		{
			public void stateChanged(javax.swing.event.ChangeEvent evt)
			{
				toggleButtonFilterList1StateChanged(evt);
			}
		});
		// Switches the table model to the list of files verified with a positive result.
		toggleButtonFilterList1.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				toggleButtonFilterList1filterTableBySignedFilesActionPerformed(evt);
			}
		});
		toggleButtonFilterList1.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusGained(java.awt.event.FocusEvent evt)
			{
				toggleButtonFilterList1FocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt)
			{
				toggleButtonFilterList1FocusLost(evt);
			}
		});
		toggleButtonFilterList1.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyReleased(java.awt.event.KeyEvent evt)
			{
				toggleButtonFilterList1KeyReleased(evt);
			}
		});
		jPanel17.add(toggleButtonFilterList1);

		buttonFilterGroup.add(toggleButtonFilterList2);
		toggleButtonFilterList2.setIcon(new javax.swing.ImageIcon(
			getClass()
				.getResource("/resources/filterNoDisabled.png"))); // NOI18N
		toggleButtonFilterList2.setText(bundle.getString("VerifyPanel.toggleButtonFilterList2.text") + " (" + getFailedAll() + ")");
		toggleButtonFilterList2.setBorderPainted(false);
		toggleButtonFilterList2.setHorizontalAlignment(SwingConstants.LEFT);
		toggleButtonFilterList2.setHorizontalTextPosition(SwingConstants.RIGHT);
		toggleButtonFilterList2.setIconTextGap(6);
		toggleButtonFilterList2.setMargin(new java.awt.Insets(2, 6, 2, 6));
		toggleButtonFilterList2.setMaximumSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList2.setMinimumSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList2.setName("toggleButtonFilterList2"); // NOI18N
		toggleButtonFilterList2.setPreferredSize(new java.awt.Dimension(132, 29));
		toggleButtonFilterList2.setRolloverIcon(new javax.swing.ImageIcon(
			getClass()
				.getResource("/resources/filterNoIcon.png"))); // NOI18N
		toggleButtonFilterList2.setSelectedIcon(new javax.swing.ImageIcon(
			getClass()
				.getResource("/resources/filterNoIcon.png"))); // NOI18N
		toggleButtonFilterList2.setVerticalTextPosition(SwingConstants.BOTTOM);
		toggleButtonFilterList2.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mouseEntered(java.awt.event.MouseEvent evt)
			{
				toggleButtonFilterList2MouseEntered(evt);
			}

			public void mouseExited(java.awt.event.MouseEvent evt)
			{
				toggleButtonFilterList2MouseExited(evt);
			}
		});
		toggleButtonFilterList2.addChangeListener(new javax.swing.event.ChangeListener()
		{
			public void stateChanged(javax.swing.event.ChangeEvent evt)
			{
				toggleButtonFilterList2StateChanged(evt);
			}
		});
		// Switches the table model to the list of files whose verification failed.
		toggleButtonFilterList2.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				toggleButtonFilterList2filterTableByNotSignedFilesActionPerformed(evt);
			}
		});
		toggleButtonFilterList2.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusGained(java.awt.event.FocusEvent evt)
			{
				toggleButtonFilterList2FocusGained(evt);
			}

			public void focusLost(java.awt.event.FocusEvent evt)
			{
				toggleButtonFilterList2FocusLost(evt);
			}
		});
		toggleButtonFilterList2.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyReleased(java.awt.event.KeyEvent evt)
			{
				toggleButtonFilterList2KeyReleased(evt);
			}
		});
		jPanel17.add(toggleButtonFilterList2);

		java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		add(jPanel17, gridBagConstraints);

		jPanel6.setLayout(new java.awt.BorderLayout());

		splitPane.setBorder(null);
		splitPane.setDividerLocation(0.8D);
		splitPane.setDividerSize(10);
		// A resize weight of 0.9 gives 90% of any extra width to the file table and 10% to the
		// details side.
		splitPane.setResizeWeight(0.9D);
		splitPane.setContinuousLayout(true);

		// The context menu is set on the scroll pane. Together with setInheritsPopupMenu(true) on
		// the table below, right-clicking either the empty area or a row opens the same menu.
		tablePane.setComponentPopupMenu(initPopupMenu());
		tablePane.setBorder(BorderFactory.createTitledBorder(bundle.getString("VerifyPanel.filesToVerify.border.title").toUpperCase()));
		tablePane.setPreferredSize(new java.awt.Dimension(200, 150));

		// The model must be a VerifyTableModel, because the renderer, listeners and actions all
		// cast getModel() to it.
		filesTable.setModel(new VerifyTableModel());
		filesTable.setColumnMargin(0);
		filesTable.setDropMode(javax.swing.DropMode.ON);
		filesTable.setInheritsPopupMenu(true);
		filesTable.setName("filesToVerifyTable"); // NOI18N
		filesTable.setPreferredScrollableViewportSize(new java.awt.Dimension(0,
			150));
		// The 49 px row height is the height the custom cell borders in initTable are drawn for.
		filesTable.setRowHeight(49);
		filesTable.setRowMargin(3);
		filesTable.setShowGrid(false);
		// Right-click selection is handled on mousePressed so the rows are selected before the
		// popup menu acts on them.
		filesTable.addMouseListener(new java.awt.event.MouseAdapter()
		{
			public void mousePressed(java.awt.event.MouseEvent evt)
			{
				filesTableMousePressed(evt);
			}
		});
		filesTable.addKeyListener(new java.awt.event.KeyAdapter()
		{
			public void keyPressed(java.awt.event.KeyEvent evt)
			{
				filesTableKeyPressed(evt);
			}

			public void keyReleased(java.awt.event.KeyEvent evt)
			{
				filesTableKeyReleased(evt);
			}
		});
		tablePane.setViewportView(filesTable);
		// This local variable shadows the static bundle field. It loads the same bundle name, so
		// the rest of this method reads the same texts.
		ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle"); // NOI18N
		filesTable.getAccessibleContext().setAccessibleName(
			bundle.getString("VerifyPanel.filesTable.AccessibleContext.accessibleName")); // NOI18N
		filesTable.getAccessibleContext().setAccessibleDescription(
			bundle.getString("VerifyPanel.filesTable.AccessibleContext.accessibleDescription")); // NOI18N

		splitPane.setLeftComponent(tablePane);

		jScrollPane2.setBorder(null);
		jScrollPane2.setMinimumSize(new java.awt.Dimension(350, 0));
		jScrollPane2.setPreferredSize(new java.awt.Dimension(350, 0));
		jScrollPane2.getVerticalScrollBar().setUnitIncrement(10);
		jScrollPane2.getHorizontalScrollBar().setUnitIncrement(10);

		infoPanel.setMinimumSize(new java.awt.Dimension(350, 0));
		infoPanel.setPreferredSize(new java.awt.Dimension(350, 0));
		infoPanel.setLayout(new java.awt.GridBagLayout());

		definedVerificationSettingsPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("VerifyPanel.definedVerificationSettingsPanel.border.title").toUpperCase()));
		definedVerificationSettingsPanel.setLayout(new java.awt.GridBagLayout());

		// Clears only the bold bit and keeps the other style bits. For example, BOLD|ITALIC (1|2 =
		// 3) & ~BOLD gives 2, which is ITALIC alone.
		isQualifiedRequiredLabel.setFont(isQualifiedRequiredLabel.getFont().deriveFont(
			isQualifiedRequiredLabel.getFont().getStyle() & ~Font.BOLD));
		isQualifiedRequiredLabel.setLabelFor(RequiredQualifiedLabel);
		isQualifiedRequiredLabel.setText(bundle.getString("VerifyPanel.isQualifiedRequiredLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		definedVerificationSettingsPanel.add(isQualifiedRequiredLabel,
			gridBagConstraints);

		RequiredQualifiedLabel.setEditable(false);
		RequiredQualifiedLabel.setFont(RequiredQualifiedLabel.getFont());
		// Placeholder; loadSettings replaces it with the localized yes or no from the
		// configuration.
		RequiredQualifiedLabel.setText("Tak"); // NOI18N
		RequiredQualifiedLabel.setBorder(BorderFactory.createEmptyBorder(0, 0,
			0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		definedVerificationSettingsPanel.add(RequiredQualifiedLabel,
			gridBagConstraints);

		signVerifyTypeLabel.setFont(signVerifyTypeLabel.getFont().deriveFont(
			signVerifyTypeLabel.getFont().getStyle() & ~Font.BOLD));
		signVerifyTypeLabel.setText(bundle.getString("VerifyPanel.signVerifyTypeLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 10, 5);
		definedVerificationSettingsPanel.add(signVerifyTypeLabel,
			gridBagConstraints);

		// Placeholder; loadSettings replaces it with the verification type from the configuration.
		signVerifyType.setText("BES"); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 10, 10);
		definedVerificationSettingsPanel.add(signVerifyType,
			gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		infoPanel.add(definedVerificationSettingsPanel, gridBagConstraints);

		signInformationPanel.setBorder(BorderFactory.createTitledBorder(bundle.getString("VerifyPanel.signInformationPanel.border.title").toUpperCase()));
		signInformationPanel.setLayout(new java.awt.BorderLayout());

		panelSignatureInfo.setLayout(new java.awt.GridBagLayout());

		signDateLabel.setFont(signDateLabel.getFont().deriveFont(signDateLabel.getFont().getStyle()
			& ~Font.BOLD));
		signDateLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signDateLabel.setLabelFor(signDateTextField);
		signDateLabel.setText(bundle.getString("VerifyPanel.signDateLabel.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelSignatureInfo.add(signDateLabel, gridBagConstraints);

		algTypeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		algTypeLabel.setLabelFor(algTypeLabel);
		algTypeLabel.setText(bundle.getString("SignPanel.algTypeLabel.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelSignatureInfo.add(algTypeLabel, gridBagConstraints);

		buttonSelectSignedDocument.setFont(buttonSelectSignedDocument.getFont());
		buttonSelectSignedDocument.setText(bundle.getString("VerifyPanel.buttonSelectSignedDocument.text")); // NOI18N
		buttonSelectSignedDocument.setEnabled(false);
		buttonSelectSignedDocument.setHorizontalTextPosition(SwingConstants.CENTER);
		buttonSelectSignedDocument.setMaximumSize(new java.awt.Dimension(90, 26));
		buttonSelectSignedDocument.setMinimumSize(new java.awt.Dimension(85, 26));
		buttonSelectSignedDocument.setPreferredSize(new java.awt.Dimension(85, 26));
		// A READ_WRITE binding copies the button text into its tooltip, so the tooltip follows any
		// text change. None of the bindings take effect until bindingGroup.bind() at the end of
		// this method.
		org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, buttonSelectSignedDocument, org.jdesktop.beansbinding.ELProperty.create("${text}"), buttonSelectSignedDocument, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		buttonSelectSignedDocument.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				buttonSelectSignedDocumentActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		// Rows of panelSignatureInfo: 0 file name, 1 signature type, 2 signed file with the select
		// button in column 2, 3 signer caption, 4 signature tree, 5 signing date, 6 algorithm, 7
		// error area, 8 the two action buttons.
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
		panelSignatureInfo.add(buttonSelectSignedDocument, gridBagConstraints);

		signTypeLabel.setFont(signTypeLabel.getFont().deriveFont(signTypeLabel.getFont().getStyle()
			& ~Font.BOLD));
		signTypeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signTypeLabel.setLabelFor(signTypeTextField);
		signTypeLabel.setText(bundle.getString("VerifyPanel.signTypeLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelSignatureInfo.add(signTypeLabel, gridBagConstraints);

		signedFileLabel.setFont(signedFileLabel.getFont().deriveFont(
			signedFileLabel.getFont().getStyle() & ~Font.BOLD));
		signedFileLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signedFileLabel.setLabelFor(signedFileTextField);
		signedFileLabel.setText(bundle.getString("VerifyPanel.signedFileLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelSignatureInfo.add(signedFileLabel, gridBagConstraints);

		signDateTextField.setEditable(false);
		signDateTextField.setFont(signDateTextField.getFont());
		// Placeholder text that clearSignInfos and setSigningTime overwrite before the panel is
		// ever shown.
		signDateTextField.setText("2007-12-18 14:23:76"); // NOI18N
		signDateTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		signDateTextField.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				signDateTextFieldActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 5;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelSignatureInfo.add(signDateTextField, gridBagConstraints);

		signerLabel.setFont(signerLabel.getFont().deriveFont(signerLabel.getFont().getStyle()
			& ~Font.BOLD));
		signerLabel.setHorizontalAlignment(SwingConstants.LEFT);
		signerLabel.setLabelFor(signatureTree);
		signerLabel.setText(bundle.getString("VerifyPanel.signerLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		panelSignatureInfo.add(signerLabel, gridBagConstraints);

		signTypeTextField.setEditable(false);
		signTypeTextField.setFont(signTypeTextField.getFont());
		signTypeTextField.setText("XAdES"); // NOI18N
		signTypeTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelSignatureInfo.add(signTypeTextField, gridBagConstraints);

		jPanel2.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		jPanel2.setMinimumSize(new java.awt.Dimension(10, 35));
		jPanel2.setPreferredSize(new java.awt.Dimension(10, 35));

		showDocumentButton.setFont(showDocumentButton.getFont());
		showDocumentButton.setText(bundle.getString("VerifyPanel.showDocumentButton.text")); // NOI18N
		showDocumentButton.setMaximumSize(new java.awt.Dimension(150, 26));
		showDocumentButton.setMinimumSize(new java.awt.Dimension(120, 26));
		showDocumentButton.setPreferredSize(new java.awt.Dimension(150, 26));
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showDocumentButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showDocumentButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		showDocumentButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				showDocumentButtonActionPerformed(evt);
			}
		});
		jPanel2.add(showDocumentButton);
		showDocumentButton.getAccessibleContext().setAccessibleName(
			bundle.getString("VerifyPanel.showDocumentButton.AccessibleContext.accessibleName")); // NOI18N

		showDocumentButton.setEnabled(false);
		showSignatureButton.setFont(showSignatureButton.getFont());
		showSignatureButton.setText(bundle.getString("VerifyPanel.showSignatureButton.text")); // NOI18N
		showSignatureButton.setMaximumSize(new java.awt.Dimension(150, 26));
		showSignatureButton.setMinimumSize(new java.awt.Dimension(120, 26));
		showSignatureButton.setPreferredSize(new java.awt.Dimension(150, 26));
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, showSignatureButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), showSignatureButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		showSignatureButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				showSignatureButtonActionPerformed(evt);
			}
		});
		jPanel2.add(showSignatureButton);

		showSignatureButton.setEnabled(false);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 8;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 8, 10);
		panelSignatureInfo.add(jPanel2, gridBagConstraints);

		jLabel12.setFont(jLabel12.getFont().deriveFont(jLabel12.getFont().getStyle() & ~Font.BOLD));
		jLabel12.setLabelFor(fileNameTextField);
		jLabel12.setText(bundle.getString("VerifyPanel.jLabel12.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(1, 10, 6, 5);
		panelSignatureInfo.add(jLabel12, gridBagConstraints);

		fileNameTextField.setEditable(false);
		fileNameTextField.setFont(fileNameTextField.getFont());
		// Placeholder; the constructor's clearSignInfos call empties it.
		fileNameTextField.setText("Umowa.doc.xades"); // NOI18N
		fileNameTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelSignatureInfo.add(fileNameTextField, gridBagConstraints);

		jPanel7.setLayout(new java.awt.GridBagLayout());

		jScrollPane1.setBackground(UIManager.getDefaults().getColor("window"));
		jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jScrollPane1.setName("withoutBg"); // NOI18N
		jScrollPane1.setPreferredSize(new java.awt.Dimension(160, 20));

		errorMessageTextArea.setEditable(false);
		errorMessageTextArea.setColumns(20);
		// The font is borrowed from a fresh JTextField so the read-only error area matches the
		// other read-only fields in the panel.
		errorMessageTextArea.setFont(new JTextField().getFont());
		errorMessageTextArea.setLineWrap(true);
		errorMessageTextArea.setRows(1);
		errorMessageTextArea.setText(bundle.getString("VerifyPanel.errorMessageTextArea.text")); // NOI18N
		errorMessageTextArea.setWrapStyleWord(true);
		errorMessageTextArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1,
			1));
		jScrollPane1.setViewportView(errorMessageTextArea);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		jPanel7.add(jScrollPane1, gridBagConstraints);

		errorLabel.setFont(errorLabel.getFont().deriveFont(errorLabel.getFont().getStyle()
			& ~Font.BOLD));
		errorLabel.setLabelFor(errorMessageTextArea);
		errorLabel.setText(bundle.getString("VerifyPanel.errorLabel.text")); // NOI18N
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
		jPanel7.add(errorLabel, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 7;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.8D;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		panelSignatureInfo.add(jPanel7, gridBagConstraints);

		signatureTree.setBorder(BorderFactory.createEtchedBorder());
		signatureTree.setMinimumSize(new Dimension(21, 45));
		signatureTree.setPreferredSize(new Dimension(21, 50));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 0.5D;
		gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 10);
		panelSignatureInfo.add(signatureTree, gridBagConstraints);
		signatureTree.getAccessibleContext().setAccessibleName(
			bundle.getString("VerifyPanel.signatureTree.AccessibleContext.accessibleName")); // NOI18N

		signatureTree.requestFocus(false);

		signedFileTextField.setEditable(false);
		signedFileTextField.setFont(signedFileTextField.getFont());
		signedFileTextField.setText(bundle.getString("VerifyPanel.signedFileTextField.text")); // NOI18N
		signedFileTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0,
			0));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
		panelSignatureInfo.add(signedFileTextField, gridBagConstraints);

		algorithmTypeLabel.setEditable(false);
		algorithmTypeLabel.setText(bundle.getString("VerifyPanel.algorithmTypeLabel.text")); // NOI18N
		algorithmTypeLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		algorithmTypeLabel.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 6;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 10);
		panelSignatureInfo.add(algorithmTypeLabel, gridBagConstraints);

		signInformationPanel.add(panelSignatureInfo, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
		infoPanel.add(signInformationPanel, gridBagConstraints);

		jScrollPane2.setViewportView(infoPanel);

		splitPane.setRightComponent(jScrollPane2);

		jPanel6.add(splitPane, java.awt.BorderLayout.CENTER);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(10, 15, 0, 15);
		add(jPanel6, gridBagConstraints);
		jXPanel1.setMinimumSize(new java.awt.Dimension(875, 66));
		jXPanel1.setPreferredSize(new java.awt.Dimension(875, 66));
		jXPanel1.setLayout(new java.awt.GridBagLayout());

		addFileButton.setFont(addFileButton.getFont());
		// The mnemonic is the first character of a bundle entry. An empty entry would make
		// charAt(0) throw here during construction.
		addFileButton.setMnemonic(java.util.ResourceBundle.getBundle(
			"pl/pelritec/pcja/Bundle").getString("VerifyPanel.addFileButton.mnemonic").charAt(0));
		addFileButton.setText(bundle.getString("VerifyPanel.addFileButton.text")); // NOI18N
		addFileButton.setMaximumSize(new java.awt.Dimension(150, 52));
		addFileButton.setMinimumSize(new java.awt.Dimension(150, 52));
		addFileButton.setName("addFileButton"); // NOI18N
		addFileButton.setPreferredSize(new java.awt.Dimension(150, 52));
		addFileButton.setIcon(new ImagePathToIcon(
			UIManager.getString("pelritec.mainButton.addFileIcon"))); // NOI18N
		addFileButton.setIconTextGap(10);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		addFileButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				addFileActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 15, 12, 0);
		jXPanel1.add(addFileButton, gridBagConstraints);
		addFileButton.getAccessibleContext().setAccessibleName(
			bundle.getString("VerifyPanel.addFileButton.AccessibleContext.accessibleName"));
		addFileButton.getAccessibleContext().setAccessibleDescription(
			bundle.getString("VerifyPanel.addFileButton.AccessibleContext.accessibleDescription"));

		addDirectoryButton.setFont(addDirectoryButton.getFont());
		addDirectoryButton.setMnemonic(java.util.ResourceBundle.getBundle(
			"pl/pelritec/pcja/Bundle").getString("VerifyPanel.addDirectoryButton.mnemonic").charAt(0));
		addDirectoryButton.setText(bundle.getString("VerifyPanel.addDirectoryButton.text")); // NOI18N
		addDirectoryButton.setMaximumSize(new java.awt.Dimension(150, 52));
		addDirectoryButton.setMinimumSize(new java.awt.Dimension(150, 52));
		addDirectoryButton.setName("addDirectoryButton"); // NOI18N
		addDirectoryButton.setPreferredSize(new java.awt.Dimension(150, 52));
		addDirectoryButton.setIcon(new ImagePathToIcon(
			UIManager.getString("pelritec.mainButton.addDirectoryIcon"))); // NOI18N
		addDirectoryButton.setIconTextGap(10);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, addDirectoryButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), addDirectoryButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		addDirectoryButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				addFolderActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(addDirectoryButton, gridBagConstraints);
		addDirectoryButton.getAccessibleContext().setAccessibleName(
			bundle.getString("VerifyPanel.addDirectoryButton.AccessibleContext.accessibleName"));
		addDirectoryButton.getAccessibleContext().setAccessibleDescription(
			bundle.getString("VerifyPanel.addDirectoryButton.AccessibleContext.accessibleDescription"));

		deleteFileButton.setFont(deleteFileButton.getFont());
		deleteFileButton.setMnemonic(java.util.ResourceBundle.getBundle(
			"pl/pelritec/pcja/Bundle").getString("VerifyPanel.deleteFileButton.mnemonic").charAt(0));
		deleteFileButton.setText(bundle.getString("VerifyPanel.deleteFileButton.text")); // NOI18N
		deleteFileButton.setMaximumSize(new java.awt.Dimension(150, 52));
		deleteFileButton.setMinimumSize(new java.awt.Dimension(150, 52));
		deleteFileButton.setName("deleteFileButton"); // NOI18N
		deleteFileButton.setPreferredSize(new java.awt.Dimension(150, 52));
		deleteFileButton.setIcon(new ImagePathToIcon(
			UIManager.getString("pelritec.mainButton.deleteFileIcon"))); // NOI18N
		deleteFileButton.setIconTextGap(10);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, deleteFileButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), deleteFileButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		deleteFileButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				removeFilesActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridheight = java.awt.GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(deleteFileButton, gridBagConstraints);
		deleteFileButton.getAccessibleContext().setAccessibleName(
			bundle.getString("VerifyPanel.deleteFileButton.AccessibleContext.accessibleName"));
		deleteFileButton.getAccessibleContext().setAccessibleDescription(
			bundle.getString("VerifyPanel.deleteFileButton.AccessibleContext.accessibleDescription"));

		removeAllButton.setFont(removeAllButton.getFont());
		removeAllButton.setMnemonic(java.util.ResourceBundle.getBundle(
			"pl/pelritec/pcja/Bundle").getString("VerifyPanel.removeAllButton.mnemonic").charAt(0));
		removeAllButton.setText(bundle.getString("VerifyPanel.removeAllButton.text")); // NOI18N
		removeAllButton.setMaximumSize(new java.awt.Dimension(150, 52));
		removeAllButton.setMinimumSize(new java.awt.Dimension(150, 52));
		removeAllButton.setName("removeAllButton"); // NOI18N
		removeAllButton.setPreferredSize(new java.awt.Dimension(150, 52));
		removeAllButton.setIcon(new ImagePathToIcon(
			UIManager.getString("pelritec.mainButton.removeAllIcon"))); // NOI18N
		removeAllButton.setIconTextGap(10);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, removeAllButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), removeAllButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		removeAllButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				removeAllButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(removeAllButton, gridBagConstraints);
		removeAllButton.getAccessibleContext().setAccessibleName(
			bundle.getString("VerifyPanel.removeAllButton.AccessibleContext.accessibleName"));
		removeAllButton.getAccessibleContext().setAccessibleDescription(
			bundle.getString("VerifyPanel.removeAllButton.AccessibleContext.accessibleDescription"));

		verifyButton.setFont(verifyButton.getFont());
		verifyButton.setMnemonic(java.util.ResourceBundle.getBundle(
			"pl/pelritec/pcja/Bundle").getString("VerifyPanel.verifyButton.mnemonic").charAt(0));
		verifyButton.setText(bundle.getString("VerifyPanel.green_verifyButton.text")); // NOI18N
		verifyButton.setMaximumSize(new java.awt.Dimension(220, 52));
		verifyButton.setMinimumSize(new java.awt.Dimension(220, 52));
		verifyButton.setName("green_verifyButton"); // NOI18N
		verifyButton.setPreferredSize(new java.awt.Dimension(220, 52));
		// Scales the verify icon to 24 x 24 at full opacity.
		ImageIcon verifyIcon = AlphaImageIcon.createAlphaImageIcon(
                new ImageIcon(getClass().getResource("/resources/verifyIconButton.png")),
                1.0f, 24, 24); // NOI18N
		verifyButton.setIcon(verifyIcon);

		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, verifyButton, org.jdesktop.beansbinding.ELProperty.create("${text}"), verifyButton, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);

		verifyButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent evt)
			{
				verifyActionPerformed(evt);
			}
		});
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 5;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 15);
		jXPanel1.add(verifyButton, gridBagConstraints);
		verifyButton.getAccessibleContext().setAccessibleDescription(
			bundle.getString("VerifyPanel.green_verifyButton.AccessibleContext.accessibleDescription"));

		// A fully transparent, empty filler placed in column 4 with weightx 1. It absorbs the
		// spare width and pushes the verify button in column 5 to the right edge of the bar.
		jPanel5.setBackground(new Color(255, 255, 255, 0));

		org.jdesktop.layout.GroupLayout jPanel5Layout = new org.jdesktop.layout.GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout.setHorizontalGroup(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
			0, 0, Short.MAX_VALUE));
		jPanel5Layout.setVerticalGroup(jPanel5Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING).add(
			0, 0, Short.MAX_VALUE));

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.insets = new java.awt.Insets(12, 5, 12, 0);
		jXPanel1.add(jPanel5, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0D;
		add(jXPanel1, gridBagConstraints);

		// Activates every text-to-tooltip binding registered above.
		bindingGroup.bind();
	}

	/**
	 * Usuwa zaznaczone pliki z listy
	 */
	private void removeFilesActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_removeActionPerformed
		// Reached from the delete button, the popup menu and the Delete key, which calls doClick
		// on that button. The first selected view row is remembered before removal so the
		// selection can stay at the same position. For example, with five rows and row 4 selected,
		// after removal only rows 0 to 3 remain, 4 > 3, and selection moves to row 3.
		SmartSign.runTask(new Task()
		{
			public void run()
			{

				if (filesTable.getRowCount() > 0 && filesTable.getSelectedRowCount() > 0)
				{
					int viewSelectedRow = filesTable.getSelectedRows()[0];
					VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();

					// Indexes are converted to model order before removal, since the view may be
					// sorted or filtered.
					int[] selectedRows = TableUtils.convertRowIndexToModel(
						filesTable, filesTable.getSelectedRows());
					log.info("Usuwanie wybranych plików: "
						+ selectedRows.length);
					tm.removeRows(selectedRows);
					filesTable.updateUI();
					fillSignInfos();
					if (filesTable.getRowCount() > 0)
					{
						if (viewSelectedRow > filesTable.getRowCount() - 1)
						{
							viewSelectedRow = filesTable.getRowCount() - 1;
						}
						filesTable.setRowSelectionInterval(
							viewSelectedRow, viewSelectedRow);
					}
					// The three counters are read from the model's own after-action totals rather
					// than recounted here. The button labels are then refreshed.
					setFileListAll(tm.getStatusForAllAfterAction());
					setVerifiedAll(tm.getStatusForVerifiedAfterAction());
					setFailedAll(tm.getStatusForNotVerifiedAfterAction());
					fillFilesStatusInfoForAll();
					requestFocusOnFilesTable();
				}
			}
		});
	}// GEN-LAST:event_removeActionPerformed

	/**
	 * Dodaje pliki do listy
	 */
	private void addFileActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_addFileActionPerformed
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				// A null result means the dialog was cancelled. The counters are refreshed in both
				// cases. addFiles appends on a worker thread, so the counts read here can precede
				// the new files; the worker's done() recounts everything once appending ends.
				File[] files = dlgs.showSelectSignFilesDialog();
				if (files != null)
				{
					addFiles(files);
					requestFocusOnFilesTable();
				}
				VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
				setFileListAll(tm.getStatusForAllAfterAction());
				setVerifiedAll(tm.getStatusForVerifiedAfterAction());
				setFailedAll(tm.getStatusForNotVerifiedAfterAction());
				fillFilesStatusInfoForAll();
			}
		});
	}// GEN-LAST:event_addFileActionPerformed

	/**
	 * Dodaje pliki z wybranych katalogów do listy
	 */
	private void addFolderActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_addFolderActionPerformed
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				// Each chosen directory starts its own addDirectory run, with its own progress
				// dialog and worker. The recursion flag and file filter returned by the dialog are
				// passed through unchanged.
				SelectDirectoryResult res = dlgs.showSelectDirectoryToVerifyDialog(
					false, true, true, true);
				if (res != null)
				{
					File[] dirs = res.getDirectories();
					for (File dir : dirs)
					{
						addDirectory(dir, res.isSearchSubdirectories(),
							res.getFileFilter());
					}
					VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
					setFileListAll(tm.getStatusForAllAfterAction());
					setVerifiedAll(tm.getStatusForVerifiedAfterAction());
					setFailedAll(tm.getStatusForNotVerifiedAfterAction());
					fillFilesStatusInfoForAll();
					requestFocusOnFilesTable();
				}
			}
		});
	}// GEN-LAST:event_addFolderActionPerformed

	/**
	 * Weryfikuje wybrane pliki
	 */
	private void verifyFiles(final List<File> files)
	{
		// Before anything else, when export after verification is on and the target is a fixed
		// directory rather than each signature's own directory, that directory is created if
		// missing. If it cannot be created, the method shows an error and returns without
		// verifying anything.
		if (conf.getExportDataAfterVerify())
		{
			if (!conf.getExportDataToSignatureDir())
			{
				final File dir = new File(conf.getExportDataSelectedDir());
				if (!dir.exists())
				{
					// katalog nie istnieje - próba utworzenia katalogu.
					try
					{
						log.debug("Katalog docelowy dla plików wyeksportowanych z plików podpisów nie istnieje. Zostanie podjęta próba utworzenia go");
						FileUtils.forceMkdir(dir);
					}
					catch (IOException ex)
					{
						log.error("Bład podczas próby tworzenia katalogu docelowego dla plików wyeksportowanych z plików podpisów",
							ex);
						dlgs.showErrorDialog(
							bundle.getString("VerifyPanel.verifyFiles.couldNotCreateExportDataDir"),
							ex);
						return;
					}
				}
			}
		}
		// Two checks come before the worker is built: an empty list gives an error dialog, and a
		// list with any file not ready to process gives an error message box. In either case no
		// worker is created.
		if (files.size() == 0)
		{
			dlgs.showErrorDialog(bundle.getString("VerifyPanel.verifyFiles.noFilesToVerify"));
		}
		else
			if (!isSelectedFilesReadyToVerify(files))
			{
				JOptionPane.showMessageDialog(dlgs.getGlobalParent(),
					bundle.getString("VerifyPanel.verifyFiles.someFileAreNotReady"),
					bundle.getString("VerifyPanel.verifyFiles.verificationNotPossible"),
					JOptionPane.ERROR_MESSAGE);

			}
			else
			{
				final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(
					Dialogs.getInstance().getGlobalParent());
				progress.setTitle(bundle.getString("VerifyPanel.verifyFiles.progress.title"));
				// The progress dialog gets one step per file. Each file advances it through
				// nextStep in the loop below.
				progress.prepare(0, files.size(), false, true);

				SwingWorker<StatsResult, Object> worker = new SwingWorker<StatsResult, Object>()
				{
					StatsResult sr = new StatsResult();

					@Override
					protected StatsResult doInBackground() throws Exception
					{
						// Spins, yielding the thread, until the progress dialog is visible. The
						// dialog is shown by startProgress at the end of verifyFiles, after
						// execute(), so the loop keeps file work from starting before the dialog
						// exists on screen.
						while (!progress.isVisible())
						{
							Thread.yield();
						}
						/* wczytuje ustawienia do ctx PKI */
						SmartSignVerifyContext vctx = new SmartSignVerifyContext();

						try
						{
							// If the verification context cannot be initialized, the worker
							// returns the still-empty result. done() then reports every file as
							// skipped: for 5 files with nothing processed, skipped = 0 + (5 - 0) =
							// 5.
							boolean ok = vctx.initialize(conf);
							if (false == ok)
							{
								return sr;
							}

							for (File file : files)
							{
								// Cancellation is checked once before each file, so a file already
								// being verified runs to completion. Files left unprocessed are
								// counted as skipped in done().
								if (isCancelRequested())
								{
									log.debug("Operacja anulowana");
									break;
								}
								FileToVerify fileToVerify = (FileToVerify) file;
								progress.nextStep(fileToVerify.getPath());
								// Obliczenie wielkości pliku w KB
								double sizeOfFile = file.length() / 1024L;

								try
								{
									// The processing flag drives the orange outline in the
									// renderer. The finally block clears it even when verify
									// throws, and schedules the table repaint on the event thread,
									// because this code runs on the worker thread.
									fileToVerify.setProcessing(true);
									// PkiUtils.verify receives the shared result object sr, the
									// configuration and the context, and records the outcome of
									// each file into sr.
									PkiUtils.verify(fileToVerify, sr, conf, vctx);
									if (sizeOfFile > bigSizeOfFile)
									{
										progress.setStaticMessage(bundle.getString("VerifyPanel.verifyFiles.progress.messageBigFile"));
									}
									else
									{
										progress.startProgress(bundle.getString("VerifyPanel.verifyFiles.progress.message"));
									}
								}
								finally
								{
									fileToVerify.setProcessing(false);
									java.awt.EventQueue.invokeLater(filesTable::updateUI);

								}
							}
						}
						finally
						{
							try
							{
								// The context is destroyed on every exit path, whether normal,
								// cancelled or failed. A failure to destroy it is only logged as a
								// warning, so it cannot hide the verification result.
								vctx.destroy();
							}
							catch (Exception e)
							{
								log.warn("Błąd podczas niszczenia obiektu SmartSignVerifyContext", e);
							}
						}

						progress.finalStep(bundle.getString("Kończenie operacji"));
						// Refreshes the details of the selected file on the event thread, so its
						// new status and error message appear.
						java.awt.EventQueue.invokeLater(() -> fillSignInfos());
						return sr;
					}

					// Runs on the event thread after the worker ends. It recounts the list, stops
					// the progress dialog and shows the statistics. Files never reached, because
					// of cancellation or a failed init, are added to the skipped count. For
					// example, after cancelling once 2 of 5 files are done, total = 2 and skipped
					// gains 5 - 2 = 3.
					protected void done()
					{
						try
						{
							fillFilesStatusInfo();
							VerifyStatsDialog dlg = new VerifyStatsDialog(
								dlgs.getGlobalParent(), true);
							JFCUtils.centerOnParent(dlgs.getGlobalParent(), dlg);
							progress.stopProgress();
							dlg.show(files.size(), sr.getSuccess(), sr.getFailed(),
								sr.getSkipped()
									+ (files.size() - sr.getTotal()));
						}
						catch (Exception e)
						{
							log.error("Bład podczas kończenia procesu weryfikacji", e);
						}
					};
				};
				// Order matters: the worker is started and attached to the dialog first, and
				// startProgress then shows the dialog, which releases the worker from its wait
				// loop.
				worker.execute();
				progress.setWorker(worker);
				progress.startProgress(bundle.getString("VerifyPanel.verifyFiles.progress.message"));
			}
	}

	/**
	 * Uaktualnia informacje o listach plików zweryfikowane, niezweryfikowane i
	 * wszystkie
	 */
	private void fillFilesStatusInfo()
	{
		// Recounts from the whole model list, not from the active filtered view. For example, with
		// 2 files verified OK, 1 failed and 1 not yet verified, the buttons read all 4, verified
		// 2, failed 1.
		int verified = 0;
		int failed = 0;
		int toVerify = 0;

		List<File> list = ((FileTableModel) filesTable.getModel()).getAllFiles();
		for (File f : list)
		{
			FileToVerify fToSign = (FileToVerify) f;
			if (fToSign.isVerified() && fToSign.isOk())
			{
				verified++;
			}
			else
				if (fToSign.isVerified() && !fToSign.isOk())
				{
					failed++;
				}
				else
					if (!fToSign.isVerified())
					{
						toVerify++;
					}
		}
		setFileListAll(list.size());
		setVerifiedAll(verified);
		setFailedAll(failed);
		fillFilesStatusInfoForAll();
	}

	/**
	 * Uaktualnia informacje o listach plików zweryfikowane, niezweryfikowane i
	 * wszystkie
	 */
	private void fillFilesStatusInfoForAll()
	{
		// Only rewrites the three labels as "<localized text> (<count>)" from the stored counters.
		// It never counts anything itself.
		toggleButtonFilterList.setText(bundle.getString("VerifyPanel.toggleButtonFilterList.text") + " (" + getFileListAll() + ")");
		toggleButtonFilterList1.setText(bundle.getString("VerifyPanel.toggleButtonFilterList1.text") + " (" + getVerifiedAll() + ")");
		toggleButtonFilterList2.setText(bundle.getString("VerifyPanel.toggleButtonFilterList2.text") + " (" + getFailedAll() + ")");

	}

	/**
	 * Weryfikuje wszystkie pliki na liście
	 */
	private void verifyActionPerformed(final java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_signActionPerformed
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				// The file list comes from TableUtils.getFilesToProcess for the table. The check
				// and the background run happen in verifyFiles.
				verifyFiles(TableUtils.getFilesToProcess(filesTable));
			}
		});
	}// GEN-LAST:event_signActionPerformed

	/**
	 * Weryfikuje wszystkie pliki zaznaczone na liście
	 */
	private void verifySelectedActionPerformed(
		final java.awt.event.ActionEvent evt)
	{
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				// Converts the selected view rows to model indexes before asking the model for the
				// matching files, so sorting cannot swap files.
				int[] selectedRows = TableUtils.convertRowIndexToModel(
					filesTable, filesTable.getSelectedRows());
				VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
				log.debug("Zaznaczone wiersze: " + selectedRows.length);
				List<File> files = tm.getFiles(selectedRows);
				verifyFiles(files);
			}
		});
	}

	/**
	 * Usuwa wszystkie pliki z listy
	 */
	private void removeAllButtonActionPerformed(java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_removeAllButtonActionPerformed
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				log.info("Usuwanie wszystkich plików z listy");

				// Does nothing on an empty table. Otherwise it passes the model's active tab list
				// to removeAll, then refreshes the details and the counters.
				if (filesTable.getRowCount() > 0)
				{
					VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
					tm.removeAll(tm.getActiveTabList());
					filesTable.updateUI();
					fillSignInfos();
					setFileListAll(tm.getStatusForAllAfterAction());
					setVerifiedAll(tm.getStatusForVerifiedAfterAction());
					setFailedAll(tm.getStatusForNotVerifiedAfterAction());
					fillFilesStatusInfoForAll();
					requestFocusOnFilesTable();
				}
			}
		});
	}// GEN-LAST:event_removeAllButtonActionPerformed

	/**
	 * Otwiera lokalizację plików z bieżącej listy w Eksploratorze Windows
	 */
	private void openFileLocalizationActionPerformed(
		java.awt.event.ActionEvent evt)
	{
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				try
				{
					VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
					// With exactly one file in the active list, Explorer is opened with that file
					// highlighted, provided a row is selected. Otherwise the distinct parent
					// directories are collected in first-seen order and each is opened in its own
					// Explorer window. For example, files a\x, a\y and b\z open a then b. Files
					// without a parent are skipped.
					if (tm.getActiveTabFilesList().size() == 1)
					{
						FileToVerify fileToVerify = getSelectedFileToVerify();
						if (fileToVerify != null)
						{
							String pathFileToVerify = fileToVerify.getAbsolutePath();
							new ProcessBuilder("explorer.exe", "/select,",
								pathFileToVerify).start();
						}
						return;
					}
					Iterator<FileToVerify> itr = tm.getActiveTabFilesList().iterator();
					Set<String> filesPathSet = new LinkedHashSet<String>();

					while (itr.hasNext())
					{
						String filePath = itr.next().getParent();

						if (filePath != null)
						{
							filesPathSet.add(filePath);
						}
					}

					Iterator<String> filesPathIterator = filesPathSet.iterator();

					while (filesPathIterator.hasNext())
					{
						String directoryToOpen = filesPathIterator.next();
						new ProcessBuilder("explorer.exe", directoryToOpen).start();
					}
				}
				catch (IOException ex)
				{
					log.error("Nie udało się otworzyć lokalizacji pliku", ex);
				}
			}
		});
	}

	/**
	 * Wyświetla okno wyboru pliku podpisywanego
	 */
	private void buttonSelectSignedDocumentActionPerformed(
		java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_buttonSelectSignedDocumentActionPerformed
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				// Refreshes the details after the choice, so the new path, the enabled buttons and
				// the readiness icon all appear.
				selectSignedDocumentFile();
				fillSignInfos();
			}
		});
	}// GEN-LAST:event_buttonSelectSignedDocumentActionPerformed

	/**
	 * Obsługuje naciśnięcie przycisku informacji o podpisie
	 */
	private void showSignatureButtonActionPerformed(
		java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_showSignatureButtonActionPerformed

		SmartSign.runTask(new Task()
		{
			public void run()
			{
				// Does nothing without a selected file. A PDF is recognized by its file extension.
				// The first selected signature is used, or the first in the tree when none is
				// selected; its raw bytes are extracted by id and previewed in PAdES mode. Any
				// other file is previewed by its path. Errors are logged and shown to the user.
				try
				{
					FileToVerify file = getSelectedFileToVerify();
					if (file == null)
					{
						return;
					}

					log.info("Pokazywanie szczegółów podpisu z pliku: "
						+ file.getAbsolutePath());

					if (FilenameUtils.isExtension(file.getName(), "pdf"))
					{
						List<SignatureInfo> signatures = signatureTree.getSelectedSignatures();
						if (signatures.isEmpty())
						{
							signatures = signatureTree.getSignatures();
						}
						// A PDF with no signatures in the tree shows no preview and no message.
						if (!signatures.isEmpty())
						{
							SignatureInfo signatureInfo = signatures.get(0);
							String signatureId = signatureInfo.getId();
							InputStream pdfStream = null;
							try
							{
								pdfStream = new FileInputStream(file);
								byte[] signature = PDFUtil.getSignature(pdfStream,
									signatureId);
								dlgs.changeSigTypePades(true);
								dlgs.showPreviewSignatureDialog(new ByteArrayInputStream(
									signature));
							}
							finally
							{
								IOUtils.closeQuietly(pdfStream);
							}
						}
					}
					else
					{
						dlgs.showPreviewSignatureDialog(file.getAbsolutePath());
					}
				}
				catch (Exception ex)
				{
					log.error("Błąd podczas pokazywania szczegółów podpisu", ex);
					dlgs.showErrorDialog(ex);
				}

			}
		});
	}// GEN-LAST:event_showSignatureButtonActionPerformed

	/**
	 * Obsługuje zdarzenie kliknięcia przycisku prezentacji podpisanego
	 * dokumentu
	 */
	private void showDocumentButtonActionPerformed(
		java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_showDocumentButtonActionPerformed
		// Unlike most handlers, this one runs directly on the calling thread, not through
		// SmartSign.runTask. The first signature listed in the tree is used, not the one selected.
		// When that signature covers several signed data references, the user picks one in a modal
		// dialog. Otherwise the single signed document is located or extracted and opened through
		// showSignedFile.
		log.info("Prezentacja podpisywanego dokumentu");
		FileToVerify fileToVerify = getSelectedFileToVerify();
		if (fileToVerify == null)
		{
			dlgs.showErrorDialog(bundle.getString("Nie zaznaczono żadnego pliku"));
			return;
		}
		// pobierz pierwszy podpis z drzewa podpisów
		List<SignatureInfo> signatures = signatureTree.getSignatures();

		if (signatures == null || signatures.size() <= 0)
		{
			log.warn("Nie zaznaczono podpisu do wyświetlenia");
		}
		else
		{
			SignatureInfo selectedSignatureInfo = signatures.get(0);

			if (selectedSignatureInfo.getSignedDataReferences().size() > 1)
			{
				// wyświetl okienko wyboru referencji podpisanych
				try
				{
					final SignedDataReferenceSelectionDialog dialog = new SignedDataReferenceSelectionDialog(
						dlgs.getGlobalParent(), true);
					dialog.setTitle(bundle.getString("VerifyPane.showDocumentButtonActionPerformed.SignedDataReferenceSelectionDialog.title"));
					dialog.setSignatureFile(fileToVerify, selectedSignatureInfo.getId());

					// When the user confirms, the listener closes the dialog by firing a
					// window-closing event. The modal setVisible call below returns only after
					// that, and then the choice is read.
					dialog.addSignedDataSelectionListener(
						new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								if (dialog.getSelectedSignedDataReferences().size() == 0)
								{
									log.debug("Nie wybrano referencji");
								}
								else
								{
									log.debug("Wybrano referencje "
										+ ((SignedDataReference) dialog.getSelectedSignedDataReferences().get(0)).getId());
								}
								SwingUtilities.fireWindowClosingEvent(dialog);
							}
						});
					dialog.setLocationRelativeTo(dialog.getParent());
					dialog.setVisible(true);
					if (dialog.getSelectedSignedDataReferences() != null
						&& dialog.getSelectedSignedDataReferences().size() > 0)
					// jeżeli wybrano referencję
					{
						SignedDataReference selectedDataReference = (SignedDataReference) dialog.getSelectedSignedDataReferences().get(
							0);
						// rozpakuj wybraną referencję do tymczasowego katalogu
						switch (fileToVerify.getSignatureType())
						{
						// For XAdES, the reference URI decides where the data comes from. A URI
						// starting with "#" points to an object inside the signature, which is
						// exported to the temp directory. An empty URI means an enveloped
						// signature, whose document is the signature file itself. Anything else is
						// an external reference, resolved through resolveSafeReferenceURL.
						case XADES:
						{
							File fileToOpen = null;

							try
							{
								String referenceURI = selectedDataReference.getURI()
									.toString();

								if (referenceURI.startsWith("#")) // obiekt
																	// znajduje
																	// się
																	// wewnątrz
																	// podpisu
								{
									File tmpDir = SystemUtils.getJavaIoTmpDir();
									// tylko nazwa pliku, bez ścieżki
									String tmpFilename = FilenameUtils.getName(selectedDataReference.getContentFileName());

									if (StringUtils.isBlank(tmpFilename))
									{
										tmpFilename = FilenameUtils.getName(selectedDataReference.getURI()
											.toString());
									}
									fileToOpen = new File(tmpDir, tmpFilename);
									fileToVerify.exportSignatureContent(
										fileToOpen, selectedDataReference.getId(),
										true);
								}
								else
									if (referenceURI.equals(""))
									// podpis otoczony (enveloped) w formacie XAdES
									{
										fileToOpen = fileToVerify;
									}
									else // odwołanie do zewnętrznego pliku
									{
										URL url = resolveSafeReferenceURL(
											fileToVerify.getParentFile(),
											referenceURI);

										// resolveSafeReferenceURL returns only file URLs with an
										// empty host. A reference to an existing regular file is
										// therefore opened in place, and otherwise its contents
										// are copied through the URL stream into the temp
										// directory under the URI's file name.
										if ("file".equalsIgnoreCase(
											url.getProtocol())
											&& StringUtils.isBlank(url.getHost()))
										{
											fileToOpen = new File(url.toURI());
										}

										if (fileToOpen == null
											|| false == fileToOpen.isFile())
										{
											File tmpDir = SystemUtils.getJavaIoTmpDir();
											String tmpFilename = FilenameUtils.getName(URIUtils.getFileName(url.toURI()));

											fileToOpen = new File(tmpDir,
												tmpFilename);
											FileOutputStream out = null;
											InputStream in = null;
											try
											{
												in = url.openStream();
												out = new FileOutputStream(
													fileToOpen);
												IOUtils.copy(in, out);
											}
											finally
											{
												IOUtils.closeQuietly(in);
												IOUtils.closeQuietly(out);
											}
										}
									}

								if (fileToOpen != null)
								{
									showSignedFile(fileToOpen);
								}

								// Leaves the method once the reference has been handled, so the
								// single-reference code below does not also run. Errors are
								// reported by the catch and then execution breaks out of the
								// switch.
								return;
							}
							catch (Throwable e)
							{
								log.error(
									bundle.getString("VerifyPanel.fillSignInfos.couldNotUnPackDocument"),
									e);
								dlgs.showErrorDialog(
									bundle.getString("VerifyPanel.fillSignInfos.couldNotUnPackDocument"),
									e);
							}
							break;
						}
						case ETSI:
							// ETSI files with several references are not supported for this view.
							// The exception is caught by the outer catch, which logs it and shows
							// it as an error dialog.
							throw new UnsupportedOperationException(
								bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.unsupportedMultiSignEtsiDocumentsView"));

						}

					}
				}
				catch (Exception ex)
				{
					log.error("Bład podczas otwierania pliku podpisanego", ex);
					dlgs.showErrorDialog(ex);
				}
				return;
			}
			// podpis nie podpisujący wielu referencji:
			if (fileToVerify.getSignedDocumentFile() == null) // plik z
																// podpisywanym
																// dokumentem nie
																// został podany
			{
				// podpis nie jest wewnętrzny lub jest typu enveloped
				if (!fileToVerify.getSignatureContentType().isInternal()
					|| fileToVerify.getSignatureContentType().equals(
						SignatureUtils.SignType.ENVELOPED))
				{
					if (fileToVerify.getSignatureContentType().equals(
						SignatureUtils.SignType.ENVELOPED))
					{
						dlgs.showErrorDialog(bundle.getString("VerifyPanel.envelopedSignatureShowDocumentNotSupported"));
						return;
					}
					else
					{
						dlgs.showErrorDialog(bundle.getString("VerifyPanel.externalSignatureMustSelectDocumentMessage"));
						return;
					}
				}
				else
				{ // wypakuj dokument z podpisu
					File tmpDir = SystemUtils.getJavaIoTmpDir();
					// tylko nazwa pliku, bez ścieżki
					String tmpFilename = FilenameUtils.getName(fileToVerify.getSignedDocumentFileName());
					File tmpFile = new File(tmpDir, tmpFilename);
					try
					{
						fileToVerify.exportSignatureContent(tmpFile, true);
					}
					catch (Throwable e)
					{
						log.error(
							bundle.getString("VerifyPanel.fillSignInfos.couldNotUnPackDocument"),
							e);
						dlgs.showErrorDialog(
							bundle.getString("VerifyPanel.fillSignInfos.couldNotUnPackDocument"),
							e);
						return;
					}
				}
			}

			// The signed document file is checked again after the export. The document is opened
			// only if the file object now reports one; otherwise an error is logged and shown.
			if (fileToVerify.getSignedDocumentFile() == null)
			{
				log.error(bundle.getString("VerifyPanel.documentNotSelectedForSignature"));
				dlgs.showErrorDialog(bundle.getString("VerifyPanel.documentNotSelectedForSignature"));
			}
			else
			// plik z podpisywanym dokumentem został podany
			{
				showSignedFile(fileToVerify.getSignedDocumentFile());
			}
		}
	}// GEN-LAST:event_showDocumentButtonActionPerformed

	/**
	 * Marks the file read-only while the user's default application shows it, then restores the
	 * previous flag in finally, but only when the change succeeded. For example, a writable file
	 * is made read-only and set back to writable afterwards. If setWritable(false) fails, a
	 * warning is shown, the flag is not touched, and opening still goes ahead.
	 */
	private void showSignedFile(File file)
	{
		boolean canWrite = file.canWrite();
		boolean changed = file.setWritable(false);


		try
		{
			if (!changed)
			{
				JOptionPane.showMessageDialog(Dialogs.getInstance().getGlobalParent(),
					bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewWarn"),
					bundle.getString("Ostrzeżenie"), JOptionPane.WARNING_MESSAGE);
			}

			int opt = JOptionPane.showConfirmDialog(
				this,
				bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.previewInfo"),
				bundle.getString("VerifyPanel.showDocumentButtonActionPerformed.confirmDialog.information"),
				JOptionPane.OK_CANCEL_OPTION);

			// The file is opened only after the user confirms the information dialog with OK.
			// Cancel leaves it closed.
			if (opt == JOptionPane.OK_OPTION)
			{
				pl.pelritec.commons.lang.SystemUtils.showFile(file, true);
			}
		}
		catch (Throwable ex)
		{
			log.error("Bład podczas otwierania pliku podpisanego", ex);
			dlgs.showErrorDialog(ex);

		}
		finally
		{
			if (changed)
			{
				file.setWritable(canWrite);
			}
		}
	};

	private void filesTableKeyReleased(java.awt.event.KeyEvent evt)
	{
		switch (evt.getKeyCode())
		{
		// Delete goes through the delete button's doClick, so the key, the button and the popup
		// menu share one removal path.
		case KeyEvent.VK_DELETE:
			deleteFileButton.doClick();
			break;
		case java.awt.event.KeyEvent.VK_HOME:
			// Home and End jump to the first or last row. With Shift held, the selection is
			// extended from the anchor instead of replaced. For example, End with 10 rows selects
			// row 9.
			if (evt.isShiftDown())
			{
				filesTable.changeSelection(0, 0, true, true);
			}
			else
			{
				filesTable.changeSelection(0, 0, false, false);
			}
			break;
		case java.awt.event.KeyEvent.VK_END:
			if (evt.isShiftDown())
			{
				filesTable.changeSelection(filesTable.getRowCount() - 1, 0, true,
					true);
			}
			else
			{
				filesTable.changeSelection(filesTable.getRowCount() - 1, 0,
					false, false);
			}
			break;
		}
	}

	private void filesTableMousePressed(java.awt.event.MouseEvent evt)
	{
		// Adjusts the selection on a right-click before the popup menu acts on it. Ctrl toggles
		// the row and Shift extends to it. A plain right-click selects the row only if it is not
		// already selected, so an existing multi-row selection survives and the menu acts on all
		// of it.
		if (evt.getButton() == java.awt.event.MouseEvent.BUTTON3)
		{

			int rowIndex = filesTable.rowAtPoint(evt.getPoint());
			if (evt.isControlDown())
			{
				filesTable.changeSelection(rowIndex, 0, true, false);
			}
			else
				if (evt.isShiftDown())
				{
					filesTable.changeSelection(rowIndex, 0, true, true);
				}
				else
					if (!filesTable.isRowSelected(rowIndex))
					{
						filesTable.changeSelection(rowIndex, 0, false, false);
					}
		}
	}

	private void filesTableKeyPressed(java.awt.event.KeyEvent evt)
	{
		switch (evt.getKeyCode())
		{
		case KeyEvent.VK_TAB:
			// Tab moves focus to the next component instead of moving between table cells.
			SwingUtilities.transferFocusAndConsume(evt);
			break;
		}
	}

	private void toggleButtonFilterListMouseEntered(java.awt.event.MouseEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterListallFilesMouseEntered
	}// GEN-LAST:event_toggleButtonFilterListallFilesMouseEntered

	private void toggleButtonFilterListMouseExited(java.awt.event.MouseEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterListallFilesMouseExited
	}// GEN-LAST:event_toggleButtonFilterListallFilesMouseExited

	private void toggleButtonFilterListStateChanged(
		javax.swing.event.ChangeEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterListallFilesStateChanged
	}// GEN-LAST:event_toggleButtonFilterListallFilesStateChanged

	private void toggleButtonFilterListallFilesActionPerformed(
		java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterListallFilesActionPerformed
		// Unlike the other two filters, this one recounts the whole list with fillFilesStatusInfo.
		// The verified and failed filters only relabel the buttons with the counters already
		// stored.
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
				tm.selectAllFilesList();
				tm.setAllFilesButtonClicked(true);
				filesTable.updateUI();
				fillSignInfos();
				fillFilesStatusInfo();
				requestFocusOnFilesTable();
			}
		});
	}// GEN-LAST:event_toggleButtonFilterListallFilesActionPerformed

	private void toggleButtonFilterListFocusGained(
		java.awt.event.FocusEvent evt)
	{

	}

	private void toggleButtonFilterListFocusLost(java.awt.event.FocusEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterListallFilesFocusLost
	}// GEN-LAST:event_toggleButtonFilterListallFilesFocusLost

	private void toggleButtonFilterListKeyReleased(java.awt.event.KeyEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterListallFilesKeyReleased
	}// GEN-LAST:event_toggleButtonFilterListallFilesKeyReleased

	private void toggleButtonFilterList1MouseEntered(java.awt.event.MouseEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList1filterTableBySignedFilesMouseEntered
	}// GEN-LAST:event_toggleButtonFilterList1filterTableBySignedFilesMouseEntered

	private void toggleButtonFilterList1MouseExited(java.awt.event.MouseEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList1filterTableBySignedFilesMouseExited
	}// GEN-LAST:event_toggleButtonFilterList1filterTableBySignedFilesMouseExited

	private void toggleButtonFilterList1StateChanged(
		javax.swing.event.ChangeEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList1filterTableBySignedFilesStateChanged
	}// GEN-LAST:event_toggleButtonFilterList1filterTableBySignedFilesStateChanged

	private void toggleButtonFilterList1filterTableBySignedFilesActionPerformed(
		java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList1filterTableBySignedFilesActionPerformed
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
				tm.selectVerifiedFilesList();
				tm.setAllFilesButtonClicked(false);
				filesTable.updateUI();
				fillSignInfos();
				fillFilesStatusInfoForAll();
				requestFocusOnFilesTable();
			}
		});
	}// GEN-LAST:event_toggleButtonFilterList1filterTableBySignedFilesActionPerformed

	private void toggleButtonFilterList1FocusGained(
		java.awt.event.FocusEvent evt)
	{

	}

	private void toggleButtonFilterList1FocusLost(
		java.awt.event.FocusEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList1filterTableBySignedFilesFocusLost
	}// GEN-LAST:event_toggleButtonFilterList1filterTableBySignedFilesFocusLost

	private void toggleButtonFilterList1KeyReleased(
		java.awt.event.KeyEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList1filterTableBySignedFilesKeyReleased
	}// GEN-LAST:event_toggleButtonFilterList1filterTableBySignedFilesKeyReleased

	private void toggleButtonFilterList2MouseEntered(
		java.awt.event.MouseEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList2filterTableByNotSignedFilesMouseEntered
	}// GEN-LAST:event_toggleButtonFilterList2filterTableByNotSignedFilesMouseEntered

	private void toggleButtonFilterList2MouseExited(
		java.awt.event.MouseEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList2filterTableByNotSignedFilesMouseExited
	}// GEN-LAST:event_toggleButtonFilterList2filterTableByNotSignedFilesMouseExited

	private void toggleButtonFilterList2StateChanged(
		javax.swing.event.ChangeEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList2filterTableByNotSignedFilesStateChanged
	}// GEN-LAST:event_toggleButtonFilterList2filterTableByNotSignedFilesStateChanged

	private void toggleButtonFilterList2filterTableByNotSignedFilesActionPerformed(
		java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList2filterTableByNotSignedFilesActionPerformed
		SmartSign.runTask(new Task()
		{
			public void run()
			{
				VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
				tm.selectNotVerifiedFilesList();
				tm.setAllFilesButtonClicked(false);
				filesTable.updateUI();
				fillSignInfos();
				fillFilesStatusInfoForAll();
				requestFocusOnFilesTable();
			}
		});
	}// GEN-LAST:event_toggleButtonFilterList2filterTableByNotSignedFilesActionPerformed

	private void toggleButtonFilterList2FocusGained(
		java.awt.event.FocusEvent evt)
	{

	}

	private void toggleButtonFilterList2FocusLost(java.awt.event.FocusEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList2filterTableByNotSignedFilesFocusLost
	}// GEN-LAST:event_toggleButtonFilterList2filterTableByNotSignedFilesFocusLost

	private void toggleButtonFilterList2KeyReleased(
		java.awt.event.KeyEvent evt)
	{// GEN-FIRST:event_toggleButtonFilterList2filterTableByNotSignedFilesKeyReleased
	}// GEN-LAST:event_toggleButtonFilterList2filterTableByNotSignedFilesKeyReleased

	private void signDateTextFieldActionPerformed(
		java.awt.event.ActionEvent evt)
	{// GEN-FIRST:event_signDateTextFieldActionPerformed
	}// GEN-LAST:event_signDateTextFieldActionPerformed

	/**
	 * Returns null when no row is selected. Otherwise the view row is mapped to a model index
	 * before the file is read, so the result is correct under sorting.
	 */
	private FileToVerify getSelectedFileToVerify()
	{
		VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
		int row;
		int tmpRow = filesTable.getSelectedRow();
		if (tmpRow == -1)
		{
			return null;
		}
		else
		{
			row = filesTable.convertRowIndexToModel(tmpRow);
		}
		FileToVerify file = null;
		if (filesTable.getRowCount() > 0 && row != -1)
		{
			file = tm.getFile(row);
		}
		else
			if (filesTable.getRowCount() > 0)
			{
				// Zaznaczono pierwszy
				file = tm.getFile(0);
			}
		return file;
	}

	/**
	 * Public entry point, also used by the drop target. Files are appended on a worker one at a
	 * time, each wrapped in a one-element type-checked list. This lets the progress dialog advance
	 * and the cancel check run between files. An OutOfMemoryError shows a low-memory message and
	 * stops at the file that failed, keeping the files already appended. Any other error stops the
	 * whole run after an error dialog.
	 */
	public void addFiles(final File... files)
	{
		log.debug("Dodawanie " + files.length + " plików");
		final VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(
			Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("VerifyPanel.addFiles.progress.title"));
		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>()
		{
			boolean addingFiles = false;

			@Override
			protected Object doInBackground() throws Exception
			{

				// Waits for the dialog shown by startProgress at the end of this method, for the
				// same reason as in verifyFiles.
				while (!progress.isVisible())
				{
					Thread.yield();
				}

				for (File file : files)
				{
					if (isCancelRequested())
					{
						break;
					}

					// Obliczenie wielkości pliku w KB
					double sizeOfFile = file.length() / 1024L;
					try
					{
						addingFiles = true;
						// The message depends on the same kilobyte threshold as verification.
						// Files above about 1e6 KB get the "big file" text before they are
						// appended.
						if (sizeOfFile > bigSizeOfFile)
						{
							progress.startProgress(bundle.getString("VerifyPanel.addFiles.progress.messageBigFile"));
						}
						else
						{
							progress.startProgress(bundle.getString("VerifyPanel.addFiles.progress.message"));
						}
						progress.nextStep(file.getPath());

						List<File> fileList = Collections.checkedList(
							new ArrayList<File>(), File.class);
						fileList.add(file);
						tm.append(fileList);

					}
					catch (OutOfMemoryError e)
					{
						log.error(
							bundle.getString("VerifyPanel.addFiles.lowMemory"),
							e);
						dlgs.showErrorDialog(
							bundle.getString("VerifyPanel.addFiles.lowMemory"), e);
						break;
					}
					catch (Throwable e)
					{
						log.error("Błąd podczas dodawania pliku podpisu", e);
						dlgs.showErrorDialog(
							bundle.getString("VerifyPanel.addFiles.error"),
							e);
						return null;
					}
					finally
					{
						addingFiles = false;
					}
				}
				return null;
			}

			// Runs on the event thread. It stops the progress dialog and recounts all the lists.
			// If rows exist but none is selected, it selects the first one, which fires the
			// selection listener and fills the detail pane.
			protected void done()
			{
				progress.stopProgress();
				fillFilesStatusInfo();
				if (filesTable.getRowCount() > 0
					&& filesTable.getSelectedRowCount() == 0)
				{
					filesTable.setRowSelectionInterval(0, 0);
				}
			};
		};
		worker.execute();
		progress.setWorker(worker);
		progress.startProgress(bundle.getString("VerifyPanel.addFiles.progress.message"));
	}

	/**
	 * Public entry point that walks a directory, optionally recursing into subdirectories, and
	 * appends matching files one at a time on a worker. Cancellation and error handling follow
	 * addFiles.
	 */
	public void addDirectory(final File dir, final boolean searchSubdirectories,
		final FileFilter filter)
	{
		log.info("Dodawanie plików z katalogu: " + dir);
		final VerifyTableModel tm = (VerifyTableModel) filesTable.getModel();
		final MultiInfoProgressDialog progress = new MultiInfoProgressDialog(
			Dialogs.getInstance().getGlobalParent());
		progress.setTitle(bundle.getString("VerifyPanel.addDirectory.title"));

		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>()
		{
			boolean addingFiles = false;

			@Override
			protected Object doInBackground() throws Exception
			{
				while (!progress.isVisible())
				{
					Thread.yield();
				}

				Iterator<File> it = pl.pelritec.pcja.util.FileUtils.getFileIterator(
					dir, filter, searchSubdirectories);
				while (it.hasNext())
				{
					if (isCancelRequested())
					{
						break;
					}

					try
					{
						addingFiles = true;
						// next() is called inside the try block, so a failure while walking the
						// directory is reported by the same catches as a failure while appending.
						File file = it.next();
						// Obliczenie wielkości pliku w KB
						double sizeOfFile = file.length() / 1024L;
						// The filter is applied again to each file; a null filter accepts
						// everything. Only accepted files advance the progress dialog and are
						// appended.
						if (filter == null || filter.accept(file))
						{
							progress.nextStep(file.getPath());

							log.debug("Dodawanie pliku: " + file.getPath());
							if (sizeOfFile > bigSizeOfFile)
							{
								progress.startProgress(bundle.getString("VerifyPanel.addDirectory.progress.messageBigFile"));
							}
							else
							{
								progress.startProgress(bundle.getString("VerifyPanel.addDirectory.progress.message"));
							}
							List<File> fileList = Collections.checkedList(
								new ArrayList<File>(), File.class);
							fileList.add(file);
							tm.append(fileList);
						}
					}
					catch (OutOfMemoryError e)
					{
						log.error(
							bundle.getString("VerifyPanel.addFiles.lowMemory"),
							e);
						dlgs.showErrorDialog(
							bundle.getString("VerifyPanel.addFiles.lowMemory"),
							e);
						break;
					}
					catch (Throwable e)
					{
						log.error(bundle.getString("VerifyPanel.addFiles.error"), e);
						dlgs.showErrorDialog(
							bundle.getString("VerifyPanel.addFiles.error"), e);
						return null;
					}
					finally
					{
						addingFiles = false;
					}
				}
				return null;
			};

			protected void done()
			{
				progress.stopProgress();
				fillFilesStatusInfo();
				if (filesTable.getRowCount() > 0
					&& filesTable.getSelectedRowCount() == 0)
				{
					filesTable.setRowSelectionInterval(0, 0);
				}
			};
		};
		worker.execute();
		progress.setWorker(worker);
		progress.startProgress(bundle.getString("VerifyPanel.addDirectory.progress.message"));

	}

	/**
	 * Ustawia czas podpisania wybranego pliku w polu informacji o podpisie
	 */
	private void setSigningTime(SignatureInfo signatureInfo)
	{
		// When the signature has a timestamp token, its time is shown with a "from timestamp"
		// suffix. If that token cannot be parsed, the failure is logged, the time stays null, and
		// the declared signing time is not used instead. Without a token, the declared signing
		// time is shown with a "declared" suffix. The date is formatted as year-month-day, 24-hour
		// time, then the zone offset.
		if (signatureInfo != null)
		{
			String timeInfo = "";
			java.util.Date signingTime = null;
			byte[] timestampBytes = signatureInfo.getFirstTimeStamp();
			if (timestampBytes != null && timestampBytes.length > 0)
			{
				try
				{
					TSPTimeStampTokenImpl timestamp = new TSPTimeStampTokenImpl(
						timestampBytes);
					signingTime = timestamp.getTime();
					timeInfo = bundle.getString("VerifyPanel.signDateLabel.text.fromTimestamp");
				}
				catch (TimeStampTokenException ex)
				{
					log.error("Bład podczas pobierania czasu ze znacznika czasu",
						ex);
				}
			}
			else
			{
				signingTime = signatureInfo.getSigningTime();
				timeInfo = bundle.getString("VerifyPanel.signDateLabel.text.declared");
			}

			// Sets the algorithm field from the signature. A null algorithm clears it.
			if (signatureInfo.getSignatureAlgorithm() == null)
			{
				algorithmTypeLabel.setText(null);
			}
			else
			{
				algorithmTypeLabel.setText(signatureInfo.getSignatureAlgorithm());
			}

			if (signingTime == null)
			{
				signDateTextField.setText(null);
				signDateTextField.setToolTipText(null);
			}
			else
			{
				signDateTextField.setText(DateFormatUtils.format(
					signingTime, "yyyy-MM-dd HH:mm:ss Z")
					+ " " + timeInfo);
				signDateTextField.setCaretPosition(0);
			}
		}
		else
		{
			signDateTextField.setText(null);
			signDateTextField.setToolTipText(null);
		}
	}

	/*
	 * Wypełnia informacje o podpisie dla wybranego pliku.
	 */
	private void fillSignInfos()
	{
		// The panel is hidden and cleared before refilling, so values from the previously selected
		// file never mix with the new one. With no selection, the pane stays hidden and empty.
		panelSignatureInfo.setVisible(false);
		clearSignInfos();
		FileToVerify fileToVerify = getSelectedFileToVerify();
		if (fileToVerify != null)
		{
			String msg = fileToVerify.getErrorMessage();

			// getErrorMessage is expected to be non-null; an empty string means there is no
			// message to show.
			if (!msg.equals(""))
			{
				jScrollPane1.setVisible(true);
			}
			errorMessageTextArea.setText(msg);
			errorMessageTextArea.setCaretPosition(0);

			// The tooltip explains why the status is incomplete or negative, depending on the
			// file's verification status.
			if (fileToVerify.getVerificationStatus() != null)
			{
				SingleVerificationStatus status = fileToVerify.getVerificationStatus();
				if (status.isVerifiedIncomplete())
				{
					errorMessageTextArea.setToolTipText(bundle.getString("VerifyPanel.fillSignInfos.verifiedIncomplete.tootTip"));
				}
				else
					if (status.isVerifiedNegatively())
					{
						errorMessageTextArea.setToolTipText(bundle.getString("VerifyPanel.fillSignInfos.verifiedNegatively.tootTip"));
					}
			}

			// Showing the document is possible when a signed document file is attached, or when
			// the content is inside the signature or of MIXED type.
			if (fileToVerify.getSignedDocumentFile() != null)
			{
				showDocumentButton.setEnabled(true);
			}
			else
				if (fileToVerify.getSignatureContentType().isInternal()
					|| fileToVerify.getSignatureContentType().equals(
						SignatureUtils.SignType.MIXED))
				{
					showDocumentButton.setEnabled(true);
				}

			showDocumentButton.setToolTipText(null);

			// Only external signatures need a document chosen by the user, so only they enable the
			// select button.
			if (fileToVerify.getSignatureContentType().isExternal())
			{
				buttonSelectSignedDocument.setEnabled(true);
				buttonSelectSignedDocument.setToolTipText(null);
			}

			fileNameTextField.setText(fileToVerify.getName());
			fileNameTextField.setCaretPosition(0);

			boolean isXades = false;
			boolean isEtsi = false;
			boolean isPDF = false;

			// Without a recognized format, the signature preview button stays disabled and none of
			// the format-specific fillers runs.
			if (fileToVerify.getSignatureType() != null)
			{
				isXades = fileToVerify.getSignatureType().equals(
					SignatureUtils.SignFormat.XADES);
				isEtsi = fileToVerify.getSignatureType().equals(
					SignatureUtils.SignFormat.ETSI);
				isPDF = fileToVerify.getSignatureType().equals(
					SignatureUtils.SignFormat.PDF);
				showSignatureButton.setEnabled(true);
				showSignatureButton.setToolTipText(null);
			}

			if (isXades)
			{
				fillSignInfoXades(fileToVerify);
			}
			else
				if (isEtsi)
				{
					fillSignInfoEtsi(fileToVerify);
				}
				else
					if (isPDF)
					{
						fillSignInfoPDF(fileToVerify);
					}
					else
					{
						log.error("Nierozpoznany typ podpisu. Plik: "
							+ fileToVerify.getPath());
					}
			panelSignatureInfo.setVisible(true);

		}
	}

	/**
	 * Fills the PDF case like the ETSI one. The type text is fixed to "PAdES/PDF", and the
	 * signed-file field always says the content is inside the signature, reusing the ETSI bundle
	 * text for that.
	 */
	private void fillSignInfoPDF(FileToVerify fileToVerify)
	{
		FileInputStream is = null;
		try
		{
			UniPDF pdf = UniPDFFactory.getInstance();
			is = new FileInputStream(fileToVerify);
			List<SignatureInfo> sigatureList = pdf.getSignatures(is);
			signatureTree.setSignatures(sigatureList);
			signatureTree.selectFirstSignature();
			signTypeTextField.setText("PAdES/PDF");
			signedFileTextField.setForeground(UIManager.getDefaults().getColor(
				"Label.foreground"));
			signedFileTextField.setFont(signedFileTextField.getFont().deriveFont(
				Font.PLAIN));
			signedFileTextField.setText(bundle.getString("VerifyPanel.fillSignInfoEtsi.fileIsInSign"));
			signedFileTextField.setCaretPosition(0);
		}
		catch (Exception ex)
		{
			log.error("Błąd podczas wypełniania informacji o podpisie PDF", ex);
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}

	}

	/**
	 * Only logs; nothing from this tab is written to the configuration.
	 */
	public void saveSettings() throws ConfigurationException
	{
		log.debug("Zapisywanie ustawień weryfikacji");
	}

	/**
	 * Reflects the current configuration in the read-only settings area: yes or no for "qualified
	 * required", and the verification type. The type "XL" (any case) is shown as "XL/LTV"; any
	 * other type is shown as its toString.
	 */
	public void loadSettings()
	{
		log.debug("Ładowanie ustawień weryfikacji");
		// weryfikuj czy jako kwalifikowane
		if (conf.isVerifyQualifiedRequired())
		{
			RequiredQualifiedLabel.setText(bundle.getString("OptionPane.yesButtonText"));
		}
		else
		{
			RequiredQualifiedLabel.setText(bundle.getString("OptionPane.noButtonText"));
		}
		// Typ weryfikacji
		signVerifyType.setText(conf.getVerifySelectedVerifyType()
			.toString().equalsIgnoreCase("XL") ? "XL/LTV"
			: conf.getVerifySelectedVerifyType()
				.toString());
	}

	/*
	 * Metody interfejsu TimingTarget:
	 */

	public void timingEvent(float fraction)
	{
		// Used by the timing animation. JXPanel.setAlpha applies the fraction as the panel's
		// opacity, so the panel fades in or out as the animation runs.
		setAlpha(fraction);
	}

	public void begin()
	{
	}

	public void end()
	{
	}

	public void repeat()
	{
	}

	/**
	 * Settings are reloaded each time the tab becomes visible, so changes made in the options
	 * dialog appear without rebuilding the panel.
	 */
	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);
		if (b)
		{
			loadSettings();
		}
	}

	/*
	 * Wypełnia informacje o podpisie dla wybranego podpisu
	 */
	private void fillSelectedSignatureInfo(SignatureInfo signatureInfo)
	{
		// Called from the signature tree callback, with null when zero or several signatures are
		// selected.
		setSigningTime(signatureInfo);
	}

	/*
	 * Inicjuje kontekstowe menu obsługi tabeli.
	 */
	protected JPopupMenu initPopupMenu()
	{
		// The menu is filled only while it has no items. Later calls return the same menu without
		// adding duplicates.
		if (verifyTablePopupMenu.getComponentCount() <= 0)
		{
			//
			// Zawsze widoczne
			//
			JMenuItem item = new JMenuItem(bundle.getString("VerifyPanel.initPopupMenu.verifyAll"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					verifyActionPerformed(evt);
				}
			});
			verifyTablePopupMenu.add(item);

			item = new JMenuItem(bundle.getString("VerifyPanel.initPopupMenu.verifySelected"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					verifySelectedActionPerformed(evt);
				}
			});
			verifyTablePopupMenu.add(item);
			verifyTablePopupMenu.addSeparator();
			item = new JMenuItem(bundle.getString("VerifyPanel.initPopupMenu.addFile"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					addFileActionPerformed(evt);
				}
			});
			verifyTablePopupMenu.add(item);
			item = new JMenuItem(bundle.getString("VerifyPanel.initPopupMenu.addDirectory"));
			item.setActionCommand(bundle.getString("VerifyPanel.initPopupMenu.addDirectory"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					addFolderActionPerformed(evt);
				}
			});
			verifyTablePopupMenu.add(item);
			item = new JMenuItem(bundle.getString("VerifyPanel.initPopupMenu.deleteFile"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					removeFilesActionPerformed(evt);
				}
			});
			verifyTablePopupMenu.add(item);
			item = new JMenuItem(bundle.getString("VerifyPanel.initPopupMenu.clearList"));
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					removeAllButtonActionPerformed(evt);
				}
			});
			verifyTablePopupMenu.add(item);

			// The "open file location" item starts explorer.exe, so it is added only on Windows.
			if (SystemUtils.IS_OS_WINDOWS)
			{
				item = new JMenuItem(bundle.getString("SignPanel.initPopupMenu.openFileLocalization"));
				item.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						openFileLocalizationActionPerformed(evt);
					}
				});
				verifyTablePopupMenu.add(item);
			}

		}
		return verifyTablePopupMenu;
	}

	protected void requestFocusOnFilesTable()
	{
		// Returns focus to the table after list actions so keyboard handling (Delete, Home, End)
		// keeps working without a click.
		filesTable.requestFocusInWindow();
	}

	/**
	 * Turns a XAdES reference into a URL, or throws SecurityException. References starting with
	 * two backslashes or two slashes are refused at once. An absolute URI is converted directly. A
	 * relative one is built with CodecUtils.decodeFileName against the signature's directory, and
	 * refused if the resulting path starts with two backslashes. The method returns only file URLs
	 * with a blank host. For example, "umowa.pdf" next to the signature resolves to a file URL in
	 * that directory, while an absolute http reference fails the final check.
	 */
	private URL resolveSafeReferenceURL(File baseDir, String referenceURI)
		throws Exception
	{
		if (referenceURI.startsWith("\\\\")
			|| referenceURI.startsWith("//"))
		{
			throw new SecurityException(
				"Zablokowano zdalną referencję URI: " + referenceURI);
		}

		URI uri = new URI(referenceURI);
		URL url;

		if (uri.isAbsolute())
		{
			url = uri.toURL();
		}
		else
		{
			File file = CodecUtils.decodeFileName(baseDir, referenceURI);

			if (file.getPath().startsWith("\\\\"))
			{
				throw new SecurityException(
					"Zablokowano zdalną referencję URI: "
						+ referenceURI);
			}
			url = file.toURI().toURL();
		}

		// The double negation is equivalent to StringUtils.isBlank on the host. So only file URLs
		// with no host pass, and every other scheme or hosted URL falls through to the exception
		// below.
		if ("file".equalsIgnoreCase(url.getProtocol())
			&& !StringUtils.isNotBlank(url.getHost()))
		{
			return url;
		}

		throw new SecurityException("Zablokowano zdalną referencję URI: "
			+ referenceURI);
	}
}
