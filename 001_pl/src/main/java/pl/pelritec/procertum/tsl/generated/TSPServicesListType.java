/*
 * JAXB binding for the TSPServices element. Each TSPService child is appended to the live list,
 * which starts empty instead of null.
 */
package pl.pelritec.procertum.tsl.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Lista usług dostawcy. */
@XmlAccessorType(XmlAccessType.FIELD)
public class TSPServicesListType {

    @XmlElement(name = "TSPService")
    protected List<TSPServiceType> tspService = new ArrayList<TSPServiceType>();

    public List<TSPServiceType> getTSPService() {
        return tspService;
    }
}
