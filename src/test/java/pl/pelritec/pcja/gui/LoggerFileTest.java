package pl.pelritec.pcja.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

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

class LoggerFileTest {

    /** log4j2.xml writes the history in user.home as LogTableModel reads it back: date|type|file|cert|status. */
    @Test
    void historyLinesHaveTheFieldsLogTableModelReads(@TempDir Path home) throws Exception {
        String userHome = System.getProperty("user.home");
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        System.setProperty("user.home", home.toString());
        try {
            context.reconfigure();
            new LoggerFile().writeToFile("ETSI", "umowa.pdf", "Jan Kowalski", "Podpisano\r\npoprawnie");
        } finally {
            System.setProperty("user.home", userHome);
            context.reconfigure();
        }
        String name = ResourceBundle.getBundle("pl/pelritec/pcja/configuration/ApplicationConfiguration")
                .getString("historyLogs.fileName");
        List<String> lines = Files.readAllLines(home.resolve(name), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        String[] fields = lines.get(0).split("\\|");
        new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fields[0]);
        assertEquals(List.of(" CADES ", " umowa.pdf ", " Jan Kowalski ", " Podpisano; poprawnie"),
                List.of(fields).subList(1, 5));
    }
}
