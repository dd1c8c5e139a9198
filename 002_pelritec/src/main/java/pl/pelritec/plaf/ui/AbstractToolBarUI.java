package pl.pelritec.plaf.ui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * Tool bar delegate whose subclasses say which borders the tool bar's buttons get and whether
 * those buttons are opaque.
 */
public abstract class AbstractToolBarUI extends BasicToolBarUI {

    /** Border of a tool bar button while the pointer is over it. */
    public abstract Border getRolloverBorder();

    /** Border of a tool bar button otherwise. */
    public abstract Border getNonRolloverBorder();

    /** Whether the tool bar's buttons paint their background. */
    public abstract boolean isButtonOpaque();

    @Override
    protected Border createRolloverBorder() {
        return getRolloverBorder();
    }

    @Override
    protected Border createNonRolloverBorder() {
        return getNonRolloverBorder();
    }

    @Override
    protected void setBorderToRollover(Component c) {
        super.setBorderToRollover(c);
        setButtonOpaque(c);
    }

    @Override
    protected void setBorderToNonRollover(Component c) {
        super.setBorderToNonRollover(c);
        setButtonOpaque(c);
    }

    private void setButtonOpaque(Component c) {
        if (c instanceof AbstractButton) {
            ((AbstractButton) c).setOpaque(isButtonOpaque());
        }
    }
}
