package pl.pelritec.plaf.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTableUI;

/**
 * Table delegate: Swing's table with horizontal grid lines only.
 */
public class UTableUI extends BasicTableUI {

    public static ComponentUI createUI(JComponent c) {
        return new UTableUI();
    }

    @Override
    protected void installDefaults() {
        super.installDefaults();
        table.setShowVerticalLines(false);
    }
}
