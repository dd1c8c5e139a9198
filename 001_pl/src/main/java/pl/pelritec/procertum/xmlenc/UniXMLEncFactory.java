package pl.pelritec.procertum.xmlenc;

/** Dostarcza implementację {@link UniXMLEnc}. */
public class UniXMLEncFactory {

    private UniXMLEncFactory() {
    }

    /** Każde wywołanie zwraca nowy obiekt. */
    public static UniXMLEnc getInstance() {
        return new UniXMLEncImpl();
    }
}
