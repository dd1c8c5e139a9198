/*
 * Paints editor pane backgrounds white, or in the theme's focus background colour when the theme
 * shows a focus frame and the pane is both focused and editable. Either colour fills the whole
 * component, whatever background the pane has set, and every other behaviour comes from the basic
 * editor pane UI.
 */
package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicEditorPaneUI;

import pl.pelritec.plaf.PelritecLookAndFeel;

public class UEditorPaneUI extends BasicEditorPaneUI {

    public static ComponentUI createUI(JComponent c) {
        return new UEditorPaneUI();
    } // end method createUI ();

    protected void paintBackground(Graphics g) {
       g.setColor(Color.WHITE);

       if (PelritecLookAndFeel.getTheme().doShowFocusFrame() == true) {
           if ((getComponent().hasFocus() == true) &&
        		   (getComponent().isEditable() == true)) {
              g.setColor(PelritecLookAndFeel.getTheme().getFocusBackgroundColor());
           } // endif textfield has focus

       } // endif focus frame or color is turned on

       g.fillRect(0, 0, getComponent().getWidth(),
                  getComponent().getHeight());

   } // end method paintBackground ();

}
