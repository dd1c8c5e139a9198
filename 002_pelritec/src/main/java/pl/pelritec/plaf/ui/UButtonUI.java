/*
 * Paints Swing buttons for a custom look and feel, steering most choices by the button's name.
 * installDefaults makes the button non-opaque, enables rollover and sets a 14-point semibold font,
 * plus a background colour on Mac. paint lays out text and icon into three static rectangles
 * shared by every instance, then calls paintBackground, fills a rounded shape for names starting
 * with "green", and draws the icon (at half alpha when disabled) and the text, through an HTML
 * view when one is attached or paintText otherwise. Colour prefixes in the name select UIManager
 * image keys. Four name prefixes get a 16-pixel corner arc instead of 8. Names containing "elect"
 * or "check" count as primary and get a filled rounded background with white text.
 */
package pl.pelritec.plaf.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import pl.pelritec.plaf.PelritecBorders;
import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.ComponentsHelper;
import pl.pelritec.plaf.util.FontFallbackHelper;
import pl.pelritec.plaf.util.ImagePainter;
import pl.pelritec.plaf.util.OperatingSystemHelper;
import pl.pelritec.plaf.util.PaintersHelper;

public class UButtonUI extends BasicButtonUI {

	/**
	 * Static, so all button UIs share these three rectangles; paint recomputes viewRect from the
	 * insets and zeroes the other two before each layout, so their values only hold for the paint
	 * call that set them.
	 */
	protected static Rectangle viewRect = new Rectangle();
	protected static Rectangle textRect = new Rectangle();
	protected static Rectangle iconRect = new Rectangle();

	/**
	 * A new UI object per component; the static rectangles above are still shared between them.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new UButtonUI();
	}

	@Override
    protected void installListeners(AbstractButton b) {
		super.installListeners(b);
	}

	@Override
	public void installDefaults(AbstractButton b) {
	    super.installDefaults(b);

		// With opaque false, ComponentUI.update does not fill the full rectangle first, so the
		// parent shows through the corners outside the rounded shapes drawn later.
		b.setOpaque(false);


		// Rollover must be on for model.isRollover() to change, and the image keys and text
		// colours below depend on it.
		b.setRolloverEnabled(true);

		// Replaces the font installed by the superclass, whatever its size was.
		b.setFont(PelritecLookAndFeel.getTheme().getMyriadProSemiboldFont(14));

		// Only on Mac is the background overridden: the UIManager dark combo colour when the
		// parent has a titled border, a fixed light grey otherwise.
		if(OperatingSystemHelper.isMac()) {

			if(ComponentsHelper.isParentTitledBorder(b)) {
				b.setBackground(UIManager.getColor("ComboBox.backgroundDark"));
			}
			else {
				b.setBackground(new Color(228,231,235));
			}
		}
	}

	@Override
	public void uninstallDefaults(AbstractButton b) {
		// Opaque stays false after uninstall, while rollover is switched back off.
		super.uninstallDefaults(b);
		b.setOpaque(false);
		b.setRolloverEnabled(false);
	}

	/**
	 * Forces the button to 36 pixels high and keeps its width; p.getName() needs a parent, which
	 * holds because this is only called from paintBackground when the parent is a JComboBox.
	 */
	protected void paintComboBoxBackground(Graphics g,AbstractButton b) {
		ButtonModel model = b.getModel();
		b.setSize(b.getWidth(), 36);
		if ( model.isEnabled() ) {
			if ( model.isPressed() && model.isArmed() ) {
			}
			else if ( b.isRolloverEnabled() && model.isRollover() ) {
			}
		}
		Container p = b.getParent();
		String name = p.getName();
		if(name != null) {
			if(name.startsWith("dark")) {

			}
		}
	}

