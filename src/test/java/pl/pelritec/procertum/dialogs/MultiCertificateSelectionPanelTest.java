package pl.pelritec.procertum.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.pelritec.procertum.dialogs.MultiCertificateSelectionPanel.LDAPConfiguration;
import standin.StandInServices;
import standin.TestPki;

class MultiCertificateSelectionPanelTest {

    /** Recipients are found in the stand-in directory by name or e-mail. */
    @Test
    void ldapSearchFindsRecipientCertificates(@TempDir Path dir) throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new LDAPConfiguration("Test", "127.0.0.1", 0, "dc=test,dc=local"));
        StandInServices services = StandInServices.start(dir, 0, 0);
        try {
            LDAPConfiguration ldap = new LDAPConfiguration("Test", "127.0.0.1", services.ldapPort(), "dc=test,dc=local");
            assertEquals(List.of(services.pki().certificate(TestPki.SIGNER)), MultiCertificateSelectionPanel.searchLdap(ldap, "testowy"));
            assertEquals(List.of(services.pki().certificate(TestPki.REVOKED)), MultiCertificateSelectionPanel.searchLdap(ldap, "adam.odwolany@"));
            assertEquals(2, MultiCertificateSelectionPanel.searchLdap(ldap, " ").size());
        } finally {
            services.stop();
        }
    }
}
