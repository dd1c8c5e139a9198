/*
 * Checks signature attributes against sets of supported signed and unsigned attributes that a
 * subclass holds. Each check method walks its arguments and, at the first unsupported one, throws
 * SignatureAttributeSupportException with the matching error code and the attribute's text.
 */
package pl.pelritec.procertum.util;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.exception.PKIErrorCode;

public abstract class SignatureAttrSupport<T>
{
    private static final Logger logger = LogManager.getLogger(SignatureAttrSupport.class);

    /**
     * Subclasses must fill both sets before any check runs, since calling contains on a null set
     * throws NullPointerException.
     */
    protected Set<T> supportedSignedAttributes;
    protected Set<T> supportedUnsignedAttributes;
    
    /**
     * An empty argument list passes, and attributes after the first unsupported one are not
     * examined.
     */
    public void checkSignedAttr(T ...signedAttributes) throws SignatureAttributeSupportException {

        for (T sAttr : signedAttributes) {
            if (!supportedSignedAttributes.contains(sAttr)) {
                logger.warn("Sprawdzany atrybut podpisany jest nieobsługiwany (" + sAttr.toString() + ")");
                throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_SIGNED_ATTRIBUTE_UNSUPPORTED, sAttr.toString());
            } else {
                // The guard skips building the message string when debug logging is off.
                if (logger.isDebugEnabled()) logger.debug("Sprawdzany atrybut podpisany jest obsługiwany (" + sAttr.toString() + ")");                    
            }
        }
        
    }
    public void checkUnsignedAttr(T ...unsignedAttributes) throws SignatureAttributeSupportException {

        for (T usAttr : unsignedAttributes) {
            if (!supportedUnsignedAttributes.contains(usAttr)) {
                logger.warn("Sprawdzany atrybut niepodpisany jest nieobsługiwany (" + usAttr.toString() + ")");
                throw new SignatureAttributeSupportException(PKIErrorCode.SIGNATURE_UNSIGNED_ATTRIBUTE_UNSUPPORTED, usAttr.toString());
            } else {
                if (logger.isDebugEnabled()) logger.debug("Sprawdzany atrybut niepodpisany jest obsługiwany (" + usAttr.toString() + ")");                    
            }
        }

    }

}
