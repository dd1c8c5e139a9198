/*
 * Keeps the files shown in a two-column table (name and verification status) and lets the view
 * switch between all files, verified files with an OK result, and verified files without one. The
 * inherited fileList holds the rows being shown. allList collects every added file once it has
 * been populated, and verifiedList and notVerifiedList are built from allList by the filter
 * methods. Each list is a SetUniqueList, so adding an entry already present is ignored, which lets
 * the merge loops copy lists into one another without repeats. Callers clear a filtered list
 * before rebuilding it, because the filter methods only append to it.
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
* {@link FileToVerify}
*/
public class VerifyTableModel extends FileTableModel {

    /**
     * Picks which list getActiveTabFilesList returns; ALL falls through to the shown list.
     */
    public enum ActiveTabList {ALL, VERIFIED, NOT_VERIFIED};

    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private static final Logger log = LogManager.getLogger(VerifyTableModel.class);

    /**
     * Every file known to the model; while it is empty, the count methods fall back to fileList.
     */
    private SetUniqueList allList = SetUniqueList.setUniqueList(new ArrayList());
    private SetUniqueList notVerifiedList = SetUniqueList.setUniqueList(new ArrayList ());
    private SetUniqueList verifiedList = SetUniqueList.setUniqueList(new ArrayList ());
    private ActiveTabList activeTabList = ActiveTabList.ALL;

    /**
     * Pole określa czy przycisk pokazujący wszystkie pliki na liscie jest zatwierdzony przez
     * uzytkownika. Zmienna przechowuje taki status
     */
    private boolean isAllFilesButtonClicked;

    /**
	 * Konstruktor
	 */
	public VerifyTableModel() {
		fileList = SetUniqueList.setUniqueList(new ArrayList());
        columnNames = new String[] {bundle.getString("VerifyTableModel.fileName"), bundle.getString("VerifyTableModel.status") };
	}

