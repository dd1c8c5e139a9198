/*
 * Paints label text for this look and feel, choosing color, font and any background by where the
 * label sits in the component tree. paintEnabledText tries a fixed chain of checks on the label's
 * name, parent and grandparent, and the first that matches paints the text and skips the rest.
 * paintDisabledText uses a shorter chain. Most private helpers only test the hierarchy and report
 * whether their case applies, some also change the grandparent's background, and the title and
 * header helpers draw. One instance is shared by every label, so the class keeps no per-label
 * state.
 */
package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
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
import pl.pelritec.plaf.util.PaintersHelper;

public class ULabelUI extends BasicLabelUI {
    /**
     * Created on the first createUI call and then handed to every JLabel, so nothing about a
     * single label may be stored in this class.
     */
    private static ULabelUI baseLabelUI = null; 
    
    public static ComponentUI createUI(JComponent c) {
        if (baseLabelUI == null) {
            baseLabelUI = new ULabelUI();
        }
        return baseLabelUI;
    }

    protected void installDefaults(JLabel c) {
        super.installDefaults(c);
        // Non-opaque, so Swing does not fill the label's rectangle with its background; any
        // background comes from the painting branches below or from the container.
        c.setOpaque(false);
    }

    public void uninstallDefaults(JLabel c) {
        super.uninstallDefaults(c);
        // Restores opacity when the UI is removed, so the label is opaque again whatever it was
        // before installDefaults.
        c.setOpaque(true);
    }

    /**
     * True when the label's grandparent is a JComboBox, as for a combo box's displayed-value
     * renderer; in that case it also sets the combo box background to the theme's transparent
     * color. Nothing is drawn with g.
     */
    private Boolean paintBackgroundIfComboBox(Graphics g, JLabel label) {
        Container parent = label.getParent();
        if (parent != null) {
            Container grandParent = parent.getParent();
            if (grandParent != null && grandParent instanceof JComboBox) {
                grandParent.setBackground(PelritecLookAndFeel.getTheme().getTransparent());
                return true;
            }
        } 
        return false;
    }
    
    /**
     * Like paintBackgroundIfList, but only for a list inside a combo box popup, and it also sets
     * the list's background to white. paintEnabledText tries it first.
     */
    private Boolean paintBackgroundIfComboBoxList(Graphics g, JLabel label) {
        Container parent = label.getParent();
        if (parent != null) {
            Container grandParent = parent.getParent();
            if (grandParent != null && grandParent instanceof JList
                    && SwingUtilities.getAncestorOfClass(ComboPopup.class, grandParent) != null) {
                grandParent.setBackground(Color.white);
                return true;
            }
        } 
        return false;
    }
    
    /**
     * True when the grandparent is a JList; it draws nothing and leaves the list background alone.
     * Lists inside a combo popup also match, which is why paintEnabledText asks
     * paintBackgroundIfComboBoxList first.
     */
    private Boolean paintBackgroundIfList(Graphics g, JLabel label) {
        Container parent = label.getParent();
        if (parent != null) {
            Container grandParent = parent.getParent();
            if (grandParent != null && grandParent instanceof JList) {
                return true;
            }
        } 
        return false;
    }
    
    /**
     * Same parent-then-grandparent test as the list check, for a JTree; used by both enabled and
     * disabled painting.
     */
    private Boolean paintBackgroundIfJTree(Graphics g, JLabel label) {
        Container parent = label.getParent();
        if (parent != null) {
            Container grandParent = parent.getParent();
            if (grandParent != null && grandParent instanceof JTree) {
                return true;
            }
        } 
        return false;
    }
    
