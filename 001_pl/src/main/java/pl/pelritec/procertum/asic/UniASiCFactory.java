package pl.pelritec.procertum.asic;

/** Dostarcza implementację {@link UniASiC}. */
public class UniASiCFactory {

    private UniASiCFactory() {
    }

    /** Każde wywołanie zwraca nowy obiekt. */
    public static UniASiC getInstance() {
        return new UniASiCImpl();
    }
}
