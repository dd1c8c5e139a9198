/*
 * Table model for the decryption queue. append wraps each incoming File in a FileToDecrypt, which
 * inspects the envelope as it is built, and the inherited SetUniqueList ignores a path that is
 * already queued. getValueAt and getFile cast rows back to FileToDecrypt, so every row must have
 * entered through append. Each row shows the name, modification time, size and per-file status
 * text.
 */
package pl.pelritec.swing.table;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.apache.commons.collections4.list.SetUniqueList;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.commons.io.FileUtils;
import pl.pelritec.procertum.exception.PKIException;

public class DecryptTableModel extends FileTableModel {

	private static ResourceBundle				bundle	= ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static final Logger					log		= LogManager.getLogger(DecryptTableModel.class);

	public DecryptTableModel() {
		super();
		// Replaces the list the superclass created; duplicates are judged by File equality, that
		// is, by path.
		this.fileList = SetUniqueList.setUniqueList(new ArrayList<File>());

		columnNames = new String[4];
		columnNames[0] = bundle.getString("DecryptTableModel.fileName");
		columnNames[1] = bundle.getString("DecryptTableModel.fileLastModified");
		columnNames[2] = bundle.getString("DecryptTableModel.fileSize");
		columnNames[3] = bundle.getString("DecryptTableModel.status");
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Columns past index 3 fall through the switch and show an empty string.
		FileToDecrypt file = (FileToDecrypt) fileList.get(rowIndex);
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
	 * Dodaje pliki do listy jako obiekty FileToDecrypt.
	 * 
	 * @throws PKIException
	 */
	@Override
	public void append(Collection<File> files) throws IOException, PKIException {
		// A constructor failure propagates out of the loop, and files added before it stay in the
		// list.
		Iterator<File> iter = files.iterator();
		while (iter.hasNext()) {
			File file = iter.next();
			fileList.add(new FileToDecrypt(file));
		}
		this.fireTableDataChanged();
	}
	
	public FileToDecrypt getFile(int row) {
		if(log.isTraceEnabled()) {
			log.trace("Pobieranie pliku o indeksie " + row);
			log.trace("Wszystkich plików " + fileList.size());
		}
		return (FileToDecrypt) fileList.get(row);
	}
}
