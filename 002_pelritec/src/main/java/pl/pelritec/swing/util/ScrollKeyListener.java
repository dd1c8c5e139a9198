/*
 * Moves a viewport's view position on arrow, Page Up/Down, Home and End presses, then clamps it to
 * the content and consumes only the keys it handled.
 */
package pl.pelritec.swing.util;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JViewport;

/**
 * Przewija widok klawiszami: strzałki o wiersz (16 pikseli), Page Up/Down o wysokość widoku,
 * Home/End na początek i koniec. Nie wychodzi poza zawartość widoku.
 */
public class ScrollKeyListener extends KeyAdapter {

    private static final int UNIT = 16;
    private final JViewport viewport;

    public ScrollKeyListener(JViewport viewport) {
        this.viewport = viewport;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        Rectangle view = viewport.getViewRect();
        int x = view.x;
        int y = view.y;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:        y -= UNIT; break;
            case KeyEvent.VK_DOWN:      y += UNIT; break;
            case KeyEvent.VK_LEFT:      x -= UNIT; break;
            case KeyEvent.VK_RIGHT:     x += UNIT; break;
            case KeyEvent.VK_PAGE_UP:   y -= view.height; break;
            case KeyEvent.VK_PAGE_DOWN: y += view.height; break;
            case KeyEvent.VK_HOME:      y = 0; break;
            // End asks for the largest possible y and lets the clamp below turn it into the last
            // full page; with a view 1000 high shown 300 at a time, y ends at 700.
            case KeyEvent.VK_END:       y = Integer.MAX_VALUE; break;
            // Other keys return before consume, so other listeners still receive them.
            default: return;
        }
        java.awt.Dimension size = viewport.getViewSize();
        // The upper bound is applied first; when the content is narrower than the view the bound
        // goes negative and Math.max brings the position back to 0.
        x = Math.max(0, Math.min(x, size.width - view.width));
        y = Math.max(0, Math.min(y, size.height - view.height));
        viewport.setViewPosition(new Point(x, y));
        e.consume();
    }
}
