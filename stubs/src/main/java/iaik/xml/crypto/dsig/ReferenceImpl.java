// Stands in for iaik.xml.crypto.dsig.ReferenceImpl of the IAIK XML security library: the reference
// base class whose private fields valid_ and calculatedDigestValue_ hold the outcome of validation.
// The program reads and writes those two fields by reflection (written from the project's callers).
package iaik.xml.crypto.dsig;

import java.security.MessageDigest;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

public abstract class ReferenceImpl implements Reference {

    private boolean valid_;
    private byte[] calculatedDigestValue_;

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
