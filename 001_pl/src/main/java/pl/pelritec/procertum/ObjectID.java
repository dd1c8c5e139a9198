/*
 * Gathers the object identifiers for CMS/CAdES and XAdES attributes as iaik.asn1.ObjectID
 * constants. A few are taken over from IAIK's own constants. Most are built by appending a final
 * arc to the PKCS #9 or id-aa prefix, and the rest are written out in full. Each built one carries
 * a readable name as its second constructor argument. The class holds only static constants and
 * cannot be instantiated.
 */
package pl.pelritec.procertum;

/**
 * Identyfikatory obiektów (OID) atrybutów i algorytmów podpisów CMS/CAdES i XAdES używane
 * przez bibliotekę. Te same identyfikatory służą za klucze właściwości XAdES.
 */
public final class ObjectID {

    /**
     * The trailing dot lets a member append just its last arc, e.g. PKCS9 + "52" gives
     * "1.2.840.113549.1.9.52".
     */
    private static final String PKCS9 = "1.2.840.113549.1.9.";
    /**
     * Nested under PKCS9, so ID_AA expands to "1.2.840.113549.1.9.16.2.".
     */
    private static final String ID_AA = PKCS9 + "16.2.";

    /**
     * These five reuse the IAIK library's own constant objects, so callers need only this class
     * while still getting the very instances the library defines.
     */
    public static final iaik.asn1.ObjectID signingTime = iaik.asn1.ObjectID.signingTime;
    public static final iaik.asn1.ObjectID countersignature = iaik.asn1.ObjectID.countersignature;
    public static final iaik.asn1.ObjectID timeStampToken = iaik.asn1.ObjectID.timeStampToken;
    public static final iaik.asn1.ObjectID signingCertificate = iaik.asn1.ObjectID.signingCertificate;
    public static final iaik.asn1.ObjectID signingCertificateV2 = iaik.asn1.ObjectID.signingCertificateV2;

    /** PKCS #9 issuerAndSerialNumber (atrybut eksperymentalny). */
    public static final iaik.asn1.ObjectID experimentalIssuerAndSerialNumber =
            new iaik.asn1.ObjectID(PKCS9 + "10", "experimentalIssuerAndSerialNumber");
    /**
     * The second constructor argument gives the identifier a readable name alongside its dotted
     * form.
     */
    public static final iaik.asn1.ObjectID id_aa_CMSAlgorithmProtect =
            new iaik.asn1.ObjectID(PKCS9 + "52", "id-aa-CMSAlgorithmProtection");

    /**
     * Built as ID_AA plus "15", this is "1.2.840.113549.1.9.16.2.15"; the id-aa constants that
     * follow differ only in that final arc.
     */
    public static final iaik.asn1.ObjectID policyId = new iaik.asn1.ObjectID(ID_AA + "15", "id-aa-ets-sigPolicyId");
    public static final iaik.asn1.ObjectID id_aa_ets_commitmentType =
            new iaik.asn1.ObjectID(ID_AA + "16", "id-aa-ets-commitmentType");
    public static final iaik.asn1.ObjectID id_aa_ets_signerLocation =
            new iaik.asn1.ObjectID(ID_AA + "17", "id-aa-ets-signerLocation");
    public static final iaik.asn1.ObjectID id_aa_ets_signerAttr =
            new iaik.asn1.ObjectID(ID_AA + "18", "id-aa-ets-signerAttr");
    public static final iaik.asn1.ObjectID id_aa_ets_contentTimestamp =
            new iaik.asn1.ObjectID(ID_AA + "20", "id-aa-ets-contentTimestamp");
    public static final iaik.asn1.ObjectID id_aa_ets_certificaterefs =
            new iaik.asn1.ObjectID(ID_AA + "21", "id-aa-ets-certificateRefs");
    public static final iaik.asn1.ObjectID id_aa_ets_revocationRefs =
            new iaik.asn1.ObjectID(ID_AA + "22", "id-aa-ets-revocationRefs");
    public static final iaik.asn1.ObjectID id_aa_ets_certValues =
            new iaik.asn1.ObjectID(ID_AA + "23", "id-aa-ets-certValues");
    public static final iaik.asn1.ObjectID id_aa_ets_revocationValues =
            new iaik.asn1.ObjectID(ID_AA + "24", "id-aa-ets-revocationValues");
    public static final iaik.asn1.ObjectID id_aa_ets_escTimeStamp =
            new iaik.asn1.ObjectID(ID_AA + "25", "id-aa-ets-escTimeStamp");
    public static final iaik.asn1.ObjectID id_aa_ets_certCRLTimestamp =
            new iaik.asn1.ObjectID(ID_AA + "26", "id-aa-ets-certCRLTimestamp");
    public static final iaik.asn1.ObjectID id_aa_ets_archiveTimestamp =
            new iaik.asn1.ObjectID(ID_AA + "27", "id-aa-ets-archiveTimestamp");
    public static final iaik.asn1.ObjectID id_aa_ets_attrCertificateRefs =
            new iaik.asn1.ObjectID(ID_AA + "44", "id-aa-ets-attrCertificateRefs");
    public static final iaik.asn1.ObjectID id_aa_ets_attrRevocationRefs =
            new iaik.asn1.ObjectID(ID_AA + "45", "id-aa-ets-attrRevocationRefs");
    public static final iaik.asn1.ObjectID id_aa_ets_archiveTimestamp2 =
            new iaik.asn1.ObjectID(ID_AA + "48", "id-aa-ets-archiveTimestampV2");
    /** ETSI EN 319 122 archive-time-stamp-v3. */
    public static final iaik.asn1.ObjectID archiveTimestamp3 =
            new iaik.asn1.ObjectID("0.4.0.1733.2.4", "id-aa-ets-archiveTimestampV3");

    /** Adobe revocationInfoArchival (dane unieważnień w podpisie PDF). */
    public static final iaik.asn1.ObjectID revocationInfoArchival =
            new iaik.asn1.ObjectID("1.2.840.113583.1.1.8", "revocationInfoArchival");
    /**
     * Nazwa podpisanego pliku. Żaden publiczny rejestr nie nadaje temu atrybutowi identyfikatora,
     * więc jest on unikalnym OID z gałęzi UUID (ITU-T X.667, 2.25).
     */
    public static final iaik.asn1.ObjectID signedFilename =
            new iaik.asn1.ObjectID("2.25.171972024038426066663309624566013190783", "signedFilename");

    /**
     * Written out in full rather than from PKCS9, since it lies on the ".1.1" branch, not ".1.9",
     * below the same root.
     */
    public static final iaik.asn1.ObjectID RSASSA_PSS = new iaik.asn1.ObjectID("1.2.840.113549.1.1.10", "RSASSA-PSS");

    /**
     * The private constructor keeps the class from being instantiated; it is used only through its
     * static fields.
     */
    private ObjectID() {
    }
}
