/*
 * Paints panel backgrounds by panel name and by whether a titled border encloses the panel. paint
 * walks a fixed chain of name tests: toolbar, config and filter bars get UIManager images, some
 * named panels get plain white, and the rest get the theme's light background, a fixed color, a
 * texture, or nothing at all. Some branches also change the panel's border or sizes while
 * painting, so those changes show from the next layout or paint. One instance is shared by every
 * panel, and update calls paint only for opaque panels.
 */
package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicPanelUI;

import pl.pelritec.plaf.PelritecBorders;
import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.ComponentsHelper;
import pl.pelritec.plaf.util.ImagePainter;
import pl.pelritec.plaf.util.ImagePathToIcon;

public class UPanelUI extends BasicPanelUI {
    /**
     * Shared by all panels through createUI, so paint keeps no per-panel state.
     */
    private static UPanelUI panelUI = null;

    public static ComponentUI createUI(JComponent c) {
        if (panelUI == null) {
            panelUI = new UPanelUI();
        }
        return panelUI;
    }

    protected void installDefaults(JPanel p) {
        super.installDefaults(p);
        // Every panel gets the theme's regular font at size 14, replacing the font the basic
        // defaults installed.
        p.setFont(PelritecLookAndFeel.getTheme().getGeomanistRegularFont(14));
    }

    /**
     * Unlike ComponentUI.update, this does no background fill of its own: opaque panels go
     * straight to paint, and non-opaque panels are not painted at all.
     */
    public void update(Graphics g, JComponent c) {
        if (c.isOpaque()) {
            paint(g, c);
        }

    }

    /**
     * Returns true and removes the border when the panel's border is a MatteBorder; non-panels and
     * other borders give false and are left untouched.
     */
    private boolean hasBorderMate(Graphics g, JComponent c) {
        if (c instanceof JPanel) {
            JPanel panel = (JPanel) c;
            Border b = panel.getBorder();

            if (b instanceof MatteBorder) {
                int width = c.getWidth();

                panel.setBorder(null);
                return true;
            }

        }
        return false;
    }

