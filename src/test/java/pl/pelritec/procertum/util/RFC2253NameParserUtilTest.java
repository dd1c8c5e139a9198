/*
 * Tests RFC2253NameParserUtil: a name printed by X500Principal.getName and one using an alias
 * keyword both come back from parse().getName() in one comma-separated form using the
 * organizationIdentifier keyword, and an unknown keyword makes parse throw
 * RFC2253NameParserException.
 */
package pl.pelritec.procertum.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

import iaik.utils.RFC2253NameParserException;

class RFC2253NameParserUtilTest {

    @Test
    void parsesJdkNamesAndOrganizationIdentifierAliasesIntoOneForm() throws Exception {
        // Called before any parsing; both expected strings below spell this attribute by the
        // organizationIdentifier keyword.
        RFC2253NameParserUtil.registerOrganizationIdentifier();
        // the JDK writes the organizationIdentifier as a hex DER value
        X500Principal issuer = new X500Principal("CN=Centrum, O=Firma\\, S.A., OID.2.5.4.97=VATPL-9512352379, C=PL");

        // The space after each comma is dropped, while the escaped comma inside the O value stays
        // escaped.
        assertEquals("CN=Centrum,O=Firma\\, S.A.,organizationIdentifier=VATPL-9512352379,C=PL",
                new RFC2253NameParserUtil(issuer.getName()).parse().getName());
        assertEquals("organizationIdentifier=VATPL-1,CN=A B,C=PL",
                new RFC2253NameParserUtil("OrganizationID=VATPL-1, CN=A B, C=PL").parse().getName());
    }

    @Test
    void rejectsUnknownKeywords() {
        assertThrows(RFC2253NameParserException.class, () -> new RFC2253NameParserUtil("XYZ=1,CN=A").parse());
    }
}
