/*
 * Names signature verification stages; SigVerCheckList tracks their status and reports unmet
 * requirements by enum name.
 */
package pl.pelritec.procertum.util.tasks.sigver;

/** Zadania (etapy) weryfikacji podpisu. */
public enum SigVerTask {
    INTEGRITY_VERIFICATION,
    SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
    SIGNER_CERT_PATH_BUILDING,
    SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION,
    CERT_AND_REV_REFS_OK
}