    public void paint(Graphics g, JComponent c) {
         String name = c.getName();

         // Toolbar-style panels: the image under the pelritec.toolBar key covers the whole panel
         // with the same insets as source and destination; webnotariusPanel reads its insets from
         // its own key instead.
         if (c.getName() != null &&
                  (c.getName().equals("jXPanel1")||c.getName().equals("jXImagePanel1")||c.getName().equals("webnotariusPanel"))) {
                String imagePath = "pelritec.toolBar";
                imagePath = (String) UIManager.get(imagePath);

                Insets sInsets = (Insets) UIManager.get("pelritec.toolBar.insets");
                if (c.getName().equals("webnotariusPanel"))
                   sInsets = (Insets) UIManager.get("pelritec.toolBar.insets.webnotariusImage");
                Insets dInsets = sInsets;

                ImagePainter imagePainter = new ImagePainter(g,
                        //x
                        0,
                        //y
                        0,
                        //width
                        c.getWidth(),
                        //heigth
                        c.getHeight(),
                        //imagePathString
                        imagePath,
                        //sourceInsets
                        sInsets,
                        //destinationInsets
                        dInsets,
                        //drawTextureOrigin_x
                        0,
                        //drawTextureOrigin_y
                        0);
                
                imagePainter.draw();
            }
            else if (c.getName() != null &&
                (c.getName().equals("signVerifyStats") || c.getName().equals("panelSignatureButtons") || c.getName().equals("imagePanel")
                || c.getName().equals("pdfSignatureProductionPlacePanel") || c.getName().equals("defaultCertificatePanel") || c.getName().equals("selectDefaultSignCertificatePanel")
                || c.getName().equals("defaultSignCertificatePanel") || c.getName().equals("defaultTimestampCertificatePanel"))) {
                // These named panels are filled with solid white over their full bounds.
                g.setColor (Color.WHITE);
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
            }
            else if (c.getName()!=null && c.getName().equals("jPanel16")) {
                String imagePath = "pelritec.configBar";
                JPanel panel = (JPanel)c;
                // Minimum and preferred sizes are reset on each paint, so they shape the next
                // layout rather than this one; the config-bar image is then drawn with zero insets
                // across the current size.
                panel.setMinimumSize( new Dimension(360, 51) );
                panel.setPreferredSize( new Dimension(807, 51) );
                imagePath = (String) UIManager.get(imagePath);
                ImagePathToIcon img = new ImagePathToIcon((String)imagePath);


                Insets sInsets = new Insets(0,0,0,0);
                  ImagePainter imagePainter = new ImagePainter(g,
                        //x
                        0,
                        //y
                        0,
                        //width
                        panel.getWidth(),
                        //heigth
                        panel.getHeight(),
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
                imagePainter.draw();
                
                
            }
            else if (c.getName()!=null && c.getName().equals("jPanel17")) {
                // Same zero-insets image drawing as the config bar, for the filter bar key.
                String imagePath = "pelritec.filterBar";
                imagePath = (String) UIManager.get(imagePath);

                Insets sInsets = new Insets(0,0,0,0);
                Insets dInsets = sInsets;

                ImagePainter imagePainter = new ImagePainter(g,
                        //x
                        0,
                        //y
                        0,
                        //width
                        c.getWidth(),
                        //heigth
                        c.getHeight(),
                        //imagePathString
                        imagePath,
                        //sourceInsets
                        sInsets,
                        //destinationInsets
                        dInsets,
                        //drawTextureOrigin_x
                        0,
                        //drawTextureOrigin_y
                        0);
                imagePainter.draw();
            } else if (c.getName() != null &&
                (c.getName().equals("pdfViewImagePanel"))) {
                g.setColor (Color.WHITE);
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
            } else if (!ComponentsHelper.isParentTitledBorder(c)) {
                if (c.getName() != null &&  c.getName().equals("helpLogoPanel")) {
                    g.setColor(new Color(5,177,243));
                    g.fillRect(0, 0, c.getWidth(), c.getHeight());
                } else {
                    //NONE titled Border
                    // wewnetrzny kolor
                    g.setColor(PelritecLookAndFeel.getTheme().getBackgroundColorLight());
                    g.fillRect(0, 0, c.getWidth(), c.getHeight());
                     if (name != null && name.equals("signatureTree")) {
                        c.setBorder(PelritecBorders.getLineBorder());
                     }
                }
            } else if (ComponentsHelper.isParentTitledBorder(c) && c.getName() != null) {
                 String panelName = c.getName().toString();
                // The first test reads name and the rest panelName, which hold the same string.
                // Names outside this list, compared without case, get no fill here, only a border
                // change: a line border when the parent is under a titled border too, or none for
                // javaApi_jPanel3.
                if (!name.equalsIgnoreCase("JPanel9") && !panelName.equalsIgnoreCase("JPanel5")
                    && !panelName.equalsIgnoreCase("JPanel6") && !panelName.equalsIgnoreCase("JPanel7") && !panelName.equalsIgnoreCase("JPanel13")
                    && !panelName.equalsIgnoreCase("defaultTimestampCertificatePanel")) {
               if (ComponentsHelper.isParentTitledBorder(c.getParent())) {
                    c.setBorder(PelritecBorders.getLineBorder());
                } else if (c.getName() != null && c.getName().equals("javaApi_jPanel3")) {
                    c.setBorder(null);
                }

            //PAINT INSIDE...............................................
            } else {
                  // Names in the list above get the titled-border texture with 10-pixel left and
                  // right insets, drawn across the full panel.
                  String imagePath = "pelritec.titledBorder.textureIcon";
                  imagePath = (String) UIManager.get(imagePath);
                  Insets sInsets = new Insets(0,10,0,10);

                  ImagePainter imagePainter = new ImagePainter(g,
                            //x
                            0,
                            //y
                            0,
                            //width
                            c.getWidth(),
                            //heigth
                            c.getHeight(),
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

    }

}
