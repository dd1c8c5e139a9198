/*
 * Keeps the files shown in a two-column table (name and status) and lets the view switch between
 * all files, signed files with an OK result, and signed files without one. The inherited fileList
 * holds the rows being shown. allList collects every added file once it has been populated, and
 * signedList and notSignedList are built from allList by the filter methods. Each list is a
 * SetUniqueList, so adding an entry that is already present is ignored; this lets the merge loops
 * copy lists into one another without creating repeats. Callers clear a filtered list before
 * rebuilding it, because the filter methods only append.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.commons.collections4.list.SetUniqueList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.exception.PKIException;

/**
* Model tabeli przechowujący listy obiektów
* {@link FileToSign}
*/
public class SignTableModel extends FileTableModel {

    /**
     * Picks which list getActiveTabFilesList returns; ALL falls through to the shown list.
     */
    public enum ActiveTabList {ALL, SIGNED, NOT_SIGNED};

	private static final Logger log = LogManager.getLogger(SignTableModel.class);
	
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	/**
	 * Every file known to the model; while it is empty, the count methods fall back to fileList.
	 */
	private SetUniqueList allList = SetUniqueList.setUniqueList(new ArrayList());
	private SetUniqueList notSignedList = SetUniqueList.setUniqueList(new ArrayList ());
	private SetUniqueList signedList = SetUniqueList.setUniqueList(new ArrayList ());
    private ActiveTabList activeTabList = ActiveTabList.ALL;

	/**
	 * When true, append puts new files straight into the shown list; when false they go only to
	 * allList.
	 */
	private boolean isAllFilesButtonClicked;

	/**
	 * Konstruktor
	 */
	public SignTableModel() {
		fileList = SetUniqueList.setUniqueList(new ArrayList());
		columnNames = new String[] { bundle.getString("SignTableModel.fileName"), bundle.getString("SignTableModel.status") };
	}

	/**
	 * Zwraca informacje do wyświetlenia w polu danej komórki
	 * 
	 * @param rowIndex  indeks wiersza
	 * @param columnIndex   indeks kolumny
	 * 
	 * @return nazwa lub status dla podanego wiersza,
	 * który jest obiektem FileToSign
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		FileToSign file = (FileToSign) fileList.get(rowIndex);
		String value = "";

		// Any column other than 0 or 1 gives the empty string.
		switch (columnIndex) {
		case 0:
			// A file that is changing its signature is shown under the name of its signature file
			// instead of its own.
			if(false == file.isChangingSign()) {
				value = file.getName();
			}
			else {
				value = file.getSignatureFile().getName();
			}
			break;
		case 1:
			value = file.getStatus();
			break;
		}
		return value;
	}

	/**
	 * Dodanie plików do modelu tabeli
	 * 
	 * @param files  lista plików do dodania
	 */
	public void append(Collection<File> files) throws IOException, PKIException {
		Iterator<File> it =  files.iterator();
		while (it.hasNext()) {
			File file = it.next();
			// A failure here propagates out of the loop, so files earlier in the collection stay
			// added but the table is not refreshed.
			FileToSign fileToSign = FileToSign.getFileToSignFor(file);
			// allList stays empty until filterList first fills it, or until a file arrives while
			// the flag is false; it then starts from fileList plus the new file.
			if(allList.size()>0) {
				allList.add(fileToSign);
			}
			else if (!this.getAllFilesButtonClicked()) {
				allList.addAll(fileList);
				allList.add(fileToSign);
			}
			// Example: with the flag false, fileList [A] and allList empty, appending B gives
			// allList [A, B] while the table still shows only A.
			if (this.getAllFilesButtonClicked()) {
				fileList.add(fileToSign);
			}
		}
		fireTableDataChanged();
	}
	
	public void filterList() {
		// Copies allList into fileList and then fileList back into allList, so both hold the union
		// before the filters run over allList.
		updateList();
	
		for (int i = 0; i < fileList.size(); i++){
			allList.add(fileList.get(i));
		}

		filterSignedList(allList);
		filterNotSignedList(allList);
	}

	public void filterSignedList(SetUniqueList list ) {
		for(int i=0; i<list.size(); i++) {
			FileToSign fToSign = (FileToSign)list.get(i);
			// Files that are not yet signed fall into neither filtered list.
			if(fToSign.isSigned() && fToSign.isOk()) {
				signedList.add(list.get(i));
			}

		}
	}

	public void filterNotSignedList(SetUniqueList list) {
		for(int i=0; i<list.size(); i++) {
			FileToSign fToSign = (FileToSign)list.get(i);
			if(fToSign.isSigned() && !fToSign.isOk()) {
				notSignedList.add(list.get(i));
			}
		}
	}

	public void selectNotSignedFilesList() {
		// Cleared first because filterNotSignedList only appends; otherwise files whose status
		// changed would stay listed.
		notSignedList.clear();
		filterList();
		// The shown rows are replaced by the filtered ones, while allList keeps the rest for
		// selectAllFilesList.
		fileList.clear();
		for (int i=0; i<notSignedList.size(); i++) {
			fileList.add(notSignedList.get(i));
		}
		fireTableDataChanged();
	}

