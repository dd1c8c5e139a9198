package pl.pelritec.pcja.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Despite its name, this is a transparent JPanel that draws its own black rounded outline in
 * paintComponent. It also draws a title on a blue box at the top-left, with the text in red. The
 * title and the arc are fixed at construction, and main shows one panel in a frame.
 */
public class RoundedTitledBorder extends JPanel {
    private String title;
    /**
     * Used as both the width and the height of the corner arcs in drawRoundRect.
     */
    private int arc;

    public RoundedTitledBorder(String title, int arc) {
        this.title = title;
        this.arc = arc;
        // Because the panel is not opaque, super.paintComponent does not fill the background. The
        // white set in main is therefore not painted.
        this.setOpaque(false); // Panel ma być przezroczysty
        // pack in main uses this 300x200 preferred size.
        this.setPreferredSize(new Dimension(300, 200)); // Domyślny rozmiar panelu
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Ustawienia podstawowe
        int width = getWidth() - 3;
        // drawRoundRect covers width+1 pixels. Subtracting 3 keeps the right and bottom strokes
        // inside the panel; a 300-wide panel gets an outline from 0 to 297.
        int height = getHeight() - 3;
        int x = 0;
        int y = 0;

        // The copy keeps color changes from reaching the caller's Graphics, and it is disposed at
        // the end.
        Graphics2D g2d = (Graphics2D) g.create();

        // Rysowanie zaokrąglonego prostokąta
        g2d.setColor(Color.BLACK); // Kolor obramowania
        g2d.drawRoundRect(x, y, width, height, arc, arc);

        FontMetrics fm = g.getFontMetrics();

        // Obliczanie szerokości tekstu
        int titleWidth = fm.stringWidth(title);
        int titleHeight = fm.getHeight();

        g2d.setColor(Color.BLUE); // Kolor tła tytułu
        // The box starts 5 px in and is 10 px wider than the text. Text drawn at x+10 therefore
        // has 5 px of padding on each side.
        g2d.fillRect(x + 5, y + 2, titleWidth + 10, titleHeight); // Tło tekstu

        // Rysowanie tytułu
        g2d.setColor(Color.RED); // Kolor tekstu
        // A baseline at y+2+ascent puts the top of the glyphs at the top edge of the box.
        g2d.drawString(title, x + 10, y + 2 + fm.getAscent()); // Pozycja tekstu

        g2d.dispose();
    }

    public static void main(String[] args) {
        // Test panelu
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            RoundedTitledBorder titledPanel = new RoundedTitledBorder("Tytuł ramki", 15);
            titledPanel.setBackground(Color.WHITE);

            frame.add(titledPanel);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
