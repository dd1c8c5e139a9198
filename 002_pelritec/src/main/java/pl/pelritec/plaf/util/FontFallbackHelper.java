/*
 * Picks a font that can show every character of a given text, for Swing components whose current
 * font lacks some glyphs. Shared static state (the bundled Geomanist font, the installed family
 * names and an OS-specific preferred list) is loaded once by ensureInitialized before either
 * public method does any work. resolveDialogFallbackIfNeeded keeps the base font when it already
 * works, then tries Geomanist, then the preferred system fonts, then every installed family, and
 * finally Dialog. applyDialogFallbackIfNeeded runs that resolution on a component's own font and
 * sets the result on it.
 */
package pl.pelritec.plaf.util;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FontFallbackHelper {

    private static final String DIALOG_FONT_FAMILY = "Dialog";
    private static final int DEFAULT_FONT_SIZE      = 12;
    private static final int MIN_FONT_SIZE          = 1;

    private static final Logger log = LogManager.getLogger(FontFallbackHelper.class);
    /**
     * Installed family names, filled once during initialization; it becomes an empty array when
     * the lookup throws, which makes findSystemFontThatSupports return null before it checks even
     * the preferred list.
     */
    private static String[] systemFontFamilies;
    /**
     * OS-specific family names, checked in array order before the full installed list.
     */
    private static String[] preferredSystemFonts;
    /**
     * Stays null when none of the four resource paths loads, in which case the Geomanist strategy
     * is skipped.
     */
    private static Font geomanistBook;

    private FontFallbackHelper() {
    }

    // Lazy initialization flag
    private static volatile boolean initialized = false;

    /**
     * Zapewnia inicjalizacje statycznych pol klasy (lazy initialization).
     * Wolana automatycznie przy pierwszym uzyciu metody z klasy.
     */
    private static void ensureInitialized() {
        // Double-checked locking: the unsynchronized read is the fast path, and the second check
        // inside the lock stops two racing threads from both loading fonts.
        if (initialized) {
            return;
        }

        synchronized (FontFallbackHelper.class) {
            if (initialized) {
                return;
            }

            // The flag is written last, so a thread that reads true through the volatile field
            // also sees all three fields already assigned.
            loadGeomanistFont();
            initializeSystemFontFamilies();
            initializePreferredSystemFonts();
            initialized = true;
        }
    }

    private static void loadGeomanistFont() {
        // Four resource paths are tried in order and the first one that loads wins.
        geomanistBook = tryLoadFont("/font/Geomanist-Book.otf");
        if (geomanistBook == null) {
            geomanistBook = tryLoadFont("/font/Geomanist-Book.ttf");
        }

        if (geomanistBook == null) {
            geomanistBook = tryLoadFont("/pl/pelritec/plaf/font/Geomanist-Regular.otf");
        }
        if (geomanistBook == null) {
            geomanistBook = tryLoadFont("/pl/pelritec/plaf/font/Geomanist-Regular.ttf");
        }

        if (geomanistBook != null) {
            log.debug("Pomyslnie zaladowano font Geomanist: {}", geomanistBook.getFontName());
        } else {
            log.warn("Nie mozna zaladowac Geomanist z zasobow, bedzie uzywany fallback systemowy");
        }
    }

    /**
     * Returns null both when the resource is missing (null stream, nothing logged) and when
     * reading or parsing fails (logged); try-with-resources closes the stream either way.
     */
    private static Font tryLoadFont(String resourcePath) {
        try (InputStream fontStream = FontFallbackHelper.class.getResourceAsStream(resourcePath)) {
            if (fontStream != null) {
                return Font.createFont(Font.TRUETYPE_FONT, fontStream);
            }
        } catch (FontFormatException e) {
            log.warn("Nieprawidlowy format fontu w zasobie: {}", resourcePath, e);
        } catch (IOException e) {
            log.warn("Blad IO podczas ladowania fontu z zasobu: {}", resourcePath, e);
        }
        return null;
    }

    private static int sanitizeStyle(final int style) {
        // Only the BOLD and ITALIC bits are kept, so extra bits are dropped; for example style 7
        // masks to 3 and becomes BOLD|ITALIC, while 4 masks to 0 and becomes PLAIN.
        int mask = style & (Font.BOLD | Font.ITALIC);
        switch (mask) {
            case Font.BOLD:
                return Font.BOLD;
            case Font.ITALIC:
                return Font.ITALIC;
            case Font.BOLD | Font.ITALIC:
                return Font.BOLD | Font.ITALIC;
            default:
                return Font.PLAIN;
        }
    }

    /**
     * Each branch of the switch passes the sanitized style unchanged, so the result is always a
     * font of the given family with the clamped style and size.
     */
    private static Font createFontWithSanitizedStyle(final String family, final int style, final int size) {
        int safeStyle = sanitizeStyle(style);
        int safeSize = sanitizeSize(size);
        switch (safeStyle) {
            case Font.BOLD:
                return new Font(family, Font.BOLD, safeSize);
            case Font.ITALIC:
                return new Font(family, Font.ITALIC, safeSize);
            case Font.BOLD | Font.ITALIC:
                return new Font(family, Font.BOLD | Font.ITALIC, safeSize);
            default:
                return new Font(family, Font.PLAIN, safeSize);
        }
    }

    /**
     * Non-positive sizes map to 12; any positive size is already at least 1, so it is returned
     * unchanged.
     */
    private static int sanitizeSize(final int size) {
        if (size <= 0) {
            return DEFAULT_FONT_SIZE;
        }
        return Math.max(MIN_FONT_SIZE, size);
    }

    /**
     * NaN, infinity and non-positive values map to 12; otherwise the value is rounded and floored
     * at 1, so 10.6 gives 11 and 0.3 rounds to 0 and then becomes 1.
     */
    private static int sanitizeSize(final float size) {
        if (Float.isNaN(size) || Float.isInfinite(size) || size <= 0f) {
            return DEFAULT_FONT_SIZE;
        }
        return Math.max(MIN_FONT_SIZE, Math.round(size));
    }

    /**
     * The bundled font is derived at the requested style and size rather than built by family
     * name, because a created font is not necessarily registered as an installed family.
     */
    private static Font deriveGeomanistWithStyle(final Font base, final int style, final int size) {
        if (base == null) {
            return null;
        }
        int safeStyle = sanitizeStyle(style);
        int safeSize = sanitizeSize(size);
        return base.deriveFont(safeStyle, safeSize);
    }

    private static void initializeSystemFontFamilies() {
        try {
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            systemFontFamilies = ge.getAvailableFontFamilyNames();
            log.debug("Znalezione {} systemowych rodzin fontow", systemFontFamilies.length);
        } catch (Exception e) {
            log.warn("Nie mozna pobrac systemowych fontow", e);
            systemFontFamilies = new String[0];
        }
    }

    private static void initializePreferredSystemFonts() {
        // Any OS name that contains neither "mac" nor "linux" gets the third list.
        String osName = System.getProperty("os.name", "").toLowerCase();

        log.debug("Wykryty system operacyjny: {}", osName);

        if (osName.contains("mac")) {
            // macOS - preferowane fonty: Helvetica Neue, Arial, Helvetica, Monaco
            preferredSystemFonts = new String[] {
                "Helvetica Neue",
                "Arial",
                "Helvetica",
                "Monaco",
                "Liberation Sans",
                "Noto Sans",
                "DejaVu Sans"
            };
            log.debug("Ustawiono preferowane fonty dla macOS");
        } else if (osName.contains("linux")) {
            // Linux - preferowane fonty: Liberation Sans, DejaVu Sans, Noto Sans, Ubuntu
            preferredSystemFonts = new String[] {
                "Liberation Sans",
                "DejaVu Sans",
                "Noto Sans",
                "Ubuntu",
                "Droid Sans",
                "Arial",
                "Helvetica"
            };
            log.debug("Ustawiono preferowane fonty dla Linux");
        } else {
            // Windows - preferowane fonty: Arial, Segoe UI, Tahoma, Courier New
            preferredSystemFonts = new String[] {
                "Arial",
                "Segoe UI",
                "Tahoma",
                "Courier New",
                "Liberation Sans",
                "Noto Sans",
                "DejaVu Sans"
            };
            log.debug("Ustawiono preferowane fonty dla Windows");
        }
    }

    /**
     * Szuka systemowego fontu, ktory wspiera wszystkie znaki w tekscie.
     * Najpierw sprawdza preferowane fonty dla danego systemu operacyjnego,
     * potem iteruje przez wszystkie dostepne fonty systemowe.
     *
     * @param text tekst do sprawdzenia
     * @param style styl fontu (PLAIN, BOLD, ITALIC)
     * @param size rozmiar fontu
     * @return znaleziony font lub null jesli zaden nie wspiera wszystkich znakow
     */
    private static Font findSystemFontThatSupports(final String text, final int style, final int size) {
        // A null or empty text, or an empty installed list, yields null so that the caller moves
        // on to Dialog.
        if (text == null || text.isEmpty() || systemFontFamilies == null || systemFontFamilies.length == 0) {
            return null;
        }

        // Najpierw sprawdz preferowane fonty dla tego systemu operacyjnego
        for (String fontFamily : preferredSystemFonts) {
            final Font candidate = createFontWithSanitizedStyle(fontFamily, style, size);
            if (candidate.canDisplayUpTo(text) == -1) {
                log.debug("Uzyta preferowana systemowa czcionka '{}' (OS-specific)", fontFamily);
                return candidate;
            }
        }

        // Jesli zaden preferowany font nie pasuje, sprawdz wszystkie dostepne fonty systemowe
        for (String fontFamily : systemFontFamilies) {
            final Font candidate = createFontWithSanitizedStyle(fontFamily, style, size);
            if (candidate.canDisplayUpTo(text) == -1) {
                log.debug("Znaleziona alternatywna systemowa czcionka '{}' wspierajaca wszystkie znaki", fontFamily);
                return candidate;
            }
        }

        return null;
    }

    /**
     * Returns the base font itself when nothing needs changing (null or empty input, full
     * coverage, or an already-Dialog family); otherwise it returns a new font with the same
     * clamped style and size.
     */
    public static Font resolveDialogFallbackIfNeeded(final Font baseFont, final String text) {
        // Zawsze sprawdz czy statyczne pola sa zainicjalizowane (thread-safe lazy init)
        ensureInitialized();

        if (baseFont == null || text == null || text.isEmpty()) {
            return baseFont;
        }

        if (baseFont.canDisplayUpTo(text) == -1) {
            return baseFont;
        }

        // A Dialog base font is kept even if it cannot show every character, since Dialog is
        // already the last resort.
        if (DIALOG_FONT_FAMILY.equalsIgnoreCase(baseFont.getFamily())) {
            return baseFont;
        }

        // Style and size are taken from the base font and clamped once, so every fallback matches
        // it; for example a 13.5pt bold font yields size 14 and style BOLD.
        final int safeSize = sanitizeSize(baseFont.getSize2D());
        final int safeStyle = sanitizeStyle(baseFont.getStyle());

        log.debug("Font '{}' nie wspiera wszystkich znakow, szukam fallbacku", baseFont.getFamily());

        // Strategia 1: Sprobuj Geomanist
        if (geomanistBook != null) {
            // The candidate is non-null here because geomanistBook was checked just above.
            final Font geomanistCandidate = deriveGeomanistWithStyle(geomanistBook, safeStyle, safeSize);
            if (geomanistCandidate.canDisplayUpTo(text) == -1) {
                return geomanistCandidate;
            }
        }

        // Strategia 2: Szukaj innego systemowego fontu obslugujacego znaki
        final Font systemFont = findSystemFontThatSupports(text, safeStyle, safeSize);
        if (systemFont != null) {
            log.debug("Fallback na systemowy font: {}", systemFont.getFamily());
            return systemFont;
        }

        // Strategia 3: Ostatnia deska ratunku - Dialog font
        log.debug("Nie znaleziono systemowego fontu wspierajacego znaki, fallback na Dialog");
        // Dialog is returned without checking coverage, so this call always produces a font.
        return createFontWithSanitizedStyle(DIALOG_FONT_FAMILY, safeStyle, safeSize);
    }

    /**
     * Initialization also runs inside resolveDialogFallbackIfNeeded; the null-component check must
     * come before getFont.
     */
    public static void applyDialogFallbackIfNeeded(final Component component, final String text) {
        // Zawsze sprawdz czy statyczne pola sa zainicjalizowane (thread-safe lazy init)
        ensureInitialized();

        if (component == null) {
            return;
        }

        final Font currentFont = component.getFont();
        final Font fallback = resolveDialogFallbackIfNeeded(currentFont, text);

        // The font is set only when resolution produced a different font, which leaves the
        // component untouched when its current font already fits.
        if (fallback != null && !fallback.equals(currentFont)) {
            component.setFont(fallback);
        }
    }

}
