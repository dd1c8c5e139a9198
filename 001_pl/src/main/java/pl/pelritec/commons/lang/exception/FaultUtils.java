/*
 * Turns an exception chain into a readable message. buildFaultString finds the root cause and
 * rethrows it inside a try, so the ordered catch clauses choose a message by type. It prefixes the
 * outer exception's message when that message adds text the cause lacks. PKCS#11 errors are mapped
 * either by error code or by a CKR_ name found in the message, a CMS signature error recurses into
 * its wrapped exception, and anything unmatched falls back to the cause's own message. Most texts
 * come from the shared Bundle; two card-reader messages are hard-coded.
 */
package pl.pelritec.commons.lang.exception;

import iaik.cms.CMSSignatureException;
import iaik.cms.InvalidContentHashException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.FileNotFoundException;
import java.net.UnknownHostException;
import java.security.UnrecoverableKeyException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.etsi.UniETSIVerifyException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xades.UniXAdESVerifyException;

public class FaultUtils {
	/** Logger */
	private static final Logger logger = LogManager.getLogger(FaultUtils.class);
    
    /** Bundle zawierajacy komunikaty i zasoby */
    protected static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/commons/lang/Bundle");

    /**
     * Metoda pobiera cause ze wskazanego wyjatku i w zaleznosci od tego jaki to Exception zwraca zrozumialy komunikat
     * bledu.
     */
    public static String getFaultString(Throwable e) {
        return buildFaultString(null, e);
    }

    /**
     * A non-blank firstLineAddition becomes the very first line, above the outer message as well.
     */
    public static String getFaultString(String firstLineAddition, Throwable e) {
        return buildFaultString(firstLineAddition, e);
    }

    private static String buildFaultString(String firstLineAddition, Throwable e) {
        // When getRootCause returns null, e itself is classified and no outer message is
        // prepended.
        Throwable cause = ExceptionUtils.getRootCause(e);
        StringBuilder result = new StringBuilder();
        if (cause == null) {
            cause = e;
        } else {
            // The outer message is kept only when both messages are non-blank and the outer one
            // does not already contain the cause's text. For example, outer "Signing failed" with
            // cause "bad PIN" yields "Signing failed" on its own line, followed by the cause's
            // mapped message.
            if (StringUtils.isNotBlank(e.getMessage()) && StringUtils.isNotBlank(cause.getMessage())
                    && !StringUtils.contains(e.getMessage(), cause.getMessage())) {
                result.insert(0, e.getMessage() + SystemUtils.LINE_SEPARATOR);
            }
        }

        try {
            // Rethrowing lets the catch clauses select by runtime type in the order listed. A
            // clause for a subclass must stay above one for its superclass, or the compiler
            // rejects the later clause as unreachable.
            throw cause;
        } catch (FileNotFoundException e2) {
            result.append(bundle.getString("FaultUtils.fileNotFound") + ": " + e2.getMessage());
        } catch (UnknownHostException uhe) {
            result.append(bundle.getString("FaultUtils.unknownHostName") + ": " + uhe.getMessage());
        } catch (UnrecoverableKeyException ure) {
            result.append(bundle.getString("FaultUtils.unrecoverableKey"));
        } catch (InvalidContentHashException icce) {
            result.append(bundle.getString("FaultUtils.incorrectDataHashValue"));
        } catch (CMSSignatureException cscse) {
            result.append(bundle.getString("FaultUtils.incorrectSign"));
            // The signer id is appended in parentheses even when it is null, which gives "(null)".
            result.append(" (" ).append( cscse.getSignerID()) .append(")");
            Exception wrappedException = cscse.getWrappedException();
            if (wrappedException != null) {
                // The recursion gets no extra first line, and it resolves the wrapped exception's
                // own root cause the same way.
                result.append(". " + buildFaultString(null, wrappedException));
            }
        } catch (IAIKPkcs11AuthenticationException apace) {
            result.append(bundle.getString("FaultUtils.incorrectPIN"));
        } catch (IAIKPkcs11Exception ice) {
            appendIaikPkcs11Fault(ice, result);
        } catch (PKCS11Exception pe) {
            appendPkcs11Fault(pe, result);
        } catch (UniXAdESVerifyException vaxe) {
            result.append(bundle.getString("FaultUtils.errorInXadesSign"));
            // cause is the same object as vaxe here, so this is the verification exception's own
            // message.
            result.append(SystemUtils.LINE_SEPARATOR).append(cause.getMessage());
        } catch (UniETSIVerifyException vece) {
            result.append(bundle.getString("FaultUtils.errorInEtsiSign"));
            result.append(SystemUtils.LINE_SEPARATOR).append(cause.getMessage());
        } catch (PKIException pke) {
            result.append(cause.getMessage());
        } catch (OutOfMemoryError oofme) {
            result.append(bundle.getString("FaultUtils.lowMemory"));
        } catch (Throwable th) {
            // Falls back to toString when the message is null, so the result is never empty text
            // from a null message.
            result.append(StringUtils.defaultString(cause.getMessage(), cause.toString()));
        }

        // Applied last but inserted at index 0, so it ends up above everything already built.
        if (StringUtils.isNotBlank(firstLineAddition)) {
            result.insert(0, firstLineAddition + SystemUtils.LINE_SEPARATOR);
        }
        return result.toString();
    }

