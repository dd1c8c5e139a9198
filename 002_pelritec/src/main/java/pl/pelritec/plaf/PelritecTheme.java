/*
 * Defines the look and feel's palette and fonts as a Metal theme. The six base colour overrides
 * and the text font overrides feed Metal's own derived colours and fonts, while the many public
 * colour getters and font methods are read directly by the look and feel and the delegates.
 * Colours are fixed RGB values, mostly shared constants, though a few getters build a fresh
 * ColorUIResource on each call. Each of the three font families is read from the classpath on
 * first request, kept in a field and resized per call, falling back to SansSerif when its file
 * cannot be loaded.
 */
package pl.pelritec.plaf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Palette and fonts of the look and feel. PelritecLookAndFeel and the U*UI delegates read every
 * colour and font from here; as a Metal theme it also colours the delegates taken over from Metal.
 * The fonts come from /pl/pelritec/plaf/font/ (Geomanist-Regular, Geomanist-Book,
 * MyriadPro-Semibold, as .otf or .ttf); a font that is not there is replaced by the logical
 * SansSerif font.
 */
public class PelritecTheme extends DefaultMetalTheme {

    /**
     * Used by loadFont to report font files that fail to load and families that fall back to
     * SansSerif.
     */
    private static final Logger log = LogManager.getLogger(PelritecTheme.class);

    /**
     * Classpath folder to which loadFont appends the font name and extension, e.g. Geomanist-Book
     * becomes /pl/pelritec/plaf/font/Geomanist-Book.otf.
     */
    private static final String FONT_PATH = "/pl/pelritec/plaf/font/";

    /**
     * ColorUIResource rather than plain Color, so values installed from this theme count as
     * look-and-feel defaults and are replaced when the look and feel changes, while colours an
     * application sets itself are kept.
     */
    private static final ColorUIResource BLUE = new ColorUIResource(0, 163, 224);
    private static final ColorUIResource BLUE_DARK = new ColorUIResource(0, 120, 170);
    private static final ColorUIResource BLUE_LIGHT = new ColorUIResource(104, 205, 252);
    private static final ColorUIResource GREEN = new ColorUIResource(76, 175, 80);
    private static final ColorUIResource TEXT = new ColorUIResource(0x585858);
    private static final ColorUIResource TEXT_DARK = new ColorUIResource(0x231f20);
    private static final ColorUIResource BACKGROUND = new ColorUIResource(228, 231, 235);
    private static final ColorUIResource BACKGROUND_LIGHT = new ColorUIResource(244, 245, 247);
    private static final ColorUIResource BACKGROUND_DARK = new ColorUIResource(200, 205, 210);
    private static final ColorUIResource GREY = new ColorUIResource(161, 166, 171);
    private static final ColorUIResource GREY_LIGHT = new ColorUIResource(188, 194, 201);
    private static final ColorUIResource DISABLED = new ColorUIResource(173, 173, 173);
    private static final ColorUIResource TOOLBAR = new ColorUIResource(0x4b4446);
    private static final ColorUIResource WHITE = new ColorUIResource(Color.WHITE);
    /**
     * Alpha is 0, so the RGB part has no visible effect.
     */
    private static final ColorUIResource TRANSPARENT = new ColorUIResource(new Color(0, 0, 0, 0));

    /**
     * Loaded fonts, each null until the first request for its family; every theme instance loads
     * its own.
     */
    private Font geomanistRegular;
    private Font geomanistBook;
    private Font myriadProSemibold;

    @Override
    public String getName() {
        return "Pelritec";
    }

    // Metal's six base colours, from which Metal's own delegates derive theirs
    @Override
    protected ColorUIResource getPrimary1() { return BLUE_DARK; }
    @Override
    protected ColorUIResource getPrimary2() { return BLUE; }
    @Override
    protected ColorUIResource getPrimary3() { return BLUE_LIGHT; }
    @Override
    protected ColorUIResource getSecondary1() { return GREY; }
    @Override
    protected ColorUIResource getSecondary2() { return GREY_LIGHT; }
    @Override
    protected ColorUIResource getSecondary3() { return BACKGROUND; }

