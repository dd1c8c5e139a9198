/*
 * Serves as the shared helper for a signing and encryption desktop application's Swing dialogs:
 * file and folder choosers, previews of signatures, timestamps, certificates and envelopes,
 * override prompts, and error or information messages. One instance, reached through getInstance
 * or initialize, holds the owner frame, the frame icon, the last used folder and the PAdES flag,
 * and every method reads that state. Each chooser opens in lastUsedDir and passes its result
 * through isUnsafeNetworkPath, and a UNC-style or URI-authority path produces an error message and
 * a null result. JFileChooser-based choosers first run the font walk, which swaps in the logical
 * Dialog font wherever a component's font cannot render its text. Override prompts run in two
 * steps: a choice dialog, then an optional confirmation that turns a declined override into
 * CANCEL.
 */
package pl.pelritec.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.commons.lang.exception.gui.GuiFaultUtils;
import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.procertum.dialogs.CertificateFrame;
import pl.pelritec.procertum.dialogs.EnvelopedDataDialog;
import pl.pelritec.procertum.dialogs.EnvelopedDataFrame;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.SignatureDialog;
import pl.pelritec.procertum.dialogs.SignatureFrame;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.swing.Overridable.Action;
import pl.pelritec.swing.filefilters.AcceptAllExceptCipherFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptSignaturesFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptTimestampFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllFileFilter;
import pl.pelritec.swing.filefilters.CryptogramFileFilter;
import pl.pelritec.swing.filefilters.EnvelopeFileFilter;
import pl.pelritec.swing.filefilters.EtsiSignFileFilter;
import pl.pelritec.swing.filefilters.GraphicsFileFilter;
import pl.pelritec.swing.filefilters.PdfFileFilter;
import pl.pelritec.swing.filefilters.PresentationFileFilter;
import pl.pelritec.swing.filefilters.RtfFileFilter;
import pl.pelritec.swing.filefilters.SignsFileFilter;
import pl.pelritec.swing.filefilters.SpreadSheetFileFilter;
import pl.pelritec.swing.filefilters.TextDocFileFilter;
import pl.pelritec.swing.filefilters.TxtFileFilter;
import pl.pelritec.swing.filefilters.X509CertificateFileFilter;
import pl.pelritec.swing.filefilters.XadesSignFileFilter;
import pl.pelritec.swing.filefilters.XmlFileFilter;
import pl.pelritec.swing.system.dialogs.SelectableFileChooser;

public class Dialogs 
{	
	/**
	 * Loaded once at class load. Every title, label and message below is read from it by key, so a
	 * key missing from the bundle surfaces as a MissingResourceException only when that dialog is
	 * built.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Shared instance handed out by getInstance. initialize replaces it outright, so references
	 * obtained earlier keep pointing at the previous object and its state.
	 */
	private static Dialogs dlg = null;
	private static final Logger log = LogManager.getLogger(Dialogs.class);
	/**
	 * Filter order matters because the directory choosers preselect the last entry of whatever
	 * array they get. For these 11 filters that is index 10, the accept-all-except-signatures
	 * filter.
	 */
	private static final FileFilter[] SIGN_FILE_FILTERS = {new AcceptAllFileFilter(), new TextDocFileFilter(), new RtfFileFilter(),
		new SpreadSheetFileFilter(), new PresentationFileFilter(), new GraphicsFileFilter(), new TxtFileFilter(), new PdfFileFilter(), new XmlFileFilter(), new SignsFileFilter(),
		new AcceptAllExceptSignaturesFileFilter() }; 
	/**
	 * For verification the last of six entries, SignsFileFilter at index 5, is preselected in the
	 * directory chooser.
	 */
	private static final FileFilter[] VERIFY_FILE_FILTERS = {new AcceptAllFileFilter(), new XmlFileFilter(), new PdfFileFilter(), 
		new EtsiSignFileFilter(), new XadesSignFileFilter(), new SignsFileFilter()};
	/**
	 * Here accept-all sits near the end instead of the front. The preselected entry in the
	 * directory chooser is index 10, the accept-all-except-cipher filter.
	 */
	private static final FileFilter[] ENCRYPT_FILE_FILTERS = { new TextDocFileFilter(), new RtfFileFilter(),
		new SpreadSheetFileFilter(), new PresentationFileFilter(), new GraphicsFileFilter(), new TxtFileFilter(), new PdfFileFilter(),
		new XmlFileFilter(), new SignsFileFilter(), new AcceptAllFileFilter(),  new AcceptAllExceptCipherFileFilter() };
	/**
	 * Two entries, so the directory chooser preselects index 1, the envelope filter. The same
	 * array also drives multi-file selection for decryption.
	 */
	private static final FileFilter[] DECRYPT_FILE_FILTERS = { new AcceptAllFileFilter(), new EnvelopeFileFilter() };
	/**
	 * Used only by showSelectCryptogramFileDialog, which offers no extra accept-all entry beyond
	 * the one in this array.
	 */
	private static final FileFilter[] CRYPTOGRAM_FILE_FILTERS = { new AcceptAllFileFilter(), new CryptogramFileFilter() };
	/**
	 * Ten entries: index 9, the accept-all-except-timestamp filter, is preselected in the
	 * timestamp directory chooser.
	 */
	private static final FileFilter[] EXCEPT_TIMESTAMP_FILE_FILTERS = { new TextDocFileFilter(), new RtfFileFilter(),
		new SpreadSheetFileFilter(), new PresentationFileFilter(), new GraphicsFileFilter(), new TxtFileFilter(), new PdfFileFilter(),
		new XmlFileFilter(), new AcceptAllFileFilter(), new AcceptAllExceptTimestampFileFilter() };
	
	/**
	 * Starting folder for the choosers. File dialogs store the parent folder of the chosen file,
	 * while the directory dialog stores the chosen folder itself.
	 */
	private String lastUsedDir = "";
	/**
	 * Applied only to the standalone frame previews. Modal dialogs are attached to globalParent
	 * instead.
	 */
	private Image iconImage = null;
	/**
	 * Set through changeSigTypePades and read only by the stream-based showPreviewSignatureDialog.
	 */
	private boolean signatureTypePades;


	/**
	 * Volatile so that the unsynchronized first check in ensureGlobalFontFallbackConfigured sees a
	 * write made by another thread.
	 */
	private static volatile boolean globalFontFallbackConfigured = false;

	/**
	 * Owner window for every dialog, option pane and chooser shown here. When it is null,
	 * JOptionPane falls back to its shared default frame.
	 */
	private JFrame globalParent;

