/*
 * Paints panel backgrounds, choosing what to draw from each panel's component name. Some names get
 * a UIManager image stretched over the panel, some get a solid white fill, and the rest get the
 * theme background unless they sit inside a titled border. update paints only opaque panels and
 * skips the superclass fill, so paint is the only thing that draws. One shared delegate and one
 * shared line border serve every panel, and paint may also change a panel's border or size hints.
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
     * The single instance handed out by createUI.
     */
    private static UPanelUI panelUI = null;
    /**
     * One border object shared by all panels. setLineBorderIfNeeded compares against it by
     * identity, so it must stay this same instance.
     */
    private static final Border LINE_BORDER = PelritecBorders.getLineBorder();

    public static ComponentUI createUI(JComponent c) {
        // Created on the first call; every panel then shares it.
        if (panelUI == null) panelUI = new UPanelUI();
        return panelUI;
    }

    @Override
    protected void installDefaults(JPanel panel) {
        super.installDefaults(panel);
        // Every panel gets the theme font at size 14, regardless of the font it had before.
        panel.setFont(PelritecLookAndFeel.getTheme().getGeomanistRegularFont(14));
    }

    @Override
    public void update(Graphics g, JComponent c) {
        if (c.isOpaque()) {
            paint(g, c);
        }
    }

    /**
     * setBorder with a different border makes Swing repaint, so an unconditional call from inside
     * paint would set off another paint. The identity check avoids this.
     */
    private void setLineBorderIfNeeded(JComponent c) {
        if (c.getBorder() != LINE_BORDER) {
            c.setBorder(LINE_BORDER);
        }
    }

    /**
     * Same guard as setLineBorderIfNeeded, for removing the border.
     */
    private void clearBorderIfNeeded(JComponent c) {
        if (c.getBorder() != null) {
            c.setBorder(null);
        }
    }

    /**
     * Removes a MatteBorder from a JPanel and returns true; any other border or component returns
     * false and is left unchanged.
     */
    private boolean hasBorderMate(Graphics g, JComponent c) {
        if (c instanceof JPanel) {
            JPanel panel = (JPanel) c;
            Border border = panel.getBorder();
            if (border instanceof MatteBorder) {
                c.getWidth();
                panel.setBorder(null);
                return true;
            } else {
                return false;
            }

        }
        return false;
    }

    /**
     * The name checks run in order and the first match wins: toolbar image, white fill, jPanel16
     * image, jPanel17 image, pdfViewImagePanel, then the titled-border split. A panel with no name
     * skips every named branch and goes to the titled-border test.
     */
    @Override
    public void paint(Graphics g, JComponent c) {
        String name = c.getName();
        if (c.getName() != null && (name.equals("jXPanel1") || name.equals("jXImagePanel1") ||
                name.equals("webnotariusPanel"))) {
            String imagePath = "pelritec.toolBar";
            imagePath = (String) UIManager.get(imagePath);
            Insets sInsets = (Insets) UIManager.get("pelritec.toolBar.insets");
            // One of the three toolbar names reads its own insets key; the same insets then serve
            // as both source and destination.
            if (name.equals("webnotariusPanel")) sInsets = (Insets) UIManager.get("pelritec.toolBar.insets.webnotariusImage");
            Insets dInsets = sInsets;
            ImagePainter imagePainter = new ImagePainter(g, 0, 0, c.getWidth(), c.getHeight(), imagePath, sInsets, dInsets, 0,
                    0);
            imagePainter.draw();
        } else if (c.getName() != null && (c.getName().equals("signVerifyStats") ||
                c.getName().equals("panelSignatureButtons") ||
                c.getName().equals("imagePanel") ||
                c.getName().equals("pdfSignatureProductionPlacePanel") ||
                c.getName().equals("defaultCertificatePanel") ||
                c.getName().equals("selectDefaultSignCertificatePanel") ||
                c.getName().equals("defaultSignCertificatePanel") ||
                c.getName().equals("defaultTimestampCertificatePanel")
        )) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        } else if (c.getName() != null && name.equals("jPanel16"))
        {
            String imagePath = "pelritec.configBar";
            JPanel panel = (JPanel) c;

            // Minimum and preferred sizes are set on every paint, so these hints override anything
            // the panel's creator set.
            panel.setMinimumSize(new Dimension(360, 51));
            panel.setPreferredSize(new Dimension(807, 51));

            imagePath = (String) UIManager.get(imagePath);
            ImagePathToIcon btIP = new ImagePathToIcon(imagePath);
            Insets sInsets = new Insets(0, 0, 0, 0);
            ImagePainter imagePainter = new ImagePainter(g, 0, 0, panel.getWidth(), panel.getHeight(), imagePath, sInsets,
                    sInsets, 0, 0);
            imagePainter.draw();
        } else if (c.getName() != null && name.equals("jPanel17")) //panel FilterBar
        {
            String imagePath = "pelritec.filterBar";
            imagePath = (String) UIManager.get(imagePath);
            Insets sInsets = new Insets(0, 0, 0, 0);
            Insets dInsets = sInsets;
            ImagePainter imagePainter = new ImagePainter(g, 0, 0, c.getWidth(), c.getHeight(), imagePath, sInsets, dInsets, 0,
                    0);
            imagePainter.draw();
        } else if (c.getName() != null && name.equals("pdfViewImagePanel")) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
        else if (!ComponentsHelper.isParentTitledBorder(c)) {
            if (c.getName() != null && c.getName().equals("helpLogoPanel")) {
                g.setColor(new Color(5, 177, 243));
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
            } else {
                g.setColor(PelritecLookAndFeel.getTheme().getBackgroundColorLight());
                g.fillRect(0, 0, c.getWidth(), c.getHeight());
                if (name != null && name.equals("signatureTree")) {
                    setLineBorderIfNeeded(c);
                }
            }
        } else if (ComponentsHelper.isParentTitledBorder(c)) {
            if (c.getName() != null) {
                String panelName = c.getName().toString();

                // name and panelName hold the same string, and every comparison in this condition
                // ignores case.
                if (name.equalsIgnoreCase("JPanel9") || panelName.equalsIgnoreCase("JPanel5") ||
                        panelName.equalsIgnoreCase("JPanel6") || panelName.equalsIgnoreCase("JPanel7") ||
                        panelName.equalsIgnoreCase("JPanel13") || panelName.equalsIgnoreCase("defaultTimestampCertificatePanel")) {
                    String imagePath = "pelritec.titledBorder.textureIcon";
                    imagePath = (String) UIManager.get(imagePath);
                    Insets sInsets = new Insets(0, 10, 0, 10);
                    ImagePainter imagePainter = new ImagePainter(g, 0, 0, c.getWidth(), c.getHeight(), imagePath, sInsets, sInsets,
                            0, 0);
                    imagePainter.drawTexture(0);
                } else if (ComponentsHelper.isParentTitledBorder(c.getParent())) {
                    setLineBorderIfNeeded(c);
                } else if (c.getName() != null && c.getName().equals("javaApi_jPanel3")) {
                    clearBorderIfNeeded(c);
                }
            }
        }
    }

}
