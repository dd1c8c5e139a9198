package pl.pelritec.procertum.util.policy;

import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.RevReq;
import pl.pelritec.procertum.x509.EnuRevReq;

/**
 * Wybór wymagań sprawdzania unieważnienia certyfikatów z polityki podpisu. Stosowana jest
 * wartość z polityki, z wyjątkami:
 * <ul>
 * <li>gdy polityka nie określa wymagania: {@code eitherCheck} przy weryfikacji ścisłej
 * (kwalifikowanej), {@code noCheck} w pozostałych przypadkach;</li>
 * <li>{@code other} (sposób spoza polityki) jest zastępowane przez {@code eitherCheck};</li>
 * <li>przy weryfikacji ścisłej {@code noCheck} jest zastępowane przez {@code eitherCheck}.</li>
 * </ul>
 */
public final class PolicyInfoUtil {

    private PolicyInfoUtil() {
    }

    /** Wymaganie dla certyfikatu podpisującego. */
    public static EnuRevReq getApplicableEndEnuRevReqSigner(PolicyInfo info, boolean strict) {
        return applicable(info.getSignerRevReq(), true, strict);
    }

    /** Wymaganie dla certyfikatów CA ścieżki podpisującego. */
    public static EnuRevReq getApplicableCAEnuRevReqSigner(PolicyInfo info, boolean strict) {
        return applicable(info.getSignerRevReq(), false, strict);
    }

    /** Wymaganie dla certyfikatu urzędu znacznika czasu. */
    public static EnuRevReq getApplicableEndEnuRevReqTTS(PolicyInfo info, boolean strict) {
        return applicable(info.getTtsRevReq(), true, strict);
    }

    /** Wymaganie dla certyfikatów CA ścieżki urzędu znacznika czasu. */
    public static EnuRevReq getApplicableCAEnuRevReqTTS(PolicyInfo info, boolean strict) {
        return applicable(info.getTtsRevReq(), false, strict);
    }

    private static EnuRevReq applicable(CertRevReq certRevReq, boolean endCert, boolean strict) {
        RevReq revReq = certRevReq == null ? null : endCert ? certRevReq.getEndCertRevReq() : certRevReq.getCaCerts();
        if (revReq == null) {
            return strict ? EnuRevReq.eitherCheck : EnuRevReq.noCheck;
        }
        EnuRevReq value = EnuRevReq.values()[revReq.getEnuRevReq()];
        if (value == EnuRevReq.other || (strict && value == EnuRevReq.noCheck)) {
            return EnuRevReq.eitherCheck;
        }
        return value;
    }
}
