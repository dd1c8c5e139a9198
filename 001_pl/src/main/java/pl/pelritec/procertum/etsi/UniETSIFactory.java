package pl.pelritec.procertum.etsi;

/**
 * Fabryka obiektów {@link UniETSI}.
 */
public final class UniETSIFactory {

    private UniETSIFactory() {
    }

    /** Nowa instancja silnika podpisu CAdES. */
    public static UniETSI getInstance() {
        return new UniETSIImpl();
    }
}
