package pl.pelritec.procertum.etsi;

/**
 * Formaty (poziomy) podpisu CAdES wg ETSI TS 101 733. Każdy format ma poziom (formaty o tym samym
 * poziomie są nieporównywalne) i maskę elementów, które podpis musi zawierać (maski z
 * {@link SignatureFormatChecker}).
 */
public enum ValidationDataFormat {

    /** CAdES-BES/EPES */
    ES(0, SignatureFormatChecker.besFlags),
    /** CAdES-T: znacznik czasu podpisu */
    ES_T(1, SignatureFormatChecker.tFlags),
    /** CAdES-C: pełne referencje do certyfikatów i danych o unieważnieniach */
    ES_C(2, SignatureFormatChecker.cFlags),
    /** CAdES-X typ 1: znacznik czasu nad referencjami (certCRLTimestamp) */
    ES_X_TYPE_1(3, SignatureFormatChecker.xlFlags),
    /** CAdES-X typ 2: znacznik czasu nad podpisem i referencjami (escTimeStamp) */
    ES_X_TYPE_2(3, SignatureFormatChecker.aFlags),
    /** CAdES-X-L: wartości certyfikatów i danych o unieważnieniach */
    ES_X_LONG(3, SignatureFormatChecker.xFlags),
    /** CAdES-X-L typ 1 */
    ES_X_LONG_TYPE_1(4, SignatureFormatChecker.xlTypeOneFlags),
    /** CAdES-X-L typ 2 */
    ES_X_LONG_TYPE_2(4, SignatureFormatChecker.xlTypeTwoFlags),
    /** CAdES-A: archiwalny znacznik czasu */
    ES_A(5, SignatureFormatChecker.archiveFlags);

    private final int level;
    private final int requiredFlags;

    ValidationDataFormat(int level, int requiredFlags) {
        this.level = level;
        this.requiredFlags = requiredFlags;
    }

    /** Poziom formatu; wyższy format ma wyższy poziom. */
    public int getLevel() {
        return level;
    }

    /** Maska elementów wymaganych przez format. */
    public int getRequiredFlags() {
        return requiredFlags;
    }
}
