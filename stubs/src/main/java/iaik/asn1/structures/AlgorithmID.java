// Stands in for iaik.asn1.structures.AlgorithmID of the IAIK ASN.1 library: an AlgorithmIdentifier
// with JCA names (written from the project's callers).
package iaik.asn1.structures;

import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Null;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * An algorithm OID with optional parameters. getName() gives a readable JCA name ("SHA-256",
 * "SHA256withRSA"), getImplementationName() the name to ask a JCA provider for ("SHA256", "RSA",
 * "DESede/CBC/PKCS5Padding").
 */
public class AlgorithmID implements Cloneable {

    /** What is known of one algorithm. */
    private static final class Info {
        final String name;
        final String implementationName;
        final boolean nullParameters;

        Info(String name, String implementationName, boolean nullParameters) {
            this.name = name;
            this.implementationName = implementationName;
            this.nullParameters = nullParameters;
        }
    }

    private static final Map<String, Info> KNOWN = new LinkedHashMap<>();

    private static void known(String oid, String name, String implementationName, boolean nullParameters) {
        KNOWN.put(oid, new Info(name, implementationName, nullParameters));
    }

    static {
        // digests: absent parameters are written as NULL, as a PKCS#1 DigestInfo has them
        known("1.3.14.3.2.26", "SHA-1", "SHA1", true);
        known("2.16.840.1.101.3.4.2.4", "SHA-224", "SHA224", true);
        known("2.16.840.1.101.3.4.2.1", "SHA-256", "SHA256", true);
        known("2.16.840.1.101.3.4.2.2", "SHA-384", "SHA384", true);
        known("2.16.840.1.101.3.4.2.3", "SHA-512", "SHA512", true);
        known("1.2.840.113549.2.5", "MD5", "MD5", true);
        known("1.2.840.113549.2.2", "MD2", "MD2", true);
        known("1.3.36.3.2.1", "RIPEMD160", "RIPEMD160", true);
        // signature and key algorithms
        known("1.2.840.113549.1.1.1", "RSA", "RSA", true);
        known("1.2.840.113549.1.1.4", "MD5withRSA", "MD5withRSA", true);
        known("1.2.840.113549.1.1.5", "SHA1withRSA", "SHA1withRSA", true);
        known("1.2.840.113549.1.1.14", "SHA224withRSA", "SHA224withRSA", true);
        known("1.2.840.113549.1.1.11", "SHA256withRSA", "SHA256withRSA", true);
        known("1.2.840.113549.1.1.12", "SHA384withRSA", "SHA384withRSA", true);
        known("1.2.840.113549.1.1.13", "SHA512withRSA", "SHA512withRSA", true);
        known("1.2.840.113549.1.1.10", "RSASSA-PSS", "RSASSA-PSS", false);
        known("1.2.840.10040.4.1", "DSA", "DSA", false);
        known("1.2.840.10040.4.3", "SHA1withDSA", "SHA1withDSA", false);
        known("2.16.840.1.101.3.4.3.2", "SHA256withDSA", "SHA256withDSA", false);
        known("1.2.840.10045.2.1", "ECDSA", "ECDSA", false);
        known("1.2.840.10045.4.1", "SHA1withECDSA", "SHA1withECDSA", false);
        known("1.2.840.10045.4.3.1", "SHA224withECDSA", "SHA224withECDSA", false);
        known("1.2.840.10045.4.3.2", "SHA256withECDSA", "SHA256withECDSA", false);
        known("1.2.840.10045.4.3.3", "SHA384withECDSA", "SHA384withECDSA", false);
        known("1.2.840.10045.4.3.4", "SHA512withECDSA", "SHA512withECDSA", false);
        // content encryption
        known("1.2.840.113549.3.7", "DESede-CBC", "DESede/CBC/PKCS5Padding", false);
        known("2.16.840.1.101.3.4.1.2", "AES128-CBC", "AES/CBC/PKCS5Padding", false);
        known("2.16.840.1.101.3.4.1.22", "AES192-CBC", "AES/CBC/PKCS5Padding", false);
        known("2.16.840.1.101.3.4.1.42", "AES256-CBC", "AES/CBC/PKCS5Padding", false);
    }

    public static final AlgorithmID sha1 = new AlgorithmID(new ObjectID("1.3.14.3.2.26"));
    public static final AlgorithmID sha256 = new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.2.1"));
    public static final AlgorithmID sha384 = new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.2.2"));
    public static final AlgorithmID sha512 = new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.2.3"));
    public static final AlgorithmID rsaEncryption = new AlgorithmID(new ObjectID("1.2.840.113549.1.1.1"));
    public static final AlgorithmID des_EDE3_CBC = new AlgorithmID(new ObjectID("1.2.840.113549.3.7"));
    public static final AlgorithmID aes128_CBC = new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.1.2"));
    public static final AlgorithmID aes256_CBC = new AlgorithmID(new ObjectID("2.16.840.1.101.3.4.1.42"));

