package pl.pelritec.swing;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * Pomocnicze operacje na dokumentach XML (DOM).
 */
public final class DOMUtils {

    /** Pseudo-atrybut href instrukcji xml-stylesheet, w cudzysłowach lub apostrofach. */
    private static final Pattern HREF = Pattern.compile("(?:^|\\s)href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private DOMUtils() {
    }

    /**
     * Zwraca adresy arkuszy stylów wskazanych instrukcjami {@code <?xml-stylesheet href="..."?>}
     * na najwyższym poziomie dokumentu, w kolejności wystąpienia. Instrukcja bez href jest
     * pomijana.
     *
     * @param xml dokument XML
     * @return adresy arkuszy; pusty zbiór, gdy dokument żadnego nie wskazuje
     */
    public static Set<URI> getXMLStyleSheetURLs(InputStream xml)
            throws ParserConfigurationException, SAXException, IOException, URISyntaxException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Document doc = dbf.newDocumentBuilder().parse(xml);
        Set<URI> urls = new LinkedHashSet<>();
        for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof ProcessingInstruction && "xml-stylesheet".equals(((ProcessingInstruction) n).getTarget())) {
                Matcher m = HREF.matcher(((ProcessingInstruction) n).getData());
                if (m.find()) {
                    urls.add(new URI(m.group(1) != null ? m.group(1) : m.group(2)));
                }
            }
        }
        return urls;
    }
}
