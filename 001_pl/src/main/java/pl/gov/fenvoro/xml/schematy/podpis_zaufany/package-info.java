/**
 * Typy JAXB danych podpisu potwierdzonego profilem zaufanym (EPSignature), przestrzeń nazw
 * http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/; elementy podrzędne są w tej samej przestrzeni.
 */
@XmlSchema(namespace = "http://fenvoro.gov.pl/xml/schematy/podpis_zaufany/", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.gov.fenvoro.xml.schematy.podpis_zaufany;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