	/**
	 * Zwraca informacje do wyświetlenia w polu danej komórki
	 * 
	 * @param rowIndex int  indeks wiersza
	 * @param columnIndex int  indeks kolumny
	 * 
	 * @return nazwa lub status dla podanego wiersza,
	 * który jest obiektem FileToVerify
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		FileToVerify fileToVerify = (FileToVerify) fileList.get(rowIndex);
		String value = "";

		// Any column other than 0 or 1 gives the empty string.
		switch (columnIndex) {
		case 0:
			value = fileToVerify.getName();
			break;
		case 1:
			value = fileToVerify.getStatus();
			break;
		}
		return value;
	}

    /**
     * Dodanie plików do modelu tabeli
     *
     * @param files  Collection<File> lista plików do dodania
     */
    public void append(Collection<File> files) throws IOException, PKIException {
        Iterator<File> it =  files.iterator();
            while (it.hasNext()) {
                File file = it.next();
                // A failure while creating the entry propagates out of the loop, so files earlier
                // in the collection stay added but the table is not refreshed.
                FileToVerify fileToVerify = new FileToVerify(file);
                // allList stays empty until filterList first fills it, or until a file arrives
                // while the flag is false; it then starts from fileList plus the new file.
                if (allList.size() > 0) {
                    allList.add(fileToVerify);
                }
                else if (!this.getAllFilesButtonClicked()) {
                    allList.addAll(fileList);
                    allList.add(fileToVerify);
                }
                // Example: with the flag false, fileList [A] and allList empty, appending B gives
                // allList [A, B] while the table still shows only A.
                if (this.getAllFilesButtonClicked()) {
                    fileList.add(fileToVerify);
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

        filterVerifiedList(allList);
        filterNotVerifiedList(allList);
	}

    public void filterVerifiedList(SetUniqueList list ) {
        for(int i=0; i<list.size(); i++) {
            FileToVerify fToVerify = (FileToVerify)list.get(i);
            // Files that are not yet verified fall into neither filtered list.
            if(fToVerify.isVerified() && fToVerify.isOk()) {
                verifiedList.add(list.get(i));
            }
        }
    }

    public void filterNotVerifiedList(SetUniqueList list) {
        for(int i=0; i<list.size(); i++) {
            FileToVerify fToVerify = (FileToVerify)list.get(i);
            if(fToVerify.isVerified() && !fToVerify.isOk()) {
                notVerifiedList.add(list.get(i));
            }
        }
    }

    public void selectNotVerifiedFilesList() {
        // Cleared first because filterNotVerifiedList only appends; otherwise files whose status
        // changed would stay listed.
        notVerifiedList.clear();
        filterList();
        // The shown rows are replaced by the filtered ones, while allList keeps the rest for
        // selectAllFilesList.
        fileList.clear();
        for (int i=0; i<notVerifiedList.size(); i++) {
            fileList.add(notVerifiedList.get(i));
        }
        fireTableDataChanged();//Update display
    }

    public void selectVerifiedFilesList() {
        verifiedList.clear();
        filterList();
        fileList.clear();
        for (int i=0; i<verifiedList.size(); i++){
            fileList.add(verifiedList.get(i));
        }
        fireTableDataChanged();
    }

    public void selectAllFilesList() {
        // Adds back every file in allList; files already shown are skipped by the unique list, so
        // no row repeats.
        for (int i=0; i<allList.size(); i++) {
            fileList.add(allList.get(i));
        }
        fireTableDataChanged();  // Update display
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
        verifiedList.clear();
        notVerifiedList.clear();
        allList.clear();
		fireTableDataChanged();
	}

    @Override
    public void removeRows(int[] rows) {
        for (int rowNum=0; rowNum<rows.length; rowNum++){
            // Row indexes are expected in ascending order, because each earlier removal shifts
            // later rows up by one, so rowNum is subtracted. Example: rows {1, 3, 4} remove
            // indexes 1, 2 and 2, which held the rows that were at 1, 3 and 4.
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
            notVerifiedList.clear();
            verifiedList.clear();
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

	public int getStatusForVerifiedAfterAction(){
		// Rebuilds verifiedList from scratch so files whose status changed are not counted.
		verifiedList.clear();
		if (allList.size() > 0) {
            filterVerifiedList(allList);
		}
		else {
			filterVerifiedList(fileList);
		}
        return verifiedList.size();
	}

	public int getStatusForNotVerifiedAfterAction(){
		// Rebuilt the same way as the verified count, but collecting verified files whose result
		// is not OK.
		notVerifiedList.clear();
		if (allList.size() > 0) {
            filterNotVerifiedList(allList);
		}
		else {
			filterNotVerifiedList(fileList);
		}
		
        return notVerifiedList.size();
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
	public FileToVerify getFile(int row){
		// The guard skips building the message strings when trace logging is off.
		if(log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie "+row);
			log.trace("Wszystkich plików " + fileList.size());
		}
		return (FileToVerify) fileList.get(row);
    }

    public ActiveTabList getActiveTabList() {
        return activeTabList;
    }

    public void setActiveTabList(ActiveTabList activeTabList) {
        this.activeTabList = activeTabList;
    }

    public void removeAll(ActiveTabList tabList) {
        switch (tabList) {
            case VERIFIED:
                // Removes only what verifiedList holds right now, so a select or count call should
                // have rebuilt it first; those entries leave both allList and the shown list.
                allList.removeAll(verifiedList);
                fileList.removeAll(verifiedList);
                verifiedList.clear();
                break;
            case NOT_VERIFIED:
                allList.removeAll(notVerifiedList);
                fileList.removeAll(notVerifiedList);
                notVerifiedList.clear();
                break;
            // Same effect as removeAll() without arguments.
            case ALL:
                fileList.clear();
                verifiedList.clear();
                notVerifiedList.clear();
                allList.clear();
                break;
        }
        fireTableDataChanged();
    }

    public SetUniqueList getActiveTabFilesList() {
        // The result is the live list rather than a copy, so changes the caller makes to it change
        // the model.
        switch (getActiveTabList()) {
            case VERIFIED:
                return verifiedList;
            case NOT_VERIFIED:
                return notVerifiedList;
            default:
                return fileList;
        }
    }
}
