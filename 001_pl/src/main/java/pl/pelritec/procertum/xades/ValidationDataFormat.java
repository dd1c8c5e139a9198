package pl.pelritec.procertum.xades;

/**
 * Formaty podpisu XAdES, do których można rozszerzyć podpis przy weryfikacji. Flagi to maski
 * wymaganych właściwości (bity jak w {@link SignatureFormatChecker}: 1 SigningCertificate,
 * 2 SignatureTimeStamp, 4 CompleteRevocationRefs, 8 CompleteCertificateRefs, 16 CertificateValues,
 * 32 RevocationValues, 64 RefsOnlyTimeStamp, 128 SigAndRefsTimeStamp, 256 ArchiveTimeStamp);
 * poziom porządkuje formaty (wyższy
 * poziom zawiera więcej danych weryfikacyjnych).
 */
public enum ValidationDataFormat {
	XADES(1, 1),
	XADES_T(3, 2),
	XADES_C(15, 3),
	XADES_X_TYPE_1(143, 4),
	XADES_X_TYPE_2(79, 4),
	XADES_X_LONG(63, 5),
	XADES_X_LONG_TYPE_1(191, 6),
	XADES_X_LONG_TYPE_2(127, 6),
	XADES_A(307, 7);

	private final int flags;
	private final int level;

	ValidationDataFormat(int flags, int level) {
		this.flags = flags;
		this.level = level;
	}

	/** Maska właściwości wymaganych przez format. */
	public int getFlags() {
		return flags;
	}

	/** Poziom formatu. */
	public int getLevel() {
		return level;
	}
}
