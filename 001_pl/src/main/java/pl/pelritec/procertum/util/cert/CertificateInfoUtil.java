package pl.pelritec.procertum.util.cert;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

import pl.pelritec.procertum.util.StringUtils;

/** Teksty opisujące certyfikat (do okien, dzienników i parametrów komunikatów o błędach). */
public final class CertificateInfoUtil {

    /** Atrybuty nazwy branej jako nazwa przyjazna, w kolejności ważności. */
    private static final ASN1ObjectIdentifier[] FRIENDLY_NAME_ATTRIBUTES = {
            BCStyle.CN, BCStyle.O, BCStyle.OU, BCStyle.EmailAddress };

    /**
     * Nazwy atrybutów, które RFC 2253 zapisuje jako OID z wartością szesnastkową (nazwisko i imię
     * podpisującego, numer seryjny podmiotu, adres e-mail).
     */
    private static final Map<String, String> KEYWORDS = Map.of(
            BCStyle.SURNAME.getId(), "SURNAME", BCStyle.GIVENNAME.getId(), "GIVENNAME",
            BCStyle.SERIALNUMBER.getId(), "SERIALNUMBER", BCStyle.EmailAddress.getId(), "EMAILADDRESS");

    private CertificateInfoUtil() {
    }

    /** Nazwa przyjazna podmiotu: CN, a gdy go brak O, OU, adres e-mail lub pełna nazwa DN. */
    public static String getSubjectFriendlyName(X509Certificate cert) {
        return getFriendlyName(cert.getSubjectX500Principal());
    }

    /** Nazwa przyjazna wystawcy (jak {@link #getSubjectFriendlyName}). */
    public static String getIssuerFriendlyName(X509Certificate cert) {
        return getFriendlyName(cert.getIssuerX500Principal());
    }

    /** Numer seryjny certyfikatu szesnastkowo (jak {@link #getBigIntegerHexString}). */
    public static String getSerialNumberString(X509Certificate cert) {
        return getBigIntegerHexString(cert.getSerialNumber());
    }

    /** Liczba szesnastkowo, wielkimi literami, w parach cyfr rozdzielonych spacjami, np. "0A 1B". */
    public static String getBigIntegerHexString(BigInteger value) {
        String hex = value.toString(16).toUpperCase();
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        return StringUtils.addSpaces(hex, 2);
    }

    /** Nazwa DN podmiotu i numer seryjny, np. "CN=Jan Kowalski, C=PL (nr seryjny: 0A 1B)". */
    public static String getSubjectAndSerialNumberString(X509Certificate cert) {
        if (cert == null) {
            return "null";
        }
        return cert.getSubjectX500Principal().getName(X500Principal.RFC2253, KEYWORDS)
                + " (nr seryjny: " + getSerialNumberString(cert) + ")";
    }

    public static String getSubjectAndSerialNumberString(Certificate cert) {
        if (cert instanceof X509Certificate || cert == null) {
            return getSubjectAndSerialNumberString((X509Certificate) cert);
        }
        return cert.getType();
    }

    private static String getFriendlyName(X500Principal principal) {
        X500Name name = X500Name.getInstance(principal.getEncoded());
        for (ASN1ObjectIdentifier attr : FRIENDLY_NAME_ATTRIBUTES) {
            RDN[] rdns = name.getRDNs(attr);
            if (rdns.length > 0) {
                return IETFUtils.valueToString(rdns[0].getFirst().getValue());
            }
        }
        return principal.getName(X500Principal.RFC2253);
    }
}
