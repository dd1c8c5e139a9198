/*
 * JAXB registry that lets a JAXB context map the root element PodpisZP in its namespace to the
 * type PodpisZPTyp.
 */
package pl.gov.fenvoro.xml.schematy.ppzp;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Fabryka obiektów JAXB pakietu pl.gov.fenvoro.xml.schematy.ppzp (element główny PodpisZP).
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _PodpisZP_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/ppzp/", "PodpisZP");

    public ObjectFactory() {
    }

    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/ppzp/", name = "PodpisZP")
    public JAXBElement<PodpisZPTyp> createPodpisZP(PodpisZPTyp value) {
        // A null scope makes this a global element, so the wrapper can be marshalled as a document
        // root carrying the QName above.
        return new JAXBElement<PodpisZPTyp>(_PodpisZP_QNAME, PodpisZPTyp.class, null, value);
    }
}
