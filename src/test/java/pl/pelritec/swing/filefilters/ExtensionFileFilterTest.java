package pl.pelritec.swing.filefilters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.pcja.util.FileUtils;

class ExtensionFileFilterTest {

    @TempDir
    Path dir;

    @Test
    void acceptsListedExtensionsIgnoringCaseAndDotAndAlwaysDirectories() {
        ExtensionFileFilter pdf = new ExtensionFileFilter("", new String[] { "PDF" });
        assertTrue(pdf.accept(new File("umowa.pdf")));
        assertFalse(pdf.accept(new File("umowa.pdf.xades")));
        assertTrue(new ExtensionFileFilter("x", false, ".xml").accept(new File("A.XML")));
        assertTrue(pdf.accept(dir.toFile()));
        assertEquals("Podpisy (*.sig, *.p7s)", new ExtensionFileFilter("Podpisy", true, "sig", "p7s").getDescription());
    }

    @Test
    void exceptFilterRejectsOnlyItsExtensions() {
        AcceptAllExceptExtensionFileFilter f = new AcceptAllExceptExtensionFileFilter("", false, new String[] { "tsr" });
        assertFalse(f.accept(new File("umowa.doc.TSR")));
        assertTrue(f.accept(new File("umowa.doc")));
        assertTrue(f.accept(dir.toFile()));
    }

    @Test
    void directoryWalkNarrowsByExtensionFilterButNotByExceptFilter() throws IOException {
        Files.createFile(dir.resolve("a.xml"));
        Files.createFile(dir.resolve("b.tsr"));
        assertEquals(List.of("a.xml"),
                names(FileUtils.getFileIterator(dir.toFile(), new ExtensionFileFilter("", new String[] { "xml" }), false)));
        assertEquals(2, names(FileUtils.getFileIterator(dir.toFile(),
                new AcceptAllExceptExtensionFileFilter("", false, new String[] { "xml" }), false)).size());
    }

    private static List<String> names(java.util.Iterator<File> it) {
        List<String> names = new ArrayList<>();
        it.forEachRemaining(f -> names.add(f.getName()));
        return names;
    }
}
