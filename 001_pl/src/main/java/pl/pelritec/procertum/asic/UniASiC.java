package pl.pelritec.procertum.asic;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Kontenery ASiC (ETSI TS 102 918): archiwum ZIP z podpisanymi plikami i podpisem XAdES
 * w META-INF/*signatures*.xml.
 */
public interface UniASiC {

    /** Zwraca treść podpisu XAdES z kontenera. */
    byte[] getXAdESSignature(InputStream container) throws IOException, PKIException;

    /** Sprawdza integralność podpisów kontenera względem jego plików; błąd zgłasza wyjątkiem. */
    void validate(InputStream container) throws IOException, PKIException;

    /** Informacje o podpisach kontenera. */
    List<SignatureInfo> getSignatures(InputStream container) throws IOException, PKIException;
}
