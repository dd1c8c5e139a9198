package pl.pelritec.swing.system.dialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * Cienki wrapper na domyślny FSV, który odcina
 * pseudo-ścieżki typu ::{GUID}.
 *
 * Uwagi:
 * - Nie używamy API jdk.internal.
 * - Dla systemu Windows akceptujemy wyłącznie „prawdziwe” ścieżki:
 *   C:\..., \\serwer\share..., oraz root drive C:\.
 */
public final class FilteredShellFSV extends FileSystemView {

    /**
     * The platform default view is captured once. Every call except getRoots and getFiles is
     * passed to it unchanged.
     */
    private final FileSystemView delegate = FileSystemView.getFileSystemView();

    // Rozpoznawanie realnych ścieżek systemu plików (Windows)
    private static final Pattern WINDOWS_REAL_PATH =
            Pattern.compile("^[A-Za-z]:\\\\.*|^\\\\\\\\.*|^[A-Za-z]:\\\\?$");

    @Override public File createNewFolder(File containingDir) throws IOException {
        return delegate.createNewFolder(containingDir);
    }

    @Override public File getDefaultDirectory() {
        return delegate.getDefaultDirectory();
    }

    @Override public File getHomeDirectory() {
        return delegate.getHomeDirectory();
    }

    @Override public File[] getRoots() {
        File[] roots = delegate.getRoots();
        return filter(roots);
    }

    @Override public File getParentDirectory(File dir) {
        return delegate.getParentDirectory(dir);
    }

    @Override public String getSystemDisplayName(File f) {
        return delegate.getSystemDisplayName(f);
    }

    @Override public String getSystemTypeDescription(File f) {
        return delegate.getSystemTypeDescription(f);
    }

    @Override public Icon getSystemIcon(File f) {
        return delegate.getSystemIcon(f);
    }

    @Override public boolean isDrive(File dir) {
        return delegate.isDrive(dir);
    }

    @Override public boolean isFloppyDrive(File dir) {
        return delegate.isFloppyDrive(dir);
    }

    @Override public boolean isComputerNode(File dir) {
        return delegate.isComputerNode(dir);
    }

    @Override public boolean isHiddenFile(File f) {
        return delegate.isHiddenFile(f);
    }

    @Override public boolean isFileSystem(File f) {
        return delegate.isFileSystem(f);
    }

    @Override public boolean isFileSystemRoot(File dir) {
        return delegate.isFileSystemRoot(dir);
    }

    @Override public Boolean isTraversable(File f) {
        return delegate.isTraversable(f);
    }

    @Override public File[] getFiles(File dir, boolean useFileHiding) {
        return filter(delegate.getFiles(dir, useFileHiding));
    }

    /** Odcina ścieżki ::{GUID}. Na Windows akceptuje tylko realne ścieżki systemu plików. */
    private File[] filter(File[] files) {
        // Null or empty input is returned unchanged.
        if (files == null || files.length == 0) return files;

        List<File> ok = new ArrayList<File>(files.length);
        // Read on every call, with "" as the default, so an unset os.name is treated as not
        // Windows.
        boolean isWindows = System.getProperty("os.name", "").toLowerCase().contains("win");

        for (File f : files) {
            if (f == null) continue;

            String path = f.getPath();
            // Only a ::{ prefix is checked here; other shell items are dropped by the Windows path
            // test below.
            if (path != null && path.startsWith("::{")) continue; // ::{GUID} -> ukryj

            // On Windows a path is kept if it starts with a drive letter and backslash
            // ("C:\Users"), starts with two backslashes ("\\srv\share"), or is a bare drive ("D:"
            // or "D:\"). Otherwise only a directory with no parent and an empty name, i.e. a root,
            // is kept.
            if (isWindows) {
                // Akceptuj tylko realne ścieżki systemu plików
                if (path != null && WINDOWS_REAL_PATH.matcher(path).matches()) {
                    ok.add(f);
                } else {
                    // Pozwól na root dirs które mogą być systemem plików (ale nie ::{GUID})
                    if (f.isDirectory() && f.getParentFile() == null && f.getName().length() == 0) {
                        // To prawdopodobnie C:\ root - akceptuj
                        ok.add(f);
                    }
                    // W przeciwnym razie ukryj (różne ::{GUID} items)
                }
            } else {
                // Non-Windows: akceptuj wszystko
                ok.add(f);
            }
        }
        // On other systems, everything except ::{ paths is kept.
        return ok.toArray(new File[0]);
    }
}
