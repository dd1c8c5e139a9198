/*
 * Table model for the encryption queue. append builds a FileToEncrypt for each File, which hashes
 * the file's contents during construction. If construction throws, append logs the exception and
 * skips that file, so one bad file does not stop the rest. Rows are read back as FileToEncrypt by
 * getValueAt and getFile and shown as name, modification time, size and status.
 */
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
 * Model dla kolejki plikow przeznaczonych do szyfrowania
 */
public class EncryptTableModel extends FileTableModel {

	private static final Logger	log		= LogManager.getLogger(EncryptTableModel.class);
	private static ResourceBundle	bundle	= ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	public EncryptTableModel() {
		super();
		// The new SetUniqueList ignores a second add of an equal path, so appending the same file
		// twice keeps one row.
		this.fileList = SetUniqueList.setUniqueList(new ArrayList<File>());

		columnNames = new String[4];
		columnNames[0] = bundle.getString("EncryptTableModel.fileName");
		columnNames[1] = bundle.getString("EncryptTableModel.fileLastModified");
		columnNames[2] = bundle.getString("EncryptTableModel.fileSize");
		columnNames[3] = bundle.getString("EncryptTableModel.status");
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		FileToEncrypt file = (FileToEncrypt) fileList.get(rowIndex);
		String value = "";

		String Format = "yyyy-MM-dd HH:mm:ss";
		switch (columnIndex) {
		case 0:
			value = file.getName();
			break;

		case 1:
			value = DateFormatUtils.format(file.lastModified(), Format);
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
	 * Dodaje pliki do listy jako obiekty FileToEncrypt; pliki, ktorych nie
	 * udalo sie przygotowac, sa pomijane.
	 * 
	 * @param files
	 */
	@Override
	public void append(Collection<File> files) {
		Iterator<File> iter = files.iterator();
		while (iter.hasNext()) {
			File file = iter.next();
			try {
				// Each file is read in full here to compute its hash, on whichever thread calls
				// append.
				fileList.add(new FileToEncrypt(file));
			} catch (Exception ex) {
				// Logged with no message text, so only the exception itself carries the cause.
				log.error((String) null, ex);
			}
		}
		this.fireTableDataChanged();
	}

	public FileToEncrypt getFile(int row) {
		if (log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie " + row);
			log.trace("Wszystkich plików " + fileList.size());
		}
		return (FileToEncrypt) fileList.get(row);
	}
}