    /**
     * Handles only labels named exactly "TitledBorderLabel": draws the UIManager image behind the
     * text, then the text with its mnemonic underline, and returns true; any other label returns
     * false with nothing drawn. The image starts at x = 5 and is enlarged by the destination
     * insets, while sInsets is passed to the painter as both source and destination insets. With a
     * 100x20 label and destination insets 2,4,2,4 (top, left, bottom, right) the image spans
     * 108x24 from x = 5, and the text moves right by 9 and down by 2.
     */
    private Boolean paintIfTitledBorderLabel(JLabel label, Graphics g, String s, int textX, int textY) {

        if (label.getName() != null && label.getName().equals("TitledBorderLabel")) {
            int leftMargin = 5;
            String imagePath = "pelritec.titleBorder.titleBackground";
            imagePath = (String) UIManager.get(imagePath);
            Insets sInsets = (Insets) UIManager.get("pelritec.titleBorder.titleBackground.insetsSource");
            // dInsets must be registered in UIManager, since its fields are read below without a
            // null check.
            Insets dInsets = (Insets) UIManager.get("pelritec.titleBorder.titleBackground.insets");

            //WYMIARY BACKGROUNDU.....................
            //paint image.........................
            ImagePainter imagePainter = new ImagePainter(g,
                    //x
                    leftMargin,
                    //y
                    0,
                    //width
                    label.getWidth() + dInsets.left + dInsets.right,
                    //heigth
                    label.getHeight() + dInsets.top + dInsets.bottom,
                    //imagePathString
                    imagePath,
                    //sourceInsets
                    sInsets,
                    //destinationInsets
                    sInsets,
                    //drawTextureOrigin_x
                    0,
                    //drawTextureOrigin_y
                    0);
            //draw.....................
            imagePainter.draw();


            // Java 1.4 and later give the mnemonic index directly; earlier versions derive it from
            // the text and mnemonic character. It starts at -1, the value JLabel uses for no
            // mnemonic.
            int mnemIndex = -1;
            if (OperatingSystemHelper.getJavaVersion() >= 1.4) {
                mnemIndex = label.getDisplayedMnemonicIndex();
            } else {
                mnemIndex = ComponentsHelper.findDisplayedMnemonicIndex(label.getText(), label.getDisplayedMnemonic());
            }
            //LABEL COLOR.....................
            g.setColor(UIManager.getColor("pelritec.titleBorder.titleColor"));
            //DRAW TEXT
            PaintersHelper.drawStringUnderlineCharAt(label, g, s, mnemIndex, textX + leftMargin + dInsets.left, textY + dInsets.top);
            return true;
        }
        return false;
    }
    
    private Boolean paintBackgroundIfTableHeader(Graphics g, JLabel label) {
        Container parent = label.getParent();
        if (parent != null) {
            Container grandParent = parent.getParent();
            if (grandParent != null && grandParent instanceof JTableHeader) {
                // Paints the header background one pixel beyond the label on each axis, e.g. 81x21
                // for an 80x20 label.
                PelritecPainters.paintTableHeader(g, 0, 0, label.getWidth()+1, label.getHeight()+1);
                return true;
            }
        } 
        return false;
    }
    
