package pl.pelritec.procertum.tsl;

import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * Informacja o kwalifikowanym urzędzie certyfikacji z listy TSL: jego certyfikat i identyfikatory
 * polityk certyfikacji usługi.
 */
public class CAInfo {

    private X509Certificate x509Certificate;
    private final List<String> policyList = new ArrayList<String>();

    public X509Certificate getX509Certificate() {
        return x509Certificate;
    }

    public void setX509Certificate(X509Certificate x509Certificate) {
        this.x509Certificate = x509Certificate;
    }

    /** Modyfikowalna lista identyfikatorów (OID) polityk certyfikacji. */
    public List<String> getPolicyList() {
        return policyList;
    }
}
