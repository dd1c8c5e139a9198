/*
 * Keeps a formatted text field's font on the theme's Geomanist Regular face, switched to a
 * fallback from FontFallbackHelper for the current text. installUI swaps in the theme font at the
 * existing size, or at 12 when there is none, then registers a document listener that reapplies
 * the fallback on every insert, removal or attribute change. damageRange and paintSafely repeat
 * the check before repainting. uninstallUI removes the listener from the document it was added to,
 * so install must come before uninstall. Background colour and text anti-aliasing follow the
 * theme's focus-frame and anti-aliasing switches.
 */
package pl.pelritec.plaf.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicFormattedTextFieldUI;
import javax.swing.text.JTextComponent;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.FontFallbackHelper;

public class UFormattedTextFieldUI extends BasicFormattedTextFieldUI {

    private DocumentListener fontListener;
    /**
     * The document is remembered along with the listener, so uninstall detaches from the same
     * document even if the field's document has since been replaced.
     */
    private javax.swing.text.Document listenedDocument;

    public void uninstallUI(JComponent c) {
        // The null check lets uninstall run without a prior install, or twice, without touching a
        // missing document.
        if (fontListener != null) {
            listenedDocument.removeDocumentListener(fontListener);
            fontListener = null;
            listenedDocument = null;
        }
        super.uninstallUI(c);
    }

    public static ComponentUI createUI(JComponent c) {
        return new UFormattedTextFieldUI();
    }

    protected void paintBackground(Graphics g) {

        // Unlike the editor pane, the normal fill uses the field's own background; the focus
        // colour needs the theme switch, focus and editability together.
        g.setColor(getComponent().getBackground());

        if (PelritecLookAndFeel.getTheme().doShowFocusFrame() == true) {
            if ((getComponent().hasFocus() == true) &&
                    (getComponent().isEditable() == true)) {
                g.setColor(PelritecLookAndFeel.getTheme().getFocusBackgroundColor());
            }

        }
        g.fillRect(0, 0, getComponent().getWidth(),
                getComponent().getHeight());
    }

    @Override
    protected void paintSafely(Graphics g) {
        javax.swing.text.JTextComponent component = getComponent();
        
        // Ensure component uses unicode fallback if needed
        if (component.getText() != null && !component.getText().isEmpty()) {
            // This path starts from the field's current font, which may already be a fallback,
            // while updateFontForComponent and damageRange start again from the theme font at that
            // size.
            Font baseFont = component.getFont();
            if (baseFont == null) {
                baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(12);
            }
            Font fallbackFont = FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, component.getText());
            component.setFont(fallbackFont);
            g.setFont(fallbackFont);
        }
        
        Object savedRenderingHint = null;
        Graphics2D g2D = (Graphics2D) g;

        // The theme supplies the hint value. The old hint is restored after the superclass paints,
        // so later drawing with this Graphics is unaffected.
        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn() == true) {
            savedRenderingHint = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, PelritecLookAndFeel.getTheme().getTextAntiAliasingHint());
        }

        super.paintSafely(g);

        if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn() == true) {
            g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedRenderingHint);
        }

    } // end method paintSafely ();

    public void installUI(JComponent c) {
        super.installUI(c);
        javax.swing.text.JTextComponent component = (javax.swing.text.JTextComponent) c;
        
        // Set Geomanist Regular as the default font, keeping an existing font's size
        Font defaultFont = component.getFont();
        // An existing size is kept: a 16-point font becomes Geomanist Regular at 16.
        if (defaultFont == null) {
            defaultFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(12);
            component.setFont(defaultFont);
        } else {
            Font geomanistFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(defaultFont.getSize());
            component.setFont(geomanistFont);
        }
        
        listenedDocument = component.getDocument();
        // All three document events run the same font update on the field captured here.
        fontListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateFontForComponent(component);
            }
            
            @Override
            public void removeUpdate(DocumentEvent e) {
                updateFontForComponent(component);
            }
            
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateFontForComponent(component);
            }
        };
        listenedDocument.addDocumentListener(fontListener);
    }
    
    private void updateFontForComponent(javax.swing.text.JTextComponent component) {
        // Empty text leaves the font as it is, so clearing the field keeps whatever fallback was
        // last applied.
        if (component.getText() != null && !component.getText().isEmpty()) {
            // Apply fallback strategy to ensure Unicode characters are rendered correctly
            Font baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(component.getFont().getSize());
            Font fallbackFont = FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, component.getText());
            component.setFont(fallbackFont);
        }
    }
    
    @Override
    public void damageRange(javax.swing.text.JTextComponent c, int p0, int p1) {
        // Apply fallback strategy before the range is repainted
        if (c.getText() != null && !c.getText().isEmpty()) {
            // Needs a non-null field font for its size. The font is reset before the superclass
            // marks the range for repaint, so the repaint uses the updated font.
            Font baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(c.getFont().getSize());
            Font fallbackFont = FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, c.getText());
            c.setFont(fallbackFont);
        }
        super.damageRange(c, p0, p1);
    }

}