    protected void paintBackground(Graphics g, AbstractButton b) {
		// Returns with nothing painted when the content area is not filled or the button sits in a
		// menu bar; buttons inside a combo box are sized by paintComboBoxBackground instead.
		if( !b.isContentAreaFilled())
			return;
		if( (b.getParent() instanceof JMenuBar)) {
			return;
		}


		if(b.getParent() instanceof JComboBox) {
			paintComboBoxBackground(g,b);
			return;

		}

		ButtonModel model = b.getModel();

		String name = b.getName();
		// These six names, compared ignoring case, get a fixed light grey background and return
		// before any image key, outline or fill is chosen.
		if(name != null &&
		 (name.     equalsIgnoreCase("upFolderButton")
			|| name.equalsIgnoreCase("homeFolderButton")
			|| name.equalsIgnoreCase("newFolderButton")
			|| name.equalsIgnoreCase("listViewButton")
			|| name.equalsIgnoreCase("detailsViewButton")
			|| name.equalsIgnoreCase("directoryComboBox")
		 )) {
			b.setBackground(new Color(228,231,235));
			if ( model.isEnabled() ) {

				if ( model.isPressed() && model.isArmed() ) {

				}
				else if ( b.isRolloverEnabled() && model.isRollover() ) {
				}
			}
			return;
		}


		// The blue key is the default; the pressed variant needs both pressed and armed, so it
		// applies only while the mouse is still over the button.
		String imagePath = "pelritec.buttonBlue.image";
		if ( model.isPressed() && model.isArmed() ) {
			imagePath = "pelritec.buttonBlue.imagePressed";
		}

		// The six names at the start of this test have already returned above, so the outline is
		// drawn for any non-null name except the four excluded names (ignoring case) and names
		// starting with "green_". It uses the Graphics' current colour.
		if(name != null &&
				 (name.				     equalsIgnoreCase("upFolderButton")
					|| name.equalsIgnoreCase("homeFolderButton")
					|| name.equalsIgnoreCase("newFolderButton")
					|| name.equalsIgnoreCase("listViewButton")
					|| name.equalsIgnoreCase("detailsViewButton")
					|| name.equalsIgnoreCase("directoryComboBox")
					|| (!b.getName().equalsIgnoreCase("addDirectoryButton")
					&& !b.getName().equalsIgnoreCase("webnotariusButton")
					&& !b.getName().equalsIgnoreCase("deleteFileButton")
					&& !b.getName().equalsIgnoreCase("removeAllButton")
					&& !b.getName().startsWith("green_"))
				 )) {
			// The minus one keeps the stroke inside the bounds; for example "addFileButton" is not
			// excluded above and gets a 16-pixel arc, while "okButton" gets an 8-pixel one.
			if(b.getName() != null && (name.startsWith("addFileButton")
		  					|| name.startsWith("addDirectoryButton")
		  					|| name.startsWith("deleteFileButton")
		  					|| name.startsWith("removeAllButton"))) {
				g.drawRoundRect(0, 0, b.getWidth() - 1, b.getHeight() - 1, 16, 16);
			} else {
				g.drawRoundRect(0, 0, b.getWidth() - 1, b.getHeight() - 1, 8, 8);
			}
		}

			
		// A colour prefix picks the key family, then pressed and armed beats rollover, which beats
		// the base image. Names with none of these prefixes keep the blue key set above. The
		// "green" test also matches "green_" names, and only the green branch turns border
		// painting on, in its rollover and normal states.
		if (b.getName() != null){
			if (name.startsWith("green")){
				imagePath = "pelritec.buttonGreen.image"; 
				if ( model.isPressed() && model.isArmed() ) {
					imagePath = "pelritec.buttonGreen.imagePressed";
				}
				else if ( b.isRolloverEnabled() && model.isRollover() ) {
						b.setBorderPainted(true);
						imagePath = "pelritec.buttonGreen.imageOver";
				} else {
					
					b.setBorderPainted(true);
					imagePath = "pelritec.buttonGreen.image";
				}
			} else if (name.startsWith("red")){
				imagePath = "pelritec.buttonRed.image";  
				if ( model.isPressed() && model.isArmed() ){ 
					imagePath = "pelritec.buttonRed.imagePressed"; 
				}
				else if ( b.isRolloverEnabled() && model.isRollover() ){ 
					imagePath = "pelritec.buttonRed.imageOver";
				}
				else {
					imagePath = "pelritec.buttonRed.image";
				}
			} else if (name.startsWith("gray")){
				imagePath = "pelritec.buttonGray.image";
				if ( model.isPressed() && model.isArmed() ){
					imagePath = "pelritec.buttonGray.imagePressed";
				}
				else if ( b.isRolloverEnabled() && model.isRollover() ){ 
					imagePath = "pelritec.buttonGray.imageOver";
				}
				else {
					imagePath = "pelritec.buttonGray.image";
				}
			} else if (name.startsWith("blue")){
				imagePath = "pelritec.buttonBlue.image";
				if ( model.isPressed() && model.isArmed() ){
					imagePath = "pelritec.buttonBlue.imagePressed";
				}
				else if ( b.isRolloverEnabled() && model.isRollover() ){ 
					imagePath = "pelritec.buttonBlue.imageOver";
				}
				else {
					imagePath = "pelritec.buttonBlue.image";
				}
			} else if (name.startsWith("orange")){
				imagePath = "pelritec.buttonOrange.image";  
				if ( model.isPressed() && model.isArmed() ){ 
					imagePath = "pelritec.buttonOrange.imagePressed"; 
				}
				else if ( b.isRolloverEnabled() && model.isRollover() ){ 
					imagePath = "pelritec.buttonOrange.imageOver";

				}
				else {
					imagePath = "pelritec.buttonOrange.image";

				}
			} 			
		}	
		
			
		
		// A disabled model overrides every colour and state choice with the single disabled key.
		if ( !model.isEnabled() ){

			imagePath = "pelritec.button.imageDisabled";

		}


		// The key is swapped for its UIManager value, which is null when the key is not
		// registered.
		imagePath = (String) UIManager.get(imagePath);

		// "pelritec.button.insets" must be registered, otherwise reading its fields throws
		// NullPointerException.
		Insets sInsets = (Insets) UIManager.get("pelritec.button.insets");
		Insets dInsets = sInsets;

		int top = sInsets.top;
		int left = sInsets.left;
		// The area is the button size minus the insets; with insets of 4 on every side a 100x30
		// button gives left 4, top 4, width 92 and height 22.
		int width = b.getSize().width-(sInsets.left + sInsets.right );

		int height = b.getSize().height - (sInsets.top + sInsets.bottom );
		// Only for names starting with "green" is an ImagePainter built, given the graphics, this
		// inset area, the resolved image value and the insets as both source and destination
		// insets.
		if(b.getName() != null &&  name.startsWith("green")) {

		ImagePainter painter = new ImagePainter(g, top, left, width, height, imagePath, sInsets, dInsets,0,0);
		}		
		// paint reads the icon-text gap before it calls this method, so the gap of 10 set here
		// only shapes the layout from the next paint on.
		b.setIconTextGap(10);

		// Primary buttons get a rounded fill over the whole button, in the border colour when
		// enabled and the inactive colour otherwise; drawn after the outline, it covers it. It
		// uses the same 16 or 8 arc rule.
		if (b.getName() != null && isPrimaryButton(b)) {
		if ( model.isEnabled() ){
			g.setColor(UIManager.getColor("pelritec.border.color"));
			if(b.getName() != null &&  (name.startsWith("addFileButton")
  					|| name.startsWith("addDirectoryButton")
  					|| name.startsWith("deleteFileButton")
  					|| name.startsWith("removeAllButton"))) {
				g.fillRoundRect(0, 0, b.getWidth(), b.getHeight(), 16, 16);
			} else {
				g.fillRoundRect(0, 0, b.getWidth(), b.getHeight(), 8, 8);
			}
		} else {
			g.setColor(UIManager.getColor("pelritec.button.color.inactive"));
			if(b.getName() != null &&  (name.startsWith("addFileButton")
  					|| name.startsWith("addDirectoryButton")
  					|| name.startsWith("deleteFileButton")
  					|| name.startsWith("removeAllButton"))) {
				g.fillRoundRect(0, 0, b.getWidth(), b.getHeight(), 16, 16);
			} else {
				g.fillRoundRect(0, 0, b.getWidth(), b.getHeight(), 8, 8);
			}
		}
		}
		}

