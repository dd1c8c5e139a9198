/*
 * Reads an ASiC container fully into memory. read splits the ZIP entries into XAdES signature
 * files and data files, and each public method calls read anew on its stream. validate and
 * getSignatures hand each signature to UniXAdES; validate also passes the data files as reference
 * sources under raw and URI-encoded names. read consumes the stream, so a stream serves one call.
 */
package pl.pelritec.procertum.asic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.xades.UniXAdESFactory;

/**
 * Kontener ASiC czytany z archiwum ZIP: podpisy XAdES z plików META-INF/*signatures*.xml
 * sprawdza UniXAdES, a dane ich referencji (względne URI) to pozostałe pliki kontenera.
 */
class UniASiCImpl implements UniASiC {

    private static final Logger logger = LogManager.getLogger(UniASiCImpl.class);

    private static final String META_INF = "META-INF/";

    @Override
    public byte[] getXAdESSignature(InputStream container) throws IOException, PKIException {
        Container asic = read(container);
        // read also accepts a container whose only signature is a .p7s file, so this check is
        // still needed before taking a XAdES file.
        if (asic.xadesSignatures.isEmpty()) {
            throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE, "kontener ASiC bez podpisu XAdES");
        }
        // LinkedHashMap keeps archive order, so this is the first XAdES signature file met in the
        // ZIP.
        return asic.xadesSignatures.values().iterator().next();
    }

    @Override
    public void validate(InputStream container) throws IOException, PKIException {
        Container asic = read(container);
        if (asic.xadesSignatures.isEmpty()) {
            throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE, "kontener ASiC bez podpisu XAdES");
        }
        // The sources are built once and shared by every signature, since all signatures of a
        // container point at the same data files.
        ReferenceDataSource[] refs = asic.referenceDataSources();
        for (Map.Entry<String, byte[]> signature : asic.xadesSignatures.entrySet()) {
            logger.debug("Weryfikacja podpisu {} z kontenera ASiC", signature.getKey());
            // Signatures are checked in archive order, and an exception from one stops the loop
            // before later signatures are checked.
            UniXAdESFactory.getInstance().validate(new ByteArrayInputStream(signature.getValue()), refs);
        }
    }

    @Override
    public List<SignatureInfo> getSignatures(InputStream container) throws IOException, PKIException {
        Container asic = read(container);
        List<SignatureInfo> result = new ArrayList<>();
        // A container holding only a .p7s signature passes read but yields an empty list here.
        for (byte[] signature : asic.xadesSignatures.values()) {
            result.addAll(UniXAdESFactory.getInstance().getSignatures(new ByteArrayInputStream(signature)));
        }
        return result;
    }

    /**
     * Czyta kontener. Archiwum bez pliku podpisu w META-INF (np. zwykły ZIP, dokument ODF) nie
     * jest kontenerem ASiC.
     */
    private static Container read(InputStream in) throws IOException, PKIException {
        Container asic = new Container();
        boolean cadesSignature = false;
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (entry.isDirectory()) {
                continue;
            }
            String name = entry.getName();
            // The entry must be read now, because the next getNextEntry call moves the stream past
            // its content.
            byte[] content = IOUtils.toByteArray(zip);
            if (name.startsWith(META_INF)) {
                // Matching uses the lower-cased name below META-INF/, e.g.
                // "META-INF/Signatures1.xml" counts as XAdES while "META-INF/signature.p7s" only
                // sets the CAdES flag. Other META-INF files, such as a manifest, are dropped.
                String fileName = name.substring(META_INF.length()).toLowerCase();
                if (fileName.contains("signatures") && fileName.endsWith(".xml")) {
                    asic.xadesSignatures.put(name, content);
                } else if (fileName.contains("signature") && fileName.endsWith(".p7s")) {
                    cadesSignature = true;
                }
            } else if (!"mimetype".equals(name)) {
                asic.dataFiles.put(name, content);
            }
        }
        // An archive with neither kind of signature file is rejected, so a plain ZIP raises an
        // exception instead of giving an empty container.
        if (asic.xadesSignatures.isEmpty() && !cadesSignature) {
            throw new PKIException(PKIErrorCode.UNSUPPORTED_SIGNATURE, "dane nie są kontenerem ASiC");
        }
        return asic;
    }

    private static final class Container {
        final Map<String, byte[]> xadesSignatures = new LinkedHashMap<>();
        final Map<String, byte[]> dataFiles = new LinkedHashMap<>();

        /**
         * Źródła danych dla referencji: nazwa pliku w kontenerze, a jeśli jej zapis jako URI
         * jest inny (spacje, znaki spoza ASCII), także ten zapis.
         */
        ReferenceDataSource[] referenceDataSources() {
            List<ReferenceDataSource> refs = new ArrayList<>();
            for (Map.Entry<String, byte[]> file : dataFiles.entrySet()) {
                refs.add(new EntryDataSource(file.getKey(), file.getValue()));
                try {
                    // This URI constructor percent-encodes the path and toASCIIString encodes
                    // non-ASCII characters, e.g. "my file.txt" becomes "my%20file.txt", so a
                    // reference written either way finds the file.
                    String encoded = new URI(null, null, file.getKey(), null).toASCIIString();
                    if (!encoded.equals(file.getKey())) {
                        refs.add(new EntryDataSource(encoded, file.getValue()));
                    }
                } catch (URISyntaxException e) {
                    // On failure only the raw-name source is kept; the error is logged, not
                    // thrown.
                    logger.debug("Nazwa pliku {} nie daje się zapisać jako URI", file.getKey(), e);
                }
            }
            return refs.toArray(new ReferenceDataSource[0]);
        }
    }

    private static final class EntryDataSource extends ReferenceDataSource {
        private final byte[] content;

        EntryDataSource(String reference, byte[] content) {
            super(reference);
            this.content = content;
        }

        @Override
        public InputStream getInputStream() {
            // A fresh stream per call lets every signature read the same data.
            return new ByteArrayInputStream(content);
        }
    }
}
