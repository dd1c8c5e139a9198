/*
 * Base Swing table model that keeps its rows in a SetUniqueList of File objects instead of
 * DefaultTableModel's own vector, and overrides the row, column and value accessors to read from
 * that list. Subclasses swap in their own list and header array after super() and store File
 * subclasses in it. append, removeRows and removeAll change the list and then call
 * fireTableDataChanged so the view redraws. No cell is editable.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

import org.apache.commons.collections4.list.SetUniqueList;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileTableModel extends DefaultTableModel {

	private static final Logger log = LogManager.getLogger(FileTableModel.class);

	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	/**
	 * Shared with subclasses, which cast its elements to their own File types.
	 */
	protected SetUniqueList fileList;
	protected String[] columnNames = {
			bundle.getString("FileTableModel.fileName"),
			bundle.getString("SignTableModel.status"),};

	public FileTableModel() {
		this.fileList = SetUniqueList.setUniqueList(new ArrayList<File>());
	}

	@Override
	public int getRowCount() {
		if (fileList != null) {
			return fileList.size();
		}
		return 0;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	/*
	 * No table cells are interactive, so it returns false for any coordinates
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		File file = (File) this.fileList.get(rowIndex);
		String value = "";

		// Only the date part is shown here, while the subclasses show date and time.
		String Format = "yyyy-MM-dd";
		switch (columnIndex) {
		case 0:
			value = file.getName();
			break;
		case 1:
			value = DateFormatUtils.format(file.lastModified(), Format);
			break;
		}
		return value;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// do nothing, as no table cells are expected to be interactive,
		// according to a decision at isCellEditable
	}

	/**
	 * @param files
	 */
	public void append(Collection<File> files) throws Exception {
		Iterator<File> iter = files.iterator();
		while (iter.hasNext()) {
			File file = iter.next();
			this.fileList.add(file);
		}
		this.fireTableDataChanged();
	}


	public void filterList() {
	}

	/**
	 * Returns the live list, so changes made through it reach the table without any change event.
	 */
	public List<File> getAllFiles() {
		return this.fileList;
	}

	/**
	 * Metoda usuwajaca wszystkie wiersze
	 */
	public void removeAll() {
		fileList.clear();
		this.fireTableDataChanged();
	}

	/**
	 * Metoda usuwajaca zaznaczone wiersze
	 */
	public void removeRows(int[] rows) {
		// Sorts the caller's array in place. After each removal the later rows move up by one, so
		// the i-th index is lowered by i. For selected rows {5, 2}, sorting gives {2, 5}: row 2 is
		// removed first, then index 5 - 1 = 4, which is the old row 5.
		Arrays.sort(rows);
		for (int i = 0; i < rows.length; i++) {
			int rowIndex = rows[i] - i;
			if (log.isInfoEnabled()) {
				File file = (File)fileList.get(rowIndex);
				log.info("Usuwanie z listy pliku: " + file.getPath());
			}
			fileList.remove(rowIndex);
		}
		this.fireTableDataChanged();
	}

	
	public File getFile(int row) {
		if(log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie " + row);
			log.trace("Wszystkich plików " + fileList.size());
		}
		return (File) fileList.get(row);
	}
	
	public List<File> getFiles(int[] index) {
		if(log.isDebugEnabled()) {
			log.debug("Pobieranie plików o indeksach " + Arrays.toString(index));
			log.debug("Wszystkich plików " + fileList.size());
		}
		List<File> selectedFilesList = new LinkedList<File>();
		// A null index array gives an empty list, and the result follows the order of the index
		// array.
		for (int i = 0; index != null && i < index.length; i++) {
			File file = (File) fileList.get(index[i]);
			selectedFilesList.add(file);
		}
		return selectedFilesList;
	}
}
