/*
 * JAXB binding for a service's digital identity list. Each DigitalId child element is unmarshalled
 * into the live list that getDigitalId returns, and that list starts empty instead of null.
 */
package pl.pelritec.procertum.tsl.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Tożsamość cyfrowa usługi. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DigitalIdentityListType {

    /**
     * Field access through XmlAccessorType lets JAXB fill this list directly, without a setter.
     */
    @XmlElement(name = "DigitalId")
    protected List<DigitalIdentityType> digitalId = new ArrayList<DigitalIdentityType>();

    public List<DigitalIdentityType> getDigitalId() {
        return digitalId;
    }
}
