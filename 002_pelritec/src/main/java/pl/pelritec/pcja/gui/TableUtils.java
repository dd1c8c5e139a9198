/*
 * Helpers that map the row positions of a sorted or filtered JXTable to the indexes of its
 * underlying FileTableModel. They also read File objects from that model in the order the table
 * currently shows.
 */
package pl.pelritec.pcja.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXTable;

import pl.pelritec.swing.table.FileTableModel;

public class TableUtils
{

    private static final Logger log = LogManager.getLogger(TableUtils.class);


    /**
     * Each view index is mapped on its own and array order is kept. A null input gives an empty
     * array. For example, view rows {0,2} on a three-row table sorted in reverse give {2,0}.
     */
    public static int[] convertRowIndexToModel(JXTable table, int[] rows)
    {
        if(rows == null)
            return new int[0];

        int[] newRows = new int[rows.length];
        for(int i = 0; i < rows.length; i++)
        {
            newRows[i] = table.convertRowIndexToModel(rows[i]);
        }

        return newRows;
    }


    public static List<File> getFilesToProcess(JXTable filesTable)
    {
        log.debug("Pobieranie listy plików do przetworzenia");
        // The cast requires the table's model to be a FileTableModel, otherwise it throws
        // ClassCastException.
        FileTableModel tm = (FileTableModel) filesTable.getModel();
        List<File> files = new ArrayList<File>();

        // getRowCount counts only rows that survive filtering, so hidden files are left out and
        // the list follows the current sort.
        for (int i = 0; i < filesTable.getRowCount(); i++) {

            File f = tm.getFile(filesTable.convertRowIndexToModel(i));
            files.add(f);

        }

        return files;
    }


    public static int countFilesByExt(JXTable filesTable, String ext)
    {
        int count = 0;
        FileTableModel tm = (FileTableModel) filesTable.getModel();
        for (int i = 0; i < filesTable.getRowCount(); i++) {
            File file = tm.getFile(filesTable.convertRowIndexToModel(i));
            String currentExt = FilenameUtils.getExtension(file.getName());
            // The comparison ignores case, so ext "pdf" counts report.PDF. getExtension takes only
            // the text after the last dot, so a.tar.gz gives "gz".
            if(StringUtils.equalsIgnoreCase(ext, currentExt))
                count++;
        }

        return count;
    }

}