    protected void paintText(Graphics g, AbstractButton b, Rectangle textRect) {
		ButtonModel model = b.getModel();
		FontMetrics fm = g.getFontMetrics();

		int mnemIndex = -1;
		// From Java 1.4 the button reports its displayed mnemonic index; before that the index is
		// searched for in the text, and it stays -1 when nothing is found.
		if(OperatingSystemHelper.getJavaVersion() >= 1.4) {
			mnemIndex = b.getDisplayedMnemonicIndex();
		}
		else {
			mnemIndex = ComponentsHelper.findDisplayedMnemonicIndex(b.getText(),model.getMnemonic());
		}

		if ( model.isEnabled() ) {
			int offs = 0;

			// Pressed with the mouse still over the button moves the text one pixel right and
			// down.
			if ( model.isArmed() && model.isPressed() ) {
				offs = 1;
			}
			// Names starting with "green" always get white text. Others turn light blue on
			// rollover or press. When idle, primary buttons get white so the text shows on their
			// filled background, and the rest get a medium blue.
			if ( model.isRollover() ) {
				if(b.getName() != null && b.getName().startsWith("green")) {
					g.setColor( Color.WHITE );
				} else {
					g.setColor( new Color(104,205,252) );
				}
			}
			else {
				if ( model.isPressed() ) {
					if(b.getName() != null && b.getName().startsWith("green")) {
						g.setColor( Color.WHITE );
					} else {
						g.setColor( new Color(104,205,252) );
					}
				} else {
					if(b.getName() != null && b.getName().startsWith("green")) {
						g.setColor( Color.WHITE );
					} else if (isPrimaryButton(b)) {
						g.setColor( Color.WHITE );
					} else {
						g.setColor( new ColorUIResource(0,163,224) );
					}
				}
			}
			// The baseline is textRect.y plus the font ascent; with textRect.y at 8 and an ascent
			// of 13 the text sits on y 21, or 22 while pressed.
			PaintersHelper.drawStringUnderlineCharAt(b, g, b.getText(),mnemIndex, textRect.x + offs, textRect.y + offs + fm.getAscent());


			if(b.getParent() != null && b.getName() != null ) {

				if( (b.getName().equalsIgnoreCase("showSignatureButton")
						|| b.getName().startsWith("toggleButton") || b.getName().equalsIgnoreCase("showFileButton")
						|| b.getName().equalsIgnoreCase("selectImageButton") || b.getName().equalsIgnoreCase("clearImageButton")
						|| b.getName().equalsIgnoreCase("selectDefaultCertificateButton") || b.getName().equalsIgnoreCase("selectPdfSignatureProductionPlaceButton")
						|| b.getName().equalsIgnoreCase("clearPdfSignatureProductionPlaceButton")
					) && b.getName().equalsIgnoreCase("copySignAndDocumentDirSelectionButton")) {
					b.getParent().getParent().getParent().repaint();
				}
			}


		}
		else {
			// Disabled text is never offset; non-primary buttons draw it in the medium blue at
			// alpha 40 out of 255, so it appears faint.
			if (isPrimaryButton(b)) {
				g.setColor( Color.WHITE );
			} else {
				g.setColor( new Color(0,163,224,40) );
			}

			PaintersHelper.drawStringUnderlineCharAt(b, g, b.getText(),mnemIndex, textRect.x , textRect.y + fm.getAscent());

			if(b.getParent() != null && b.getName() != null ) {

				if(!(b.getName().equalsIgnoreCase("showSignatureButton")
							|| b.getName().equalsIgnoreCase("showFileButton")
							|| b.getName().equalsIgnoreCase("selectImageButton") || b.getName().equalsIgnoreCase("clearImageButton")
							|| b.getName().equalsIgnoreCase("selectPdfSignatureProductionPlaceButton")
							|| !b.getName().equalsIgnoreCase("clearPdfSignatureProductionPlaceButton")
						)) {

				}
			}
		}
	}

