// Stands in for iaik.cms.ContentInfoStream of the IAIK CMS library (written from the project's
// callers).
package iaik.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A ContentInfo around a SignedData; writing it encodes the SignedData (and runs its
 * {@link SDSEncodeListener}).
 */
public class ContentInfoStream {

    private final SignedDataStream content;

    public ContentInfoStream(SignedDataStream content) {
        this.content = content;
    }

    /** Writes ContentInfo { signedData, [0] SignedData } to the stream (BER, content streamed). */
    public void writeTo(OutputStream os) throws CMSException, IOException {
        content.encode(os);
        os.flush();
    }
}
