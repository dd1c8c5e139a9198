package pl.pelritec.procertum.x509;

/** Dostęp do weryfikacji ścieżek certyfikacji. */
public final class UniX509Factory {

    private UniX509Factory() {
    }

    public static UniX509 getInstance() {
        return new UniX509Impl();
    }
}
