/*
 * Holds one message attachment: a file name, a MIME content type and the raw bytes. All three are
 * set once in the constructor and read through getters; the byte array is kept and returned as
 * given.
 */
package pl.pelritec.procertum.smime;

/** Załącznik wiadomości S/MIME. */
public class Attachment {

    private final String fileName;
    private final String contentType;
    private final byte[] data;

    public Attachment(String fileName, String contentType, byte[] data) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }
}
