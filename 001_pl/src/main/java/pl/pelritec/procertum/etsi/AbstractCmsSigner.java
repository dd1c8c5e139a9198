package pl.pelritec.procertum.etsi;

import iaik.cms.SDSEncodeListener;

import pl.pelritec.procertum.SignProperties;

/**
 * Wspólna baza słuchaczy kodowania SignedDataStream, które dodają podpis (CadesSigner), podpis
 * równoległy (MultiSigner) lub kontrasygnatę (CounterSignatureSigner). Błąd zgłoszony w trakcie
 * kodowania jest zapamiętywany w {@link #lastException}, aby EtsiSigner mógł go przekazać dalej.
 */
abstract class AbstractCmsSigner extends SDSEncodeListener {

    /**
     * Właściwości podpisu pl.pelritec.procertum.etsi.* (nigdy null).
     */
    protected SignProperties properties = new SignProperties();

    /**
     * Ostatni błąd zgłoszony w trakcie kodowania podpisu.
     */
    protected Exception lastException;

    /**
     * Skrót podpisywanych danych (ustawiany przy dokładaniu podpisu).
     */
    protected byte[] dataDigest;

    void setSignProperties(SignProperties properties) {
        this.properties = properties != null ? properties : new SignProperties();
    }

    void setMessageDigest(byte[] dataDigest) {
        this.dataDigest = dataDigest == null ? null : dataDigest.clone();
    }

    /**
     * @return ostatni błąd zgłoszony w trakcie kodowania lub null
     */
    Exception getException() {
        return lastException;
    }
}