    /**
     * True when the grandparent is a JTable, as for a cell renderer; it draws nothing, and
     * paintEnabledText consults it only for labels under a titled border.
     */
    private Boolean paintIfTableHistory(Graphics g, JLabel label) {
        Container parent = label.getParent();
        if (parent != null) {
            Container grandParent = parent.getParent();
            if (grandParent != null && grandParent instanceof JTable) {
                return true;
            }
        } 
        return false;
    }
    
    
    /**
     * Dispatches on the label's position: the titled border label, then combo box, combo popup
     * list, plain list and table header, each drawing the text without a mnemonic underline; every
     * other label falls to the last branch, which splits on whether a titled border encloses it.
     */
    protected void paintEnabledText(JLabel label, Graphics g, String s, int textX, int textY) {
        if (paintIfTitledBorderLabel(label, g, s, textX, textY  )) {   
            return;
        } 
        
        // Order matters: a label in a combo popup list is also in a JList, so the combo list test
        // has to run before the plain list test.
        if (paintBackgroundIfComboBox(g, label)) {
            //COMBOBOXES
            g.setFont(PelritecLookAndFeel.getTheme().getGeomanistRegularFont(14));
            // Combo box values use the theme's regular font at size 14 and a fixed RGB color.
            g.setColor(new Color(67, 68, 69));
            PaintersHelper.drawString(label, g, s, textX, textY);
            
            Container parent = label.getParent();
            if (parent != null) {
                Container grandParent = parent.getParent();
                // When the combo box is disabled the same text is drawn again on top in a lighter
                // grey, so the second color is the one that shows.
                if (!grandParent.isEnabled() && grandParent instanceof JComboBox) {
                    g.setColor(new Color(118, 118, 118));
                    PaintersHelper.drawString(label, g, s, textX, textY);
                }
            } 
        } else if (paintBackgroundIfComboBoxList(g, label)) {
            //COMBOBOXES OPEN LIST
            g.setColor(new Color(67, 68, 69));
            PaintersHelper.drawString(label, g, s, textX, textY);
        } else if (paintBackgroundIfList(g, label)) {
            //JLIST
            //String COLOR
            g.setColor(Color.black);
            // Plain lists, and table headers below, draw in black with the Graphics font
            // unchanged.
            PaintersHelper.drawString(label, g, s, textX, textY);
        } else if (paintBackgroundIfTableHeader(g, label)) {
            //JTABLE HEADER
            //String COLOR
            g.setColor(Color.black);
            PaintersHelper.drawString(label, g, s, textX, textY);  
        } else {
            //LABELS
            int mnemIndex = -1;
            // Same mnemonic lookup as in paintIfTitledBorderLabel; the bordered-label and
            // outside-border branches below use it for the underline.
            if (OperatingSystemHelper.getJavaVersion() >= 1.4) {
                mnemIndex = label.getDisplayedMnemonicIndex();
            } else {
                mnemIndex = ComponentsHelper.findDisplayedMnemonicIndex(label.getText(), label.getDisplayedMnemonic());
            }

            // Labels enclosed by a titled border split three ways: tree renderers get a fixed
            // grey, table renderers keep the color the Graphics arrives with, and all others get
            // the theme font at the current size with the mnemonic underline.
            if (ComponentsHelper.isParentTitledBorder(label)) {
                // JTREE
                if (paintBackgroundIfJTree(g, label)) {
                    //String COLOR
                    g.setColor(new Color(88, 88, 88));
                    PaintersHelper.drawString(label, g, s, textX, textY);
                    return;
                } else if (paintIfTableHistory(g, label)) {
                    PaintersHelper.drawString(label, g, s, textX, textY);
                    return;
                } else {
                    //LABELS BORDERED
                    if (OperatingSystemHelper.isMac()) {
                    }
                    // set font from theme
                    g.setFont(PelritecLookAndFeel.getTheme().getGeomanistRegularFont(g.getFont().getSize()));
                    // draw text
                    PaintersHelper.drawStringUnderlineCharAt(label, g, s, mnemIndex, textX, textY);
                }
            } else {
                // LABELS POZA BORDEREM
                //String COLOR
                g.setColor(new Color(88, 88, 88));
                // Labels outside any titled border draw in a fixed grey with the mnemonic
                // underline and the Graphics font unchanged.
                PaintersHelper.drawStringUnderlineCharAt(label, g, s, mnemIndex, textX, textY);
            }
    }
    }
    
    /**
     * Repaints the label's grandparent when the parent's name matches either of two names,
     * compared without case; other labels, and parents without a name, are left alone.
     */
    private static void repaintToBorderIfNeeded(Component label) {
        if (label.getParent() != null && label.getParent().getName() != null
            && (label.getParent().getName().equalsIgnoreCase("jPanel2")||label.getParent().getName().equalsIgnoreCase("jPanel4"))) {
         label.getParent().getParent().repaint();
        }
     }
    
    /**
     * Disabled tree labels get an embossed look: a light copy one pixel lower, then the normal
     * grey text on top. Every other disabled label, bordered or not, is drawn once in a lighter
     * fixed grey and without the mnemonic underline.
     */
    protected void paintDisabledText(JLabel label, Graphics g, String s, int textX, int textY) {
        if (paintBackgroundIfJTree(g, label)) {
            // cien
            g.setColor(new Color(213, 213, 213));
            PaintersHelper.drawString(label, g, s, textX, textY + 1);
            //String COLOR
            g.setColor(new Color(88, 88, 88));
            PaintersHelper.drawString(label, g, s, textX, textY);
            return;
        }

        if (ComponentsHelper.isParentTitledBorder(label)) {
            //LABELS BORDERED
            if (OperatingSystemHelper.isMac()) {
            }
        }

        int mnemIndex = -1;
            if (OperatingSystemHelper.getJavaVersion() >= 1.4) {
                mnemIndex = label.getDisplayedMnemonicIndex();
            } else {
                mnemIndex = ComponentsHelper.findDisplayedMnemonicIndex(label.getText(), label.getDisplayedMnemonic());
            }
         //Zawsze szary dla disabled
            //String COLOR
            g.setColor(new Color(173, 173, 173));
            PaintersHelper.drawString(label, g, s, textX, textY);
    }
}
