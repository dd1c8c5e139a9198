/*
 * Frameless startup window that holds one SplashPanel and passes progress and message calls
 * straight through to it; closing the window ends the whole process.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JRootPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.dialogs.JFCUtils;

public class SplashWindow extends JFrame {
    
    private static final Logger log = LogManager.getLogger(SplashWindow.class);
    private SplashPanel sp;
    
	public SplashWindow(JFrame frame) {
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        setIconImage(JFCUtils.loadImage("resources/smartSign.png"));
        setLayout(new BorderLayout());
        // Closing the splash counts as cancelling startup: a warning is logged and System.exit(0)
        // stops the JVM.
        addWindowListener(new WindowAdapter() {
            
            @Override
            public void windowClosing(WindowEvent e) {
                log.warn("Przerwano uruchamianie aplikacji na żądanie użytkownika");
                System.exit(0);
            }
        });
        
        sp = new SplashPanel();
        add(sp);
        // pack() sizes the frame to the panel's fixed preferred size.
        pack();
      }

    public void nextStep() {
        // The panel's completion flag is dropped here, so callers cannot learn from this method
        // whether the ceiling was reached.
        sp.nextStep();
    }

    public void setLastStep() {
        sp.setLastStep();
    }

    public void setMaxSteps(int max) {
        sp.setMaxSteps(max);
    }

	
    public void setMessage(String message) {
        sp.setMessage(message);

    }

    public void setMessageVisible(boolean b) {
        sp.setMessageVisible(b);
    }
    
    

}
