package pl.pelritec.procertum.pdf;

/**
 * Profil danych weryfikacyjnych, do którego uzupełniany jest podpis PAdES.
 */
public enum ValidationDataFormat {
	/** Podpis bez dodatkowych danych. */
	PADES,
	/** Podpis ze znacznikiem czasu. */
	PADES_T,
	/** Podpis z danymi weryfikacyjnymi w DSS (długoterminowy). */
	PADES_LTV
}
