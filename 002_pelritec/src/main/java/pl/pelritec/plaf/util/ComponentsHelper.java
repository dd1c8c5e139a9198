package pl.pelritec.plaf.util;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import pl.pelritec.plaf.PelritecBorders;

/**
 * Questions about where a component sits, asked by the delegates to choose their painting.
 */
public final class ComponentsHelper {

    private ComponentsHelper() {
    }

    /**
     * Turns the look and feel's own window frames and title bars on or off for frames and dialogs
     * created from now on.
     */
    public static void decorateWindows(Boolean decorate) {
        JFrame.setDefaultLookAndFeelDecorated(decorate.booleanValue());
        JDialog.setDefaultLookAndFeelDecorated(decorate.booleanValue());
    }

    /**
     * True when some container above c (not c itself) has a titled border, so c is drawn inside a
     * titled frame. A null component has none.
     */
    public static boolean isParentTitledBorder(Component c) {
        for (Component p = c == null ? null : c.getParent(); p != null; p = p.getParent()) {
            if (p instanceof JComponent && isTitled(((JComponent) p).getBorder())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the nearest scroll pane at or above c has a titled border of its own.
     */
    public static boolean isParentScrollPaneTitledBorder(JComponent c) {
        for (Component p = c; p != null; p = p.getParent()) {
            if (p instanceof JScrollPane) {
                return isTitled(((JScrollPane) p).getBorder());
            }
        }
        return false;
    }

    /**
     * The index in text of the first character equal to the mnemonic, ignoring case, or -1 when
     * there is none (no text, no mnemonic, or the character does not occur).
     */
    public static int findDisplayedMnemonicIndex(String text, int mnemonic) {
        if (text == null || mnemonic == '\0') {
            return -1;
        }
        char upper = Character.toUpperCase((char) mnemonic);
        char lower = Character.toLowerCase((char) mnemonic);
        int upperIndex = text.indexOf(upper);
        int lowerIndex = text.indexOf(lower);
        if (upperIndex == -1) {
            return lowerIndex;
        }
        return lowerIndex == -1 ? upperIndex : Math.min(upperIndex, lowerIndex);
    }

    private static boolean isTitled(Border border) {
        return border instanceof TitledBorder || border instanceof PelritecBorders.TitledBorder;
    }
}
