package pl.pelritec.plaf.util;

import java.awt.Color;

/**
 * Colour arithmetic for the look and feel.
 */
public final class ColorHelper {

    private ColorHelper() {
    }

    /**
     * Adds amount to each of the red, green and blue parts, kept within 0..255; alpha is kept. A
     * negative amount darkens.
     */
    public static Color brighter(Color c, int amount) {
        return new Color(clamp(c.getRed() + amount), clamp(c.getGreen() + amount), clamp(c.getBlue() + amount),
                c.getAlpha());
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