	/**
	 * Public constructor gives an instance with no owner frame. The shared instance is reached
	 * through getInstance or initialize.
	 */
	public Dialogs()
	{
		// Marks the process-wide font setting as done; later constructions skip the work.
		ensureGlobalFontFallbackConfigured();
	}
	/**
	 * Metoda pozwala na uzyskanie referencji do instancji singletona klasy Dialogs.
	 * Jesli nie byl wczesniej utworzony, zostaje utworzony.
	 */
	public static synchronized Dialogs getInstance() 
	{
		// Synchronized on the class so two threads calling at the same moment cannot create two
		// instances. Once initialize has run, this returns that parent-bound instance instead.
		if (dlg == null)
			dlg = new Dialogs();
		

		return dlg;
	}
	
	public static synchronized void initialize(JFrame parent) 
	{
		// Replaces any existing instance, which drops its lastUsedDir, icon and PAdES flag.
		// setGlobalParent repeats the assignment already made by the private constructor, but also
		// logs it.
		dlg = new Dialogs(parent);
		dlg.setGlobalParent(parent);
	}
	

	/**
	 * Reached only through initialize, which binds the new instance to the given frame.
	 */
	private Dialogs(JFrame parent) 
	{
		globalParent = parent;
		ensureGlobalFontFallbackConfigured();
	}
	
	public void setIconImage(Image iconImage) {
		this.iconImage = iconImage;
	}
	
	public Image getIconImage() {
		return this.iconImage;
	}
	
	public JFrame getGlobalParent() 
	{
		return globalParent;
	}
	
	public String getLastUsedDir() 
	{
		return lastUsedDir;
	}
	
	/**
	 * Lets callers swap the owner frame without losing the other state kept on this instance.
	 */
	public void setGlobalParent(JFrame parent) 
	{
		log.debug("Ustawiam globalParent na: " + parent);
		this.globalParent = parent;
	}
	
	public void setLastUsedDir(String lastUsedDir) 
	{
		this.lastUsedDir = lastUsedDir;
	}
    
    /**
     * Plain-text error with the bundled title. The Throwable overloads delegate to GuiFaultUtils,
     * which receives the same owner frame.
     */
    public void showErrorDialog(String msg) {
        JErrorDialog.show(globalParent, bundle.getString("Dialogs.errorDialog.title"), msg);
    }
    
    public void showErrorDialog(Throwable thr) {
        GuiFaultUtils.processFault(globalParent, thr);
    }
    
    public void showErrorDialog(String msg, Throwable thr) {
        GuiFaultUtils.processFault(globalParent, msg, thr);
    }
    
