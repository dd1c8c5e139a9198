package pl.pelritec.procertum.tsl.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;

/** Rozszerzenie informacji o usłudze (dowolna treść). */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExtensionType {

    @XmlMixed
    @XmlAnyElement
    protected List<Object> content = new ArrayList<Object>();

    /** Tekst i elementy DOM ({@link org.w3c.dom.Element}) rozszerzenia. */
    public List<Object> getContent() {
        return content;
    }
}
