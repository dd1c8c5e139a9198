package pl.pelritec.xml;

import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Provides static utility methods for XML operations.
 */
public final class XMLUtils {

    private static final Logger logger = LogManager.getLogger(XMLUtils.class);

    private XMLUtils() {

    }

    /**
     * Provides check if the given data can be signed as an XML document (whether it is an XML document).
     * @param data data to be checked
     * @return true if data can be signed as XML (it is an XML)
     * @throws IOException
     */
    public static Boolean canSignAsXML(InputStream data) throws IOException {
        return isXML(data);
    }

    /**
     * Checks if the given data is an XML already
     * @param in data to be checked
     * @return true if contents of the stream is a valid XML documnet
     * @throws IOException
     */
    @Deprecated
    public static Boolean isXML(InputStream in) throws IOException {
        // The reader may come from the default SAX factory or from the JDK-internal Xerces class;
        // the same handler receives content, DTD, entity and error callbacks.
        XMLReader xmlr = XMLUtils.getXMLReader();
        try {
            ExternalEntityDetector handler = new ExternalEntityDetector();
            xmlr.setContentHandler(handler);
            xmlr.setDTDHandler(handler);
            xmlr.setEntityResolver(handler);
            xmlr.setErrorHandler(handler);
            xmlr.parse(new InputSource(in));
            // Well-formed data still counts as not XML if the parser asked to resolve any external
            // entity or DTD.
            if (handler.isEntityResolved()) {
                return false;
            } else {
                return true;
            }
        } catch (SAXException ex) {
            // Fatal parse errors, which DefaultHandler rethrows, give false instead of an
            // exception.
            logger.debug("", ex);
            return false;
        } catch (CharConversionException ex) {
            // Bad character encoding gives false; any other IOException still reaches the caller.
            logger.debug("", ex);
            return false;
        }
    }

    /**
     * Allocates XMLReader.
     *
     * @return the created XMLReader
     */
    public static XMLReader getXMLReader() {

        XMLReader parser = null;

        try {
            parser = XMLReaderFactory.createXMLReader();
        } catch (Exception ex) {
            logger.debug("", ex);
        }

        try {
            // If this succeeds it replaces the reader made above, so the JDK-internal parser wins
            // whenever it exists.
            parser = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        } catch (Exception ex) {
            logger.debug("", ex);
        }


        // Null only when both attempts failed.
        if (parser == null) {
            throw new RuntimeException("Can't create XMLReader. No SAX driver found.");
        } else {
            return parser;
        }
    }

    // Inner classes -----------------------------------------------------------

   static class ExternalEntityDetector extends DefaultHandler {

        /**
         * Set once and never cleared, so each parse needs a new detector.
         */
        private boolean entityResolved;

        ExternalEntityDetector() {
            entityResolved = false;
        }

        public boolean isEntityResolved() {
            return entityResolved;
        }

        @Override
        public InputSource resolveEntity(String publicId,
                String systemId) throws SAXException, IOException {
            entityResolved = true;
            // The parser reads an empty local stream instead of fetching the referenced resource.
            return new InputSource(IOUtils.toInputStream(""));
        }
    }
}
