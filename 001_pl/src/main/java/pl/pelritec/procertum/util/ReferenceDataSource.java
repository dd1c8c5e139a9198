package pl.pelritec.procertum.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Zewnętrzne dane wskazywane przez referencję podpisu XAdES (podpis zewnętrzny, dane obok pliku
 * podpisu). Źródło jest przypisane do referencji przez jej identyfikator (Id) albo URI.
 */
public abstract class ReferenceDataSource {

    private final String reference;

    protected ReferenceDataSource(String reference) {
        this.reference = reference;
    }

    /** Identyfikator albo URI referencji, której dotyczą dane. */
    public String getReference() {
        return reference;
    }

    /** Otwiera nowy strumień z danymi; zamyka go wywołujący. */
    public abstract InputStream getInputStream() throws IOException;
}