    public void showInformationDialog(String msg) {
        JOptionPane.showMessageDialog(globalParent, msg, bundle.getString("Dialogs.informationDialog.title"), JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Warning-type message box; its title and text both come from the bundle, so it takes no
     * arguments.
     */
    public void showOperationCanceledDialog() {
        JOptionPane.showMessageDialog(globalParent, bundle.getString("Dialogs.operationCanceledDialog.messageLabel"), bundle.getString("Dialogs.operationCanceledDialog.title"), JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Modal preview of an encrypted envelope. Any exception raised while building or showing it,
     * including from setEncryptedData, is reported through showErrorDialog with no extra message
     * instead of propagating.
     */
    public void showPreviewEnvelopeDialog(File encryptedFile) {
		try {
			EnvelopedDataDialog envelopedDataDialog = new EnvelopedDataDialog(getGlobalParent(), true);
			envelopedDataDialog.setEncryptedData(encryptedFile);
			envelopedDataDialog.setLocationRelativeTo(getGlobalParent());
			// Pins the minimum size to the preferred size so the user cannot shrink the window
			// below its laid-out content. The second setLocationRelativeTo recenters on the
			// dialog's owner after the size change.
			envelopedDataDialog.setMinimumSize(envelopedDataDialog.getPreferredSize());
			envelopedDataDialog.setLocationRelativeTo(envelopedDataDialog.getParent());
			envelopedDataDialog.setVisible(true);
		} catch (Exception ex) {
			showErrorDialog(null, ex);
		}
    }
    
    /**
     * Non-modal counterpart: a standalone frame carrying the application icon. It is positioned
     * relative to globalParent but is not owned by it.
     */
    public void showPreviewEnvelopeFrame(File encryptedFile) {
		try {
			EnvelopedDataFrame envelopedDataFrame = new EnvelopedDataFrame();
			envelopedDataFrame.setIconImage(this.iconImage);
			envelopedDataFrame.setEncryptedData(encryptedFile);
			envelopedDataFrame.setLocationRelativeTo(getGlobalParent());
			envelopedDataFrame.setMinimumSize(envelopedDataFrame.getPreferredSize());
			envelopedDataFrame.setVisible(true);
		} catch (Exception ex) {
			showErrorDialog(null, ex);
		}
    }
	
	/**
	 * A CertificateException from building the dialog is left to the caller, unlike the envelope
	 * preview, which catches everything.
	 */
	public void showPreviewCertificateDialog(X509Certificate cert) throws CertificateException 
	{		
		CertificateDialog certificateDialog = new CertificateDialog(getGlobalParent(), cert);
		certificateDialog.setModal(true);
		certificateDialog.setLocationRelativeTo(getGlobalParent());
		certificateDialog.setMinimumSize(certificateDialog.getPreferredSize());
		certificateDialog.setVisible(true);
	}
    
    /**
     * Frame variant of the certificate preview; it uses the same iconImage as the other frame
     * previews.
     */
    public void showPreviewCertificateFrame(X509Certificate cert) throws CertificateException {
		CertificateFrame certificateFrame = new CertificateFrame(cert);
		certificateFrame.setIconImage(this.iconImage);
        certificateFrame.setLocationRelativeTo(getGlobalParent());
		certificateFrame.setMinimumSize(certificateFrame.getPreferredSize());
		certificateFrame.setVisible(true);
    }
    
    /**
     * SignatureDialog reads the stream, but this method does not close it, so the caller keeps
     * ownership. PAdES mode is switched on before display whenever signatureTypePades is true.
     */
    public void showPreviewSignatureDialog(InputStream is) 
	{
		SignatureDialog signatureDialog = new SignatureDialog(getGlobalParent(), is);
		if(getSigTypePades() == true) {
			signatureDialog.setSignatureTypePades();
		}
		signatureDialog.setModal(true);
		// Integrity verification is hidden in the modal previews and shown in the frame previews.
		signatureDialog.setVerifyIntegrityButtonVisible(false);
		signatureDialog.setLocationRelativeTo(getGlobalParent());
		signatureDialog.setMinimumSize(signatureDialog.getPreferredSize());
		signatureDialog.setVisible(true);
    }
	
	/**
	 * Stores the flag for later stream-based signature previews; it stays set until changed again.
	 */
	public void changeSigTypePades(boolean sigTypeInfo) {
		this.signatureTypePades = sigTypeInfo;
	}
	
	public boolean getSigTypePades() {
		return this.signatureTypePades;
	}
    
    /**
     * Opens the file itself, so it owns the stream and closes it. A missing file produces an error
     * message that appends the path after a blank line.
     */
    public void showPreviewSignatureDialog(String sigPath) 
	{
		File sig = new File(sigPath);
		if (sig.exists())
		{
			FileInputStream is = null;
			try 
			{
				is = new FileInputStream(sig);
				SignatureDialog signatureDialog = new SignatureDialog(getGlobalParent(), is);
				signatureDialog.setModal(true);
				signatureDialog.setVerifyIntegrityButtonVisible(false);
				// The signed document name is the signature path minus its final extension; for
				// example, /data/umowa.pdf.xades becomes /data/umowa.pdf.
				signatureDialog.setSignedDocumentFileName(FilenameUtils.removeExtension(sigPath));
				signatureDialog.setLocationRelativeTo(getGlobalParent());
				signatureDialog.setMinimumSize(signatureDialog.getPreferredSize());
				// setModal(true) makes this call block until the dialog closes, so the finally
				// block closes the stream only after the user is done with the preview.
				signatureDialog.setVisible(true);
			} 
			catch (FileNotFoundException ex) 
			{
				showErrorDialog(null, ex);
			} 
			finally
			{	
				// closeQuietly skips a null stream, which is the case when FileInputStream threw,
				// and it swallows errors raised while closing.
				IOUtils.closeQuietly(is);
			}
		}
		else
		{
			showErrorDialog(bundle.getString("Dialogs.previewSignDialog.errorMessage") + "\n\n" + sigPath);
		}
    }

    /**
     * Frame variant of the path-based preview. It also passes the signature's folder so the frame
     * can find the signed document next to it, and it shows the integrity button.
     */
    public void showPreviewSignatureFrame(String sigPath) 
    {
		File sig = new File(sigPath);
		if (sig.exists())
		{
			FileInputStream is = null;
			try 
			{
				is = new FileInputStream(sig);
				SignatureFrame signatureFrame = new SignatureFrame(is);
				signatureFrame.setIconImage(this.iconImage);
				signatureFrame.setVerifyIntegrityButtonVisible(true);
				signatureFrame.setSignedDocumentFileName(FilenameUtils.removeExtension(sigPath));
				signatureFrame.setSignedDocumentsDir(sig.getParentFile());
				signatureFrame.setLocationRelativeTo(getGlobalParent());
				signatureFrame.setMinimumSize(signatureFrame.getPreferredSize());
				// A frame does not block in setVisible, so the finally block closes the stream as
				// soon as the window appears.
				signatureFrame.setVisible(true);
			} 
			catch (FileNotFoundException ex) 
			{
				showErrorDialog(null, ex);
			} 
			finally
			{	
				IOUtils.closeQuietly(is);
			}
		}
		else
		{
			showErrorDialog(bundle.getString("Dialogs.previewSignDialog.errorMessage") + "\n\n" + sigPath);
		}
    }

    /**
     * Timestamp tokens are shown in the same SignatureDialog used for signatures, but no signed
     * document name is derived from the path.
     */
    public void showPreviewTimestampDialog(File timestampFile) 
	{
		if (timestampFile.exists())
		{
			FileInputStream is = null;
			try 
			{
				is = new FileInputStream(timestampFile);
				SignatureDialog signatureDialog = new SignatureDialog(getGlobalParent(), is);
				signatureDialog.setModal(true);
				signatureDialog.setVerifyIntegrityButtonVisible(false);
				signatureDialog.setSignedDocumentFileName("");
				signatureDialog.setLocationRelativeTo(getGlobalParent());
				signatureDialog.setMinimumSize(signatureDialog.getPreferredSize());
				signatureDialog.setVisible(true);
			} 
			catch (FileNotFoundException ex) 
			{
				showErrorDialog(null, ex);
			} 
			finally
			{	
				IOUtils.closeQuietly(is);
			}
		}
		else
		{
			// Concatenating the File uses its toString, which is its path.
			showErrorDialog(bundle.getString("Dialogs.previewSignDialog.errorMessage") + "\n\n" + timestampFile);
		}
    }

    /**
     * Frame form of the timestamp preview. Unlike the signature frame, it sets no signed-documents
     * folder.
     */
    public void showPreviewTimestampFrame(File timestampFile) 
	{
		if (timestampFile.exists())
		{
			FileInputStream is = null;
			try 
			{
				is = new FileInputStream(timestampFile);
				SignatureFrame signatureFrame = new SignatureFrame(is);
				signatureFrame.setIconImage(this.iconImage);
				signatureFrame.setVerifyIntegrityButtonVisible(true);
				signatureFrame.setSignedDocumentFileName("");
				signatureFrame.setLocationRelativeTo(getGlobalParent());
				signatureFrame.setMinimumSize(signatureFrame.getPreferredSize());
				signatureFrame.setVisible(true);
			} 
			catch (FileNotFoundException ex) 
			{
				showErrorDialog(null, ex);
			} 
			finally
			{	
				IOUtils.closeQuietly(is);
			}
		}
		else
		{
			showErrorDialog(bundle.getString("Dialogs.previewSignDialog.errorMessage") + "\n\n" + timestampFile);
		}
    }
	
	/**
	 * The single-filter forms wrap the filter in a one-element list and pass showAll false, so no
	 * accept-all entry appears.
	 */
	public File showSaveAsDialog(FileFilter fileFilter) 
	{
		List<FileFilter> filterList = new ArrayList<FileFilter>(1);
		filterList.add(fileFilter);
		
		return showSaveAsDialog(null, null, filterList, false);
	}

	public File showSaveAsDialog(String title, FileFilter fileFilter) 
	{
		List<FileFilter> filterList = new ArrayList<FileFilter>(1);
		filterList.add(fileFilter);
		
		return showSaveAsDialog(title, null, filterList, false);
	}

	public File showSaveAsDialog(String title, String fileName, FileFilter fileFilter) 
	{
		List<FileFilter> filterList = new ArrayList<FileFilter>(1);
		filterList.add(fileFilter);
		
		return showSaveAsDialog(title, fileName, filterList, false);
	}

	/**
	 * Builds a save chooser rooted at lastUsedDir and applies the optional title, filters and
	 * suggested name. It returns the chosen file, or null on cancel or a blocked network path.
	 */
	public File showSaveAsDialog(String title, String fileName, List<FileFilter> fileFilter, boolean showAll) 
	{
		int action = JFileChooser.CANCEL_OPTION;
		File signFile = null;
		JFileChooser fc = null;
		
		fc = new SelectableFileChooser().getChooser(new File(this.getLastUsedDir()));
		// A null title falls back to the bundled default save title.
		if (title == null) 
			fc.setDialogTitle(bundle.getString("Dialogs.saveDialog.title"));
		else
			fc.setDialogTitle(title);
		if (fileFilter != null) {
			for (FileFilter ff : fileFilter)
				fc.addChoosableFileFilter(ff);
		}
		// Prefills the chooser's name field with the suggested file.
		if (fileName != null) 
			fc.setSelectedFile(new File(fileName));

		JFCUtils.centerOnParent(this.globalParent, fc);
		// Called after the filters are added, so showAll alone decides whether an accept-all entry
		// is offered next to them.
		fc.setAcceptAllFileFilterUsed(showAll);
		fc.setMinimumSize(fc.getSize());
		// Must run before showSaveDialog so the chooser's labels and buttons already carry a font
		// able to show their text when it appears.
		applyFontFallbackToFileChooser(fc);
		
		action = fc.showSaveDialog(this.globalParent);
		// Only APPROVE_OPTION yields a file; cancel and error both fall through to null.
		if (action == JFileChooser.APPROVE_OPTION) 
		{
			signFile = fc.getSelectedFile();
			log.debug("Plik zostanie zapisany w: " + signFile);
			// The network check runs before lastUsedDir is updated, so a rejected path never
			// becomes the next starting folder.
			if (isUnsafeNetworkPath(signFile)) {
				showErrorDialog(formatUnsafeNetworkPathMessage(signFile));
				return null;
			}	
			if(signFile != null)
				this.setLastUsedDir(signFile.getParent()); // zapamiêtanie katalogu
			return signFile;
		} 

		return null;
	}

	/**
	 * Defaults: no create-folder button, no subfolder or filter controls, single selection, and
	 * the signing filters.
	 */
	public SelectDirectoryResult showSelectDirectoryDialog() 
	{
		return showSelectDirectoryDialog(false, false, false, false);
	}
	
	public SelectDirectoryResult showSelectDirectoryDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, boolean fileFilterVisible, boolean multiSelectionEnabled) 
	{
		return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, 
				SIGN_FILE_FILTERS, SIGN_FILE_FILTERS.length - 1, multiSelectionEnabled);
	}

	/**
	 * filterToSelect is an index into fileFilters. Every caller in this class passes length - 1,
	 * which preselects the last filter.
	 */
	public SelectDirectoryResult showSelectDirectoryDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, boolean fileFilterVisible, 
			FileFilter[] fileFilters, int filterToSelect, boolean multiSelectionEnabled) 
	{
		JDirectoryChooser jDirectoryChooser = new JDirectoryChooser(this.getGlobalParent(), true, new File(this.getLastUsedDir()));
		jDirectoryChooser.setMultiSelectionEnabled(multiSelectionEnabled);
		jDirectoryChooser.setShowingCreateDirectory(allowCreateDir);
		jDirectoryChooser.setFileFilterVisible(fileFilterVisible);
		jDirectoryChooser.setSearchSubdirectoriesVisible(searchSubdirectoriesVisible);
		// Clears the filters the chooser started with, so only the passed array is offered.
		jDirectoryChooser.resetChoosableFileFilters();
		for (FileFilter f : fileFilters) 
			jDirectoryChooser.addChoosableFileFilter(f);
		jDirectoryChooser.setSelectedIndex(filterToSelect);
		// pack computes the natural size, which then becomes both the minimum and the preferred
		// size, so the dialog opens at least that large and cannot shrink below it.
		jDirectoryChooser.pack();
		jDirectoryChooser.setMinimumSize(jDirectoryChooser.getSize());
		jDirectoryChooser.setPreferredSize(jDirectoryChooser.getSize());

		int result = jDirectoryChooser.showDialog();
		if (result == JFileChooser.APPROVE_OPTION) 
		{
			File[] sfs = jDirectoryChooser.getSelectedFiles();
			FileFilter fileFilter = jDirectoryChooser.getSelectedFileFilter();
			// If any one of several selected folders is a network path, the whole selection is
			// rejected, and the message names the first such folder.
			if (containsUnsafeNetworkPath(sfs)) {
				showErrorDialog(formatUnsafeNetworkPathMessage(firstUnsafeNetworkPath(sfs)));
				return null;
			}
			// Unlike the file dialogs, the stored value is the selected folder's own path, not its
			// parent.
			setLastUsedDir(sfs[sfs.length - 1].getPath()); // zapamiêtanie ostatniego katalogu z listy
			// The result also carries the search-subfolders choice and the active filter, so the
			// caller can list matching files the same way.
			return new SelectDirectoryResult(sfs, jDirectoryChooser.getSearchSubdirectories(), fileFilter);
		}

		return null;
	}
	
	public SelectDirectoryResult showSelectDirectoryToVerifyDialog() 
	{
		return showSelectDirectoryToVerifyDialog(false, false, false, false);
	}
	
	public SelectDirectoryResult showSelectDirectoryToVerifyDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, 
			boolean fileFilterVisible, boolean multiSelectionEnabled) 
	{
		return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, 
				VERIFY_FILE_FILTERS, VERIFY_FILE_FILTERS.length - 1, multiSelectionEnabled);		
	}
	
	public SelectDirectoryResult showSelectDirectoryToEncryptDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, 
			boolean fileFilterVisible, boolean multiSelectionEnabled) 
	{
		return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, 
				ENCRYPT_FILE_FILTERS, ENCRYPT_FILE_FILTERS.length - 1, multiSelectionEnabled);		
	}
	
	public SelectDirectoryResult showSelectDirectoryToDecryptDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, 
			boolean fileFilterVisible, boolean multiSelectionEnabled) 
	{
		return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, 
				DECRYPT_FILE_FILTERS, DECRYPT_FILE_FILTERS.length - 1, multiSelectionEnabled);		
	}
	
	public SelectDirectoryResult showSelectDirectoryToTimestampDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, 
			boolean fileFilterVisible, boolean multiSelectionEnabled) 
	{
		return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, 
				EXCEPT_TIMESTAMP_FILE_FILTERS, EXCEPT_TIMESTAMP_FILE_FILTERS.length - 1, multiSelectionEnabled);		
	}
	
	/**
	 * Signing filters, with no extra accept-all entry.
	 */
	public File showSelectFileDialog() 
	{
		return showSelectFileDialog(false, SIGN_FILE_FILTERS);
	}
	
	/**
	 * Accepts only entries whose name equals the given one, ignoring case; for example, REPORT.PDF
	 * matches report.pdf. The name itself is shown as the filter description.
	 */
	public File showSelectFileDialog(final String filename) 
	{
		return showSelectFileDialog(false, new FileFilter[] {
				new FileFilter() {
					public boolean accept(File f) {
						return f.getName().equalsIgnoreCase(filename);
					}
					public String getDescription() {
						return filename;
					}
				}
		});
	}

    /**
     * Treats a path as network when it starts with two backslashes or two slashes (for example
     * \\server\share\a.pdf), or when its file URI has a non-blank authority. A null file, or any
     * exception while building the URI, gives false.
     */
    private boolean isUnsafeNetworkPath(File file) {
        if (file == null) {
            return false;
        }
        String path = file.getPath();
        if (path.startsWith("\\\\") || path.startsWith("//")) {
            return true;
        }
        try {
            return file.toURI().getAuthority() != null
                    && false == file.toURI().getAuthority().trim().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true at the first network path found; a null array gives false.
     */
    private boolean containsUnsafeNetworkPath(File[] files) {
        if (files == null) {
            return false;
        }
        for (File file : files) {
            if (isUnsafeNetworkPath(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as containsUnsafeNetworkPath, but returns the matching file so the message can
     * name it. Callers invoke it only after that check has returned true.
     */
    private File firstUnsafeNetworkPath(File[] files) {
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (isUnsafeNetworkPath(file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Substitutes the path for the %0 placeholder in the bundled text. A null file yields the text
     * with an empty path.
     */
    private String formatUnsafeNetworkPathMessage(File file) {
        String path = file != null ? file.getPath() : "";
        return bundle.getString("Dialogs.networkPathBlocked").replace("%0", path);
    }
	
	/**
	 * Offers only certificate files, with no accept-all entry.
	 */
	public File showSelectX509CertificateFileDialog() 
	{
		return showSelectFileDialog(new FileFilter[] { new X509CertificateFileFilter() });
	}
	
	public File showSelectFileDialog(FileFilter... filters) 
	{
		return showSelectFileDialog(false, filters);
	}
	
	/**
	 * Single-file open chooser. It returns null on cancel or a rejected network path; otherwise it
	 * returns the selected file, whose parent becomes lastUsedDir.
	 */
	public File showSelectFileDialog(boolean useAcceptAllFileFilter, FileFilter... filters) 
	{
		int action = JFileChooser.CANCEL_OPTION;
		JFileChooser jFileChooser = new SelectableFileChooser().getChooser(new File(this.getLastUsedDir()));
		jFileChooser.setMinimumSize(new Dimension(500, 400));
		jFileChooser.setFileView(new SystemFileView(jFileChooser));
		jFileChooser.setMultiSelectionEnabled(false);
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		for (FileFilter f : filters) {
			jFileChooser.addChoosableFileFilter(f);
		}
		// With useAcceptAllFileFilter false, only the passed filters are offered.
		jFileChooser.setAcceptAllFileFilterUsed(useAcceptAllFileFilter);
		applyFontFallbackToFileChooser(jFileChooser);
		
		JFCUtils.centerOnScreen(jFileChooser);
		
		action = jFileChooser.showOpenDialog(this.globalParent);
		// Only CANCEL_OPTION is tested, so an ERROR_OPTION result also reaches the else branch,
		// where getSelectedFile may be null. Both the network check and the null test below handle
		// that case.
		if (action == JFileChooser.CANCEL_OPTION) 
		{
			return null;
		} 
		else 
		{
			File file = jFileChooser.getSelectedFile();
			if (isUnsafeNetworkPath(file)) {
				showErrorDialog(formatUnsafeNetworkPathMessage(file));
				return null;
			}
			if (file != null) 
				this.setLastUsedDir(file.getParent()); // zapamiêtanie katalogu
			return file;
		}
	}
	
	/**
	 * Chooser for the document that a signature belongs to, using the signing filters.
	 */
	public File showSelectSignedFileDialog(File signatureFile) 
	{
		return showSelectSignedFileDialog(signatureFile, false, SIGN_FILE_FILTERS);
	}
	
	public File showSelectSignedFileDialog(File signatureFile, FileFilter... filters) 
	{
		return showSelectSignedFileDialog(signatureFile, false, filters);
	}
	
	public File showSelectSignedFileDialog(File signatureFile, boolean useAcceptAllFileFilter, FileFilter... filters) 
	{
		int action = JFileChooser.CANCEL_OPTION;
		// With a signature file, the chooser starts in that file's parent folder; otherwise it
		// starts in lastUsedDir.
		JFileChooser jFileChooser = new SelectableFileChooser().getChooser(signatureFile != null ? 
			new File(signatureFile.getParent()) : new File(this.getLastUsedDir()));
		jFileChooser.setMinimumSize(new Dimension(600, 400));
		jFileChooser.setFileView(new SystemFileView(jFileChooser));
		jFileChooser.setMultiSelectionEnabled(false);
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		for (FileFilter f : filters) 
			jFileChooser.addChoosableFileFilter(f);
			
		jFileChooser.setAcceptAllFileFilterUsed(useAcceptAllFileFilter);
		applyFontFallbackToFileChooser(jFileChooser);
		
		JFCUtils.centerOnScreen(jFileChooser);
		
		action = jFileChooser.showOpenDialog(this.globalParent);
		if (action == JFileChooser.CANCEL_OPTION) 
		{
			return null;
		} 
		else 
		{
			File selectedFile = jFileChooser.getSelectedFile();
			if (isUnsafeNetworkPath(selectedFile)) {
				showErrorDialog(formatUnsafeNetworkPathMessage(selectedFile));
				return null;
			}
			// This chooser never updates lastUsedDir, so browsing for a signed document leaves the
			// stored folder unchanged.
			return selectedFile;
		}
	}
	
	/**
	 * Cryptogram chooser with a fixed two-filter list and no SystemFileView. It otherwise follows
	 * the same cancel, network-check and lastUsedDir steps as showSelectFileDialog.
	 */
	public File showSelectCryptogramFileDialog() 
	{
		JFileChooser jFileChooser = new SelectableFileChooser().getChooser(new File(this.getLastUsedDir()));
		jFileChooser.setMinimumSize(new Dimension(600, 400));
		jFileChooser.setMultiSelectionEnabled(false);
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		for (FileFilter f : CRYPTOGRAM_FILE_FILTERS) 
		{
			jFileChooser.addChoosableFileFilter(f);
		}
		jFileChooser.setAcceptAllFileFilterUsed(false);
		applyFontFallbackToFileChooser(jFileChooser);
		
		JFCUtils.centerOnScreen(jFileChooser);
		
		int action = jFileChooser.showOpenDialog(this.globalParent);
		if (action == JFileChooser.CANCEL_OPTION) 
		{
			return null;
		} 
		else 
		{
			File file = jFileChooser.getSelectedFile();
			if (isUnsafeNetworkPath(file)) {
				showErrorDialog(formatUnsafeNetworkPathMessage(file));
				return null;
			}
			if (file != null) 
				this.setLastUsedDir(file.getParent()); // zapamiêtanie katalogu
			return file;
		}
	}

	/**
	 * Multi-file chooser with the signing filters.
	 */
	public File[] showSelectFilesDialog() 
	{
		return showSelectFilesDialog(SIGN_FILE_FILTERS);
	}
	
	public File[] showSelectFilesDialog(FileFilter[] fileFilters) 
	{
		int action = JFileChooser.CANCEL_OPTION;
		JFileChooser jFileChooser = new SelectableFileChooser().getChooser(new File(this.getLastUsedDir()));
		// Gives the chooser a component name so it can be found by name in the component tree.
		jFileChooser.setName("fileChooser");
		jFileChooser.setMinimumSize(new Dimension(600, 400));
		jFileChooser.setFileView(new SystemFileView(jFileChooser));
		jFileChooser.setMultiSelectionEnabled(true);
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
		for (FileFilter f : fileFilters) 
			jFileChooser.addChoosableFileFilter(f);
			
		jFileChooser.setAcceptAllFileFilterUsed(false);
		applyFontFallbackToFileChooser(jFileChooser);
		
		JFCUtils.centerOnScreen(jFileChooser);
		
		action = jFileChooser.showOpenDialog(this.globalParent);
		if (action == JFileChooser.CANCEL_OPTION) 
		{
			return null;
		} 
		else 
		{
			// A network path anywhere in the selection rejects all of it. Otherwise the first
			// file's parent folder becomes lastUsedDir.
			File[] file = jFileChooser.getSelectedFiles();
			if (containsUnsafeNetworkPath(file)) {
				showErrorDialog(formatUnsafeNetworkPathMessage(firstUnsafeNetworkPath(file)));
				return null;
			}
			if (file != null && file.length > 0) 
				this.setLastUsedDir(file[0].getParent()); // zapamiêtanie katalogu
			return file;
		}
	}

	public File[] showSelectFilesToEncryptDialog() 
	{
		return showSelectFilesDialog(ENCRYPT_FILE_FILTERS);
	}
	
	public File[] showSelectFilesToDecryptDialog() 
	{
		return showSelectFilesDialog(DECRYPT_FILE_FILTERS);
	}
	
	public File[] showSelectFilesToTimestampDialog() 
	{
		return showSelectFilesDialog(EXCEPT_TIMESTAMP_FILE_FILTERS);
	}
	
	/**
	 * Uses the dedicated SelectSignDialog rather than a JFileChooser, so no font walk is applied.
	 * The same network check and lastUsedDir update follow.
	 */
	public File showSelectSignFileDialog() 
	{
		SelectSignDialog selectSignDialog = new SelectSignDialog(this.getLastUsedDir(), this.getGlobalParent(), true);
		File file = null;
		
		JFCUtils.centerOnParent(this.globalParent, selectSignDialog);
		selectSignDialog.setMultiSelectionEnabled(false);
		selectSignDialog.setMinimumSize(selectSignDialog.getSize());
		selectSignDialog.showDialog();

		file = selectSignDialog.getSelectedFile();
		// The file is read back whatever way the dialog closed. A null file passes the network
		// check and skips the lastUsedDir update.
		if (isUnsafeNetworkPath(file)) {
			showErrorDialog(formatUnsafeNetworkPathMessage(file));
			return null;
		}
		if(file != null)
			this.setLastUsedDir(file.getParent()); // zapamiêtanie katalogu
		
		log.debug("Wybrano plik: " + file);
		
		return file;
	}
	
	public File[] showSelectSignFilesDialog() 
	{
		SelectSignDialog selectSignDialog = new SelectSignDialog(this.getLastUsedDir(), this.getGlobalParent(), true);
		File[] files = null;
		
		JFCUtils.centerOnParent(this.globalParent, selectSignDialog);
		selectSignDialog.setMultiSelectionEnabled(true);
		selectSignDialog.setMinimumSize(selectSignDialog.getSize());
		selectSignDialog.showDialog();

		files = selectSignDialog.getSelectedFiles();
		if (containsUnsafeNetworkPath(files)) {
			showErrorDialog(formatUnsafeNetworkPathMessage(firstUnsafeNetworkPath(files)));
			return null;
		}
		// The extra files[0] test keeps a null first element from reaching getParent.
		if (files != null && files.length > 0 && files[0] != null) 
			this.setLastUsedDir(files[0].getParent()); // zapamiêtanie katalogu pierwszego z listy
		
		log.debug("Wybrano pliki: " + Arrays.toString(files));
		
		return files;
	}
	
	/**
	 * Shortcut that asks for no follow-up confirmation.
	 */
	public Action showOverrideSignatureDialog(File file, boolean showApplyToAllCheckBox) 
	{
		return showOverrideSignatureDialog(file, showApplyToAllCheckBox, false);
	}

	public Action showOverrideSignatureDialog(File file, boolean showApplyToAllCheckBox, boolean confirmOverride) 
	{
		Action action = OverrideSignatureDialog.show(this.globalParent, file, showApplyToAllCheckBox);
		// For example, with confirmOverride true, a result of OVERRIDE_ALL and the apply-to-all
		// box shown, the confirmation asks about all signatures, and declining turns the result
		// into CANCEL. Any action other than the two override values is returned unchanged.
		if (confirmOverride && 
				(action.equals(Overridable.Action.OVERRIDE_ONCE) || action.equals(Overridable.Action.OVERRIDE_ALL)) && 
				false == this.showConfirmOverrideSignatureDialog(showApplyToAllCheckBox && action.equals(Overridable.Action.OVERRIDE_ALL)))
		{
			return Overridable.Action.CANCEL;
		}
		return action;
	}
	
	public Action showOverrideSignatureDialog(File file, boolean overrideSignatureButtonEnabled, 
			boolean addSignatureButtonEnabled, boolean countersignSignatureButtonEnabled, 
			boolean showApplyToAllCheckBox, boolean confirmOverride) 
	{
		// Builds the override dialog directly so the caller can choose which buttons are enabled.
		// It then applies the same confirmation rule as the shorter overload.
		OverrideSignatureDialog dialog = new OverrideSignatureDialog(this.globalParent, true);
		dialog.setSignatureFile(file);
		dialog.setLocationRelativeTo(globalParent);
		dialog.setApplyToAllCheckBoxVisible(showApplyToAllCheckBox);
		dialog.setOverrideButtonEnabled(overrideSignatureButtonEnabled);
		dialog.setAddButtonEnabled(addSignatureButtonEnabled);
		dialog.setCounterSignButtonEnabled(countersignSignatureButtonEnabled);
		dialog.setMinimumSize(dialog.getPreferredSize());
		// The extension test runs on the lowercased name, so umowa.PDF also enables showing the
		// signature in an external program.
		if(FilenameUtils.isExtension(file.getName().toLowerCase(), "pdf"))
			dialog.setShowSignatureInExternalProgram(true);
		// pack runs after all button states are set so the layout reflects them. The dialog is
		// then recentered, because its size may have changed.
		dialog.pack();
		dialog.setLocationRelativeTo(this.getGlobalParent());
		dialog.setVisible(true);
		// The chosen action is read once setVisible returns, and the window is then disposed
		// because it is not reused.
		Action action = dialog.getAction();
		dialog.dispose();
		if (confirmOverride && 
				(action.equals(Overridable.Action.OVERRIDE_ONCE) || action.equals(Overridable.Action.OVERRIDE_ALL)) && 
				false == this.showConfirmOverrideSignatureDialog(showApplyToAllCheckBox && action.equals(Overridable.Action.OVERRIDE_ALL)))
		{
			return Overridable.Action.CANCEL;
		}
		return action;
	}
	
	public boolean showConfirmOverrideSignatureDialog(boolean overrideMultipleSignatures) 
	{
		// showOptionDialog returns 0 for the first custom button, the override label, which equals
		// YES_OPTION. The cancel button (index 1) and closing the window (CLOSED_OPTION) both give
		// false.
		if (overrideMultipleSignatures) 
		{
			Object[] options = {
					bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.overrideAllLabel"), 
					bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.cancelLabel")};
			int result = JOptionPane.showOptionDialog(this.globalParent, 
					bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.overrideAllSignaturesConfirmationQuestion"), 
					bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.title"), 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.WARNING_MESSAGE, 
					null, 
					options, 
					options[0]);
			if (result == JOptionPane.YES_OPTION) {
				return true;
			}
		}
		else 
		{
			Object[] options = {
					bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.overrideLabel"), 
					bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.cancelLabel")};
			int result = JOptionPane.showOptionDialog(this.globalParent, 
					bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.overrideSignatureConfirmationQuestion"), 
					bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.title"), 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.WARNING_MESSAGE, 
					null, 
					options, 
					options[0]);
			if (result == JOptionPane.YES_OPTION) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Timestamp version of the override prompt, without confirmation.
	 */
	public Action showOverrideTimeStampDialog(File file, boolean showApplyToAllCheckBox) 
	{
		return showOverrideTimeStampDialog(file, showApplyToAllCheckBox, false);
	}
	
	public Action showOverrideTimeStampDialog(File file, boolean showApplyToAllCheckBox, boolean confirmOverride) 
	{
		Action action = OverrideTimeStampDialog.show(this.globalParent, file, showApplyToAllCheckBox);
		// Same rule as for signatures: a declined confirmation of OVERRIDE_ONCE or OVERRIDE_ALL
		// becomes CANCEL, and other actions pass through.
		if (confirmOverride && 
				(action.equals(Overridable.Action.OVERRIDE_ONCE) || action.equals(Overridable.Action.OVERRIDE_ALL)) && 
				false == this.showConfirmOverrideTimeStampDialog(showApplyToAllCheckBox && action.equals(Overridable.Action.OVERRIDE_ALL)))
		{
			return Overridable.Action.CANCEL;
		}
		return action;
	}
	
	public boolean showConfirmOverrideTimeStampDialog(boolean overrideMultipleSignatures) 
	{
		// The parameter picks between the all-timestamps and single-timestamp questions. Only the
		// first button counts as agreement.
		if (overrideMultipleSignatures) 
		{
			Object[] options = {
					bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.overrideAllLabel"), 
					bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.cancelLabel")};
			int result = JOptionPane.showOptionDialog(this.globalParent, 
					bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.overrideAllTimeStampsConfirmationQuestion"), 
					bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.title"), 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.WARNING_MESSAGE, 
					null, 
					options, 
					options[0]);
			if (result == JOptionPane.YES_OPTION) {
				return true;
			}
		}
		else 
		{
			Object[] options = {
					bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.overrideLabel"), 
					bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.cancelLabel")};
			int result = JOptionPane.showOptionDialog(this.globalParent, 
					bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.overrideTimeStampConfirmationQuestion"), 
					bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.title"), 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.WARNING_MESSAGE, 
					null, 
					options, 
					options[0]);
			if (result == JOptionPane.YES_OPTION) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Envelope version of the override prompt, without confirmation.
	 */
	public Action showOverrideEnvelopeDialog(File file, boolean showApplyToAllCheckBox) 
	{
		return showOverrideEnvelopeDialog(file, showApplyToAllCheckBox, false);
	}

	public Action showOverrideEnvelopeDialog(File file, boolean showApplyToAllCheckBox, boolean confirmOverride) 
	{
		Action action = OverrideEnvelopeDialog.show(this.globalParent, file, showApplyToAllCheckBox);
		// A declined confirmation of either override value turns the result into CANCEL. The
		// multi-item wording is used only when the apply-to-all box was shown and OVERRIDE_ALL was
		// chosen.
		if (confirmOverride && 
				(action.equals(Overridable.Action.OVERRIDE_ONCE) || action.equals(Overridable.Action.OVERRIDE_ALL)) && 
				false == this.showConfirmOverrideEnvelopeDialog(showApplyToAllCheckBox && action.equals(Overridable.Action.OVERRIDE_ALL)))
		{
			return Overridable.Action.CANCEL;
		}
		return action;
	}

	public boolean showConfirmOverrideEnvelopeDialog(boolean overrideMultipleSignatures) 
	{
		// Envelope wording of the same two-button confirmation. Cancel and closing the window both
		// return false.
		if (overrideMultipleSignatures) 
		{
			Object[] options = {
					bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.overrideAllLabel"), 
					bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.cancelLabel")};
			int result = JOptionPane.showOptionDialog(this.globalParent, 
					bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.overrideAllEnvelopesConfirmationQuestion"), 
					bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.title"), 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.WARNING_MESSAGE, 
					null, 
					options, 
					options[0]);
			if (result == JOptionPane.YES_OPTION) {
				return true;
			}
		}
		else 
		{
			Object[] options = {
					bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.overrideLabel"), 
					bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.cancelLabel")};
			int result = JOptionPane.showOptionDialog(this.globalParent, 
					bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.overrideEnvelopeConfirmationQuestion"), 
					bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.title"), 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.WARNING_MESSAGE, 
					null, 
					options, 
					options[0]);
			if (result == JOptionPane.YES_OPTION) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Plain-file version of the override prompt, without confirmation.
	 */
	public Action showOverrideFileDialog(File file, boolean showApplyToAllCheckBox) 
	{
		return showOverrideFileDialog(file, showApplyToAllCheckBox, false);
	}

	public Action showOverrideFileDialog(File file, boolean showApplyToAllCheckBox, boolean confirmOverride) 
	{
		Action action = OverrideFileDialog.show(this.globalParent, file, showApplyToAllCheckBox);
		// Same two-step flow as the other override prompts, here for ordinary output files.
		if (confirmOverride && 
				(action.equals(Overridable.Action.OVERRIDE_ONCE) || action.equals(Overridable.Action.OVERRIDE_ALL)) && 
				false == this.showConfirmOverrideFileDialog(showApplyToAllCheckBox && action.equals(Overridable.Action.OVERRIDE_ALL)))
		{
			return Overridable.Action.CANCEL;
		}
		return action;
	}

	public boolean showConfirmOverrideFileDialog(boolean overrideMultipleFiles) 
	{
		// The parameter selects the all-files or single-file question; only the first button
		// returns true.
		if (overrideMultipleFiles) 
		{
			Object[] options = {
					bundle.getString("Dialogs.showConfirmOverrideFileDialog.overrideAllLabel"), 
					bundle.getString("Dialogs.showConfirmOverrideFileDialog.cancelLabel")};
			int result = JOptionPane.showOptionDialog(this.globalParent, 
					bundle.getString("Dialogs.showConfirmOverrideFileDialog.overrideAllFilesConfirmationQuestion"), 
					bundle.getString("Dialogs.showConfirmOverrideFileDialog.title"), 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.WARNING_MESSAGE, 
					null, 
					options, 
					options[0]);
			if (result == JOptionPane.YES_OPTION) {
				return true;
			}
		}
		else 
		{
			Object[] options = {
					bundle.getString("Dialogs.showConfirmOverrideFileDialog.overrideLabel"), 
					bundle.getString("Dialogs.showConfirmOverrideFileDialog.cancelLabel")};
			int result = JOptionPane.showOptionDialog(this.globalParent, 
					bundle.getString("Dialogs.showConfirmOverrideFileDialog.overrideFileConfirmationQuestion"), 
					bundle.getString("Dialogs.showConfirmOverrideFileDialog.title"), 
					JOptionPane.YES_NO_OPTION, 
					JOptionPane.WARNING_MESSAGE, 
					null, 
					options, 
					options[0]);
			if (result == JOptionPane.YES_OPTION) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Entry point that builds a 12-point plain Dialog font. The substitution below derives each
	 * new font from the component's own style and size.
	 */
	public static void applyFontFallbackToComponent(Component component) 
	{
		Font fallbackFont = new Font("Dialog", Font.PLAIN, 12);
		applyFontRecursivelyToComponent(component, fallbackFont);
	}
	
	/**
	 * Walks the component tree depth-first. A component whose font cannot display its own text
	 * gets the logical Dialog font, which Java maps onto several physical fonts, with its style
	 * and size kept. For example, a label reading Zażółć in a font lacking ż gives canDisplayUpTo
	 * 1 rather than -1, so the label is switched.
	 */
	public static void applyFontRecursivelyToComponent(Component component, Font fallbackFont) 
	{
		if (component == null) {
			return;
		}
		
		Font currentFont = component.getFont();
		String text = extractTextFromComponent(component);
		
		// Components with no font, no text or empty text are left as they are, but their children
		// are still visited.
		if (currentFont != null && text != null && text.length() > 0) {
			if (currentFont.canDisplayUpTo(text) != -1) {
				// A RuntimeException from setFont is swallowed so one component cannot stop the
				// walk.
				try {
					Font derivedFont = new Font("Dialog", currentFont.getStyle(), currentFont.getSize());
					component.setFont(derivedFont);
				} catch (RuntimeException e) {
					// ignoruj b³êdy ustawiania fontu, aby nie przerywaæ dzia³ania komponentu
				}
			}
		}
		
		// Every Swing JComponent is a Container, so the recursion reaches labels and buttons
		// nested inside panels.
		if (component instanceof Container) {
			Component[] components = ((Container) component).getComponents();
			for (Component child : components) {
				applyFontRecursivelyToComponent(child, fallbackFont);
			}
		}	
	}
	
	private static void ensureGlobalFontFallbackConfigured() 
	{
		// Double-checked flag: the first read avoids taking the lock once the flag is set. The
		// second read under the class lock keeps two threads from both proceeding, and once the
		// flag is true every later call returns at once.
		if (globalFontFallbackConfigured) {
			return;
		}
		
		synchronized (Dialogs.class) {
			if (globalFontFallbackConfigured) {
				return;
			}
			
			globalFontFallbackConfigured = true;
		}
	}
	
	private static String extractTextFromComponent(Component component) 
	{
		// Only labels, text components and buttons report text. Any other component yields null
		// and never has its font changed.
		if (component instanceof JLabel) {
			return ((JLabel) component).getText();
		} else if (component instanceof JTextComponent) {
			return ((JTextComponent) component).getText();
		} else if (component instanceof AbstractButton) {
			return ((AbstractButton) component).getText();
		}
		return null;
	}
	
	/**
	 * Runs the component-tree walk over the whole chooser before it is shown.
	 */
	private void applyFontFallbackToFileChooser(JFileChooser fileChooser) 
	{
		applyFontFallbackToComponent(fileChooser);
	}
}