    // Metal's text fonts
    @Override
    public FontUIResource getControlTextFont() { return new FontUIResource(getGeomanistRegularFont(13)); }
    /**
     * Like the control text font, system, user and menu text use the regular font at 13 points;
     * each call wraps a newly derived font in a FontUIResource.
     */
    @Override
    public FontUIResource getSystemTextFont() { return new FontUIResource(getGeomanistRegularFont(13)); }
    @Override
    public FontUIResource getUserTextFont() { return new FontUIResource(getGeomanistRegularFont(13)); }
    @Override
    public FontUIResource getMenuTextFont() { return new FontUIResource(getGeomanistRegularFont(13)); }
    /**
     * Window titles use the book font instead, and sub text uses the regular font at 11 points.
     */
    @Override
    public FontUIResource getWindowTitleFont() { return new FontUIResource(getGeomanistBookFont(13)); }
    @Override
    public FontUIResource getSubTextFont() { return new FontUIResource(getGeomanistRegularFont(11)); }

    /**
     * Several of these getters map to the same constant, e.g. background, control background, tab
     * area and button background all return BACKGROUND, so changing one constant moves all of them
     * together.
     */
    public ColorUIResource getBackgroundColor() { return BACKGROUND; }
    public ColorUIResource getBackgroundColorDark() { return BACKGROUND_DARK; }
    public ColorUIResource getBackgroundColorLight() { return BACKGROUND_LIGHT; }
    public ColorUIResource getControlBackgroundColor() { return BACKGROUND; }
    public ColorUIResource getControlColorDark() { return BACKGROUND_DARK; }
    public ColorUIResource getControlDarkShadowColor() { return GREY; }
    public ColorUIResource getControlForegroundColor() { return TEXT; }
    public ColorUIResource getControlHighlightColor() { return WHITE; }
    public ColorUIResource getControlShadowColor() { return GREY_LIGHT; }
    public ColorUIResource getDisabledBackgroundColor() { return BACKGROUND_LIGHT; }
    public ColorUIResource getDisabledForegroundColor() { return DISABLED; }
    /**
     * Unlike most getters, this one returns a new instance on each call, as do the grid colour,
     * the light selection colour and the pressed and rollover sign-verify colours.
     */
    public ColorUIResource getFocusBackgroundColor() { return new ColorUIResource(240, 250, 255); }
    public ColorUIResource getForegroundColor() { return TEXT; }
    public ColorUIResource getFrameColor() { return GREY_LIGHT; }
    public ColorUIResource getGridColor() { return new ColorUIResource(225, 228, 232); }
    public ColorUIResource getInputBackgroundColor() { return WHITE; }
    public ColorUIResource getInputForegroundColor() { return TEXT; }
    public ColorUIResource getButtonBackgroundColor() { return BACKGROUND; }
    public ColorUIResource getButtonForegroundColor() { return BLUE; }
    public ColorUIResource getMenuBackgroundColor() { return WHITE; }
    public ColorUIResource getMenuForegroundColor() { return TEXT; }
    public ColorUIResource getMenuSelectionBackgroundColor() { return BLUE; }
    public ColorUIResource getMenuSelectionForegroundColor() { return WHITE; }
    public ColorUIResource getRolloverColor() { return BLUE_LIGHT; }
    public ColorUIResource getSelectionBackgroundColor() { return GREY; }
    public ColorUIResource getSelectionBackgroundColorLight() { return new ColorUIResource(218, 240, 250); }
    public ColorUIResource getSelectionForegroundColor() { return WHITE; }
    public ColorUIResource getSignVerifyButtonColor() { return GREEN; }
    public ColorUIResource getSignVerifyButtonColorPressed() { return new ColorUIResource(56, 142, 60); }
    public ColorUIResource getSignVerifyButtonColorRollover() { return new ColorUIResource(102, 187, 106); }
    public ColorUIResource getTabAreaBackgroundColor() { return BACKGROUND; }
    public ColorUIResource getTabSelectionForegroundColor() { return BLUE; }
    public ColorUIResource getToolbarBackgroundColor() { return TOOLBAR; }
    public ColorUIResource getToolbarForegroundColor() { return WHITE; }
    public ColorUIResource getTooltipBackgroundColor() { return TEXT; }
    public ColorUIResource getTooltipForegroundColor() { return WHITE; }
    /** Fully transparent: a background painted in it leaves the parent visible. */
    public ColorUIResource getTransparent() { return TRANSPARENT; }
    public ColorUIResource getWindowBorderColor() { return BLUE_DARK; }
    public ColorUIResource getWindowInactiveBorderColor() { return GREY; }
    public ColorUIResource getWindowInactiveTitleBackgroundColor() { return BACKGROUND; }
    public ColorUIResource getWindowInactiveTitleColorDark() { return BACKGROUND_DARK; }
    public ColorUIResource getWindowInactiveTitleColorLight() { return BACKGROUND_LIGHT; }
    public ColorUIResource getWindowInactiveTitleForegroundColor() { return TEXT; }
    public ColorUIResource getWindowTitleBackgroundColor() { return BLUE; }
    public ColorUIResource getWindowTitleColorDark() { return BLUE_DARK; }
    public ColorUIResource getWindowTitleColorLight() { return BLUE_LIGHT; }
    public ColorUIResource getWindowTitleForegroundColor() { return WHITE; }