	@Override
    protected void paintFocus(Graphics g,AbstractButton b,Rectangle viewRect,Rectangle textRect,Rectangle iconRect){
		//--- nie uzyte w unizetowym wyglądzie
	}

	@Override
    public void paint(Graphics g, JComponent c) {
	    Graphics2D g2D = (Graphics2D) g;

        // Turns on anti-aliasing for every shape drawn afterwards with this Graphics, including
        // the rounded fills and outlines.
        g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		AbstractButton b = (AbstractButton) c;
		Font f = c.getFont();
		// The fallback is resolved only for non-empty text and is set on the Graphics alone; the
		// button keeps its own font.
		if (b.getText() != null && !b.getText().isEmpty()) {
			Font fallbackFont = FontFallbackHelper.resolveDialogFallbackIfNeeded(f, b.getText());
			f = fallbackFont;
		}
		g.setFont(f);

		FontMetrics fm = g.getFontMetrics();
		Insets insets = c.getInsets();

		// For a 100x30 button with insets of 2 on each side, viewRect becomes x 2, y 2, width 96,
		// height 26.
		viewRect.x = insets.left;
		viewRect.y = insets.top;
		viewRect.width = b.getWidth() - (insets.right + viewRect.x);
		viewRect.height = b.getHeight() - (insets.bottom + viewRect.y);

		// The static rectangles still hold the previous paint's layout, so they are zeroed before
		// layoutCompoundLabel fills them again.
		textRect.x = textRect.y = textRect.width = textRect.height = 0;
		iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;

		// layout the text and icon

	    int iconTextGap = defaultTextIconGap;
	    if(OperatingSystemHelper.getJavaVersion() >= 1.4) {
	        iconTextGap = b.getIconTextGap();
	    }

		// Fills iconRect and textRect within viewRect and returns the text to draw, which may be
		// clipped; a null text uses a gap of 0.
		String text = SwingUtilities.layoutCompoundLabel( c, fm, b.getText(), b.getIcon(), b.getVerticalAlignment(),
                              b.getHorizontalAlignment(), b.getVerticalTextPosition(),
                              b.getHorizontalTextPosition(), viewRect, iconRect, textRect,
                              b.getText() == null ? 0 : iconTextGap
                            );

		// The background goes first so the green fill, the icon and the text are drawn on top of
		// it.
		paintBackground(g, b);

	// set button color
        if (b.getName() != null && b.getName().startsWith("green")) {
        	ButtonModel model = b.getModel();
            if (model.isPressed()) {
        	     g.setColor (PelritecLookAndFeel.getMyTheme ().getSignVerifyButtonColorPressed ());
        	}
                else if (model.isRollover()) {
                    g.setColor (PelritecLookAndFeel.getMyTheme ().getSignVerifyButtonColorRollover ());
                }
                else {
                    g.setColor (PelritecLookAndFeel.getMyTheme ().getSignVerifyButtonColor ());
                } // endif mouse rollover
          RoundRectangle2D roundRect = new RoundRectangle2D.Float( 0, 0,  c.getWidth()-1, c.getHeight()-1, 16,16);
          g2D.fill( roundRect );
          g2D.draw( roundRect );            
        } else {
        	g.setColor( c.getBackground() ); 
        } // endif button color

	// paint icon
        if (b.getIcon() != null) {
            // A disabled icon is drawn at 50 percent alpha. The previous composite is put back
            // afterwards so the text is not faded as well.
            if(!b.isEnabled()) {
                Composite composite = g2D.getComposite();
                AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f);
                g2D.setComposite(alpha);

                paintIcon(g, c, iconRect);

                g2D.setComposite(composite);

            } else {
                // The icon moves one pixel right and down when pressed with rollover, like the
                // text offset in paintText.
                if( b.getModel().isPressed() && b.getModel().isRollover() ) {
                    iconRect.x++;
                    iconRect.y++;
                }
                paintIcon(g, c, iconRect);
            }
        } // endif icon

