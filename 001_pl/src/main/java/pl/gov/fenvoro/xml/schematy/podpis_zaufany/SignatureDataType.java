package pl.gov.fenvoro.xml.schematy.podpis_zaufany;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Klasa Java dla SignatureDataType complex type.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w wersji Java.
 * 
 * <pre>
 * &lt;complexType name="SignatureDataType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="IdentityIssuer" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="IdentityIssueTimestamp" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SignatureDataType", propOrder = {
    "identityIssuer",
    "identityIssueTimestamp"
})
public class SignatureDataType {

    // Required in the schema, but nothing here rejects a null issuer.
    @XmlElement(name = "IdentityIssuer", required = true)
    protected String identityIssuer;
    // Written in xs:dateTime lexical form; a time zone appears only if one is set on the calendar.
    @XmlElement(name = "IdentityIssueTimestamp", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar identityIssueTimestamp;

    /**
     * Pobiera wartość właściwości identityIssuer.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIdentityIssuer() {
        return identityIssuer;
    }

    /**
     * Ustawia wartość właściwości identityIssuer.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIdentityIssuer(String value) {
        this.identityIssuer = value;
    }

    /**
     * Pobiera wartość właściwości identityIssueTimestamp.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getIdentityIssueTimestamp() {
        return identityIssueTimestamp;
    }

    /**
     * Ustawia wartość właściwości identityIssueTimestamp.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setIdentityIssueTimestamp(XMLGregorianCalendar value) {
        this.identityIssueTimestamp = value;
    }

}
