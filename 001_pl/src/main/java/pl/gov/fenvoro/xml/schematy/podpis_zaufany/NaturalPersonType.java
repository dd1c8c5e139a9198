package pl.gov.fenvoro.xml.schematy.podpis_zaufany;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Klasa Java dla NaturalPersonType complex type.
 * 
 * <p>Poniższy fragment schematu określa, jaka zawartość jest oczekiwana w wersji Java.
 * 
 * <pre>
 * &lt;complexType name="NaturalPersonType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="CurrentFamilyName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="FirstName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="DateOfBirth" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="PersonalIdentifier" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NaturalPersonType", propOrder = {
    "currentFamilyName",
    "firstName",
    "dateOfBirth",
    "personalIdentifier"
})
public class NaturalPersonType {

    // The fields are written in propOrder sequence: family name, first name, date of birth,
    // identifier. Reordering the fields in the class does not change the output order.
    @XmlElement(name = "CurrentFamilyName", required = true)
    protected String currentFamilyName;
    @XmlElement(name = "FirstName", required = true)
    protected String firstName;
    // Kept as a plain string; the schema declares xs:string, so no date format is parsed or
    // checked here.
    @XmlElement(name = "DateOfBirth", required = true)
    protected String dateOfBirth;
    // Stored as given, with no format or checksum validation in this class.
    @XmlElement(name = "PersonalIdentifier", required = true)
    protected String personalIdentifier;

    /**
     * Pobiera wartość właściwości currentFamilyName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCurrentFamilyName() {
        return currentFamilyName;
    }

    /**
     * Ustawia wartość właściwości currentFamilyName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCurrentFamilyName(String value) {
        this.currentFamilyName = value;
    }

    /**
     * Pobiera wartość właściwości firstName.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFirstName() {
        return firstName;
    }

    /**
     * Ustawia wartość właściwości firstName.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFirstName(String value) {
        this.firstName = value;
    }

    /**
     * Pobiera wartość właściwości dateOfBirth.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Ustawia wartość właściwości dateOfBirth.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDateOfBirth(String value) {
        this.dateOfBirth = value;
    }

    /**
     * Pobiera wartość właściwości personalIdentifier.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPersonalIdentifier() {
        return personalIdentifier;
    }

    /**
     * Ustawia wartość właściwości personalIdentifier.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPersonalIdentifier(String value) {
        this.personalIdentifier = value;
    }

}
