package pl.pelritec.procertum.etsi;

import iaik.cms.SignedDataStream;

/**
 * Rodzaj podpisu CAdES: zewnętrzny (treść poza strukturą CMS) lub wewnętrzny (treść w strukturze CMS).
 */
public enum SignatureType {

    /** Podpis zewnętrzny (odłączony): treść nie jest zapisywana w strukturze SignedData. */
    EXPLICIT(SignedDataStream.EXPLICIT),

    /** Podpis wewnętrzny: treść zapisana w strukturze SignedData. */
    IMPLICIT(SignedDataStream.IMPLICIT);

    private final int mode;

    SignatureType(int mode) {
        this.mode = mode;
    }

    /** Tryb SignedDataStream (EXPLICIT/IMPLICIT) odpowiadający rodzajowi podpisu. */
    int getMode() {
        return mode;
    }

    /** Rodzaj podpisu dla trybu SignedDataStream. */
    static SignatureType forMode(int mode) {
        return mode == SignedDataStream.EXPLICIT ? EXPLICIT : IMPLICIT;
    }
}
