/*
 * Paints text areas for the look and feel and keeps their font matched to the characters they
 * hold. Painting fills the background, recolours the foreground of two named areas, and lays a
 * texture over the fill when ComponentsHelper reports a titled-border parent; the base painting
 * runs under the theme's antialiasing hint. A document listener and a "document" property listener
 * route every text change or document swap to scheduleFontUpdate, which merges them into one
 * queued task that recomputes the font. installUI attaches both listeners and uninstallUI detaches
 * them and clears the shared state.
 */
package pl.pelritec.plaf.ui;

import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.ComponentsHelper;
import pl.pelritec.plaf.util.FontFallbackHelper;
import pl.pelritec.plaf.util.ImagePainter;

/**
 * Klasa dostarcza informacji o grafice ui pola tekstowego z wieloma liniami tekstu.
 *
 * @see javax.swing.JTextArea
 * @see javax.swing.plaf.basic.BasicTextAreaUI
 */
public class UTextAreaUI extends BasicTextAreaUI {

	/**
	 * Set in installUI and cleared in uninstallUI; the queued task checks it, so a task still
	 * waiting after uninstall does nothing.
	 */
	private JTextComponent installedComponent;
	/**
	 * True while a font update is queued but not yet run; while it is true, further changes add no
	 * tasks. Three keystrokes before the event queue reaches the task cause one update.
	 */
	private boolean fontUpdateScheduled;

	/**
	 * Each kind of document change only schedules an update, so the font is recomputed later,
	 * outside the notification.
	 */
	private final DocumentListener fallbackDocumentListener = new DocumentListener() {
		@Override
		public void insertUpdate(DocumentEvent e) {
			scheduleFontUpdate();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			scheduleFontUpdate();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			scheduleFontUpdate();
		}
	};

	/**
	 * On a document swap the listener moves from the old document to the new one, so only the
	 * current document is watched, and the font is rechecked for the new text.
	 */
	private final PropertyChangeListener documentSwapListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Other properties are ignored, including the "font" change that
			// updateFontForComponent itself causes, so setting the font does not schedule another
			// update.
			if (!"document".equals(evt.getPropertyName())) {
				return;
			}
			if (evt.getOldValue() instanceof Document) {
				((Document) evt.getOldValue()).removeDocumentListener(fallbackDocumentListener);
			}
			if (evt.getNewValue() instanceof Document) {
				((Document) evt.getNewValue()).addDocumentListener(fallbackDocumentListener);
			}
			scheduleFontUpdate();
		}
	};
	
	 /**
	   * Tworzy instancjê klasy UI.
	   * @return instancja klasy plaf.UTextAreaUI 
	   */
	   public static ComponentUI createUI(JComponent c)
			{
				return new UTextAreaUI();
	}

	   /**
	    * Rysuje t³o dla obszaru tekstu.
	    */
    @Override
		protected void paintBackground(Graphics g)
			{
				g.setColor(getComponent().getBackground());
				g.fillRect(0, 0, getComponent().getWidth(), getComponent().getHeight());
				
			 // change text color for text areas
			Container c = getComponent();
			if( c.getName()!=null ){
					String name = c.getName();
					// For these names the foreground is changed during painting,
					// case-insensitively, to the "pelritec.TextArea.foreground" colour.
					if ( name.equalsIgnoreCase("licenseTextArea") || name.equalsIgnoreCase("infoLabel") ) {
						// The colour is set on the component itself, so it stays after this paint.
						c.setForeground( UIManager.getColor("pelritec.TextArea.foreground") );
					}
			}

			// Drawn after the background fill, so the texture covers it.
			if (ComponentsHelper.isParentTitledBorder(c))
			{
				// wyznaczenie obrazka tekstury
				String imagePath = "pelritec.titledBorder.textureIcon";
				// pobranie z UIManager
				imagePath = (String) UIManager.get(imagePath);
				Insets sInsets = new Insets(0, 0, 0, 0);
				// konstruktor, ktory rysuje
				ImagePainter imagePainter = new ImagePainter(g, 0, 0, this.getComponent().getWidth(), this.getComponent().getHeight(), imagePath, sInsets, sInsets, 0, 0);
				imagePainter.drawTexture(0);
			}
		}

	  /**
	    * Tworzy graficzny kontekst elementu i rysuje go.
	    * Ustawia czcionkê elementu, jesli nie jest równa nullowi
	    */
    @Override
		protected void paintSafely(Graphics g)
		{

			if (getComponent().getFont() != null)
				{
				g.setFont(getComponent().getFont());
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

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		// The cast assumes a JTextComponent; any other component throws ClassCastException here.
		installedComponent = (JTextComponent) c;
		installedComponent.addPropertyChangeListener(documentSwapListener);
		Document document = installedComponent.getDocument();
		if (document != null) {
			document.addDocumentListener(fallbackDocumentListener);
		}
		// Covers text already in the document at install time.
		scheduleFontUpdate();
	}

	@Override
	public void uninstallUI(JComponent c) {
		if (installedComponent != null) {
			installedComponent.removePropertyChangeListener(documentSwapListener);
			Document document = installedComponent.getDocument();
			if (document != null) {
				document.removeDocumentListener(fallbackDocumentListener);
			}
			installedComponent = null;
			// Reset so a later install can schedule again; a task still queued finds
			// installedComponent null and returns.
			fontUpdateScheduled = false;
		}
		super.uninstallUI(c);
	}

	private void scheduleFontUpdate() {
		if (fontUpdateScheduled) {
			return;
		}
		fontUpdateScheduled = true;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Cleared before the update runs, so a change made during the update queues a new
				// one.
				fontUpdateScheduled = false;
				if (installedComponent != null) {
					updateFontForComponent(installedComponent);
				}
			}
		});
	}

	private void updateFontForComponent(JTextComponent component) {
		if (component == null || component.getDocument() == null) {
			return;
		}
		Font current = component.getFont();
		// Keeps the current size: a 13pt font gives a 13pt theme font, and no font at all gives
		// 12pt.
		int size = current != null ? current.getSize() : 12;
		Font baseFont = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(size);
		if (baseFont == null) {
			// If the theme has no font, the current font is used, and if that is null too, the
			// "TextArea.font" default.
			baseFont = current != null ? current : UIManager.getFont("TextArea.font");
		}
		Font resolved = FontFallbackHelper.resolveDialogFallbackIfNeeded(baseFont, component.getText());
		// Comparing first avoids a setFont, and its property change, when nothing would change; a
		// null result leaves the font as it is.
		if (resolved != null && !resolved.equals(current)) {
			component.setFont(resolved);
		}
	}
}
