/*
 * Lists the library's error codes, each holding a Polish user-facing message template whose
 * markers %0, %1 and so on stand for positional parameters. getMessage first strips every marker
 * whose index has no matching parameter, then hands the shortened template and the parameters to
 * StringUtils.replaceParams and trims the result. A caller may therefore pass fewer parameters
 * than markers without leaving raw markers in the text. PKIException keeps a code and its
 * parameters and builds its message through this method.
 */
package pl.pelritec.procertum.exception;

import pl.pelritec.procertum.util.StringUtils;

/**
 * Kody błędów biblioteki wraz z komunikatami pokazywanymi użytkownikowi.
 * W komunikacie %0, %1, ... oznaczają kolejne parametry błędu.
 */
public enum PKIErrorCode {

    /**
     * General codes: UNEXPECTED_EXCEPTION takes two parameters, TASK_STATUS_REQUIREMENT_NOT_MET
     * takes three, and the others in this group take one.
     */
    UNEXPECTED_EXCEPTION("Wystąpił nieoczekiwany błąd: %0 %1"),
    EXTERNAL_EXCEPTION("Wystąpił błąd zewnętrzny: %0"),
    UNIMPLEMENTED_FEATURE("Funkcja nie jest obsługiwana: %0"),
    CODING_ERROR("Błąd kodowania lub dekodowania struktury ASN.1: %0"),
    INVALID_HASH_VALUE("Nieprawidłowa wartość skrótu danych %0"),
    UNSUPPORTED_DIGEST_ALGORITHM("Nieobsługiwany algorytm skrótu: %0"),
    UNSUPPORTED_SIGNATURE_ALGORITHM("Nieobsługiwany algorytm podpisu: %0"),
    UNSUPPORTED_SIGNATURE("Nieobsługiwany format podpisu: %0"),
    UNSUPPORTED_PROTOCOL("Nieobsługiwany protokół: %0"),
    TASK_STATUS_REQUIREMENT_NOT_MET("Zadanie weryfikacji %0 ma status %1 zamiast wymaganego %2"),

    /**
     * Certificate checks: the codes from CERTIFICATE_DOES_NOT_HAVE_REQUIRED_ATTRIBUTE on take the
     * certificate as %0, and the two that also name an attribute or extension take it as %1.
     */
    CERTIFICATE_NOT_FOUND("Nie znaleziono certyfikatu: %0"),
    CERTIFICATE_EXPIRED("Certyfikat utracił ważność: %0"),
    CERTIFICATE_NOT_YET_VALID("Certyfikat nie jest jeszcze ważny: %0"),
    CERTIFICATE_DOES_NOT_HAVE_REQUIRED_ATTRIBUTE("Certyfikat %0 nie zawiera wymaganego atrybutu %1"),
    CERTIFICATE_IS_NOT_FOR_DIGITAL_SIGNATURE("Certyfikat %0 nie jest przeznaczony do składania podpisu cyfrowego"),
    CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION("Certyfikat %0 nie jest przeznaczony do składania podpisu niezaprzeczalnego"),
    CERTIFICATE_HAS_UNSUPPORTED_CRITICAL_EXTENSION("Certyfikat %0 zawiera nieobsługiwane rozszerzenie krytyczne %1"),
    CERTIFICATE_IS_NOT_FOR_TSA("Certyfikat %0 nie jest certyfikatem urzędu znacznika czasu"),

    SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED("Podpis zawiera nieobsługiwany atrybut podpisany: %0"),
    SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED("Podpis zawiera nieobsługiwany atrybut niepodpisany: %0"),
    /**
     * The numbered SignedData and SignerInfo variants share identical wording apart from the
     * number in brackets, so within each family they can be told apart only by the code or by that
     * number.
     */
    SIGNED_DATA_EXCEPTION_001("Błąd struktury SignedData (001) %0"),
    SIGNED_DATA_EXCEPTION_002("Błąd struktury SignedData (002) %0"),
    SIGNED_DATA_EXCEPTION_003("Błąd struktury SignedData (003) %0"),
    SIGNER_INFO_EXCEPTION_001("Błąd struktury SignerInfo (001) %0"),
    SIGNER_INFO_EXCEPTION_002("Błąd struktury SignerInfo (002) %0"),
    SIGNER_INFO_EXCEPTION_003("Błąd struktury SignerInfo (003) %0"),

    UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND("Nie znaleziono certyfikatu w magazynie certyfikatów: %0"),
    UNI_CRL_DECODE_ERROR("Błąd dekodowania listy CRL %0"),

