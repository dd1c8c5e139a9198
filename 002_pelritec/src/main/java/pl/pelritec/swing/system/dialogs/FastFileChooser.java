/*
 * Builds a JFileChooser that lists files through plain java.io.File calls instead of the platform
 * shell-folder layer, and hides virtual entries whose path contains "::{" or whose name is a bare
 * braced GUID. The create factories first set global UIManager and system properties. The private
 * constructor then installs NameFilteringFSV, which adds GUID filtering to SimpleFSV's roots:
 * drive roots, Windows network drives reported by wmic, and known home subfolders. A
 * SimpleFileView supplies names and look-and-feel icons. After construction, a task queued on the
 * event thread walks the chooser's components and strips the same kinds of entries from any combo
 * box that lists files.
 */
package pl.pelritec.swing.system.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ComboBoxModel;
import javax.swing.MutableComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

public final class FastFileChooser extends JFileChooser {

    /** Ustawienia globalne: wyłącza użycie ShellFolder. */
    private static void applyGlobalTweaks() {
        // Wyłącza ShellFolder w FileChooser
        UIManager.put("FileChooser.useShellFolder", Boolean.FALSE);

        // Opcjonalne optymalizacje
        System.setProperty("sun.awt.disableFileChooserKeepAlive", "true");
        // These are JVM-wide system properties, so they stay set for the rest of the process and
        // affect every later chooser, not only this one.
        System.setProperty("sun.io.useCanonCaches", "false");
    }

    /**
     * The global settings are applied before construction, so the UIManager flag is already in
     * place when the superclass constructor installs the UI.
     */
    public static FastFileChooser create() {
        applyGlobalTweaks();
        return new FastFileChooser(null);
    }

    public static FastFileChooser create(File currentDirectory) {
        applyGlobalTweaks();
        return new FastFileChooser(currentDirectory);
    }

    /** Prywatny konstruktor. */
    private FastFileChooser(File currentDirectory) {
        // The view is passed to the superclass constructor, so the first listing already goes
        // through the filter. A null currentDirectory makes the chooser start at the view's
        // default directory, which here is user.home.
        super(currentDirectory, new NameFilteringFSV());
        setFileView(new SimpleFileView());   // tylko nazwy/ikony, bez Shell APIs
        setFileHidingEnabled(false);         // indeksuj też ukryte
        setMultiSelectionEnabled(true);
        setDragEnabled(false);
        putClientProperty("FileChooser.useShellFolder", Boolean.FALSE);

        // filtr kombo po starcie (na wypadek niekompatybilnych FSV/ikon)
        installGuidComboFilter();
    }

    /* ========================= FSV: odcina ::{GUID} ========================= */

    /** Prosty FSV: roots + quick access; bez ShellFolder. Używamy jako baza. */
    private static class SimpleFSV extends FileSystemView {
        /**
         * Falls back to the working directory "." when user.home is unset, and the result serves
         * as both the home and the default directory.
         */
        private final File home = new File(System.getProperty("user.home", "."));
        /**
         * Roots are computed once per view instance, so a drive mounted later only appears in a
         * new chooser. On Windows, building them starts and reads an external process
         * synchronously.
         */
        private final File[] roots = buildRoots();

        private File[] buildRoots() {
            List<File> out = new ArrayList<File>();
            File[] base = File.listRoots();
            if (base != null) out.addAll(Arrays.asList(base));
            out.addAll(detectNetworkDrives());
            out.addAll(detectKnownFolders());
            // distinct() relies on File.equals, so a folder found by more than one source is kept
            // once, in first-seen order.
            return out.stream().distinct().toArray(File[]::new);
        }

        /**
         * Returns a copy, so callers cannot overwrite the cached array.
         */
        @Override public File[] getRoots() { return roots.clone(); }
        @Override public File getHomeDirectory() { return home; }
        @Override public File getDefaultDirectory() { return home; }

        @Override public Boolean isTraversable(File f) { return (f != null) && f.isDirectory(); }
        @Override public boolean isHiddenFile(File f) { return f != null && f.isHidden(); }
        @Override public boolean isFileSystemRoot(File dir) {
            if (dir == null) return false;
            for (File r : roots) if (r.equals(dir)) return true;
            return false;
        }
        /**
         * Because every cached root reports no parent, moving up stops at a known folder such as
         * Desktop instead of climbing past it.
         */
        @Override public File getParentDirectory(File dir) {
            if (dir == null) return null;
            for (File r : roots) if (r.equals(dir)) return null; // rodzice rootów nie eksponujemy
            return dir.getParentFile();
        }