    private static void appendPkcs11Fault(PKCS11Exception be, StringBuilder result) {
        // Compares the numeric error code with the PKCS11Constants values; the first matching
        // branch wins, and unknown codes fall back to the exception message.
        if (be.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE) {
            result.append(bundle.getString("FaultUtils.wrongPINlength"));
        } else if (be.getErrorCode() == PKCS11Constants.CKR_PIN_LOCKED) {
            result.append(bundle.getString("FaultUtils.PINBlocked"));
        } else if (be.getErrorCode() == PKCS11Constants.CKR_ARGUMENTS_BAD) {
            result.append(bundle.getString("FaultUtils.incorrectArgument"));
        } else if (be.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT || be.getErrorCode() == PKCS11Constants.CKR_PIN_LEN_RANGE) {
            result.append(bundle.getString("FaultUtils.incorrectPIN"));
        } else if (be.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
            result.append("Brak karty w czytniku");
        } else if (be.getErrorCode() == PKCS11Constants.CKR_TOKEN_WRITE_PROTECTED) {
            result.append("Brak karty SAM w czytniku");
        } else {
            result.append(be.getMessage());
        }
    }

    /**
     * Matches a constant name as a substring of the message rather than a numeric code, testing in
     * the order listed.
     */
    private static void appendIaikPkcs11Fault(IAIKPkcs11Exception ice, StringBuilder result) {
        // Order matters when a message names several codes: CKR_PIN_LOCKED is tested before
        // CKR_PIN_INCORRECT and CKR_PIN_LEN_RANGE.
        if (ice.getMessage().contains("CKR_PIN_LOCKED")) {
            result.append(bundle.getString("FaultUtils.PINBlocked"));
        } else if (ice.getMessage().contains("CKR_ARGUMENTS_BAD")) {
            result.append(bundle.getString("FaultUtils.incorrectArgument"));
        } else if (ice.getMessage().contains("CKR_PIN_INCORRECT")) {
            result.append(bundle.getString("FaultUtils.incorrectPIN"));
        } else if (ice.getMessage().contains("CKR_PIN_LEN_RANGE")) {
            result.append(bundle.getString("FaultUtils.wrongPINlength"));
        } else if (ice.getMessage().contains("CKR_TOKEN_NOT_PRESENT")) {
            result.append("Brak karty w czytniku");
        } else if (ice.getMessage().contains("CKR_TOKEN_WRITE_PROTECTED")) {
            result.append("Brak karty SAM w czytniku");
        } else {
            result.append(ice.getMessage());
        }
    }
}
