/*
 * Loads the certificate-usage history once, in the constructor, into data: first the configured
 * history log, then its ".1" backup. Each pipe-separated line becomes a LogLine. Rows of the
 * current file come before those of the backup, each in file order, and the table shows them as
 * five String columns. The first bad line or read failure ends loading, keeping the rows read so
 * far.
 */
package pl.pelritec.pcja.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.pcja.configuration.Configuration;

/**
 * Model obsługujący historię użycia certyfikatów
 */

public class LogTableModel extends AbstractTableModel {

    private static final Logger log = LogManager.getLogger(LogTableModel.class);
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * Header order must match the column indices in getValueAt: date, signature type, file,
     * certificate, status.
     */
    private String[] columnNames = {
        bundle.getString("LogTableModel.dateLabel.text"), 
        bundle.getString("LogTableModel.signTypeLabel.text"), 
        bundle.getString("LogTableModel.fileNameLabel.text"), 
        bundle.getString("LogTableModel.certNameLabel.text"),
        bundle.getString("LogTableModel.statusLabel.text")
        };

    Vector<LogLine> data = new Vector<LogLine>();
    /**
     * Used both to parse the first field and to display it. A stored date must begin with
     * year-month-day hours:minutes, parse ignores anything after the minutes, and displays drop
     * any seconds.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    
   /**
    * Konstruktor
    */
   
    public LogTableModel() {
	FileInputStream fis = null;
	FileInputStream fis2 = null;

	try{
	    Configuration configuration = Configuration
		    .getInstance();

	    fis = new FileInputStream(configuration.getHistoryLogsFile());
	    BufferedReader br = new BufferedReader(new InputStreamReader(fis,
		"UTF-8"));

	    String line, signType;
	    Date date;
	    File fileName;
	    String certName;
	    String status;

	    while ((line = br.readLine()) != null)
	    {
		// The pipe is escaped because split takes a regex. Each line needs five fields:
		// "a|b|c|d|e" gives five, but "a|b|c|d|" gives four because split drops trailing empty
		// strings, so reading index 4 throws.
		String[] arrayFromLine = line.split("\\|");
		date = simpleDateFormat.parse(arrayFromLine[0]);
		signType = arrayFromLine[1];
		fileName = new File(arrayFromLine[2]);
		certName = arrayFromLine[3];
		status = arrayFromLine[4];

		LogLine logLine = new LogLine(date, signType, fileName,
		    certName, status);
		data.addElement(logLine);
	    }

	    // The backup name is the history path with ".1" appended; if that file is absent, only the
	    // current file is shown.
	    File backupFile = new File(configuration.getHistoryLogsFile()
		    + ".1");

	    if (backupFile.exists())
	    {
		fis2 = new FileInputStream(backupFile);
		BufferedReader br2 = new BufferedReader(new InputStreamReader(
		    fis2, "UTF-8"));

		while ((line = br2.readLine()) != null)
		{
		    String[] arrayFromLine = line.split("\\|");
		    date = simpleDateFormat.parse(arrayFromLine[0]);
		    signType = arrayFromLine[1];
		    fileName = new File(arrayFromLine[2]);
		    certName = arrayFromLine[3];
		    status = arrayFromLine[4];

		    LogLine logLine = new LogLine(date, signType, fileName,
			certName, status);
		    data.addElement(logLine);
		}
		fis2.close();
	    }
	    fis.close();
	}catch(Exception e){
	    // Any exception, from a bad date to a short line, stops reading both files; rows added
	    // before it stay in the table.
	    log.error("Błąd podczas wczytywanie historii użycia certyfikatu: " , e);
	}finally {
	    IOUtils.closeQuietly(fis);
	    IOUtils.closeQuietly(fis2);
	}
    }

    @Override
    public int getColumnCount() {
	return columnNames.length;
    }

    @Override
    public int getRowCount() {
	return data.size();
    }

    @Override
    public String getColumnName(int col) {
	return columnNames[col];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
	// Column indices outside 0 to 4 return an empty string instead of throwing.
	if (columnIndex == 0)
	    return simpleDateFormat.format(data.elementAt(rowIndex).getDate());
	else if (columnIndex == 1)
	    return data.elementAt(rowIndex).getSignType().toString();
	else if (columnIndex == 2)
	    return data.elementAt(rowIndex).getFileName().toString();
	else if (columnIndex == 3)
	    return data.elementAt(rowIndex).getCertName().toString();
	else if (columnIndex == 4) return data.elementAt(rowIndex).getStatus().toString();
	return "";
    }

    @Override
    public Class getColumnClass(int c) {
	// Every column yields a String, so the class is read from the first row, or is String when
	// there are no rows.
	if (data.isEmpty())
	    return String.class;
	return getValueAt(0, c).getClass();
    }

}
