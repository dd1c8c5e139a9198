package pl.pelritec.pcja.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class RoundedBorderTitledBorder implements Border {
    private LineBorder lineBorder;
    private String title;

    public RoundedBorderTitledBorder(Color color, String title) {
        // Width 2 with rounded corners. The insets come from this LineBorder, plus the title height
        // at the top when a title is set.
        this.lineBorder = new LineBorder(color, 2, true); // Zaokrąglone obramowanie
        this.title = title; // Tytuł ramki
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Maskowanie rogów
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setColor(c.getBackground());
        Insets insets = getBorderInsets(c);
        Area ring = new Area(new Rectangle(x, y, width, height));
        ring.subtract(new Area(new Rectangle(x + insets.left, y + insets.top,
                width - insets.left - insets.right, height - insets.top - insets.bottom)));
        g2d.clip(ring);

        int arc = 30; // Promień zaokrąglenia (szerokość = wysokość)
        g2d.fillRoundRect(x, y, width, height, arc, arc);

        g2d.dispose();

        // Rysowanie zaokrąglonego obramowania
        lineBorder.paintBorder(c, g, x, y, width, height);

        // Rysowanie tytułu
        if (title != null) {
            // The title sits just below the border's top line, in the space reserved by the top
            // inset. Its background rectangle spans titleHeight pixels below that line.
            FontMetrics fm = g.getFontMetrics();
            int top = y + lineBorder.getThickness();

            // Obliczanie szerokości tekstu
            int titleWidth = fm.stringWidth(title);
            int titleHeight = fm.getHeight();

            // Wypełnienie tła tytułu kolorem tła komponentu, aby wyeliminować linię
            g.setColor(c.getBackground()); // Kolor tła komponentu
            g.fillRect(x + 5, top, titleWidth + 10, titleHeight); // Tło tekstu

            // Rysowanie tytułu
            g.setColor(lineBorder.getLineColor()); // Kolor tekstu
            g.drawString(title, x + 10, top + fm.getAscent()); // Pozycja tekstu
        }
    }

    @Override
    public Insets getBorderInsets(Component c) {
        Insets insets = lineBorder.getBorderInsets(c);
        if (title != null && c.getFont() != null) {
            insets.top += c.getFontMetrics(c.getFont()).getHeight();
        }
        return insets;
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
