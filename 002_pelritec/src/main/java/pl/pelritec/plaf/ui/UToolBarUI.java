package pl.pelritec.plaf.ui;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;

import pl.pelritec.plaf.PelritecBorders;
import pl.pelritec.plaf.util.ImagePainter;

/**
 * Klasa dostarczajaca informacji UI dla komponentu JToolBar
 * 
 */
public class UToolBarUI extends AbstractToolBarUI
  {
    /** 
   	 * Tworzy instancjê klasy UToolBarUI
   	 */
  	public static ComponentUI createUI(JComponent c)
  	  {
  	    return new UToolBarUI();
  	  }
    
    /** 
   	 * Tworzy obramowanie (border) dla przycisków na pasku narzêdzi,  wykorzystywane w czasie, gdy przycisk jest w stanie aktywnym
   	 */
    @Override
    public Border getRolloverBorder()
      {
        // This border is used while the pointer is over a tool bar button.
        return PelritecBorders.getRolloverToolButtonBorder();
      }

    /** 
   	 * Tworzy obramowanie (border) dla przycisków na pasku narzêdzi, gdy przycisk jest w stanie nieaktywnym
   	 */
    @Override
    public Border getNonRolloverBorder()
      {
        // This border is used for tool bar buttons when the pointer is not over them.
        return PelritecBorders.getToolButtonBorder();
      }

    /**
	 * Rysuje pasek narzêdzi
	 */
	  @Override
	  public void paint(Graphics g, JComponent c)
	    {
	      // The key names a UIManager entry whose String value is the image path.
	      String imagePath = "pelritec.toolBar";

	      // pobranie z UIManager
	      imagePath = (String) UIManager.get(imagePath);

	      // pobranie z domyslnych wartosci aparyencji - uniwersalna metoda
	      Insets sInsets = (Insets) UIManager.get("pelritec.toolBar.insets");

	      // Source and destination insets are the same object.
	      Insets dInsets = sInsets;

	      // rysowanie tla paska
	      ImagePainter imagePainter = new ImagePainter(g, 0, 0, c.getWidth(), c.getHeight(), imagePath, sInsets, dInsets, 0, 0);

	      imagePainter.draw();
	    }

    @Override
    public boolean isButtonOpaque()
      {
        return true;
      }
  }
