/*
 * Points user.home and the configuration file at a temporary directory and reconfigures the
 * current log4j context so that the history is written there. It writes one history entry through
 * LoggerFile and reads it back through LogTableModel. It then restores both settings, reconfigures
 * again, and parses the raw history file: a date in yyyy-MM-dd HH:mm followed by four
 * pipe-separated fields.
 */
package pl.pelritec.pcja.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.Config;

class LoggerFileTest {

    /**
     * log4j2.xml writes the history in user.home as LogTableModel reads it back: date|type|file|cert|status;
     * the History tab's model shows the line.
     */
    @Test
    void historyLinesHaveTheFieldsLogTableModelReads(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        File previous = Config.getConfigurationFile();
        // The context is taken before the properties change, so the same context can be
        // reconfigured in both directions.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        System.setProperty("user.home", home.toString());
        Config.setConfigurationFile(home.resolve("conf.xml").toFile());
        try {
            // Reconfiguring after setting user.home makes log4j read its configuration again with
            // the new home.
            context.reconfigure();
            new LoggerFile().writeToFile("ETSI", "umowa.pdf", "Jan Kowalski", "Podpisano\r\npoprawnie");
            LogTableModel model = new LogTableModel();
            assertEquals(1, model.getRowCount());
            // The type written as ETSI is expected back as CADES, padded by one space on each side
            // like the other fields.
            assertEquals(" CADES ", model.getValueAt(0, 1));
            assertEquals(" Jan Kowalski ", model.getValueAt(0, 3));
        } finally {
            System.setProperty("user.home", userHome);
            Config.setConfigurationFile(previous);
            // Reconfiguring once more after the restore points logging back at the real home
            // before the temporary file is read.
            context.reconfigure();
        }
        String name = ResourceBundle.getBundle("pl/pelritec/pcja/configuration/ApplicationConfiguration")
                .getString("historyLogs.fileName");
        List<String> lines = Files.readAllLines(home.resolve(name), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        // The pipe is escaped because split takes a regular expression, where a bare | would match
        // the empty string.
        String[] fields = lines.get(0).split("\\|");
        new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fields[0]);
        // The CRLF inside the status is expected to come out as "; ", so one entry stays on one
        // line.
        assertEquals(List.of(" CADES ", " umowa.pdf ", " Jan Kowalski ", " Podpisano; poprawnie"),
                List.of(fields).subList(1, 5));
    }
}
