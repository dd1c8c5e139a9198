package pl.pelritec.procertum.util;

import iaik.x509.X509Certificate;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUtils;

public class PropertiesUtil 
{

    private static Logger logger = LogManager.getLogger(PropertiesUtil.class);

    /**
     * Generuje nazwę właściwości (property) w pliku konfiguracyjnym dla certyfikatu wykorzystując odcisk palca wystawcy certyfikatu podpisującego.
     * 
     * @param prefix Prefix do którego zostanie dodana nazwa właściwości.
     * @param cert Certyfikat dla którego ma zostać wygenerowana nazwa właściwości (property) w pliku konfiguracyjnym.
     * @return Nazwa właściwości (property).
     * @throws NullPointerException W przypadku gdy parametr <code>prefix</code> ma wartość <code>null</code>.
     * @throws NullPointerException W przypadku gdy parametr <code>cert</code> ma wartość <code>null</code>.
     * @throws IllegalArgumentException W przypadku gdy parametr <code>prefix</code> ma wartość <code>""</code>.
     * @throws PropertiesUtilException W przypadku gdy wystąpi błąd w trakcie wyszukiwania certyfikatu wystawcy w magazynie certyfikatów.
     */
    public static String getPropertyKeyForCertByIssuerFingerPrint(String prefix, X509Certificate cert) throws PropertiesUtilException
    {
        if (null == prefix) {
            throw new NullPointerException("'prefix' can't be null");
        }
        if (null == cert) {
            throw new NullPointerException("'cert' can't be null");
        }
        if ("".equals(prefix)) {
            throw new IllegalArgumentException("'prefix' can't be empty");
        }

        String propertyKey = null;

        try {
            // The issuer is looked up in the certificate store; its absence is reported as
            // CERTIFICATE_NOT_FOUND rather than returning null.
            java.security.cert.X509Certificate issuerCert = UniCertificateStoreManagerFactory.getInstance().getIssuerCertificate(cert);
            if (null == issuerCert) {
                logger.warn("Nie można ustalić nazwy właściwości (property) w konfiguracji ponieważ nie znaleziono certyfikatu wystawcy (propertyPrefix: " + prefix + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")");
                throw new PropertiesUtilException(PKIErrorCode.CERTIFICATE_NOT_FOUND, CertificateInfoUtil.getIssuerFriendlyName(cert));
            }
            X509Certificate issuerCertificate = CertificateUtils.convert(issuerCert);
            
            propertyKey = getPropertyKeyForCertByFingerPrint(prefix, issuerCertificate); 
                        
        } catch(PropertiesUtilException e) {
            throw e;
        } catch (UniCertificateStoreManagerException e) {
            logger.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji (propertyPrefix: " + prefix + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
            throw new PropertiesUtilException(e);
        } catch (PKIException e) {
            logger.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji (propertyPrefix: " + prefix + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
            throw new PropertiesUtilException(e);
        } catch (CertificateException e) {
            logger.warn("Nie można ustalić dla certyfikatu nazwy właściwości (property) w konfiguracji (propertyPrefix: " + prefix + "; cert: " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert) + ")", e);
            throw new PropertiesUtilException(e);
        }
        
        return propertyKey;       
    }
    
    /**
     * Generuje nazwę właściwości (property) w pliku konfiguracyjnym dla podanego certyfikatu wykorzystując jego odcisk palca.
     * 
     * @param prefix Prefix do którego zostanie dodana nazwa właściwości.
     * @param cert Certyfikat dla którego ma zostać wygenerowana nazwa właściwości (property) w pliku konfiguracyjnym.
     * 
     * @return Nazwa właściwości (property).
     * @throws NullPointerException W przypadku gdy parametr <code>prefix</code> ma wartość <code>null</code>.
     * @throws NullPointerException W przypadku gdy parametr <code>cert</code> ma wartość <code>null</code>.
     * @throws IllegalArgumentException W przypadku gdy parametr <code>prefix</code> ma wartość <code>""</code>.
     */
    public static String getPropertyKeyForCertByFingerPrint(String prefix, X509Certificate cert)
    {
        if (null == prefix) {
            throw new NullPointerException("'prefix' can't be null");
        }
        if (null == cert) {
            throw new NullPointerException("'cert' can't be null");
        }
        if ("".equals(prefix)) {
            throw new IllegalArgumentException("'prefix' can't be empty");
        }
                
        String propertyKey = null;
        
        // Any whitespace in the hex output is stripped so the key contains no spaces.
        String fingerPrint = org.apache.commons.lang3.StringUtils.deleteWhitespace(HexUtil.bytesToHex(cert.getFingerprintSHA()));
        if (null != fingerPrint) {
            // Exactly one dot separates the prefix from the fingerprint: both "a.b" and "a.b."
            // produce "a.b.<hex>".
            if (!prefix.endsWith(".")) {
                prefix = prefix + ".";
            }
            propertyKey = prefix + fingerPrint;
        }
        
        return propertyKey;
    }

    /**
     * Parsuje podany ciąg znakowy <code>urlsStr</code> z URL-ami lokalizującymi zasoby 
     * @param urlsStr Ciąg URL-i rozdzielonych znakiem <code>|</code>.
     * @return Zbiór odczytanych URL-i.
     * @throws NullPointerException W przypadku gdy wartością parametru <code>urlsStr</code>
     *         jest <code>null</code>.
     * @throws MalformedURLException W przypadku gdy któryś z podanych [ciągów] urlsStr nie 
     *         jest poprawnym URL.
     */
    public static Set<URL> parseUrls(String urlsStr) throws MalformedURLException {

        if (null == urlsStr) {
            throw new NullPointerException("'urlsStr' can't be null");
        }
        
        // The pattern is escaped because split takes a regex, where a bare | means alternation.
        // Pieces are trimmed before use.
        String[] urlStrsArray = StringUtils.deepTrim(urlsStr.split("\\|"));
        // Keeps configuration order and drops duplicate URLs. For example, "u1 | | u1|u2" yields
        // {u1, u2}, and an empty string yields an empty set.
        Set<URL> urlsSet = new LinkedHashSet<URL>();
        
        for (String urlStr : urlStrsArray) {

            // Skips empty pieces from leading, trailing or doubled separators.
            if (org.apache.commons.lang3.StringUtils.isBlank(urlStr)) {
                continue;
            }

            // The first malformed entry aborts the whole parse with MalformedURLException.
            urlsSet.add(new URL(urlStr));
            logger.debug("Odczytano adres URL z konfiguracji [" + urlStr + "]");
        }
        
        return urlsSet;
    }

    /**
     * Przetwarza podany ciąg <code>sha1Str</code> ze skrótami SHA1 na listę tablic <code>byte</code> 
     * zawierających dane skrócenia. Przez <i>ciąg <code>sha1Str</code></i> rozumie się ciąg 
     * skrótów SHA1 rozdzielonych przecinkami.
     * 
     * @param sha1Str Ciąg <code>String</code> ze skrótami SHA1.
     * @return Lista skrótów SHA1 przekształconych na tablice bajtów.
     * @throws NullPointerException W przypadku gdy wartością parametru <code>sha1Str</code>
     *         jest <code>null</code>,
     * @throws PropertiesUtilException W przypadku gdy któryś ze skrótów SHA1 nie jest skrótem o
     * długości 20 bajtów (zapisanym na 40 znakach hex).
     */
    public static List<byte[]> parseSha1(String sha1Str) throws PropertiesUtilException {

        if (null == sha1Str) {
            throw new NullPointerException("'sha1Str' can't be null");
        }
        
        List<byte[]> sha1hashList = new ArrayList<byte[]>();
        
        // Ignorujemy wszystkie białe znaki w ciągu SHA1.
        sha1Str = org.apache.commons.lang3.StringUtils.deleteWhitespace(sha1Str);
        
        // Skróty SHA1 mogą być rozdzielone przecinkami.
        String[] sha1Array = sha1Str.split(",");

        // Empty pieces such as those from ",," or a trailing comma are skipped, so an empty string
        // yields an empty list.
        for (String sha1Elem : sha1Array) {

            if (org.apache.commons.lang3.StringUtils.isBlank(sha1Elem)) {
                continue;
            }

            byte[] sha1hash = HexUtil.hexToBytes(sha1Elem);
            // Each entry must decode to exactly 20 bytes, which is 40 hex characters. A single bad
            // entry rejects the whole string.
            if (null == sha1hash || sha1hash.length != 20) {
                throw new PropertiesUtilException(PKIErrorCode.INVALID_HASH_VALUE);
            }
            
            sha1hashList.add(sha1hash);
            logger.debug("Odczytano skrót SHA1 z konfiguracji [" + sha1Elem + "]");
        }
        
        return sha1hashList;
    }

}