        /**
         * A drive root such as C:\ has an empty name, so its full path is shown instead.
         */
        @Override public String getSystemDisplayName(File f) {
            if (f == null) return "";
            String n = f.getName();
            return (n != null && !n.isEmpty()) ? n : f.getPath();
        }
        @Override public String getSystemTypeDescription(File f) { return null; }
        @Override public Icon getSystemIcon(File f) {
            if (f != null && f.isDirectory()) {
                Icon di = UIManager.getIcon("FileView.directoryIcon");
                return (di != null) ? di : UIManager.getIcon("FileView.folderIcon");
            }
            return UIManager.getIcon("FileView.fileIcon");
        }

        /**
         * Probes NewFolder, NewFolder (1), NewFolder (2) and so on until a name is free. For
         * example, if the first two exist, NewFolder (2) is created. A failing mkdir raises
         * IOException.
         */
        @Override public File createNewFolder(File containingDir) throws IOException {
            if (containingDir == null) throw new IOException("Containing directory is null");
            String base = "NewFolder";
            int i = 0; File f;
            do { f = new File(containingDir, i == 0 ? base : (base + " (" + i + ")")); i++; } while (f.exists());
            if (!f.mkdir()) throw new IOException("Cannot create folder: " + f);
            return f;
        }
    }

    /**
     * Filtruje ścieżki zawierające ::{ oraz same GUID-keye ({…}).
     * Nie używamy API jdk.internal — tylko sygnatury publiczne z java.io.File.
     */
    private static final class NameFilteringFSV extends SimpleFSV {
        /**
         * The same whole-string braced-GUID pattern as the outer class's, used here by the listing
         * filter.
         */
        private static final Pattern PURE_GUID =
                Pattern.compile("^\\{[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}\\}$");

        @Override public File[] getRoots() {
            return filter(super.getRoots());
        }

        @Override public File[] getFiles(File dir, boolean useFileHiding) {
            return filter(super.getFiles(dir, useFileHiding));
        }

        /**
         * Null and empty arrays come back unchanged. An entry is dropped if it is null, if its
         * path contains "::{" anywhere, or if its trimmed name starts with "::{" or is exactly a
         * braced GUID. The surviving entries keep their order.
         */
        private File[] filter(File[] files) {
            if (files == null || files.length == 0) return files;
            List<File> ok = new ArrayList<File>(files.length);
            for (File f : files) {
                if (f == null) continue;
                String path = f.getPath();
                if (path != null && path.contains("::{")) continue; // ::{GUID}

                String name = f.getName();
                if (name != null) {
                    String n = name.trim();
                    if (n.startsWith("::{")) continue;
                    // same GUID jako „nazwa” – ukryj
                    if (PURE_GUID.matcher(n).matches()) continue;
                }
                ok.add(f);
            }
            return ok.toArray(new File[0]);
        }
    }

    /** FileView bez ShellFolder: zwraca nazwę/ikonę. */
    private static final class SimpleFileView extends FileView {
        @Override public String getName(File f) {
            if (f == null) return "";
            String n = f.getName();
            return (n != null && !n.isEmpty()) ? n : f.getPath();
        }
        @Override public String getDescription(File f) { return null; }
        @Override public String getTypeDescription(File f) { return null; }
        /**
         * Returning null makes the chooser fall back to the file system view's isTraversable,
         * which accepts only existing directories.
         */
        @Override public Boolean isTraversable(File f) { return null; }
        @Override public Icon getIcon(File f) {
            if (f != null && f.isDirectory()) {
                Icon di = UIManager.getIcon("FileView.directoryIcon");
                return (di != null) ? di : UIManager.getIcon("FileView.folderIcon");
            }
            return UIManager.getIcon("FileView.fileIcon");
        }
    }

    /* =========== Zapasowy filtr JComboBox na wypadek niekompatybilnych wpisów ========== */

    private void installGuidComboFilter() {
        // Runs once, later, on the event dispatch thread, after the UI has built its components.
        // Entries that the chooser UI puts into the combo boxes afterwards are not filtered by
        // this pass.
        SwingUtilities.invokeLater(() -> {
            for (JComboBox<?> box : findAllComboBoxes(FastFileChooser.this)) {
                filterComboBox(box);
            }
        });
    }

