/*
 * Carries the result of a folder choice: one folder or several, whether to search subfolders, and
 * a file filter. With several folders, directory is set to the first array entry; with one folder,
 * directories stays null.
 */
package pl.pelritec.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class SelectDirectoryResult {
    private File directory;
    private File[] directories;
    private boolean searchSubdirectories;
    private FileFilter fileFilter;

    /**
     * 
     * @param directory - wybrany folder
     * @param searchSubdirectories - czy przeszukiwac podfoldery?
     * @param fileFilter - filtr plikow
     */
    public SelectDirectoryResult(File directory, boolean searchSubdirectories, FileFilter fileFilter) {
        this.directory = directory;
        this.searchSubdirectories = searchSubdirectories;
        this.fileFilter = fileFilter;
    }
    /**
     * 
     * @param directories - wybrane foldery
     * @param searchSubdirectories - czy przeszukiwac podfoldery?
     * @param fileFilter - filtr plikow
     */
    public SelectDirectoryResult(File[] directories, boolean searchSubdirectories, FileFilter fileFilter) {
        this.directories = directories;
        this.searchSubdirectories = searchSubdirectories;
        this.fileFilter = fileFilter;
        // Requires a non-empty array: null throws NullPointerException and an empty array throws
        // ArrayIndexOutOfBoundsException.
        this.directory = setDirectoryFromArray(directories);
    }

    private File setDirectoryFromArray(File[] directories) {
        // Returns element 0, so {a, b} gives a; the constructor stores the result.
        return directories[0];
    }

    public File getDirectory() {
        return directory;
    }

    public File[] getDirectories() {
        // Returns the stored array itself, or null when the object was built from a single folder.
        return directories;
    }

    public void setDirectory(File directory) {
        // Leaves directories untouched, so the two can disagree after this call.
        this.directory = directory;
    }

    public boolean isSearchSubdirectories() {
        return searchSubdirectories;
    }

    public void setSearchSubdirectories(boolean searchSubdirectories) {
        this.searchSubdirectories = searchSubdirectories;
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    public void setFileFilter(FileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }
}
