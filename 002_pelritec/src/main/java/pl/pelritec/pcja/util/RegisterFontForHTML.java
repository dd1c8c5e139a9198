/*
 * A standalone demo that downloads a TrueType font, registers it with the local graphics
 * environment, and shows HTML that names that family.
 */
package pl.pelritec.pcja.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class RegisterFontForHTML
{
  /**
   * The second paragraph refers to the font by its family name, which resolves only after
   * registration.
   */
  public static final String html =
    "<html><body style='font-size: 20px;'>" +
    "<p>Here is some text in the default font." +
    "<p style='font-family: Airacobra Condensed;'>Here is some text using 'Airacobra Condensed' font.";
  public static void main(String[] args) throws Exception
  {
	URL fontUrl = new URL("http://www.webpagepublicity.com/free-fonts/a/Airacobra%20Condensed.ttf");
	// create the font
    Font font;
    // Try-with-resources closes the stream. Network or font-format errors propagate out of main.
    try (InputStream in = fontUrl.openStream()) {
      font = Font.createFont(Font.TRUETYPE_FONT, in);
    }

    // register the font
    GraphicsEnvironment ge =
        GraphicsEnvironment.getLocalGraphicsEnvironment();
    // This must run before the label is built, so the family name is known when the HTML is laid
    // out.
    ge.registerFont(font);

    JOptionPane.showMessageDialog(null, new JLabel(html));
  }
}
