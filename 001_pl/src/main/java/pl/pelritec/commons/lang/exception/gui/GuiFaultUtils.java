package pl.pelritec.commons.lang.exception.gui;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.commons.lang.exception.FaultUtils;

/** Pokazywanie błędów użytkownikowi: zapis do dziennika i okno z opisem błędu. */
public final class GuiFaultUtils {

    private static final Logger logger = LogManager.getLogger(GuiFaultUtils.class);

    private GuiFaultUtils() {
    }

    public static void processFault(JFrame parent, Throwable fault) {
        processFault(parent, null, fault);
    }

    /** @param message tekst pokazywany w pierwszym wierszu, przed opisem błędu (może być null) */
    public static void processFault(JFrame parent, String message, Throwable fault) {
        logger.error(message != null ? message : "Błąd", fault);
        String text = FaultUtils.getFaultString(message, fault);
        Runnable show = () -> JOptionPane.showMessageDialog(parent, text, "Błąd", JOptionPane.ERROR_MESSAGE);
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }
}
