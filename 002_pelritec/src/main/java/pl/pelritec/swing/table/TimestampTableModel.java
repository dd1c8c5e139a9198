package pl.pelritec.swing.table;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.commons.collections4.list.SetUniqueList;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.commons.io.FileUtils;

/**
* Model tabeli przechowujący listy obiektów
* {@link FileToTimestamp}
*/
public class TimestampTableModel extends FileTableModel {

	private static final Logger log = LogManager.getLogger(TimestampTableModel.class);
	
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	/**
	 * Konstruktor
	 */
	public TimestampTableModel() {
		// Unique list: appending a file already present adds no second row.
		fileList = SetUniqueList.setUniqueList(new ArrayList());
		columnNames = new String[] {bundle.getString("TimestampTableModel.fileName"), bundle.getString("TimestampTableModel.fileLastModified") ,bundle.getString("TimestampTableModel.fileSize"), bundle.getString("TimestampTableModel.status") };
	}

	/**
	 * Zwraca informacje do wyświetlenia w polu danej komórki
	 * 
	 * @param rowIndex  indeks wiersza
	 * @param columnIndex   indeks kolumny
	 * 
	 * @return nazwa, data modyfikacji, rozmiar lub status dla podanego wiersza,
	 * który jest obiektem FileToTimestamp
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		FileToTimestamp file = (FileToTimestamp) fileList.get(rowIndex);
		String value = "";

		// Case numbers follow the order of columnNames; any other column yields "".
		switch (columnIndex) {
		case 0:
			value = file.getName();
			break;
		case 1:
			// The millisecond timestamp is formatted in the JVM default time zone.
			value = DateFormatUtils.format(file.lastModified(), "yyyy-MM-dd HH:mm:ss");
			break;
		case 2: 
			value = FileUtils.byteCountToDisplaySize(file.length());
			break;
		case 3:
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
	public void append(Collection<File> files) {
		Iterator<File> it =  files.iterator();
		while (it.hasNext()) {
			File file = it.next();
			// A file that fails to wrap is logged and skipped, and the rest are still appended.
			try {
				fileList.add(new FileToTimestamp(file));
			} catch (Exception ex) {
				// Logged with no message text, only the exception.
				log.error((String)null, ex);
			}
		}
		fireTableDataChanged();
	}

	/**
	 * Pobiera plik z modelu
	 * @param row  indeks wiersza, z którego pobrać plik
	 * @return plik
	 */
	public FileToTimestamp getFile(int row){
		if(log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie "+row);
			log.trace("Wszystkich plików " + fileList.size());
		}
		return (FileToTimestamp) fileList.get(row);
	}
}