	public void selectSignedFilesList() {
		signedList.clear();
		filterList();
		fileList.clear();
		for (int i=0; i<signedList.size(); i++){
			fileList.add(signedList.get(i));
		}
		fireTableDataChanged();
	}

	public void selectAllFilesList() {
		// Adds back every file in allList; files already shown are skipped by the unique list, so
		// no row repeats.
		for (int i=0; i<allList.size(); i++) {
			fileList.add(allList.get(i));
		}
		fireTableDataChanged();
	}

	public void updateList(){
		if (allList.size()>0) {
			for (int i=0; i<allList.size(); i++) {
				fileList.add(allList.get(i));
			}
		}
	}

	@Override
	public void removeAll() {
		fileList.clear();
		signedList.clear();
		notSignedList.clear();
		allList.clear();

		fireTableDataChanged();
	}

	@Override
	public void removeRows(int[] rows) {
		// Row indexes are expected in ascending order, because each earlier removal shifts later
		// rows up by one, so rowNum is subtracted. Example: rows {2, 5} remove index 2 and then
		// index 4, which held the row that was at 5.
		for (int rowNum=0; rowNum<rows.length; rowNum++){
			int rowIndex =rows[rowNum]-rowNum;
			File file1 = (File) fileList.get(rowIndex);
			log.debug("Usuwanie z listy fileList pliku: {}", file1.getPath());
			fileList.remove(rowIndex);

			if(allList.size()>0) {
				for (int i=0; i<allList.size(); i++) {
					File file2 = (File) allList.get(i);
					// Matching by equals drops the same file from allList as well, so the next
					// merge cannot bring it back.
					boolean compare1To2 = file1.equals(file2);
					if (compare1To2) {
						log.debug("Usuwanie z listy allList pliku: {}", allList.get(i));
						allList.remove(i);
					}

				}
			}
			// The filtered lists are emptied rather than edited, and the next select or count call
			// rebuilds them.
			notSignedList.clear();
			signedList.clear();
		}
		fireTableDataChanged();	
	}

	public int getStatusForAllAfterAction() {
		// Total count: the size of allList when it is populated, otherwise the number of shown
		// rows.
		if (allList.size()>0) {
			return allList.size();
		}
		else
			return fileList.size();
	}

	public int getStatusForSignedAfterAction() {
		// Rebuilds signedList from scratch so files whose status changed are not counted.
		signedList.clear();
		if (allList.size() > 0) {
			filterSignedList(allList);
		}
		else {
			filterSignedList(fileList);
		}
		return signedList.size();
	}

	public int getStatusForNotSignedAfterAction() {
		// Rebuilt the same way as the signed count, but collecting signed files whose result is
		// not OK.
		notSignedList.clear();
		if (allList.size() > 0) {
			filterNotSignedList(allList);
		}
		else {
			filterNotSignedList(fileList);
		}
		return notSignedList.size();
	}

	public void setAllFilesButtonClicked(boolean b) {
		isAllFilesButtonClicked = b;
	}

	public boolean getAllFilesButtonClicked() {
		return isAllFilesButtonClicked;
	}

	/**
	 * Pobiera plik z modelu
	 * @param row  indeks wiersza, z którego pobrać plik
	 * @return plik
	 */
	public FileToSign getFile(int row){
		// The guard skips building the message strings when trace logging is off.
		if(log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie "+row);
			log.trace("Wszystkich plików " + fileList.size());
		}
		return (FileToSign) fileList.get(row);
	}

	/**
	 * Metoda zwraca true jesli komórka (o podanym rowIndex i columnIndex
	 * jest komórką edytowalną
	 * 
	 * @param rowIndex  indeks wiersza
	 * @param columnIndex  indeks kolumny
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Every cell is read-only.
		return false;
	}

    public ActiveTabList getActiveTabList() {
        return activeTabList;
    }

    public void setActiveTabList(ActiveTabList activeTabList) {
        this.activeTabList = activeTabList;
    }

    public void removeAll(ActiveTabList tabList) {
        switch (tabList) {
            case SIGNED:
                // Removes only what signedList holds right now, so a select or count call should
                // have rebuilt it first; those entries leave both allList and the shown list.
                allList.removeAll(signedList);
                fileList.removeAll(signedList);
                signedList.clear();
                break;
            case NOT_SIGNED:
                allList.removeAll(notSignedList);
                fileList.removeAll(notSignedList);
                notSignedList.clear();
                break;
            // Same effect as removeAll() without arguments.
            case ALL:
                fileList.clear();
                signedList.clear();
                notSignedList.clear();
                allList.clear();
                break;
        }
        fireTableDataChanged();
    }

    public SetUniqueList getActiveTabFilesList() {
        switch (getActiveTabList()) {
            case SIGNED:
                return signedList;
            case NOT_SIGNED:
                return notSignedList;
            default:
                return fileList;
        }
    }
}
