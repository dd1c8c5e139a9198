/*
 * Registers the root element TrustServiceStatusList of the ETSI namespace with JAXB. A document
 * with that root then unmarshals into a TrustStatusListType wrapped in a JAXBElement.
 */
package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/** Rejestr typów JAXB pakietu; element główny TrustServiceStatusList. */
@XmlRegistry
public class ObjectFactory {

    private static final QName TRUST_SERVICE_STATUS_LIST = new QName("http://uri.etsi.org/02231/v2#", "TrustServiceStatusList");

    @XmlElementDecl(namespace = "http://uri.etsi.org/02231/v2#", name = "TrustServiceStatusList")
    public JAXBElement<TrustStatusListType> createTrustServiceStatusList(TrustStatusListType value) {
        // The null scope marks this as a global declaration, which is what lets the element act as
        // the document root.
        return new JAXBElement<TrustStatusListType>(TRUST_SERVICE_STATUS_LIST, TrustStatusListType.class, null, value);
    }
}
