package pl.pelritec.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class DOMUtilsTest {

    private static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readsHrefOfEachStyleSheetInstructionInOrder() throws Exception {
        String doc = "<?xml version=\"1.0\"?>\n<?xml-stylesheet type=\"text/xsl\" href=\"http://127.0.0.1/a.xsl\"?>"
                + "<?xml-stylesheet href='b.xsl'?><?other href=\"c.xsl\"?><root/>";
        assertEquals(List.of(new URI("http://127.0.0.1/a.xsl"), new URI("b.xsl")),
                List.copyOf(DOMUtils.getXMLStyleSheetURLs(xml(doc))));
        assertTrue(DOMUtils.getXMLStyleSheetURLs(xml("<root/>")).isEmpty());
    }
}
