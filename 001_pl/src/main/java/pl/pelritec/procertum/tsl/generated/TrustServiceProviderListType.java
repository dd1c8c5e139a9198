/*
 * JAXB binding for the TrustServiceProviderList element. Each TrustServiceProvider child becomes a
 * TSPType in the live list, which starts empty.
 */
package pl.pelritec.procertum.tsl.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Lista dostawców usług zaufania. */
@XmlAccessorType(XmlAccessType.FIELD)
public class TrustServiceProviderListType {

    @XmlElement(name = "TrustServiceProvider")
    protected List<TSPType> trustServiceProvider = new ArrayList<TSPType>();

    public List<TSPType> getTrustServiceProvider() {
        return trustServiceProvider;
    }
}
