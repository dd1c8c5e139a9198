package pl.pelritec.procertum.x509.extensions.ms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;

import java.util.ArrayList;
import java.util.List;

/**
 * Rozszerzenie "ApplicationPolicies".
 *
 */
public class ApplicationPolicies extends V3Extension {

    /**
     * OID of the extension; equals, hashCode and getObjectID all rely on this single constant.
     */
    public static final ObjectID oid = new ObjectID("1.3.6.1.4.1.311.21.10", "ApplicationPolicies");

    private SEQUENCE policySequence;

    /**
     * Returns the ASN.1 encoding of this object. This method is called by V3Extensions and returns just
     * pointer to the encoded object.<br>
     */
    public ASN1Object toASN1Object() {
        // Returns the same sequence that init received, so it is null until init has been called.
        return policySequence;
    }

    /**
     * Initialize the extension from the given object.
     *
     * @param asn1Object the ASN.1 encoded extension
     */
    public void init(ASN1Object asn1Object) {
        policySequence = (SEQUENCE) asn1Object;
    }

    public int hashCode() {
        // The hash depends only on the OID, so every instance of this extension has the same hash
        // value.
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public ObjectID[] getApplicationPolicies() throws CodingException {
        List policies = new ArrayList();
        for (int i = 0; i < policySequence.countComponents(); i++) {
            // Each outer component must be a structure whose first element is the policy OID; any
            // other shape fails here with a cast or coding exception.
            ObjectID o = (ObjectID) (policySequence.getComponentAt(i)).getComponentAt(0);
            policies.add(o);
        }

        return (ObjectID[]) policies.toArray(new ObjectID[0]);
    }

    public String toString() {
        try {
            ObjectID[] policies = getApplicationPolicies();
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < policies.length; i++) {
                s.append(policies[i].getName()).append("\n");
            }
            return s.toString();
        } catch (CodingException e) {
            return e.getMessage();
        }
    }


}
