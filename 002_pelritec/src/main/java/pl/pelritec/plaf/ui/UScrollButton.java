package pl.pelritec.plaf.ui;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.plaf.basic.BasicArrowButton;

import pl.pelritec.plaf.PelritecLookAndFeel;

/**
 * Flat arrow button at the ends of a scroll bar: a square of the scroll bar's width on the
 * background colour with Swing's plain triangle.
 */
public class UScrollButton extends BasicArrowButton {

    private static final long serialVersionUID = 1L;

    private final int width;

    /**
     * @param direction SwingConstants.NORTH, SOUTH, EAST or WEST
     * @param width side of the square button
     */
    public UScrollButton(int direction, int width) {
        super(direction);
        this.width = width;
        setFocusable(false);
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(PelritecLookAndFeel.getTheme().getBackgroundColor());
        g.fillRect(0, 0, getWidth(), getHeight());
        int size = Math.max(Math.min(getWidth() - 4, getHeight() - 4) / 3, 2);
        paintTriangle(g, (getWidth() - size) / 2, (getHeight() - size) / 2, size, getDirection(), isEnabled());
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(width, width);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }
}
