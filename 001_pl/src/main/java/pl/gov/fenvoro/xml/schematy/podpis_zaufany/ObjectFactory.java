package pl.gov.fenvoro.xml.schematy.podpis_zaufany;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the pl.gov.fenvoro.xml.schematy.podpis_zaufany package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The namespace URI includes the trailing slash. It must match the schema exactly, or elements
     * will not bind on unmarshalling.
     */
    private final static QName _FirstName_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", "FirstName");
    private final static QName _IdentityIssuer_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", "IdentityIssuer");
    /**
     * The only complex-type root element. Since EPSignatureType carries no root annotation, this
     * wrapper is what lets it marshal as a standalone document.
     */
    private final static QName _EPSignature_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", "EPSignature");
    private final static QName _CurrentFamilyName_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", "CurrentFamilyName");
    private final static QName _IdentityIssueTimestamp_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", "IdentityIssueTimestamp");
    private final static QName _PersonalIdentifier_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", "PersonalIdentifier");
    private final static QName _DateOfBirth_QNAME = new QName("http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", "DateOfBirth");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: pl.gov.fenvoro.xml.schematy.podpis_zaufany
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link EPSignatureType }
     * 
     */
    public EPSignatureType createEPSignatureType() {
        return new EPSignatureType();
    }

    /**
     * Create an instance of {@link NaturalPersonType }
     * 
     */
    public NaturalPersonType createNaturalPersonType() {
        return new NaturalPersonType();
    }

    /**
     * Create an instance of {@link SignatureDataType }
     * 
     */
    public SignatureDataType createSignatureDataType() {
        return new SignatureDataType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", name = "FirstName")
    public JAXBElement<String> createFirstName(String value) {
        // A null scope declares a global element, so FirstName can appear on its own as a document
        // root.
        return new JAXBElement<String>(_FirstName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", name = "IdentityIssuer")
    public JAXBElement<String> createIdentityIssuer(String value) {
        return new JAXBElement<String>(_IdentityIssuer_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EPSignatureType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", name = "EPSignature")
    public JAXBElement<EPSignatureType> createEPSignature(EPSignatureType value) {
        return new JAXBElement<EPSignatureType>(_EPSignature_QNAME, EPSignatureType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", name = "CurrentFamilyName")
    public JAXBElement<String> createCurrentFamilyName(String value) {
        return new JAXBElement<String>(_CurrentFamilyName_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link XMLGregorianCalendar }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", name = "IdentityIssueTimestamp")
    public JAXBElement<XMLGregorianCalendar> createIdentityIssueTimestamp(XMLGregorianCalendar value) {
        // The timestamp uses XMLGregorianCalendar because the schema type is xs:dateTime, not
        // string like the other leaf elements.
        return new JAXBElement<XMLGregorianCalendar>(_IdentityIssueTimestamp_QNAME, XMLGregorianCalendar.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", name = "PersonalIdentifier")
    public JAXBElement<String> createPersonalIdentifier(String value) {
        return new JAXBElement<String>(_PersonalIdentifier_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", name = "DateOfBirth")
    public JAXBElement<String> createDateOfBirth(String value) {
        return new JAXBElement<String>(_DateOfBirth_QNAME, String.class, null, value);
    }

}
