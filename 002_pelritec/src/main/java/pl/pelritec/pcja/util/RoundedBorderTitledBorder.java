package pl.pelritec.pcja.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class RoundedBorderTitledBorder implements Border {
    private LineBorder lineBorder;
    private String title;

    public RoundedBorderTitledBorder(Color color, String title) {
        // Width 2 with rounded corners. The insets come from this LineBorder, so no extra space is
        // reserved for the title.
        this.lineBorder = new LineBorder(color, 2, true); // Zaokrąglone obramowanie
        this.title = title; // Tytuł ramki
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Rysowanie zaokrąglonego obramowania
        lineBorder.paintBorder(c, g, x, y, width, height);

        // Maskowanie rogów
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setColor(c.getBackground());

        int arc = 30; // Promień zaokrąglenia (szerokość = wysokość)
        g2d.fillRoundRect(x + 5, y + 5, width - 4, height - 4, arc, arc);

        g2d.dispose();

        // Rysowanie tytułu
        if (title != null) {
            // The title baseline is at y - 5, above the border's top edge. Its background
            // rectangle spans titleHeight - 2 pixels ending at y, e.g. y - 14 to y for a height of
            // 16.
            FontMetrics fm = g.getFontMetrics();

            // Obliczanie szerokości tekstu
            int titleWidth = fm.stringWidth(title);
            int titleHeight = fm.getHeight();

            // Wypełnienie tła tytułu kolorem tła komponentu, aby wyeliminować linię
            g.setColor(c.getBackground()); // Kolor tła komponentu
            g.fillRect(x + 5, y - titleHeight + 2, titleWidth + 10, titleHeight - 2); // Tło tekstu

            // Rysowanie tytułu
            g.setColor(lineBorder.getLineColor()); // Kolor tekstu
            g.drawString(title, x + 10, y - 5); // Pozycja tekstu
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return lineBorder.getBorderInsets(c);
    }

    @Override
    public boolean isBorderOpaque() {
        // Tells Swing this border paints its whole area.
        return true;
    }

    public static void main(String[] args) {

        JFrame frame = new JFrame("test");
        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        RoundedBorderTitledBorder roundedBorder = new RoundedBorderTitledBorder(Color.BLACK, "Tytuł panelu");
        panel.setBorder(roundedBorder);

        frame.add(panel);
        frame.pack();
        frame.show();
    }
}
