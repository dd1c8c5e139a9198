/*
 * Encodes DER values with BouncyCastle, decodes them with IAIK DerCoder and passes them to init of
 * CertificateTemplate and ApplicationPolicies, then checks what the getters and toString return.
 */
package pl.pelritec.procertum.x509.extensions.ms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.junit.jupiter.api.Test;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.X509ExtensionException;

class CertificateTemplateTest {

    @Test
    void readsTemplateIdAndVersionsFromTheExtensionValue() throws Exception {
        // A SEQUENCE of one OID and two INTEGERs: the OID becomes the template ID, 100 the major
        // version and 4 the minor version.
        byte[] der = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
            new ASN1ObjectIdentifier("1.3.6.1.4.1.311.21.8.1.2"), new ASN1Integer(100), new ASN1Integer(4) }).getEncoded();
        CertificateTemplate template = new CertificateTemplate();
        template.init(DerCoder.decode(der));

        assertEquals("1.3.6.1.4.1.311.21.8.1.2", template.getID());
        assertEquals(BigInteger.valueOf(100), template.getMajorVersion());
        assertEquals(BigInteger.valueOf(4), template.getMinorVersion());
    }

    @Test
    void failsOnAValueWithTooFewComponents() throws Exception {
        // Holds only the OID without the two version INTEGERs, and init rejects it with
        // X509ExtensionException.
        byte[] der = new DERSequence(new ASN1ObjectIdentifier("1.2.3")).getEncoded();
        assertThrows(X509ExtensionException.class, () -> new CertificateTemplate().init(DerCoder.decode(der)));
    }

    @Test
    void listsApplicationPolicyOids() throws Exception {
        // Each policy is a SEQUENCE of its own wrapping one OID; the getter returns the OIDs in
        // encoding order.
        byte[] der = new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
            new DERSequence(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.2")),
            new DERSequence(new ASN1ObjectIdentifier("1.3.6.1.5.5.7.3.4")) }).getEncoded();
        ApplicationPolicies policies = new ApplicationPolicies();
        policies.init(DerCoder.decode(der));

        assertArrayEquals(new ObjectID[] { new ObjectID("1.3.6.1.5.5.7.3.2"), new ObjectID("1.3.6.1.5.5.7.3.4") },
                policies.getApplicationPolicies());
        // toString puts each OID on its own line, with a newline after the last one as well.
        assertEquals("1.3.6.1.5.5.7.3.2\n1.3.6.1.5.5.7.3.4\n", policies.toString());
    }
}
