/*
 * Static Swing helpers that move keyboard focus from a key event and bind the Escape key, while a
 * window is focused, to hiding, disposing or closing that window. The closing variants do not
 * close anything directly. They post a WINDOW_CLOSING event through fireWindowClosingEvent, either
 * from an anonymous action or from WindowClosingAction, so the window's own close operation and
 * listeners decide the outcome. Each install writes one Escape entry into a WHEN_IN_FOCUSED_WINDOW
 * input map, so on the same component only the last installed binding stays active.
 */
package pl.pelritec.util;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import org.apache.commons.lang3.RandomStringUtils;

public class SwingUtilities
{
    public static void transferFocusAndConsume( KeyEvent ke )
    {
        transferFocusAndConsume( ke, true );
    }


    /**
     * Shift held moves focus backwards, otherwise forwards, in the current focus manager's
     * traversal order; the one-argument overload always consumes so the key goes no further.
     */
    public static void transferFocusAndConsume( KeyEvent ke, boolean consumeEvent )
    {
        if ( ke.isShiftDown() )
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
        }
        else
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
        if ( consumeEvent )
        {
            ke.consume();
        }
    }


    /**
     * The binding fires whenever the component's window has focus, not only the component; the
     * window is merely hidden and can be shown again.
     */
    public static void installHideWindowOnEscapeKeyAction( JComponent component, Window window )
    {
        if ( ( component == null ) || ( window == null ) )
        {
            throw new NullPointerException( "Parameters of installHideWindowOnEscapeKeyAction(...) must be not-null" );
        }
        String actionMapName = "installHideWindowOnEscapeKeyAction";
        component.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), actionMapName );
        component.getActionMap().put( actionMapName, new AbstractAction()
        {
            public void actionPerformed( ActionEvent evt )
            {
                window.setVisible( false );
            }
        } );
    }


    /**
     * Same binding, but dispose releases the window's native resources and no windowClosing
     * listener runs.
     */
    public static void installDisposeWindowOnEscapeKeyAction( JComponent component, Window window )
    {
        if ( ( component == null ) || ( window == null ) )
        {
            throw new NullPointerException( "Parameters of installDisposeWindowOnEscapeKeyAction(...) must be not-null" );
        }
        String actionMapName = "installDisposeWindowOnEscapeKeyAction";
        component.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), actionMapName );
        component.getActionMap().put( actionMapName, new AbstractAction()
        {
            public void actionPerformed( ActionEvent evt )
            {
                window.dispose();
            }
        } );
    }


    /**
     * Escape posts a closing event instead of acting on the window, so the result follows the
     * default close operation and any WindowListener, as when the close button is clicked.
     */
    public static void installFireWindowClosingEventOnEscapeKeyAction( JComponent component, final Window window )
    {
        if ( ( component == null ) || ( window == null ) )
        {
            throw new NullPointerException( "Parameters of installFireWindowClosingOnEscapeKeyAction(...) must be not-null" );
        }
        String actionMapName = "installFireWindowClosingOnEscapeKeyAction";
        component.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), actionMapName );
        component.getActionMap().put( actionMapName, new AbstractAction()
        {
            public void actionPerformed( ActionEvent evt )
            {
                fireWindowClosingEvent( window );
            }
        } );
    }


    /**
     * Unlike the generic overload, a null dialog is ignored, not rejected. The random
     * ten-character suffix gives each call its own action-map key, so repeat calls add actions
     * while Escape points at the newest.
     */
    public static void installFireWindowClosingEventOnEscapeKeyAction( JDialog dialog )
    {
        if ( dialog == null )
        {
            return;
        }
        String actionMapName = "WindowClosingAction-" + RandomStringUtils.randomAlphanumeric( 10 );
        dialog.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), actionMapName );
        dialog.getRootPane().getActionMap().put( actionMapName, new WindowClosingAction( dialog ) );
    }


    /**
     * Frame counterpart of the dialog overload, with the same null handling and random key.
     */
    public static void installFireWindowClosingEventOnEscapeKeyAction( JFrame frame )
    {
        if ( frame == null )
        {
            return;
        }
        String actionMapName = "WindowClosingAction-" + RandomStringUtils.randomAlphanumeric( 10 );
        frame.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ), actionMapName );
        frame.getRootPane().getActionMap().put( actionMapName, new WindowClosingAction( frame ) );
    }


    /**
     * The event is queued rather than dispatched at once, so listeners run later on the event
     * dispatch thread; a null window does nothing.
     */
    public static void fireWindowClosingEvent( Window window )
    {
        if ( window == null )
        {
            return;
        }
        window.getToolkit().getSystemEventQueue().postEvent( new WindowEvent( window, WindowEvent.WINDOW_CLOSING ) );
    }

    /**
     * Serializable action bound to one window, used by the root-pane overloads above.
     */
    public static class WindowClosingAction extends AbstractAction
    {
        private static final long serialVersionUID = 1066322427467837644L;
        private final Window      window;
        
        
        public WindowClosingAction( Window window )
        {
            this.window = window;
        }


        public void actionPerformed( ActionEvent evt )
        {
            fireWindowClosingEvent( window );
        }
    }
}
