package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.procertum.pkcs11.CertificateEntry;
import standin.TestPki;

class CertificateStoreTableModelTest {

    @TempDir
    static Path dir;
    static TestPki pki;

    @BeforeAll
    static void pki() throws Exception {
        pki = TestPki.openOrCreate(dir, "http://127.0.0.1:18080");
    }

    private static List<X509Certificate> rows(CertificateStoreTableModel model) {
        List<X509Certificate> rows = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            rows.add(model.getCertificateAt(i));
        }
        return rows;
    }

    /** By default only valid qualified certificates show; the filters narrow or widen the rows. */
    @Test
    void filtersDecideTheRows() {
        CertificateStoreTableModel model = new CertificateStoreTableModel(
                List.of(TestPki.ROOT, TestPki.SIGNER, TestPki.TSA, TestPki.REVOKED).stream()
                        .map(a -> new CertificateEntry(pki.certificate(a), null)).collect(Collectors.toList()));
        X509Certificate signer = pki.certificate(TestPki.SIGNER);
        X509Certificate revoked = pki.certificate(TestPki.REVOKED);
        assertEquals(List.of(signer, revoked), rows(model));

        model.setShowOnlyQualifiedCertificates(false);
        assertEquals(4, model.getRowCount());

        // the root (certificate and CRL signing) and the TSA (signing only) cannot encrypt
        model.setFilterCertificatesByEncryptPurpose(true);
        assertEquals(List.of(signer, revoked), rows(model));

        model.setFilterCertificatesByTextInSubjectData("odwolany");
        assertEquals(List.of(revoked), rows(model));
        assertEquals("Adam Odwolany", model.getValueAt(0, 0));
    }

    /** Extensions are decoded into readable rows; critical ones are typed as such. */
    @Test
    void certificateModelDescribesExtensions() throws Exception {
        CertificateModel model = new CertificateModel(new iaik.x509.X509Certificate(pki.certificate(TestPki.SIGNER).getEncoded()));
        Property keyUsage = null;
        Property altName = null;
        for (int i = 0; i < model.getRowCount(); i++) {
            Property p = model.getPropertyAt(i);
            if ("Użycie klucza".equals(p.getPropName())) keyUsage = p;
            if ("Alternatywna nazwa podmiotu".equals(p.getPropName())) altName = p;
        }
        assertEquals("digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment", keyUsage.getPropValue());
        assertEquals(Property.CRITICAL_EXTENSION, keyUsage.getType());
        assertEquals("e-mail: jan.testowy@test.local", altName.getPropValue());
        assertEquals(Property.EXTENSION, altName.getType());
    }
}
