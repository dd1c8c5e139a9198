/*
 * JAXB binding for one TrustServiceProvider; only its TSPServices child is mapped, and it is null
 * when that child is absent.
 */
package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Dostawca usług zaufania. */
@XmlAccessorType(XmlAccessType.FIELD)
public class TSPType {

    @XmlElement(name = "TSPServices")
    protected TSPServicesListType tspServices;

    public TSPServicesListType getTSPServices() {
        return tspServices;
    }
}
