package pl.pelritec.plaf.ui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalSliderUI;

/**
 * Slider delegate: Metal's slider in the theme colours, transparent and without a focus frame.
 */
public class USliderUI extends MetalSliderUI {

    public static ComponentUI createUI(JComponent c) {
        return new USliderUI();
    }

    @Override
    protected void installDefaults(JSlider slider) {
        super.installDefaults(slider);
        slider.setOpaque(false);
    }

    @Override
    public void paintFocus(Graphics g) {
        // no focus frame in this look and feel
    }
}
