/*
 * Paints text area backgrounds and paints text with the theme's anti-aliasing hint. The background
 * is the component color, covered by the titled-border texture when a titled border encloses the
 * area; two named areas also get their foreground reset from UIManager on each background paint.
 */
package pl.pelritec.plaf.ui;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.ComponentsHelper;
import pl.pelritec.plaf.util.ImagePainter;

public class UTextAreaUI extends BasicTextAreaUI {

    public static ComponentUI createUI(JComponent c) {
        // A new UI per text area, since the basic text UI keeps the component it is installed on.
        return new UTextAreaUI();
    }

    protected void paintBackground(Graphics g) {
            g.setColor(getComponent().getBackground());
            // Full-bounds fill first, so areas outside a titled border show their own background.
            g.fillRect(0, 0, getComponent().getWidth(), getComponent().getHeight());
            
             Container c = getComponent();
            // The foreground of these two names is reset from UIManager on every background paint,
            // so a foreground set elsewhere does not last.
            if (c.getName()!=null){
                String name = c.getName().toString();
                if (name.equalsIgnoreCase("licenseTextArea") || name.equalsIgnoreCase("infoLabel"))
                    c.setForeground(UIManager.getColor("pelritec.TextArea.foreground"));
            }
           // Under a titled border the texture is drawn with zero insets over the fill just made.
           if (ComponentsHelper.isParentTitledBorder(c)) {
                Insets sInsets = new Insets(0,0,0,0);

              String imagePath = "pelritec.titledBorder.textureIcon";
              imagePath = (String) UIManager.get(imagePath);

                ImagePainter imagePainter = new ImagePainter(g,
                        //x
                        0,
                        //y
                        0,
                        //width
                        getComponent().getWidth(),
                        //heigth
                        getComponent().getHeight(),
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

                 imagePainter.drawTexture(0);
           }
    }

    protected void paintSafely(Graphics g) {

        // apply the theme's text anti-aliasing hint while painting, then restore the previous one
        Graphics2D g2D = (Graphics2D) g;
        // Stays null unless the hint was swapped; the restore below runs under the same theme
        // test.
        Object savedRenderingHint = null;

        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {
            savedRenderingHint = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, PelritecLookAndFeel.getTheme().getTextAntiAliasingHint());
        }
        // The base painting, including paintBackground above, runs with the theme hint in place.
        super.paintSafely(g);

        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedRenderingHint);
        }
    }
}
