package pl.pelritec.procertum.exception;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import pl.pelritec.procertum.Algorithms;
import pl.pelritec.procertum.pdf.UniPDFException;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;

class PKIExceptionTest {

    @Test
    void messageShowsCodeTextWithParamsAndDropsMissingOnes() {
        PKIException full = new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, "sig-1", "ref-2");
        assertEquals("Weryfikacja referencji ref-2 podpisu sig-1 nie powiodła się", full.getMessage());

        PKIException partial = new PKIException(PKIErrorCode.UNEXPECTED_EXCEPTION, "SignatureUtil::addTimeStamp");
        assertEquals("Wystąpił nieoczekiwany błąd: SignatureUtil::addTimeStamp", partial.getMessage());
    }

    @Test
    void wrappingKeepsCodeAndParamsOfLibraryExceptionsOnly() {
        PKIException inner = new PKIException(PKIErrorCode.CERTIFICATE_EXPIRED, "CN=Jan");
        UniPDFException wrapped = new UniPDFException(inner);
        assertSame(PKIErrorCode.CERTIFICATE_EXPIRED, wrapped.getErrorCode());
        assertArrayEquals(new String[] { "CN=Jan" }, wrapped.getErrorCodeParams());
        assertSame(inner, wrapped.getCause());

        assertEquals(PKIErrorCode.EXTERNAL_EXCEPTION, new PKIException(new IOException("x")).getErrorCode());
    }

    @Test
    void algorithmsRefuseWeakDigestsAndSignatures() throws PKIException {
        Algorithms.checkSupportedAlgorithm("2.16.840.1.101.3.4.2.1");
        Algorithms.checkSupportedAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        PKIException md5 = org.junit.jupiter.api.Assertions.assertThrows(PKIException.class,
                () -> Algorithms.checkSupportedAlgorithm("1.2.840.113549.2.5"));
        assertEquals(PKIErrorCode.UNSUPPORTED_DIGEST_ALGORITHM, md5.getErrorCode());
        PKIException rsaMd5 = org.junit.jupiter.api.Assertions.assertThrows(PKIException.class,
                () -> Algorithms.checkSupportedAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-md5"));
        assertEquals(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, rsaMd5.getErrorCode());
    }
}
