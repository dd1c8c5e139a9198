/*
 * Paints Swing label text for this look and feel, choosing font, colour and underline from where
 * the label sits in the component tree. paintEnabledText and paintDisabledText first set the
 * theme's regular font at the Graphics object's current size. They then try a chain of private
 * checks in a fixed order. Each check looks at the label's parent's parent and returns true to
 * claim the label, and some also change that ancestor's background or paint onto g along the way.
 * The first check that claims the label draws its text and returns; otherwise a default path draws
 * the text with its mnemonic underlined.
 */
package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicLabelUI;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.table.JTableHeader;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.PelritecPainters;
import pl.pelritec.plaf.util.ComponentsHelper;
import pl.pelritec.plaf.util.ImagePainter;
import pl.pelritec.plaf.util.OperatingSystemHelper;

public class ULabelUI extends BasicLabelUI {

    /**
     * The single instance handed out by createUI. It has no instance fields, so every per-label
     * value comes from method arguments.
     */
    private static ULabelUI baseLabelUI = null;

    /**
     * Creates the instance on the first call and returns that same object for every label; the
     * component argument is not consulted.
     */
    public static ComponentUI createUI(JComponent c) {
        if (baseLabelUI == null) baseLabelUI = new ULabelUI();
        return baseLabelUI;
    }

    @Override
    protected void installDefaults(JLabel c) {
        // Turns opacity off after the superclass defaults so Swing does not fill the label's
        // rectangle before the text is drawn. Only the titled-border image and the table header
        // paint anything behind the text.
        super.installDefaults(c);
        c.setOpaque(false);
    }

    @Override
    public void uninstallDefaults(JLabel c) {
        // Sets opacity to true on removal, whatever it was before this UI was installed.
        super.uninstallDefaults(c);
        c.setOpaque(true);
    }

    /**
     * Claims the label when its grandparent is a JComboBox, and on a match sets the combo box's
     * background to the theme's transparent colour. A null parent or grandparent gives false.
     */
    private Boolean paintBackgroundIfComboBox(Graphics g, JLabel label) {
        Container label_parent = label.getParent();
        if (label_parent != null) {
            Container label_parent_parent = label_parent.getParent();
            if (label_parent_parent != null) {
                if (label_parent_parent instanceof JComboBox) {
                    label_parent_parent.setBackground(PelritecLookAndFeel.getTheme().getTransparent());
                    return true;
                } else return false;
            } else return false;
        } else return false;
    }

    /**
     * This check runs before paintBackgroundIfList in paintEnabledText, so a list inside a combo
     * popup is caught here and gets the white background.
     */
    private Boolean paintBackgroundIfComboBoxList(Graphics g, JLabel label) {
        Container label_parent = label.getParent();
        if (label_parent != null) {
            Container label_parent_parent = label_parent.getParent();
            if (label_parent_parent != null) {
                // Matches a JList grandparent inside a combo box popup, and sets that list's
                // background to white as a side effect.
                if (label_parent_parent instanceof JList
                        && SwingUtilities.getAncestorOfClass(ComboPopup.class, label_parent_parent) != null) {
                    label_parent_parent.setBackground(Color.white);
                    return true;
                } else return false;
            } else return false;
        } else return false;
    }

