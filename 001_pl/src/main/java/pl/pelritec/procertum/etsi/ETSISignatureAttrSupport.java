/*
 * Builds the sets of CMS attribute object identifiers, signed and unsigned, that the inherited
 * support base treats as supported for ETSI-style signatures. The constructor puts a synchronized
 * set into each inherited field and fills it once through a static helper, so both sets are
 * complete when construction ends.
 */
package pl.pelritec.procertum.etsi;

import iaik.asn1.ObjectID;
import iaik.smime.ess.SigningCertificateV2;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import pl.pelritec.procertum.util.SignatureAttrSupport;

public class ETSISignatureAttrSupport extends SignatureAttrSupport<ObjectID> {

    public ETSISignatureAttrSupport() {
        // Each set is assigned before its helper runs, because the helper only adds to the set it
        // is given. The synchronized wrapper lets callers on several threads read or change the
        // set.
        this.supportedSignedAttributes = Collections.synchronizedSet(new HashSet<ObjectID>());
        populateSignedAttributes(supportedSignedAttributes);
        this.supportedUnsignedAttributes = Collections.synchronizedSet(new HashSet<ObjectID>());
        populateUnsignedAttributes(supportedUnsignedAttributes);
    }

    /**
     * Adds countersignature, timestamp, and long-term validation reference and value identifiers,
     * which sit outside the signed data.
     */
    private static void populateUnsignedAttributes(Set<ObjectID> set) {
        set.addAll(Arrays.asList(new ObjectID[]{
                ObjectID.countersignature,
                ObjectID.timeStampToken,
                pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp,
                pl.pelritec.procertum.ObjectID.id_aa_ets_archiveTimestamp2,
                pl.pelritec.procertum.ObjectID.archiveTimestamp3,
                pl.pelritec.procertum.ObjectID.id_aa_ets_certCRLTimestamp,
                pl.pelritec.procertum.ObjectID.id_aa_ets_certificaterefs,
                pl.pelritec.procertum.ObjectID.id_aa_ets_certValues,
                pl.pelritec.procertum.ObjectID.id_aa_ets_escTimeStamp,
                pl.pelritec.procertum.ObjectID.id_aa_ets_revocationRefs,
                pl.pelritec.procertum.ObjectID.id_aa_ets_revocationValues
        }));
    }

    /**
     * Adds content type, digest, signing-certificate variants, policy and related identifiers; if
     * two listed constants are equal, the set keeps one copy.
     */
    private static void populateSignedAttributes(Set<ObjectID> set) {
        set.addAll(Arrays.asList(new ObjectID[]{
                ObjectID.contentType,
                ObjectID.messageDigest,
                ObjectID.signingTime,
                ObjectID.signingCertificate,
                ObjectID.signingCertificateV2,
                pl.pelritec.procertum.ObjectID.id_aa_CMSAlgorithmProtect,
                SigningCertificateV2.oid,
                pl.pelritec.procertum.ObjectID.experimentalIssuerAndSerialNumber,
                pl.pelritec.procertum.ObjectID.signedFilename,
                pl.pelritec.procertum.ObjectID.policyId,
                ObjectID.contentHint,
                ObjectID.contentIdentifier,
                pl.pelritec.procertum.ObjectID.id_aa_ets_contentTimestamp,
                pl.pelritec.procertum.ObjectID.id_aa_ets_signerLocation,
                pl.pelritec.procertum.ObjectID.id_aa_ets_commitmentType,
                pl.pelritec.procertum.ObjectID.id_aa_ets_signerAttr,
                pl.pelritec.procertum.ObjectID.RSASSA_PSS,
                pl.pelritec.procertum.ObjectID.revocationInfoArchival
        }));
    }

}