    private ObjectID algorithm;
    private ASN1Object parameter;
    private boolean absentParametersAsNull;

    /** An algorithm without parameters; known algorithms that need NULL parameters encode them. */
    public AlgorithmID(ObjectID algorithm) {
        this(algorithm, null);
        Info info = KNOWN.get(algorithm.getID());
        absentParametersAsNull = info != null && info.nullParameters;
    }

    public AlgorithmID(ObjectID algorithm, ASN1Object parameter) {
        this.algorithm = algorithm;
        setAlgorithmParameters(parameter);
    }

    /** Decodes an AlgorithmIdentifier SEQUENCE; NULL parameters are kept as a parameter. */
    public AlgorithmID(ASN1Object obj) throws CodingException {
        try {
            AlgorithmIdentifier ai = AlgorithmIdentifier.getInstance(obj.toASN1Primitive());
            algorithm = new ObjectID(ai.getAlgorithm().getId());
            ASN1Encodable p = ai.getParameters();
            parameter = p == null ? null : ASN1Object.create(p);
        } catch (IllegalArgumentException e) {
            throw new CodingException("Not an AlgorithmIdentifier: " + e.getMessage());
        }
    }

    /**
     * The algorithm for a name such as "SHA256", "SHA-256", "sha256", "SHA256withRSA" or a dotted
     * OID; null when unknown.
     */
    public static AlgorithmID getAlgorithmID(String name) {
        if (name == null) {
            return null;
        }
        String key = normalize(name);
        if (key.equals("SHA")) {
            key = "SHA1";
        }
        for (Map.Entry<String, Info> e : KNOWN.entrySet()) {
            Info info = e.getValue();
            if (e.getKey().equals(name.trim()) || normalize(info.name).equals(key)
                    || normalize(info.implementationName).equals(key)) {
                return new AlgorithmID(new ObjectID(e.getKey()));
            }
        }
        return null;
    }

    private static String normalize(String name) {
        return name.trim().replace("-", "").replace("_", "").toUpperCase(Locale.ROOT);
    }

    public ObjectID getAlgorithm() {
        return algorithm;
    }

    /** Readable name ("SHA-256"), or the dotted OID of an unknown algorithm. */
    public String getName() {
        Info info = KNOWN.get(algorithm.getID());
        return info != null ? info.name : algorithm.getID();
    }

    /** The name under which a JCA provider serves this algorithm. */
    public String getImplementationName() throws NoSuchAlgorithmException {
        Info info = KNOWN.get(algorithm.getID());
        if (info == null) {
            throw new NoSuchAlgorithmException("No implementation name for algorithm " + algorithm.getID());
        }
        return info.implementationName;
    }

    public ASN1Object getParameter() {
        return parameter;
    }

    public void setAlgorithmParameters(ASN1Object params) {
        this.parameter = params;
    }

    /** Whether missing parameters are written as an explicit NULL. */
    public void encodeAbsentParametersAsNull(boolean b) {
        absentParametersAsNull = b;
    }

    /** The BouncyCastle form, parameters written as this object says. */
    public AlgorithmIdentifier toAlgorithmIdentifier() {
        org.bouncycastle.asn1.ASN1ObjectIdentifier oid = new org.bouncycastle.asn1.ASN1ObjectIdentifier(algorithm.getID());
        if (parameter != null) {
            return new AlgorithmIdentifier(oid, parameter.toASN1Primitive());
        }
        return absentParametersAsNull ? new AlgorithmIdentifier(oid, DERNull.INSTANCE) : new AlgorithmIdentifier(oid);
    }

    public ASN1Object toASN1Object() {
        return ASN1Object.create(toAlgorithmIdentifier());
    }

    @Override
    public Object clone() {
        try {
            AlgorithmID copy = (AlgorithmID) super.clone();
            copy.algorithm = (ObjectID) algorithm.clone();
            copy.parameter = parameter == null ? null : (ASN1Object) parameter.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Equal when the OIDs are equal and so are the parameters; NULL and absent count as the same. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AlgorithmID)) {
            return false;
        }
        AlgorithmID other = (AlgorithmID) o;
        return algorithm.equals(other.algorithm) && java.util.Objects.equals(params(), other.params());
    }

    private ASN1Object params() {
        return parameter == null || parameter.toASN1Primitive() instanceof ASN1Null ? null : parameter;
    }

    @Override
    public int hashCode() {
        return algorithm.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
