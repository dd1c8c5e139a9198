/*
 * Paints text field backgrounds, skipping the fill for editors inside a JComboBox, and paints text
 * with the theme's anti-aliasing hint. Read-only fields under a titled border then get either a
 * second inset fill, for a few named fields, or the titled-border texture over their whole area.
 */
package pl.pelritec.plaf.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.ComponentsHelper;
import pl.pelritec.plaf.util.ImagePainter;

public class UTextFieldUI extends BasicTextFieldUI {
    public static ComponentUI createUI(JComponent c) {
        // New instance per field, since the basic text UI keeps the component it is installed on.
        return new UTextFieldUI();
    }

    /**
     * True when the field's direct parent is a JComboBox, as for an editable combo box's editor; a
     * null parent gives false.
     */
    private Boolean isParentComboBox() {
        if (getComponent().getParent() != null && getComponent().getParent() instanceof JComboBox) {
            return true;
        }
        return false;
    }

    protected void paintBackground(Graphics g) {
        if (!isParentComboBox()) {
            g.setColor(getComponent().getBackground());

            int width = getComponent().getWidth();
            int height = getComponent().getHeight();
            // The fill leaves a 2-pixel margin on each side: a 100x24 field gets a 96x20 rectangle
            // at (2, 2), with the margin left for the border.
            width -= 4;
            height -= 4;

            g.fillRect(2, 2, width, height);
        }
        // Only read-only fields under a titled border get extra painting; editable fields and
        // fields outside such a border stop after the fill above.
        if (!getComponent().isEditable() && ComponentsHelper.isParentTitledBorder(this.getComponent())) {
            // Names are compared without case; for these the inset rectangle is filled again with
            // the color already on g, which is the field background only when the field is not in
            // a combo box.
            if (getComponent().getName()!=null &&(getComponent().getName().toString().equalsIgnoreCase("pdfSignatureProductionPlaceTextField") ||
                getComponent().getName().toString().equalsIgnoreCase("imagePathTextField") || 
                getComponent().getName().toString().equalsIgnoreCase("defaultCertificateSubjectTextField") ||
                getComponent().getName().toString().equalsIgnoreCase("defaultCertificateIssuerTextField") ||
                getComponent().getName().toString().equalsIgnoreCase("defaultCertificateSubjectTextField"))) {
                String compName = getComponent().getName().toString();
                int width = getComponent().getWidth();
                int height = getComponent().getHeight();
                width -= 4;
                height -= 4;
                g.fillRect(2, 2, width, height);
            }
            else
            {
                //NOT editable
                //TEXTURE 
                String imagePath = "pelritec.titledBorder.textureIcon";
                // Other read-only fields get the titled-border texture with zero insets over the
                // full bounds, covering the inset fill.
                imagePath = (String) UIManager.get(imagePath);
                Insets sInsets = new Insets(0,0,0,0);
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
    }

    protected void paintSafely(Graphics g) {
        // apply the theme's text anti-aliasing hint while painting, then restore the previous one
        Graphics2D g2D = (Graphics2D) g;
        // Stays null unless the hint was swapped; the same theme test guards the restore.
        Object savedRenderingHint = null;

        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {
            savedRenderingHint = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, PelritecLookAndFeel.getTheme().getTextAntiAliasingHint());
        }
        super.paintSafely(g);

        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedRenderingHint);
        }

    }
}
