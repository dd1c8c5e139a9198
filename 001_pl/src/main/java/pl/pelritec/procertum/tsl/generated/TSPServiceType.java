/*
 * JAXB binding for one TSPService element; its only mapped child is ServiceInformation, which is
 * null when that element is missing.
 */
package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Usługa zaufania. */
@XmlAccessorType(XmlAccessType.FIELD)
public class TSPServiceType {

    @XmlElement(name = "ServiceInformation")
    protected TSPServiceInformationType serviceInformation;

    public TSPServiceInformationType getServiceInformation() {
        return serviceInformation;
    }
}
