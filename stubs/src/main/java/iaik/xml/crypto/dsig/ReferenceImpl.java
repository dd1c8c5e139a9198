// Stands in for iaik.xml.crypto.dsig.ReferenceImpl of the IAIK XML security library: the reference
// base class whose private fields valid_ and calculatedDigestValue_ hold the outcome of validation.
// The program reads and writes those two fields by reflection, and reads a reference's ds:Reference
// element through DOMStructure.getNode() (written from the project's callers).
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.utils.DOMUtils;

import java.security.MessageDigest;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Node;

public abstract class ReferenceImpl extends DOMStructure implements Reference {

    /** Stands for the element in DOMStructure until the subclass knows it (see getNode()). */
    private static final Node NO_ELEMENT = DOMUtils.newDocument(true, false, false);

    private boolean valid_;
    private byte[] calculatedDigestValue_;

    protected ReferenceImpl() {
        super(NO_ELEMENT);
    }

    /** The ds:Reference element, or null while the reference is not marshalled. */
    @Override
    public abstract Node getNode();

    /** Dereferences, transforms and digests the referenced data. */
    protected abstract byte[] calculateDigest(XMLValidateContext context) throws XMLSignatureException;

    /** Validates once; later calls (and a result set from outside) answer from the stored outcome. */
    @Override
    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (calculatedDigestValue_ == null) {
            byte[] digest = calculateDigest(context);
            valid_ = digest != null && MessageDigest.isEqual(digest, getDigestValue());
            calculatedDigestValue_ = digest;
        }
        return valid_;
    }

    @Override
    public byte[] getCalculatedDigestValue() {
        return calculatedDigestValue_ == null ? null : calculatedDigestValue_.clone();
    }
}
