package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class EnterPinDialogTest {

    private static Component find(Container c, Predicate<Component> p) {
        for (Component child : c.getComponents()) {
            if (p.test(child)) return child;
            if (child instanceof Container) {
                Component found = find((Container) child, p);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static AbstractButton button(EnterPinDialog d, String text) {
        return (AbstractButton) find(d.getContentPane(), c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
    }

    /** Shows the dialog, lets the action run while it is open and returns the PIN it gives back. */
    private static char[] run(java.util.function.Consumer<EnterPinDialog> action) throws Exception {
        AtomicReference<char[]> pin = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            EnterPinDialog d = new EnterPinDialog((JFrame) null, null, null);
            Timer t = new Timer(300, e -> action.accept(d));
            t.setRepeats(false);
            t.start();
            d.setVisible(true);
            pin.set(d.getPin());
        });
        return pin.get();
    }

    @Test
    void cancelGivesNullAndOkGivesThePin() throws Exception {
        assertNull(run(d -> button(d, "Anuluj").doClick()));
        boolean[] okEnabledWhenEmpty = new boolean[1];
        assertArrayEquals("1234".toCharArray(), run(d -> {
            okEnabledWhenEmpty[0] = button(d, "OK").isEnabled();
            ((JPasswordField) find(d.getContentPane(), c -> c instanceof JPasswordField)).setText("1234");
            button(d, "OK").doClick();
        }));
        // an empty PIN cannot be confirmed
        assertFalse(okEnabledWhenEmpty[0]);
    }
}
