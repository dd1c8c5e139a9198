/*
 * JAXB binding for a service's ServiceInformation element, read through getters only. The type
 * identifier and the status are kept as the raw strings from the XML, while the digital identity
 * and the extensions map to their list types. Any of the four fields is null when its element is
 * absent.
 */
package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Informacje o usłudze: typ, status, tożsamość cyfrowa i rozszerzenia. */
@XmlAccessorType(XmlAccessType.FIELD)
public class TSPServiceInformationType {

    /**
     * Holds the element text exactly as written in the list, so comparisons must use the full URI
     * string.
     */
    @XmlElement(name = "ServiceTypeIdentifier")
    protected String serviceTypeIdentifier;
    @XmlElement(name = "ServiceDigitalIdentity")
    protected DigitalIdentityListType serviceDigitalIdentity;
    @XmlElement(name = "ServiceStatus")
    protected String serviceStatus;
    @XmlElement(name = "ServiceInformationExtensions")
    protected ExtensionsListType serviceInformationExtensions;

    public String getServiceTypeIdentifier() {
        return serviceTypeIdentifier;
    }

    public DigitalIdentityListType getServiceDigitalIdentity() {
        return serviceDigitalIdentity;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public ExtensionsListType getServiceInformationExtensions() {
        return serviceInformationExtensions;
    }
}
