package pl.pelritec.plaf.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.ImagePainter;

/**
 * Toggle button delegate that paints its background from the "pelritec.toggleButton.*" images.
 * Buttons whose name contains "Filter" (the file list filters) take the Filter set, names
 * containing "Light" the Light set, the rest the plain set.
 */
public class UToggleButtonUI extends BasicToggleButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return new UToggleButtonUI();
    }

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setOpaque(false);
        b.setRolloverEnabled(true);
        b.setFont(PelritecLookAndFeel.getTheme().getGeomanistRegularFont(14));
    }

    @Override
    public void paint(Graphics g, JComponent c) {
        AbstractButton b = (AbstractButton) c;
        if (b.isContentAreaFilled()) {
            Insets insets = (Insets) UIManager.get("pelritec.toggleButton.borderInsets");
            String imagePath = UIManager.getString(imageKey(b));
            new ImagePainter(g, 0, 0, b.getWidth(), b.getHeight(), imagePath, insets, insets, 0, 0).draw();
        }
        super.paint(g, c);
    }

    /**
     * Pressed or selected: imagePressed (imageOver when also under the pointer); under the
     * pointer: imageRolOver; otherwise borderIcon; each with the name's set suffix.
     */
    private static String imageKey(AbstractButton b) {
        String name = b.getName() == null ? "" : b.getName();
        String set = name.contains("Filter") ? "Filter" : name.contains("Light") ? "Light" : "";
        ButtonModel model = b.getModel();
        String state;
        if (model.isSelected() || (model.isPressed() && model.isArmed())) {
            state = model.isRollover() && !model.isPressed() ? "imageOver" : "imagePressed";
        } else if (model.isRollover()) {
            state = "imageRolOver";
        } else {
            state = "borderIcon";
        }
        return "pelritec.toggleButton." + state + set;
    }

    @Override
    protected void paintButtonPressed(Graphics g, AbstractButton b) {
        // the pressed image is painted in paint
    }
}
