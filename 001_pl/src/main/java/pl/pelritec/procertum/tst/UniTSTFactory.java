package pl.pelritec.procertum.tst;

/**
 * Fabryka klienta usługi znacznika czasu.
 */
public class UniTSTFactory {

	private UniTSTFactory() {
	}

	/**
	 * @return nowa instancja klienta znacznika czasu
	 */
	public static UniTST getInstance() {
		return new UniTSTImpl();
	}
}