    /**
     * A plain test with no side effect that matches a JList grandparent. Lists inside a combo
     * popup have already been claimed by paintBackgroundIfComboBoxList before this runs.
     */
    private Boolean paintBackgroundIfList(Graphics g, JLabel label) {
        Container label_parent = label.getParent();
        if (label_parent != null) {
            Container label_parent_parent = label_parent.getParent();
            if (label_parent_parent != null) {
                if (label_parent_parent instanceof JList)
                    return true;
                else return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same grandparent test for a JTree; the callers do the drawing.
     */
    private Boolean paintBackgroundIfJTree(Graphics g, JLabel label) {
        Container label_parent = label.getParent();
        if (label_parent != null) {
            Container label_parent_parent = label_parent.getParent();
            if (label_parent_parent != null) {
                if (label_parent_parent instanceof JTree)
                    return true;
                else return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Handles only labels named exactly TitledBorderLabel. It paints the UIManager image behind
     * the text, draws the text on top and returns true. The image starts 5 px in from the left and
     * is enlarged by the destination insets; for example, a 100x20 label with insets (2,4,2,4)
     * gets a 108x24 image at x=5. Both insets keys must be present in UIManager, because their
     * fields are read directly.
     */
    private Boolean paintIfTitledBorderLabel(JLabel label, Graphics g, String text, int textX, int textY) {
        if (label.getName() != null && label.getName().equals("TitledBorderLabel")) {
            final int leftMargin = 5;
            String imagePath = "pelritec.titleBorder.titleBackground";
            imagePath = (String) UIManager.get(imagePath);
            Insets sInsets = (Insets) UIManager.get("pelritec.titleBorder.titleBackground.insetsSource");
            Insets dInsets = (Insets) UIManager.get("pelritec.titleBorder.titleBackground.insets");
            ImagePainter imagePainter = new ImagePainter(g, leftMargin, 0,
                    label.getWidth() + dInsets.left + dInsets.right, label.getHeight() + dInsets.top + dInsets.bottom,
                    imagePath, sInsets, sInsets, 0, 0);
            imagePainter.draw();
            // Uses the label's own displayed mnemonic index when getJavaVersion reports 1.4 or
            // later. Otherwise the index is searched for in the text from the mnemonic character.
            int mnemIndex = -1;
            if (OperatingSystemHelper.getJavaVersion() >= 1.4) mnemIndex = label.getDisplayedMnemonicIndex();
            else mnemIndex = ComponentsHelper.findDisplayedMnemonicIndex(label.getText(), label.getDisplayedMnemonic());
            Font baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(g.getFont().getSize());
            // The text is passed to the fallback helper, so the font actually used can depend on
            // the characters being drawn.
            Font fontWithFallback =
                    pl.pelritec.plaf.util.FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
            g.setFont(fontWithFallback);
            g.setColor(UIManager.getColor("pelritec.titleBorder.titleColor"));
            // The text is shifted by the same 5 px margin plus the left and top destination
            // insets, so it lands inside the image drawn above.
            pl.pelritec.plaf.util.PaintersHelper.drawStringUnderlineCharAt(label, g, text, mnemIndex,
                    textX + leftMargin + dInsets.left, textY + dInsets.top);
            return true;
        } else return false;
    }

    /**
     * On a JTableHeader grandparent, paints the header background one pixel larger than the label
     * in each direction, for example 121x25 for a 120x24 label. The text is drawn over it
     * afterwards.
     */
    private Boolean paintBackgroundIfTableHeader(Graphics g, JLabel label) {
        Container label_parent = label.getParent();
        if (label_parent != null) {
            Container label_parent_parent = label_parent.getParent();
            if (label_parent_parent != null) {
                if (label_parent_parent instanceof JTableHeader) {
                    PelritecPainters.paintTableHeader(g, 0, 0, label.getWidth() + 1, label.getHeight() + 1);
                    return true;
                } else return false;
            } else return false;
        } else return false;
    }

    /**
     * Matches a JTable grandparent without painting anything itself.
     */
    private Boolean paintIfTableHistory(Graphics g, JLabel label) {
        Container label_parent = label.getParent();
        if (label_parent != null) {
            Container label_parent_parent = label_parent.getParent();
            if (label_parent_parent != null) {
                if (label_parent_parent instanceof JTable)
                    return true;
                else return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The order of checks is significant: titled-border label, combo box, combo popup list, any
     * list, then table header. A label claimed by an earlier check never reaches a later one. Each
     * branch sets its own font and colour right before drawing.
     */
    @Override
    protected void paintEnabledText(JLabel label, Graphics g, String text, int textX, int textY) {
        Font baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(g.getFont().getSize());
        g.setFont(baseFont);
        if (paintIfTitledBorderLabel(label, g, text, textX, textY)) return;
        if (paintBackgroundIfComboBox(g, label)) {
            // Combo box text uses a fixed size-14 font instead of the current Graphics size, then
            // a fixed colour.
            Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper
                    .resolveDialogFallbackIfNeeded(PelritecLookAndFeel.getTheme().getGeomanistRegularFont(14), text);
            g.setFont(fontWithFallback);
            g.setColor(new Color(67, 68, 69));
            pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY);
            Container label_parent = label.getParent();
            if (label_parent != null) {
                Container label_parent_parent = label_parent.getParent();

                // The grandparent is known to be non-null here because paintBackgroundIfComboBox
                // returned true. When the combo box is disabled, the text is drawn a second time
                // at the same position in another fixed colour, over the first pass.
                if (!label_parent_parent.isEnabled()) {
                    if (label_parent_parent instanceof JComboBox) {
                        g.setColor(new Color(118, 118, 118));
                        pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY);
                    }
                }
            }

            return;
        } else if (paintBackgroundIfComboBoxList(g, label)) {
            Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
            g.setFont(fontWithFallback);
            g.setColor(new Color(67, 68, 69));
            pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY);
            return;
        } else if (paintBackgroundIfList(g, label)) {
            Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
            g.setFont(fontWithFallback);
            g.setColor(Color.black);
            pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY);
            return;
        } else if (paintBackgroundIfTableHeader(g, label)) {
            Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
            g.setFont(fontWithFallback);
            g.setColor(Color.black);
            pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY);
            return;
        }
        // Same mnemonic index selection as in paintIfTitledBorderLabel, used only by the
        // underlining draws below.
        int mnemIndex = -1;
        if (OperatingSystemHelper.getJavaVersion() >= 1.4) mnemIndex = label.getDisplayedMnemonicIndex();
        else mnemIndex = ComponentsHelper.findDisplayedMnemonicIndex(label.getText(), label.getDisplayedMnemonic());
        // Inside a titled border, tree labels get a fixed grey, table labels their own foreground,
        // and other labels are underlined in the current colour.
        if (ComponentsHelper.isParentTitledBorder(label)) {
            // Tree labels use the fixed grey without an underline, and table labels use the
            // label's foreground colour.
            if (paintBackgroundIfJTree(g, label)) {
                Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper
                        .resolveDialogFallbackIfNeeded(baseFont, text);
                g.setFont(fontWithFallback);
                g.setColor(new Color(88, 88, 88));
                pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY);
                return;
            } else if (paintIfTableHistory(g, label)) {
                Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper
                        .resolveDialogFallbackIfNeeded(baseFont, text);
                g.setFont(fontWithFallback);
                g.setColor(label.getForeground());
                pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY);
                return;
            }
            if (OperatingSystemHelper.isMac()) {
            }
            Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
            g.setFont(fontWithFallback);
            pl.pelritec.plaf.util.PaintersHelper.drawStringUnderlineCharAt(label, g, text, mnemIndex, textX, textY);
        } else {
            // Labels outside any titled border ignore their foreground and get a fixed colour with
            // the mnemonic underlined.
            Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
            g.setFont(fontWithFallback);
            g.setColor(new Color(88, 88, 88));
            pl.pelritec.plaf.util.PaintersHelper.drawStringUnderlineCharAt(label, g, text, mnemIndex, textX, textY);
        }
    }

    /**
     * Repaints the grandparent when the parent's name is jPanel2 or jPanel4, ignoring case. In
     * that case the grandparent is dereferenced without a null check.
     */
    private static void repaintToBorderIfNeeded(Component label) {
        if (label.getParent() != null && label.getParent().getName() != null
                && (label.getParent().getName().equalsIgnoreCase("jPanel2")
                || label.getParent().getName().equalsIgnoreCase("jPanel4"))) {
            label.getParent().getParent().repaint();
        }
    }

    /**
     * Disabled tree labels are drawn twice: first one pixel lower in a pale colour, then at the
     * original baseline in a darker colour. For example, baseline 12 gives a pale copy at 13 under
     * the dark text at 12.
     */
    @Override
    protected void paintDisabledText(JLabel label, Graphics g, String text, int textX, int textY) {
        Font baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(g.getFont().getSize());
        g.setFont(baseFont);
        if (paintBackgroundIfJTree(g, label)) {
            Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
            g.setFont(fontWithFallback);
            g.setColor(new Color(213, 213, 213));
            pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY + 1);
            g.setColor(new Color(88, 88, 88));
            pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY);
            return;
        } else if (ComponentsHelper.isParentTitledBorder(label)) {
            if (OperatingSystemHelper.isMac()) {
            }
        }
        int mnemIndex = -1;
        if (OperatingSystemHelper.getJavaVersion() >= 1.4) mnemIndex = label.getDisplayedMnemonicIndex();
        else mnemIndex = ComponentsHelper.findDisplayedMnemonicIndex(label.getText(), label.getDisplayedMnemonic());
        // Every other disabled label, whether or not it is inside a titled border, gets a single
        // pass in one fixed colour without an underline.
        Font fontWithFallback = pl.pelritec.plaf.util.FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
        g.setFont(fontWithFallback);
        g.setColor(new Color(173, 173, 173));
        pl.pelritec.plaf.util.PaintersHelper.drawString(label, g, text, textX, textY);
    }
}