    UNI_ETSI_CERTIFICATE_IS_NOT_IN_TRUST_PATH("Certyfikat %0 nie należy do zaufanej ścieżki certyfikacji"),
    UNI_ETSI_INTEGRITY_VALIDATION_ERROR("Błąd weryfikacji integralności podpisu %0"),
    UNI_ETSI_SIGNATURE_NOT_FOUND("Nie znaleziono podpisu o identyfikatorze %0"),
    UNI_ETSI_SIGNATURE_NOT_SIGNED("Plik nie zawiera podpisu elektronicznego %0"),
    UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD("Polityka podpisu zawiera nieobsługiwane pole: %0"),
    UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_EXPLICIT_SIGNATURE("Polityka podpisu nie dopuszcza podpisu z dołączonymi danymi %0"),
    UNI_ETSI_SIGNATURE_POLICY_DOES_NOT_ALLOW_IMPLICIT_SIGNATURE("Polityka podpisu nie dopuszcza podpisu zewnętrznego %0"),
    /**
     * Takes three parameters: the signing time as %0 and the start and end of the policy period as
     * %1 and %2.
     */
    UNI_ETSI_SIGNATURE_POLICY_SIGNING_PERIOD_VIOLATED("Czas podpisu %0 jest poza okresem stosowania polityki podpisu (od %1 do %2)"),
    UNI_ETSI_SIGNATURE_VERIFICATION_ERROR_FROM_SIGNER("Błąd weryfikacji podpisu złożonego przez: %0"),
    UNI_ETSI_VERIFY_SIGNATURE_DOES_NOT_CONTAIN_REQUIRED_SIGNED_PROPERTY("Podpis nie zawiera wymaganego atrybutu podpisanego: %0"),

    UNI_OCSP_CANNOT_BUILD_CERTIFICATION_PATH("Nie można zbudować ścieżki certyfikacji dla certyfikatu %0 %1"),
    UNI_OCSP_CERTIFICATE_ISSUER_NOT_FOUND_IN_KEYSTORE("Nie znaleziono wystawcy certyfikatu %0 w magazynie certyfikatów %1"),
    UNI_OCSP_ERROR_DECODING_OCSP_RESPONSE("Błąd dekodowania odpowiedzi OCSP %0"),
    UNI_OCSP_NEXT_UPDATE_PASSED("Minął czas następnej aktualizacji odpowiedzi OCSP (nextUpdate: %0, data sprawdzenia: %1)"),
    UNI_OCSP_NONCE_IN_REQUEST_AND_RESPONSE_DIFFERENT("Wartość nonce w żądaniu i odpowiedzi OCSP jest różna %0"),
    UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND("Nie znaleziono adresu serwera OCSP dla certyfikatu %0"),
    UNI_OCSP_OCSP_SERVER_URL_NOT_FOUND_IN_CERTIFICATE("Nie znaleziono adresu serwera OCSP w certyfikacie %0"),
    UNI_OCSP_PRODUCED_AT_AFTER_CHECKED_CERT_VALIDITY("Odpowiedź OCSP wystawiono po upływie ważności certyfikatu %0 (producedAt: %1)"),
    /**
     * Takes three parameters; if only two are given, the trailing %2 is removed together with its
     * leading space.
     */
    UNI_OCSP_PRODUCED_AT_BEFORE_CAUTION_PERIOD("Odpowiedź OCSP wystawiono przed upływem okresu karencji (producedAt: %0, wymagany czas: %1) %2"),
    UNI_OCSP_PRODUCED_AT_BEFORE_CHECKED_CERT_VALIDITY("Odpowiedź OCSP wystawiono przed początkiem ważności certyfikatu %0 (producedAt: %1)"),
    /**
     * These five rejection messages contain no markers, so the removal loop leaves them unchanged
     * whatever parameters are passed.
     */
    UNI_OCSP_REQUEST_REJECTED_ERROR_STATUS("Serwer OCSP odrzucił żądanie: błąd wewnętrzny serwera"),
    UNI_OCSP_REQUEST_REJECTED_MALFORMED_REQ_STATUS("Serwer OCSP odrzucił żądanie: niepoprawne żądanie"),
    UNI_OCSP_REQUEST_REJECTED_SIG_REQUIRED_STATUS("Serwer OCSP odrzucił żądanie: wymagane podpisanie żądania"),
    UNI_OCSP_REQUEST_REJECTED_TRY_LATER_STATUS("Serwer OCSP odrzucił żądanie: spróbuj później"),
    UNI_OCSP_REQUEST_REJECTED_UNAUTHORIZED_STATUS("Serwer OCSP odrzucił żądanie: brak uprawnień"),
    UNI_OCSP_RESPONSE_CANNOT_READ_NONCE("Nie można odczytać wartości nonce z odpowiedzi OCSP %0"),
    UNI_OCSP_RESPONSE_NOT_FOR_CERT("Odpowiedź OCSP nie dotyczy certyfikatu %0"),
    UNI_OCSP_RESPONSE_SIGNATURE_VERIFICATION_ERROR("Błąd weryfikacji podpisu odpowiedzi OCSP %0"),
    UNI_OCSP_RESPONSE_SIGNER_NOT_TRUSTED("Podpisujący odpowiedź OCSP nie jest zaufany: %0 %1"),
    UNI_OCSP_RESPONSE_WITHOUT_RESPONDER_CERTIFICATE("Odpowiedź OCSP nie zawiera certyfikatu serwera OCSP %0"),
    UNI_OCSP_THIS_UPDATE_FUTURE("Czas thisUpdate odpowiedzi OCSP jest z przyszłości (thisUpdate: %0, data sprawdzenia: %1)"),
    UNI_OCSP_THIS_UPDATE_INSUFFICIENTLY_RECENT("Odpowiedź OCSP jest nieaktualna (thisUpdate: %0, data sprawdzenia: %1)"),
    UNI_OCSP_TRUSTED_RESPONDER_CONFIG_ERROR("Błąd konfiguracji zaufanych serwerów OCSP: %0"),
    UNI_OCSP_URL_CONFIG_ERROR("Błąd konfiguracji adresu serwera OCSP: %0 %1"),

