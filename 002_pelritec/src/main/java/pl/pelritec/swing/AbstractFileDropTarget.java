package pl.pelritec.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Klasa obsługująca przeciąganie plików z powłoki. Klasa abstrakcyjna, do obsługi zawartości należy zdefiniować klasę
 * rozszerzającą.
 */
abstract public class AbstractFileDropTarget extends DropTarget {
	private static final long serialVersionUID = 2536145313162704418L;

	private final Logger log = LogManager.getLogger(AbstractFileDropTarget.class);

	private FileFilter[] acceptedFileFilters;
	private final DataFlavor fileListFlavor = DataFlavor.javaFileListFlavor;
	private boolean directoriesAccepted;

	/**
	 * Konstruktor do ustalania dopuszczalnych filtrów na pliki
	 * 
	 * @param c komponent pod który podkładany jest <code>DropTarget</code>
	 * @param acceptedFileFilters filtry dla plików
	 */
	public AbstractFileDropTarget(JComponent c, FileFilter... acceptedFileFilters) {
		// Directories are rejected by default with this constructor.
		this(c, false, acceptedFileFilters);
	}

	/**
	 * Konstruktor do ustalania dopuszczalnych filtrów na pliki
	 * 
	 * @param c komponent pod który podkładany jest <code>DropTarget</code>
	 * @param directoriesAccepted true, jeśli podkatalogi mają być akceptowane, false w przeciwnym wypadku
	 * @param acceptedFileFilters filtry dla plików
	 */
	public AbstractFileDropTarget(JComponent c, boolean directoriesAccepted, FileFilter... acceptedFileFilters) {
		setComponent(c);
		this.directoriesAccepted = directoriesAccepted;
		this.acceptedFileFilters = acceptedFileFilters;
	}

	@Override
	synchronized public void dragEnter(DropTargetDragEvent dtde) {
		// Each rejection below throws IllegalArgumentException so that one catch block calls
		// rejectDrag and logs the reason.
		try {
			// Odrzucenie niedopuszczalnej akcji
			if (dtde.getDropAction() != DnDConstants.ACTION_MOVE) {
				throw new IllegalArgumentException("Niedopuszczalna akcja");
			}

			if (!dtde.isDataFlavorSupported(fileListFlavor)) {
				throw new IllegalArgumentException("Próba obsłużenia obiektu innego niż lista plików (DropTargetDragEvent)");
			}

			// Obiekt pojawi się jako Transferable
			Transferable transferable = dtde.getTransferable();
			if (!transferable.isDataFlavorSupported(fileListFlavor)) {
				throw new IllegalArgumentException("Próba obsłużenia obiektu innego niż lista plików (Transferable)");
			}

			// Przetwarzanie danych ze źrodła
			log.debug("Przetwarzanie źródła danych");
			boolean accepted = true;

			@SuppressWarnings("unchecked")
			List<File> files = (List<File>) transferable.getTransferData(fileListFlavor);
			// A single unaccepted file rejects the whole drag, while an empty list is accepted.
			for (File file : files) {
				if (!isFileAccepted(file)) {
					accepted = false;
					break;
				}
			}

			if (!accepted) {
				throw new IllegalArgumentException("Nieobsługiwany typ plików");
			}

			// Akceptacja typu drag
			dtde.acceptDrag(DnDConstants.ACTION_MOVE);
			log.debug("Drag został zaakceptowany");
		} catch (IllegalArgumentException ex) {
			dtde.rejectDrag();
			log.debug("Drag został odrzucony: " + ex.getLocalizedMessage());
		} catch (UnsupportedFlavorException ex) {
			dtde.rejectDrag();
			log.error("Nieobsługiwany typ danych", ex);
		} catch (IOException ex) {
			dtde.rejectDrag();
			log.error("Błąd podczas wczytywania danych", ex);
		}
	}

	/**
	 * The action and the file list are checked again here, in the same way as in dragEnter.
	 */
	@Override
	synchronized public void dropActionChanged(DropTargetDragEvent dtde) {
		if (dtde.getDropAction() == DnDConstants.ACTION_MOVE) {
			// Akceptacja typu drag
			dragEnter(dtde);
		} else {
			dtde.rejectDrag();
		}
	}

	@Override
	synchronized public void drop(DropTargetDropEvent dtde) {
		boolean completed = false;

		try {
			if (dtde.getDropAction() != DnDConstants.ACTION_MOVE) {
				throw new IllegalArgumentException("Niedopuszczalna akcja");
			}

			// The drop has to be accepted before the transfer data is read.
			dtde.acceptDrop(DnDConstants.ACTION_MOVE);
			log.debug("Drop został zaakceptowany");

			// Obiekt pojawi się jako Transferable
			Transferable transferable = dtde.getTransferable();
			if (!transferable.isDataFlavorSupported(fileListFlavor)) {
				throw new IllegalArgumentException("Próba obsłużenia obiektu innego niż lista plików (Transferable)");
			}

			// Przetwarzanie danych ze źrodła
			log.debug("Przetwarzanie źródła danych");

			@SuppressWarnings("unchecked")
			List<File> filesList = (List<File>) transferable.getTransferData(fileListFlavor);
			for (File file : filesList) {
				// Files are processed in list order. An IOException stops the remaining files, and
				// files already processed are not undone.
				processFile(dtde, file);
			}

			completed = true;
		} catch (IllegalArgumentException ex) {
			dtde.rejectDrop();
			log.debug("Drop został odrzucony: " + ex.getLocalizedMessage());
		} catch (UnsupportedFlavorException ex) {
			dtde.rejectDrop();
			log.error("Nieobsługiwany typ danych", ex);
		} catch (IOException ex) {
			dtde.rejectDrop();
			log.error("Błąd podczas przetwarzania danych", ex);
		} finally {
			// This always runs and reports success only when every file was processed without an
			// exception.
			dtde.dropComplete(completed);
		}
	}

	/**
	 * Metoda decydująca o tym, czy plik jest akceptowany
	 * 
	 * @param file plik do sprawdzenia
	 * @return true jeśli plik jest akceptowany
	 */
	protected boolean isFileAccepted(File file) {
		// The directory check runs before the filters, so a rejected directory stays rejected even
		// if a filter would accept it.
		if (directoriesAccepted == false && file.isDirectory()) {
			return false;
		}

		// With null or no filters every file passes; otherwise one matching filter is enough.
		if (acceptedFileFilters != null && acceptedFileFilters.length != 0) {
			boolean accepted = false;

			for (FileFilter filter : acceptedFileFilters) {
				if (filter.accept(file)) {
					accepted = true;
					break;
				}
			}

			return accepted;
		} else {
			// Brak filtrów - akceptacja wszystkich plików
			return true;
		}
	}

	/**
	 * Metoda abstrakcyjna do przetwarzania pliku
	 * 
	 * @param dtde zdarzenie
	 * @param file przetwarzany plik
	 * @throws IOException błąd podczas przetwarzania pliku
	 */
	abstract public void processFile(DropTargetDropEvent dtde, File file) throws IOException;
}
