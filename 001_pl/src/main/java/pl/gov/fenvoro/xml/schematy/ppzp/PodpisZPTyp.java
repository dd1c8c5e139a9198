package pl.gov.fenvoro.xml.schematy.ppzp;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * <p>Klasa Java dla typu PodpisZPTyp (dane podpisu potwierdzonego profilem zaufanym, zapisane w
 * ClaimedRole podpisu XAdES). Elementy podrzędne są przechowywane jako elementy DOM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PodpisZPTyp")
public class PodpisZPTyp {

    @XmlAnyElement
    protected List<Element> any;

    /** Elementy podrzędne PodpisZP (lista modyfikowalna). */
    public List<Element> getAny() {
        if (any == null) {
            any = new ArrayList<Element>();
        }
        return any;
    }
}