    UNI_PDF_DOCUMENT_IS_PROTECTED("Dokument PDF jest zabezpieczony hasłem %0"),

    UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_IS_NOT_TRUSTED("Certyfikat wystawcy znacznika czasu nie jest zaufany %0"),
    UNI_TST_TIME_STAMP_SIGNER_CERTIFICATE_NOT_FOUND("Nie znaleziono certyfikatu wystawcy znacznika czasu %0"),

    UNI_VERIFY_CAUTION_PERIOD_TIME_NOT_ELAPSED("Nie upłynął okres karencji dla podpisu %0 (wymagany okres: %1)"),
    UNI_VERIFY_NO_REFERENCE_TIME_FOR_CAUTION_PERIOD("Brak czasu odniesienia do sprawdzenia okresu karencji %0"),

    UNI_X509_CERTIFICATE_REVOKED("Certyfikat %0 został odwołany według %1"),
    UNI_X509_CERTIFICATION_PATH_INVALID("Ścieżka certyfikacji certyfikatu %0 jest nieprawidłowa: %1"),
    UNI_X509_CRL_STATUS_ON_HOLD("Certyfikat %0 jest zawieszony według listy CRL"),
    UNI_X509_CRL_STATUS_UNDETERMINED("Nie można ustalić statusu certyfikatu %0 na podstawie listy CRL"),
    UNI_X509_OCSP_STATUS_UNKNOWN("Serwer OCSP zwrócił nieznany status certyfikatu %0"),
    UNI_X509_STATUS_UNDETERMINED("Nie można ustalić statusu certyfikatu %0"),

    UNI_XADES_CAN_NOT_GET_SIGNING_TIME_FROM_PROVIDER_CLASS("Nie można pobrać czasu podpisu z klasy %0"),
    UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_EXIST_IN_CLASS_PATH("Klasa dostarczająca czas podpisu %0 nie istnieje w ścieżce klas"),
    UNI_XADES_SPECIFIED_SIGNING_TIME_PROVIDER_CLASS_DOES_NOT_HAVE_REQUIRED_METHOD("Klasa dostarczająca czas podpisu %0 nie ma wymaganej metody getTime()"),
    UNI_XADES_VERIFY_CORE_VALIDATION_FAILED("Weryfikacja podpisu %0 nie powiodła się"),
    /**
     * Parameters are matched by index, not by position in the text: here %1 appears first, yet the
     * first parameter still fills %0. With no parameters the loop removes " %1" and then " %0",
     * giving "Weryfikacja referencji podpisu nie powiodła się".
     */
    UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED("Weryfikacja referencji %1 podpisu %0 nie powiodła się"),
    UNI_XADES_VERIFY_SIGNING_CERTIFICATE_IS_NOT_FOUND_IN_SIGNINGCERTIFICATE_ELEMENT("Certyfikatu podpisującego nie ma w elemencie SigningCertificate %0"),
    UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED("Weryfikacja wartości podpisu %0 nie powiodła się");

    /**
     * Raw template; getMessage builds new strings from it, so each call starts from the full
     * template.
     */
    private final String message;

    PKIErrorCode(String message) {
        this.message = message;
    }

    /**
     * Zwraca komunikat błędu z podstawionymi parametrami. Znaczniki, dla których
     * brak parametru, są usuwane z komunikatu.
     */
    public String getMessage(String... params) {
        // A null parameter array counts as zero parameters, so every marker from %0 to %9 is
        // removed.
        int count = params == null ? 0 : params.length;
        String template = message;
        // Walks indices from 9 down to the parameter count, removing each marker first together
        // with its preceding space and then bare, so no double space is left and a marker with no
        // space before it is caught too. Example for UNEXPECTED_EXCEPTION with one parameter:
        // count is 1, the loop covers 9 down to 1, " %1" is removed, and "Wystąpił nieoczekiwany
        // błąd: %0" goes on to substitution. Only indices up to 9 are stripped; with ten or more
        // parameters the loop does not run.
        for (int i = 9; i >= count; i--) {
            template = template.replace(" %" + i, "").replace("%" + i, "");
        }
        // Substitution is delegated to StringUtils.replaceParams with the original parameter
        // array; trim then drops whitespace at either end of the finished text.
        return StringUtils.replaceParams(template, params).trim();
    }
}
