package pl.pelritec.procertum.util.principal;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** Odczyt atrybutów nazw X.500. */
public final class PrincipalUtils {

    private PrincipalUtils() {
    }

    /**
     * Wartości atrybutu nazwy (np. CN, emailAddress) rozdzielone przecinkiem i spacją,
     * w kolejności nazwy; null, gdy nazwa nie ma tego atrybutu.
     */
    public static String getElementsValues(X500Principal principal, iaik.asn1.ObjectID attributeType) {
        ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(attributeType.getID());
        List<String> values = new ArrayList<>();
        for (RDN rdn : X500Name.getInstance(principal.getEncoded()).getRDNs()) {
            for (AttributeTypeAndValue atv : rdn.getTypesAndValues()) {
                if (type.equals(atv.getType())) {
                    values.add(IETFUtils.valueToString(atv.getValue()));
                }
            }
        }
        return values.isEmpty() ? null : String.join(", ", values);
    }
}
