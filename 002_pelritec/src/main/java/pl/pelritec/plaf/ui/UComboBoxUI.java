package pl.pelritec.plaf.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.metal.MetalComboBoxIcon;

import pl.pelritec.plaf.util.ImagePainter;

/**
 * Combo box delegate: the whole box is painted from the image "pelritec.comboBox" (or
 * "pelritec.comboBox.Disabled"), whose right part holds the arrow; the arrow button on top of it
 * is a transparent button with Metal's arrow icon, painted by UButtonUI.
 */
public class UComboBoxUI extends BasicComboBoxUI {

    /** Width of the arrow button; with the border's right inset it covers the image's arrow part. */
    private static final int ARROW_WIDTH = 32;

    public static ComponentUI createUI(JComponent c) {
        return new UComboBoxUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        comboBox.setOpaque(false);
    }

    @Override
    protected JButton createArrowButton() {
        JButton button = new JButton(new MetalComboBoxIcon());
        button.setName("ComboBox.arrowButton");
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setFocusable(false);
        button.setPreferredSize(new Dimension(ARROW_WIDTH, ARROW_WIDTH));
        return button;
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        String imagePath = UIManager.getString(c.isEnabled() ? "pelritec.comboBox" : "pelritec.comboBox.Disabled");
        Insets insets = (Insets) UIManager.get("pelritec.comboBox.insets");
        new ImagePainter(g, 0, 0, c.getWidth(), c.getHeight(), imagePath, insets, insets, 0, 0).draw();
        super.paint(g, c);
    }

    @Override
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
        // the image painted in paint is the background
    }
}
