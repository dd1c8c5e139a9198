package pl.pelritec.pcja.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

import pl.pelritec.swing.filefilters.AcceptAllExceptExtensionFileFilter;
import pl.pelritec.swing.filefilters.ExtensionFileFilter;

/**
 * File utilities
 */
public class FileUtils {

    /**
     * Gets iterator over files from source directory matching filter
     * @param sourceDir source directory
     * @param fileFilter filter to match files
     * @param searchSubdirectories specify if search subdirectories
     */
    public static Iterator<File> getFileIterator(File sourceDir, FileFilter fileFilter, boolean searchSubdirectories) {
        if (sourceDir == null) {
            throw new IllegalArgumentException("Source directory is null");
        } 
            
        // Null extensions means every file is returned.
        String[] extensions = null;
        // AcceptAllExceptExtensionFileFilter is also an ExtensionFileFilter, but its extensions
        // are not used here. That filter therefore yields every file.
        if (fileFilter instanceof ExtensionFileFilter 
                && !(fileFilter instanceof AcceptAllExceptExtensionFileFilter)) {
            extensions = ((ExtensionFileFilter) fileFilter).getExtensions();
        }
        
        return getFileIterator(sourceDir, extensions, searchSubdirectories);   
    }
    
    
    /**
     * Gets iterator over files from source directory matching extensions
     * @param sourceDir source directory
     * @param extensions filter to match files
     * @param searchSubdirectories specify if search subdirectories
     */
    public static Iterator<File> getFileIterator(File sourceDir, String[] extensions, boolean searchSubdirectories) {
        if (sourceDir == null) {
            throw new IllegalArgumentException("Source directory is null");
        } 
       
        IOFileFilter filter = null;
        // Null means accept all. An array with no non-null entries makes toSuffixes return null,
        // which becomes FalseFileFilter: an empty iterator, not all files.
        if (extensions == null) {
            filter = TrueFileFilter.INSTANCE;
        } else {
            String[] suffixes = toSuffixes(extensions);
            if (suffixes == null) {
                filter = FalseFileFilter.INSTANCE;
            } else {
                // Case-insensitive, so "xml" matches "A.XML".
                filter = new SuffixFileFilter(suffixes, IOCase.INSENSITIVE);
            }
        }
      
        // The third filter chooses directories to descend into: TrueFileFilter recurses into every
        // subdirectory, FalseFileFilter lists only the top level.
        return org.apache.commons.io.FileUtils.iterateFiles(sourceDir, filter, searchSubdirectories ? TrueFileFilter.INSTANCE : FalseFileFilter.INSTANCE);
    }
    
    
    /**
     * Convert extensions to suffixes preceded with point, ex. {xml, xsig, java} will
     * convert to {.xml, .xsig, .java}
     */
    protected static String[] toSuffixes(String[] extensions) {
        ArrayList<String> suffixList = new ArrayList<String>();
        for (String ext : extensions) {
            if (ext != null && !ext.startsWith(".")) {
                suffixList.add("." + ext);
            } else if (ext != null && ext.startsWith(".")) {
                suffixList.add(ext);
            }
        }
        
        if (suffixList.size() > 0) {
            String [] suffixes = new String[suffixList.size()];
            suffixList.toArray(suffixes);
            return suffixes;
        }
        
        return null;
    }
}
