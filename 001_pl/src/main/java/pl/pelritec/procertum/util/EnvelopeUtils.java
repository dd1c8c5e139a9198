package pl.pelritec.procertum.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.cmsenc.UniCMSEnc;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xmlenc.UniXMLEncFactory;

/**
 * Klasa pomocnicza, która dostarcza podstawowych informacji o kopercie, 
 * takie jak: typ koperty (inclusive/exclusive), lista odbiorców.
 */
public class EnvelopeUtils {

    private static final Logger logger = LogManager.getLogger(EnvelopeUtils.class);

    /** ************************************************************************************************************
     *  This section contains functions to detect type of envelope
     ************************************************************************************************************ */

    /**
     * Format koperty
     */
    public enum EnvelopeFormat {
        XML,
        CMS,
        UNKNOWN;

        public boolean isXml() {
            if (this.equals(XML)) return true;
            return false;
        }
        
        public boolean isBinary() {
            if (this.equals(CMS)) return true;
            return false;
        }
    }

    public enum EnvelopeType {
        INCLUSIVE,
        EXCLUSIVE,
        UNKNOWN;

        public boolean isExternal() {
            if (this.equals(EXCLUSIVE)) return true;
            return false;
        }
        
        public boolean isInternal() {
            if (this.equals(INCLUSIVE)) return true;
            return false;
        }
    }

    public static final String   CMS_CRYPTOGRAM_FILE_EXTS[] = {"enc"};
    public static final String   CMS_ENVELOPE_FILE_EXTS[] = {"env"};

    public static final String   XML_CRYPTOGRAM_FILE_EXTS[] = {"xnc"};
    public static final String   XML_ENVELOPE_FILE_EXTS[] = {"xnv"};

    
    // 
    // WYKRYWANIE FORMATU KOPERTY (XML/CMS)
    //
    
    /**
     * @return Jesli koperta XML true lub false 
     * @throws FileNotFoundException 
     * @throws IOException 
     */
    public static boolean isXmlEnvelope(File envelopeFile) throws FileNotFoundException, IOException {
        // Only PKIException means "not this format" and yields false. A missing or unreadable file
        // still throws, so callers can tell a bad file from a foreign format.
        FileInputStream in =  null;
        try {
            in =  new FileInputStream(envelopeFile);
            UniXMLEncFactory.getInstance().getEncryptedDataElements(in);
            return true;
        }
        catch (PKIException e) {
            logger.warn("Próba wczytania danych nie będących prawidłową kopertą XML", e);
            return false;
        }
        finally {
            // Runs even when the constructor threw and in is still null.
            IOUtils.closeQuietly(in);
        }
    }
    
