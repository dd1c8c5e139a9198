package pl.pelritec.pcja.gui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.Config;
import pl.pelritec.pcja.configuration.Configuration;

/** The sign reason dialog on a real user configuration, under Xvfb. */
class SignReasonSelectionDialogTest {
    private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /** A typed reason is added as a user reason and can be removed again; a system reason cannot. */
    @Test
    void userReasonsAreAddedAndRemovedThroughTheConfiguration(@TempDir Path home) throws Exception {
        java.io.File previous = Config.getConfigurationFile();
        Config.setConfigurationFile(home.resolve("conf.xml").toFile());
        try {
            Configuration conf = new Configuration();
            SwingUtilities.invokeAndWait(() -> {
                SignReasonSelectionDialog dialog = new SignReasonSelectionDialog(null, conf);
                JComboBox<?> reasons = find(dialog, JComboBox.class, null);
                AbstractButton add = find(dialog, AbstractButton.class, bundle.getString("SignReasonSelectionDialog.addButton.text"));
                AbstractButton remove = find(dialog, AbstractButton.class, bundle.getString("SignReasonSelectionDialog.removeButton.text"));

                reasons.getEditor().setItem("Zatwierdzam aneks");
                add.doClick();
                assertTrue(conf.isUserDefinedSignReason("Zatwierdzam aneks"));
                assertEquals("Zatwierdzam aneks", reasons.getSelectedItem());
                assertTrue(remove.isEnabled());
                remove.doClick();
                assertFalse(conf.isUserDefinedSignReason("Zatwierdzam aneks"));

                reasons.setSelectedItem(conf.getSystemDefinedSignReasons().get(0));
                assertFalse(remove.isEnabled());
                dialog.dispose();
            });
        } finally {
            Config.setConfigurationFile(previous);
        }
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
