/*
 * Describes one reference of a signature: its URI, digest value, identifier, optional content file
 * name and XML-DSig transforms. All but the transforms are fixed at construction.
 */
package pl.pelritec.procertum;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Transform;

/** Jeden podpisany obiekt danych (referencja) podpisu. */
public class SignedDataReference {

    private final URI uri;
    private final byte[] digestValue;
    private final String id;
    private final String contentFileName;
    private List<Transform> transforms = new ArrayList<>();

    public SignedDataReference(URI uri, byte[] digestValue, String id) {
        this(uri, digestValue, id, null);
    }

    public SignedDataReference(URI uri, byte[] digestValue, String id, String contentFileName) {
        this.uri = uri;
        // The digest array is copied here and again in the getter, so neither the caller's array
        // nor a reader's copy can change the stored value.
        this.digestValue = digestValue == null ? null : digestValue.clone();
        this.id = id;
        this.contentFileName = contentFileName;
    }

    public URI getURI() {
        return uri;
    }

    public byte[] getDigestValue() {
        return digestValue == null ? null : digestValue.clone();
    }

    public String getId() {
        return id;
    }

    /** Nazwa pliku z danymi podana w podpisie albo null. */
    public String getContentFileName() {
        return contentFileName;
    }

    public List<Transform> getTransforms() {
        return transforms;
    }

    public void setTransforms(List<Transform> transforms) {
        // Null is replaced by an empty list so getTransforms never returns null; a non-null list
        // is stored as given, without copying.
        this.transforms = transforms == null ? new ArrayList<>() : transforms;
    }
}
