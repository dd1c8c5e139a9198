package pl.pelritec.procertum.tsl.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** Jedna tożsamość cyfrowa. */
@XmlAccessorType(XmlAccessType.FIELD)
public class DigitalIdentityType {

    @XmlElement(name = "X509Certificate")
    protected byte[] x509Certificate;

    /** Certyfikat DER albo null, gdy tożsamość podano inaczej. */
    public byte[] getX509Certificate() {
        return x509Certificate;
    }
}
