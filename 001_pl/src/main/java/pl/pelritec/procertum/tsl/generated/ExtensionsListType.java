/*
 * JAXB binding for the ServiceInformationExtensions element. Each Extension child becomes an
 * ExtensionType in the live list, which starts empty.
 */
package pl.pelritec.procertum.tsl.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Lista rozszerzeń informacji o usłudze. */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtensionsListType {

    /**
     * Filled by JAXB through field access; an element with no Extension children leaves the list
     * empty.
     */
    @XmlElement(name = "Extension")
    protected List<ExtensionType> extension = new ArrayList<ExtensionType>();

    public List<ExtensionType> getExtension() {
        return extension;
    }
}
