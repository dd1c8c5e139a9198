package pl.pelritec.plaf.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.junit.jupiter.api.Test;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.PelritecTheme;

class UTableUITest {

    /** The text of an opaque SwingX renderer label in a table inside a titled panel shows (file lists of the Sign and Verify tabs). */
    @Test
    void opaqueRendererTextInTitledPanelIsDrawn() throws Exception {
        LookAndFeel previous = UIManager.getLookAndFeel();
        try {
            PelritecLookAndFeel.setTheme(new PelritecTheme());
            UIManager.setLookAndFeel(new PelritecLookAndFeel());
            BufferedImage image = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> {
                JXTable table = new JXTable(new Object[][] { { "WWWWWWWWWW" } }, new Object[] { "plik" });
                table.setDefaultRenderer(Object.class, new DefaultTableRenderer());
                table.setRowHeight(40);
                JPanel panel = new JPanel(new BorderLayout());
                panel.setBorder(BorderFactory.createTitledBorder("Pliki"));
                panel.add(table);
                panel.setSize(320, 100);
                panel.doLayout();
                table.setSize(300, 40);
                table.paint(image.getGraphics());
            });
            int background = image.getRGB(295, 20);
            boolean text = false;
            for (int x = 0; x < 150 && !text; x++) {
                for (int y = 5; y < 35 && !text; y++) {
                    text = image.getRGB(x, y) != background;
                }
            }
            assertTrue(text, "tekst komórki nie został narysowany");
        } finally {
            UIManager.setLookAndFeel(previous);
        }
    }
}