    /**
     * Loads the family once and caches it in the field. deriveFont forces plain style at the
     * requested size, so the 12-point size of the SansSerif fallback never shows.
     */
    public Font getGeomanistRegularFont(int size) {
        if (geomanistRegular == null) {
            geomanistRegular = loadFont("Geomanist-Regular", Font.PLAIN);
        }
        return geomanistRegular.deriveFont(Font.PLAIN, size);
    }

    /**
     * Same caching and plain styling as the regular font, for the book weight.
     */
    public Font getGeomanistBookFont(int size) {
        if (geomanistBook == null) {
            geomanistBook = loadFont("Geomanist-Book", Font.PLAIN);
        }
        return geomanistBook.deriveFont(Font.PLAIN, size);
    }

    /**
     * Unlike the other two font methods, deriveFont(float) keeps the font's own style: the loaded
     * file's style, or BOLD when the SansSerif fallback is used, since loadFont is given Font.BOLD
     * here.
     */
    public Font getMyriadProSemiboldFont(int size) {
        if (myriadProSemibold == null) {
            myriadProSemibold = loadFont("MyriadPro-Semibold", Font.BOLD);
        }
        return myriadProSemibold.deriveFont((float) size);
    }

    /** The larger regular font of tooltips, combo boxes and line-border titles. */
    public Font getBigFontRegular() {
        // 14 points, one more than the 13-point Metal text fonts.
        return getGeomanistRegularFont(14);
    }

    /** The text antialiasing hint the text delegates set while painting. */
    public Object getTextAntiAliasingHint() {
        return RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
    }

    /**
     * Always true; URadioButtonUI checks it before setting getTextAntiAliasingHint on its
     * Graphics.
     */
    public boolean isTextAntiAliasingOn() {
        return true;
    }

    /** Whether editable text components get the focus background while focused. */
    public boolean doShowFocusFrame() {
        return true;
    }

    /** Windows keep the system's frames and title bars. */
    public boolean isWindowDecorationOn() {
        return false;
    }

    /**
     * The font file name.otf or name.ttf from the font folder, or SansSerif in the given style when
     * neither loads.
     */
    private static Font loadFont(String name, int fallbackStyle) {
        // Tries .otf before .ttf. The first resource that exists and parses wins, so a .ttf is
        // read only when the .otf is missing or cannot be read.
        for (String extension : new String[] { ".otf", ".ttf" }) {
            // Try-with-resources closes the stream on every path, including the early return.
            // getResourceAsStream yields null for a missing file, which simply moves on to the
            // next extension.
            try (InputStream in = PelritecTheme.class.getResourceAsStream(FONT_PATH + name + extension)) {
                if (in != null) {
                    return Font.createFont(Font.TRUETYPE_FONT, in);
                }
            } catch (FontFormatException | IOException e) {
                // A file that exists but fails to parse or read is logged as a warning with its
                // exception, and the next extension is tried.
                log.warn("Nie można załadować czcionki " + name + extension, e);
            }
        }
        // Reached when neither extension produced a font, whether the files were missing or
        // broken.
        log.debug("Brak czcionki {}, używana jest SansSerif", name);
        // Size 12 is only a starting point; every font getter derives its own size from the font
        // this returns.
        return new Font(Font.SANS_SERIF, fallbackStyle, 12);
    }
}