    /**
     * Only the first element decides whether a box lists files, so boxes of other item types are
     * left untouched. Removal walks from the last index down, so deleting an element never shifts
     * an index still to be visited.
     */
    private static <E> void filterComboBox(JComboBox<E> box) {
        ComboBoxModel<E> m = box.getModel();
        if (m.getSize() == 0) return;

        E first = m.getElementAt(0);
        if (!(first instanceof File) && !isShellFolder(first)) return;

        // Models that cannot be edited in place are left to the UI that owns them.
        if (!(m instanceof MutableComboBoxModel)) return;
        @SuppressWarnings("unchecked")
        MutableComboBoxModel<E> mm = (MutableComboBoxModel<E>) m;
        for (int i = mm.getSize() - 1; i >= 0; i--) {
            E e = mm.getElementAt(i);
            if (!keepComboItem(e)) mm.removeElementAt(i);
        }
        // The original model is edited in place, not replaced.
    }

    /**
     * A recursive depth-first walk. Since JComboBox is itself a Container, its own children are
     * searched as well.
     */
    private static List<JComboBox<?>> findAllComboBoxes(Container c) {
        List<JComboBox<?>> out = new ArrayList<>();
        for (Component comp : c.getComponents()) {
            if (comp instanceof JComboBox) out.add((JComboBox<?>) comp);
            if (comp instanceof Container) out.addAll(findAllComboBoxes((Container) comp));
        }
        return out;
    }

    /**
     * Rejects null, shell folders that report they are not part of the file system, paths starting
     * with "::{", and trimmed names that are a bare braced GUID. For non-File items,
     * String.valueOf serves as both the name and the path.
     */
    private static boolean keepComboItem(Object o) {
        if (o == null) return false;

        if (o instanceof File && isNonFileSystemShellFolder((File) o)) return false;

        String name = (o instanceof File) ? ((File) o).getName() : String.valueOf(o);
        String path = (o instanceof File) ? ((File) o).getPath() : String.valueOf(o);

        if (path != null && path.startsWith("::{")) return false;
        if (name != null && PURE_GUID.matcher(name.trim()).matches()) return false;
        return true;
    }

    /**
     * Looked up by reflection so the code still runs where sun.awt.shell.ShellFolder is absent or
     * inaccessible. Any failure counts as not a shell folder.
     */
    private static boolean isShellFolder(Object o) {
        try {
            Class<?> sf = Class.forName("sun.awt.shell.ShellFolder");
            return sf.isInstance(o);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Invokes ShellFolder.isFileSystem reflectively. A non-Boolean result or any reflection error
     * returns false, which keeps the entry.
     */
    private static boolean isNonFileSystemShellFolder(File f) {
        try {
            Class<?> sf = Class.forName("sun.awt.shell.ShellFolder");
            if (!sf.isInstance(f)) return false;
            Object res = sf.getMethod("isFileSystem").invoke(f);
            if (!(res instanceof Boolean)) return false;
            return !(Boolean) res;
        } catch (Throwable e) {
            return false;
        }
    }

    /* ======================= Pomocnicze: dyski i foldery ======================= */

    private static List<File> detectNetworkDrives() {
        List<File> out = new ArrayList<File>();
        if (!System.getProperty("os.name").toLowerCase().contains("win")) return out;
        try {
            // Keeps only output lines that are exactly a capital letter and a colon, such as "Z:",
            // so header and blank lines fail the pattern. Each match becomes a root like Z:\ only
            // if it exists. Reading blocks until the command's output ends, and any exception
            // returns whatever was collected so far.
            Process p = new ProcessBuilder("cmd", "/c", "wmic logicaldisk where drivetype=4 get name")
                    .redirectErrorStream(true).start();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.matches("^[A-Z]:$")) {
                        File f = new File(line + "\\");
                        if (f.exists()) out.add(f);
                    }
                }
            }
        } catch (Exception ignore) {}
        return out;
    }

    /**
     * On Windows only, adds the listed subfolders of user.home as extra roots, skipping any that
     * are missing or are not directories.
     */
    private static List<File> detectKnownFolders() {
        List<File> out = new ArrayList<File>();
        if (!System.getProperty("os.name").toLowerCase().contains("win")) return out;
        addKnown(out, "Desktop");
        addKnown(out, "Documents");
        addKnown(out, "Downloads");
        addKnown(out, "Pictures");
        addKnown(out, "Music");
        addKnown(out, "Videos");
        return out;
    }

    private static void addKnown(List<File> out, String name) {
        File f = new File(System.getProperty("user.home"), name);
        if (f.exists() && f.isDirectory()) out.add(f);
    }

    /**
     * Matches the whole string only, such as {01234567-89ab-CDEF-0123-456789abcdef}: eight hex
     * digits, three groups of four, then twelve, inside braces. Hex is case-insensitive.
     */
    private static final Pattern PURE_GUID =
            Pattern.compile("^\\{[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}\\}$");
}
