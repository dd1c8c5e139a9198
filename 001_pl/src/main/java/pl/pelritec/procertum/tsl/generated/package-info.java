/**
 * Typy JAXB listy zaufania ETSI TS 119 612 (przestrzeń nazw http://uri.etsi.org/02231/v2#), tylko
 * elementy czytane przez {@link pl.pelritec.procertum.tsl.UniTSL}; pozostałe elementy są pomijane
 * przy odczycie.
 */
@XmlSchema(namespace = "http://uri.etsi.org/02231/v2#", elementFormDefault = XmlNsForm.QUALIFIED)
package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
