/*
 * Paints text fields and switches their font between the theme font and a fallback chosen from
 * their text. The background fill is inset by 2 pixels and skipped when the parent is a JComboBox;
 * a non-editable field under a titled border gets either the same inset fill (for a few names) or
 * a texture. Before each paint, paintSafely resolves the font again from the current text, then
 * paints under the theme's antialiasing hint. installUI sets the theme font and adds a document
 * listener that calls updateFontForComponent on each change, and uninstallUI removes it.
 */
package pl.pelritec.plaf.ui;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.ComponentsHelper;
import pl.pelritec.plaf.util.FontFallbackHelper;
import pl.pelritec.plaf.util.ImagePainter;

/**
 * Klasa dostarcza informacji o grafice ui pola tekstowego.
 *
 * @see javax.swing.JTextField
 * @see javax.swing.plaf.basic.BasicTextFieldUI
 */
public class UTextFieldUI extends BasicTextFieldUI
{
	/**
	 * Created anew in each installUI and captures that call's component.
	 */
	private DocumentListener fontDocumentListener;
	/**
	 * The document the listener was added to, kept so uninstallUI removes it from that same
	 * document.
	 */
	private Document fontDocument;
 /**
 * Tworzy instancjê klasy UI.
 * @return instancja klasy UTextFieldUI 
 */
	public static ComponentUI createUI(JComponent c)
    {
		return new UTextFieldUI();
    }
	
	/**
	 * Metoda sprawdza, czy obiekt rodzicielski jest obiektem ComboBox.
	 * @return prawda, gdy rodzicielski jest ComboBox, w przeciwnym wypadku fa³sz
	 */
	private Boolean isParentComboBox(){
		// The Boolean result is unboxed where it is tested in paintBackground.
		if( getComponent().getParent()!=null &&
			getComponent().getParent() instanceof JComboBox	) {
			return true;
		}else return false;
		
	}

	/**
	 * Rysuje t³o dla pola tekstowego.
	 * @param g
	 */
	@Override
	protected void paintBackground(Graphics g)
    {
		
        if( !isParentComboBox() ){
            g.setColor(getComponent().getBackground());
            
            int width = getComponent().getWidth();
            int height = getComponent().getHeight();

            // For a 100x24 field the fill is 96x20 at (2,2), leaving a 2-pixel margin on every
            // side.
            width -= 4;
            height -= 4;
            g.fillRect(2, 2, width, height);
        }

		/*
		 * jesli pole nie jest edytowalne i lezy w panelu z TitledBorder
		 */
		if( !getComponent().isEditable() && ComponentsHelper.isParentTitledBorder( getComponent() ) ){

                    // Names are compared ignoring case; these fields get the inset fill instead of
                    // the texture.
                    if( getComponent().getName()!=null
                      && ( getComponent().getName().toString().equalsIgnoreCase("pdfSignatureProductionPlaceTextField") 
                             || getComponent().getName().toString().equalsIgnoreCase("imagePathTextField")
                             || getComponent().getName().toString().equalsIgnoreCase("defaultCertificateSubjectTextField")
                             || getComponent().getName().toString().equalsIgnoreCase("defaultCertificateIssuerTextField")
                             || getComponent().getName().toString().equalsIgnoreCase("defaultCertificateSubjectTextField") ) ){
                            getComponent().getName().toString();

                            int width = getComponent().getWidth();
                            int height = getComponent().getHeight();

                            width -= 4;
                            height -= 4;
                            g.fillRect(2, 2, width, height);
                        
                    } else {
                    
                        // wyznaczenie obrazka tekstury
                        String imagePath = "pelritec.titledBorder.textureIcon";

                        // pobranie z UIManager
                        imagePath = (String) UIManager.get(imagePath);

                        // Zero insets are passed to ImagePainter as both source and destination
                        // insets.
                        Insets sInsets = new Insets(0, 0, 0, 0);

                        // konstruktor, ktory rysuje
                        ImagePainter imagePainter = new ImagePainter(g, 0, 0, this.getComponent().getWidth(), this.getComponent().getHeight(), imagePath, sInsets,sInsets, 0, 0);

                        imagePainter.drawTexture(0);
                    }		
		}
    }

	 /**
    * Tworzy graficzny kontekst elementu i rysuje go.
     */
	@Override
	protected void paintSafely(Graphics g)
		{
			JTextComponent component = getComponent();
			String text = component.getText();
			Font currentFont = component.getFont();
			// Empty text or a null font keeps the current font; otherwise the theme font at the
			// current size goes through the fallback helper.
			if (text != null && !text.isEmpty() && currentFont != null) {
				Font baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(currentFont.getSize());
				Font fallbackFont = FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
				// The Graphics gets the resolved font for this paint even if the component's font
				// is not changed.
				g.setFont(fallbackFont);
				// Comparing first keeps repeated paints from calling setFont again when the font
				// is already right.
				if (!fallbackFont.equals(currentFont)) {
					component.setFont(fallbackFont);
				}
			}
			
			Graphics2D g2D = (Graphics2D) g;

			Object savedRenderingHint = null;

			if(PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {

				// save previous rendering hint
				savedRenderingHint = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);

				// turn antialiasing on
				g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						PelritecLookAndFeel.getTheme().getTextAntiAliasingHint());
			}

			super.paintSafely(g);

			if(PelritecLookAndFeel.getTheme().isTextAntiAliasingOn()) {
				// restore previous rendering hint
				g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedRenderingHint);
			}
		}

	/**
	 * Ustawia czcionkê pola tekstowego na domyœln¹ i instaluje listener, który
	 * po ka¿dej wprowadzonej zmianie w dokumencie dokonuje od¿wie¿enia czcionki.
	 * Gdy tekst zawiera znaki nieobs³ugiwane przez czcionkê domyœln¹,
	 * ustawiana jest czcionka zastêpcza.
	 */
	@Override
	public void installUI(JComponent c) {
		// The base defaults are installed first, then the font they set is replaced.
		super.installUI(c);
		final JTextComponent component = (JTextComponent) c;
		Font defaultFont = component.getFont();
		// With no font the field gets the 12pt theme font; otherwise it gets the theme font at the
		// same size, so a 14pt font becomes the 14pt theme font.
		if (defaultFont == null) {
			defaultFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(12);
			component.setFont(defaultFont);
		} else {
			Font geomanistFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(defaultFont.getSize());
			component.setFont(geomanistFont);
		}

		fontDocumentListener = new DocumentListener() {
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
		// The component must have a document here; the listener stays on this document even if the
		// component's document is later replaced.
		fontDocument = component.getDocument();
		fontDocument.addDocumentListener(fontDocumentListener);

		// Applies the fallback at once for text already present.
		updateFontForComponent(component);
	}

	@Override
	public void uninstallUI(JComponent c) {
		// Both must be set, so uninstalling without a prior install removes nothing.
		if (fontDocument != null && fontDocumentListener != null) {
			fontDocument.removeDocumentListener(fontDocumentListener);
		}
		fontDocument = null;
		fontDocumentListener = null;
		super.uninstallUI(c);
	}

	/**
	 * Resolves the theme font at the current size (12 if none) against the text and sets it only
	 * when it differs from the current font; a null result leaves the font unchanged.
	 */
	private void updateFontForComponent(final JTextComponent component) {
		Font current = component.getFont();
		int size = current != null ? current.getSize() : 12;
		Font baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(size);
		String text = component.getText();
		Font fallbackFont = FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, text);
		if (fallbackFont != null && !fallbackFont.equals(current)) {
			component.setFont(fallbackFont);
		}
	}
}
