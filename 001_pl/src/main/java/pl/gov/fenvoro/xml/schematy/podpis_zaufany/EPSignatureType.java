package pl.gov.fenvoro.xml.schematy.podpis_zaufany;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Klasa Java dla EPSignatureType complex type.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w wersji Java.
 * 
 * <pre>
 * &lt;complexType name="EPSignatureType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="NaturalPerson" type="{http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/}NaturalPersonType"/>
 *         &lt;element name="SignatureData" type="{http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/}SignatureDataType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EPSignatureType", propOrder = {
    "naturalPerson",
    "signatureData"
})
public class EPSignatureType {

    // With FIELD access, JAXB reads and writes the fields directly and bypasses the accessors.
    // propOrder makes NaturalPerson precede SignatureData on output. This class has no
    // root-element annotation, so marshalling it as a document needs the
    // ObjectFactory.createEPSignature wrapper.
    @XmlElement(name = "NaturalPerson", required = true)
    protected NaturalPersonType naturalPerson;
    // required = true is schema metadata; unmarshalling without schema validation still leaves the
    // field null when the element is absent.
    @XmlElement(name = "SignatureData", required = true)
    protected SignatureDataType signatureData;

    /**
     * Pobiera wartość właściwości naturalPerson.
     * 
     * @return
     *     possible object is
     *     {@link NaturalPersonType }
     *     
     */
    public NaturalPersonType getNaturalPerson() {
        return naturalPerson;
    }

    /**
     * Ustawia wartość właściwości naturalPerson.
     * 
     * @param value
     *     allowed object is
     *     {@link NaturalPersonType }
     *     
     */
    public void setNaturalPerson(NaturalPersonType value) {
        this.naturalPerson = value;
    }

    /**
     * Pobiera wartość właściwości signatureData.
     * 
     * @return
     *     possible object is
     *     {@link SignatureDataType }
     *     
     */
    public SignatureDataType getSignatureData() {
        return signatureData;
    }

    /**
     * Ustawia wartość właściwości signatureData.
     * 
     * @param value
     *     allowed object is
     *     {@link SignatureDataType }
     *     
     */
    public void setSignatureData(SignatureDataType value) {
        this.signatureData = value;
    }

}
