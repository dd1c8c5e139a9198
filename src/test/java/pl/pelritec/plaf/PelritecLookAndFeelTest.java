package pl.pelritec.plaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JToolTip;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

class PelritecLookAndFeelTest {

    /**
     * Installs the look and feel, opens a frame holding one component of each kind it maps to its
     * own delegates (and a title bar for "TitlePaneUI") inside a titled panel, and paints it.
     */
    @Test
    void frameWithEveryMappedComponentOpensAndPaints() throws Exception {
        // Reading the current look and feel also loads UIManager's defaults, which
        // PelritecLookAndFeel.initClassDefaults writes into; the program shows its configuration
        // dialogs before it installs the look and feel, so they are loaded there as well.
        LookAndFeel previous = UIManager.getLookAndFeel();
        List<Throwable> edtErrors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> edtErrors.add(e));
        try {
            UIManager.setLookAndFeel(new PelritecLookAndFeel());
            JFrame[] frame = new JFrame[1];
            SwingUtilities.invokeAndWait(() -> {
                JToolBar toolBar = new JToolBar();
                toolBar.add(new JButton("Dodaj"));
                JToolTip toolTip = new JToolTip();
                toolTip.setTipText("Podpowiedź");
                JTabbedPane tabs = new JTabbedPane();
                tabs.addTab("Podpisz", new JPanel());
                tabs.addTab("Weryfikuj", new JPanel());
                JButton green = new JButton("Podpisz");
                green.setName("green_sign");
                JToggleButton toggle = new JToggleButton("Wszystkie", true);
                toggle.setName("toggleButtonFilterList");
                JComponent titleBar = new JComponent() {
                    @Override
                    public String getUIClassID() {
                        return "TitlePaneUI";
                    }

                    {
                        setUI(UIManager.getUI(this));
                    }
                };
                JComponent[] mapped = { new JEditorPane("text/plain", "tekst"), toolBar, new JTextPane(),
                        new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JLabel("lewy"), new JLabel("prawy")),
                        new JRadioButton("jeden", true), new JFormattedTextField(42), new JPasswordField("1234"),
                        new JLabel("Etykieta"), toolTip, new JTextArea("wiersz"),
                        new JComboBox<>(new String[] { "XAdES", "PAdES" }), new JCheckBox("zaznacz", true),
                        new JTextField("pole"), new JPanel(), toggle,
                        new JScrollPane(new JTable(new Object[][] { { "a", "b" } }, new Object[] { "Plik", "Status" })),
                        new JSlider(), green, tabs, new JFileChooser(), titleBar };
                JPanel panel = new JPanel(new GridLayout(0, 4));
                panel.setBorder(BorderFactory.createTitledBorder("Ramka"));
                for (JComponent c : mapped) {
                    panel.add(c);
                    assertTrue(c.getUI().getClass().getName().startsWith("pl.pelritec.plaf.ui."),
                            c.getClass().getName() + " -> " + c.getUI().getClass().getName());
                }
                panel.add(new JOptionPane("Błąd", JOptionPane.ERROR_MESSAGE));
                frame[0] = new JFrame("Podpis");
                frame[0].setContentPane(panel);
                frame[0].pack();
                frame[0].setVisible(true);
                assertTrue(frame[0].getRootPane().getUI().getClass().getName().startsWith("pl.pelritec.plaf.ui."));
            });
            SwingUtilities.invokeAndWait(() -> {
                BufferedImage image = new BufferedImage(frame[0].getWidth(), frame[0].getHeight(),
                        BufferedImage.TYPE_INT_ARGB);
                frame[0].getRootPane().paint(image.createGraphics());
                frame[0].dispose();
            });
            assertEquals(List.of(), edtErrors);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            UIManager.setLookAndFeel(previous);
        }
    }
}
