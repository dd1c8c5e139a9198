package pl.pelritec.plaf.ui;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalRootPaneUI;

/**
 * Root pane delegate: Metal's, which draws the window frame and title bar from the theme's window
 * colours when the theme turns window decoration on.
 */
public class URootPaneUI extends MetalRootPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new URootPaneUI();
    }
}