    /**
     * @return Jesli koperta PKCS#7 true lub false 
     * @throws FileNotFoundException 
     * @throws IOException 
     */
    public static boolean isCMSEnvelope(File envelopeFile) throws FileNotFoundException, IOException {
        // Same contract as isXmlEnvelope: a parse failure gives false, while I/O errors propagate.
        FileInputStream in =  null;
        try {
            in =  new FileInputStream(envelopeFile);
            UniCMSEnc.getInstance().getEncryptedDataElements(in);
            return true;
        }
        catch (PKIException e) {
            logger.warn("Próba wczytania danych nie będących prawidłową kopertą CMS", e);
            return false;
        }
        finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Ustala format koperty na podstawie <ul>
     *    <li> Podanego rozszerzenia pliku (np *.xnv),
     *    <li> Sprawdzenie zawartości pliku i próba wykrycia prawidłowej koperty
     * </ul>
     *
     * Kolejność wykrywania formatu koperty <ol>
     *        <li> Sprawdzenie zawartości pliku dla formatu XML, jesli rozszerzenie pliku "xnv".
     *        <li> Sprawdzenie zawartości pliku dla formatu CMS, jesli nie wykryto XML i rozszerzenie pliku "env".
     *        <li> Jesli nie wykryto koperty: sprawdzenie zawartości pliku dla formatu XML, jesli nie był sprawdzany,
     *             w przeciwnym razie dla formatu CMS, jesli nie był sprawdzany.
     *    </ol>
     *
     * @param envelopeFile plik z kopertą
     * @return format koperty. {@link EnvelopeFormat}
     */
    public static EnvelopeFormat getEnvelopeFormat(File envelopeFile) throws FileNotFoundException, IOException {
        boolean xmlEnv = false, xmlChecked = false;
        boolean cmsEnv = false, cmsChecked = false;
        
        // A .xnv extension makes XML the first format tried; the content still decides, so a .xnv
        // file holding CMS data is recognised as CMS in the fallback below.
        if (ArrayUtils.contains(XML_ENVELOPE_FILE_EXTS, FilenameUtils.getExtension(envelopeFile.getName()))) {
            xmlChecked = true;
            xmlEnv = isXmlEnvelope(envelopeFile);
        }
        // A .env extension makes CMS the first format tried; if that fails, the fallback tries
        // XML. Each format is read at most once per call.
        if (!xmlEnv && ArrayUtils.contains(CMS_ENVELOPE_FILE_EXTS, FilenameUtils.getExtension(envelopeFile.getName()))){
            cmsChecked = true;
            cmsEnv = isCMSEnvelope(envelopeFile);
        }
        // The fallback runs only when the extension-driven checks found nothing.
        if (!xmlEnv && !cmsEnv) {
            if (!xmlChecked) {
                xmlEnv = isXmlEnvelope(envelopeFile);
            }
            else if (!cmsChecked) {
                cmsEnv = isCMSEnvelope(envelopeFile);
            }
        }
        
        // XML wins when both flags are set, although the order of checks above keeps at most one
        // of them true.
        if (xmlEnv) return EnvelopeFormat.XML;
        if (cmsEnv) return EnvelopeFormat.CMS;

        return EnvelopeFormat.UNKNOWN;
    }
    
    
    // 
    // WYKRYWANIE RODZAJU KOPERTY (inkluzywna/eksluzywna)
    // 
    
    /**
     * Ustala rodzaj koperty na podstawie
     * {@link EncryptedDataInfo#isInclusive}
     *
     * @return Rodzaj koperty
     */
    public static EnvelopeType getEnvelopeType(File envelopeFile) throws FileNotFoundException, IOException {

        try {
            Collection<EncryptedDataInfo> encDataElements = getEncryptedDataInfo(envelopeFile);

            // Only the first element decides the type; getEncryptedDataInfo allows at most one. An
            // empty collection falls through to UNKNOWN.
            for (EncryptedDataInfo encDataInfo : encDataElements) {
                if (encDataInfo.isInclusive()) return EnvelopeType.INCLUSIVE;
                else return EnvelopeType.EXCLUSIVE;
            }
        }
        catch (PKIException ex) {
            logger.error("Próba wczytania danych nie będących prawidłową kopertą", ex);
        }

        return EnvelopeType.UNKNOWN;
    }
    
    /**
     * Odczytuje z koperty informacje o szyfrowaniu danych.
     *
     * @return Lista informacji o szyfrowaniu dla danych w formacie {@link EncryptedDataInfo}
     */
    public static Collection<EncryptedDataInfo> getEncryptedDataInfo(File envelopeFile) throws FileNotFoundException, IOException, PKIException {
        // The file is read once per probe here and once more below to collect the elements.
        EnvelopeFormat envelopeFormat = getEnvelopeFormat(envelopeFile);
        
        Collection<EncryptedDataInfo> encDataElements = null;
        FileInputStream in = null;
        
        try {
            switch (envelopeFormat) {
            case XML:
                in = new FileInputStream(envelopeFile);
                encDataElements = UniXMLEncFactory.getInstance().getEncryptedDataElements(in);
                break;
            case CMS:
                in = new FileInputStream(envelopeFile);
                encDataElements = UniCMSEnc.getInstance().getEncryptedDataElements(in);
                break;
            default:
                throw new IllegalArgumentException("Unknown envelope format");
            }
            
            // At most one EncryptedDataInfo is returned; callers such as getEnvelopeType rely on
            // this.
            if (encDataElements.size() > 1) {
                throw new NotImplementedException("Handling many of EncryptedDataInfo objects in one document is't implemented");
            }
            
            return encDataElements;
        }
        finally {
            IOUtils.closeQuietly(in);
        }
    }
    
    /**
     * Lista wszystkich odbiorcow koperty
     * 
     * @return Lista informacji o odbiorcach danych w formacie {@link EncryptedDataRecipientInfo}
     */
    public static Collection<EncryptedDataRecipientInfo> getDataRecipientsInfo(File envelopeFile) throws FileNotFoundException, IOException, PKIException {

        List<EncryptedDataRecipientInfo> dataRecipients = new ArrayList<EncryptedDataRecipientInfo>();

        // The collection holds at most one element, so this gathers the recipients of that single
        // encrypted data block.
        for (EncryptedDataInfo encDataInfo : getEncryptedDataInfo(envelopeFile)) {
            dataRecipients.addAll(encDataInfo.getRecipientInfos());
        }

        return dataRecipients;
    }


    // 
    // SZUKANIE PLIKU ZASZYFROWANYCH DANYCH (kryptogramu) DLA EXTERNAL KOPERTY
    // 

    /**
     * Szuka pliku kryptogramu (zaszyfrowanych danych) dla podanego na wejsciu pliku koperty.<br>
     * Rozpoznawane są tylko te formaty kryptogramu podczas szukania, ktore sa na wejsciu (np. koperta XML -> kryptogram XML)
     *
     * @return File | Zwraca plik z zaszfrowanymi danymi dopasowany do podanego na wejsciu pliku koperty
     *
     */
    public static File getCryptogramFileForEnvelope(File envelopeFile) throws FileNotFoundException, IOException  {
        // Returns null for inclusive envelopes, which carry their data inside the envelope.
        // Unrecognised files throw from getEnvelopeType.
        if (!getEnvelopeType(envelopeFile).isExternal()) {
            return null;
        }

        File cryptogramFile = null;

        String path = envelopeFile.getPath();
        EnvelopeFormat envFormat = EnvelopeUtils.getEnvelopeFormat(envelopeFile);
        String expextedFileName;
        if (envFormat.equals(EnvelopeFormat.XML)) {
            // The cryptogram must lie in the same directory with the same base name. For example,
            // /data/a.xnv maps to /data/a.xnc and /data/a.env maps to /data/a.enc.
            expextedFileName = FilenameUtils.removeExtension(envelopeFile.getAbsolutePath()) + "." + XML_CRYPTOGRAM_FILE_EXTS[0];
        } else if (envFormat.equals(EnvelopeFormat.CMS)){
            expextedFileName = FilenameUtils.removeExtension(envelopeFile.getAbsolutePath()) + "." + CMS_CRYPTOGRAM_FILE_EXTS[0];
        } else {
            throw new IllegalArgumentException("Unknown envelope format");
        }

        File expectedCryptogramFile = new File(expextedFileName);
        // Returns null when no regular file with that name exists; a directory of that name does
        // not count.
        if (expectedCryptogramFile.exists() && expectedCryptogramFile.isFile()) {
            cryptogramFile = expectedCryptogramFile;
        }
        return cryptogramFile;
    }

    
    // 
    // RETURN file's extensions supported as envelopes or cryptogrms
    // 
    
    /**
     * @return Zwraca wszystkie rozszerzenia plików jakie sa wykrywane jako koperty (XML i CMS)
     */
    public static String[] getEnvelopeFileExtenstions() {
        // Result is a new array with XML extensions first: {"xnv", "env"}.
        return (String[]) ArrayUtils.addAll(XML_ENVELOPE_FILE_EXTS, CMS_ENVELOPE_FILE_EXTS);
    }

    /**
     * @return Zwraca wszystkie rozszerzenia plików jakie sa wykrywane jako pliki z zaszyfrowanymi danymi (XML i CMS)
     */
    public static String[] getCryptogramFileExtenstions() {
        // Result is a new array with XML extensions first: {"xnc", "enc"}.
        return (String[]) ArrayUtils.addAll(XML_CRYPTOGRAM_FILE_EXTS, CMS_CRYPTOGRAM_FILE_EXTS);
    }

}
