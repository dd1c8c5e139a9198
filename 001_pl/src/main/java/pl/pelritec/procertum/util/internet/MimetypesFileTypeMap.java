/*
 * Guesses a file's MIME type from its name alone: the extension is lower-cased and looked up in a
 * fixed table, and anything unknown maps to a generic binary type without reading the file.
 */
package pl.pelritec.procertum.util.internet;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/** Typ MIME pliku ustalany na podstawie rozszerzenia nazwy. */
public final class MimetypesFileTypeMap {

    /**
     * Returned for names with no extension or an extension absent from TYPES.
     */
    private static final String DEFAULT_TYPE = "application/octet-stream";

    /**
     * Keys are lower-case extensions without the dot; Map.ofEntries rejects duplicate keys, so
     * listing an extension twice makes class initialization fail.
     */
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("pdf", "application/pdf"),
            Map.entry("xml", "text/xml"),
            Map.entry("txt", "text/plain"),
            Map.entry("htm", "text/html"),
            Map.entry("html", "text/html"),
            Map.entry("csv", "text/csv"),
            Map.entry("rtf", "application/rtf"),
            Map.entry("doc", "application/msword"),
            Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            Map.entry("xls", "application/vnd.ms-excel"),
            Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
            Map.entry("ppt", "application/vnd.ms-powerpoint"),
            Map.entry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
            Map.entry("odt", "application/vnd.oasis.opendocument.text"),
            Map.entry("ods", "application/vnd.oasis.opendocument.spreadsheet"),
            Map.entry("odp", "application/vnd.oasis.opendocument.presentation"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("png", "image/png"),
            Map.entry("gif", "image/gif"),
            Map.entry("tif", "image/tiff"),
            Map.entry("tiff", "image/tiff"),
            Map.entry("bmp", "image/bmp"),
            Map.entry("zip", "application/zip"),
            Map.entry("p7s", "application/pkcs7-signature"),
            Map.entry("p7m", "application/pkcs7-mime"),
            Map.entry("xades", "text/xml"),
            Map.entry("tsr", "application/timestamp-reply"));

    private MimetypesFileTypeMap() {
    }

    /** Typ MIME dla nazwy (lub ścieżki) pliku; {@value #DEFAULT_TYPE} dla nieznanego rozszerzenia. */
    public static String getContentType(String fileName) {
        // FilenameUtils takes the text after the last dot in the final path segment, so
        // "/tmp/a.b/Umowa.PDF" gives "PDF" and a name without a dot gives "".
        String ext = FilenameUtils.getExtension(fileName);
        // Lower-casing makes the lookup case-insensitive, so "PDF" becomes "pdf" and yields
        // application/pdf; a null extension becomes "", which matches no key and gets the default.
        return TYPES.getOrDefault(ext == null ? "" : ext.toLowerCase(), DEFAULT_TYPE);
    }
}
