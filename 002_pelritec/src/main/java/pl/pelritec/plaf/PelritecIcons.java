package pl.pelritec.plaf;

import javax.swing.Icon;
import javax.swing.plaf.metal.MetalIconFactory;

/**
 * Icons of menus and of the file chooser's tool bar. They are Metal's drawn icons, which take
 * their colours from the current theme, so they need no image files.
 */
public final class PelritecIcons {

    private static Icon menuArrowIcon;
    private static Icon fileChooserDetailViewIcon;
    private static Icon fileChooserListViewIcon;
    private static Icon fileChooserNewFolderIcon;
    private static Icon fileChooserUpFolderIcon;

    private PelritecIcons() {
    }

    /**
     * Creates the icons; the getters call it themselves when it has not run yet.
     */
    public static synchronized void initDefaults() {
        menuArrowIcon = MetalIconFactory.getMenuArrowIcon();
        fileChooserDetailViewIcon = MetalIconFactory.getFileChooserDetailViewIcon();
        fileChooserListViewIcon = MetalIconFactory.getFileChooserListViewIcon();
        fileChooserNewFolderIcon = MetalIconFactory.getFileChooserNewFolderIcon();
        fileChooserUpFolderIcon = MetalIconFactory.getFileChooserUpFolderIcon();
    }

    private static synchronized void ensureDefaults() {
        if (menuArrowIcon == null) {
            initDefaults();
        }
    }

    public static Icon getMenuArrowIcon() { ensureDefaults(); return menuArrowIcon; }
    public static Icon getFileChooserDetailViewIcon() { ensureDefaults(); return fileChooserDetailViewIcon; }
    public static Icon getFileChooserListViewIcon() { ensureDefaults(); return fileChooserListViewIcon; }
    public static Icon getFileChooserNewFolderIcon() { ensureDefaults(); return fileChooserNewFolderIcon; }
    public static Icon getFileChooserUpFolderIcon() { ensureDefaults(); return fileChooserUpFolderIcon; }
}