	// draw text
        if (text != null && !text.equals("")) {
            View v = (View) c.getClientProperty(BasicHTML.propertyKey);
            // A client property holding a View means the text is HTML, and the View paints it into
            // textRect. Text anti-aliasing is switched on and then restored only when the theme
            // asks for it.
            if (v != null) {
                Object savedRenderingHint = null;

                if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn() == true) {
                    savedRenderingHint = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                    g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                }

		v.paint(g, textRect);

                if (PelritecLookAndFeel.getTheme().isTextAntiAliasingOn() == true) {
                    g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, savedRenderingHint);
                }
            }
            else {
                paintText(g, b, textRect);
            }
        } // endif text

	// draw focus
	if (b.isFocusPainted() && b.hasFocus()) {
	   // paint UI focus
           paintFocus(g, b, viewRect, textRect, iconRect);
        } // endif paint focus

    }

//////////////////////////////////////////////////////////////////////////////////
//																				//
//								PRIVATE HELPERFUNCTIONS							//
//																				//
//////////////////////////////////////////////////////////////////////////////////

	private static void repaintToBorderIfNeeded (Component l) {

        // Repaints the component three levels up the parent chain; each of the first two getParent
        // calls must return a non-null container.
        l.getParent ().getParent ().getParent ().repaint ();


        return;
    }

	private static void repaintToBorderIfNeeded2 (Component l) {

	        // checks for a parent panel with a titled border; the component itself is repainted in any case
	        if (l.getParent () != null &&
	            (l.getParent () instanceof JPanel) &&
	            ((JPanel)l.getParent ()).getBorder () instanceof PelritecBorders.TitledBorder)
	        { }
	        l.repaint ();


	        return;
	    }

	    /**
	     * A case-sensitive substring test: "selectButton", "Select" and "checkBox1" are primary,
	     * while "CHECK" is not.
	     */
	    private boolean isPrimaryButton(AbstractButton b) {
	    	return b.getName() != null && (b.getName().contains("elect") || b.getName().contains("check"));
	    }

	    /**
	     * Making a primary button opaque lets ComponentUI.update fill its whole rectangle with the
	     * border colour before paint runs.
	     */
	    private void setPrimaryButtonColor(AbstractButton b) {
	    	if (isPrimaryButton(b)) {
	    		b.setOpaque(true);
	    		b.setBackground(UIManager.getColor("pelritec.border.color"));
	    	}
	    }

}
