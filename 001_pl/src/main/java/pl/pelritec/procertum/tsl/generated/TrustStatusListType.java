/*
 * JAXB binding for the root of the trust list. Only TrustServiceProviderList is mapped, and it is
 * null when a list has no providers element.
 */
package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Lista zaufania (element TrustServiceStatusList). */
@XmlAccessorType(XmlAccessType.FIELD)
public class TrustStatusListType {

    @XmlElement(name = "TrustServiceProviderList")
    protected TrustServiceProviderListType trustServiceProviderList;

    public TrustServiceProviderListType getTrustServiceProviderList() {
        return trustServiceProviderList;
    }
}
