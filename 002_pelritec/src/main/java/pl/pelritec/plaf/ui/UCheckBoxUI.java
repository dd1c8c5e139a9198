package pl.pelritec.plaf.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Check box delegate: painted like URadioButtonUI, with the "CheckBox." defaults (its icon,
 * colours and font).
 */
public class UCheckBoxUI extends URadioButtonUI {

    public static ComponentUI createUI(JComponent c) {
        return new UCheckBoxUI();
    }

    @Override
    public String getPropertyPrefix() {
        return "CheckBox.";
    }
}
