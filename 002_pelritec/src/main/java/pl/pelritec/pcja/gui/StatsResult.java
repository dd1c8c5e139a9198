package pl.pelritec.pcja.gui;

/**
 * Podsumowanie przetwarzania paczki plików: ile plików rozpoczęto, ile zakończono sukcesem,
 * ile pominięto i ile się nie udało.
 */
public class StatsResult {
	private int total;
	private int success;
	private int failed;
	private int skipped;

	public void incTotal() {
		total++;
	}

	public void incSuccess() {
		success++;
	}

	public void incFailed() {
		failed++;
	}

	public void incSkipped() {
		skipped++;
	}

	public int getTotal() {
		return total;
	}

	public int getSuccess() {
		return success;
	}

	public int getFailed() {
		return failed;
	}

	public int getSkipped() {
		return skipped;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}
}
