package pl.pelritec.plaf.ui;

import java.awt.Component;
import java.awt.Container;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * File chooser delegate: Metal's chooser whose tool bar buttons and folder combo box get the
 * names UButtonUI paints them by (upFolderButton, homeFolderButton, newFolderButton,
 * listViewButton, detailsViewButton, directoryComboBox). The buttons are recognised by their
 * tooltips, the combo box as the first one in the chooser.
 */
public class UFileChooserUI extends MetalFileChooserUI {

    private static final String[][] BUTTON_NAMES = {
        { "FileChooser.upFolderToolTipText", "upFolderButton" },
        { "FileChooser.homeFolderToolTipText", "homeFolderButton" },
        { "FileChooser.newFolderToolTipText", "newFolderButton" },
        { "FileChooser.listViewButtonToolTipText", "listViewButton" },
        { "FileChooser.detailsViewButtonToolTipText", "detailsViewButton" },
    };

    public static ComponentUI createUI(JComponent c) {
        return new UFileChooserUI((JFileChooser) c);
    }

    public UFileChooserUI(JFileChooser filechooser) {
        super(filechooser);
    }

    @Override
    public void installComponents(JFileChooser fc) {
        super.installComponents(fc);
        nameComponents(fc, fc.getLocale(), new boolean[1]);
    }

    /**
     * @param comboNamed one flag, set once the folder combo box has its name
     */
    private static void nameComponents(Container container, Locale locale, boolean[] comboNamed) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton) {
                String tip = ((AbstractButton) child).getToolTipText();
                for (String[] entry : BUTTON_NAMES) {
                    if (tip != null && tip.equals(UIManager.getString(entry[0], locale))) {
                        child.setName(entry[1]);
                    }
                }
            } else if (child instanceof JComboBox && !comboNamed[0]) {
                child.setName("directoryComboBox");
                comboNamed[0] = true;
            }
            if (child instanceof Container) {
                nameComponents((Container) child, locale, comboNamed);
            }
        }
    }
}
