package pl.pelritec.procertum.cmsenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.OriginatorInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

import pl.pelritec.procertum.EncryptedDataInfo;
import pl.pelritec.procertum.EncryptedDataRecipientInfo;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Koperty CMS (PKCS#7 EnvelopedData): odczyt odbiorców i deszyfrowanie kluczem prywatnym odbiorcy
 * (BouncyCastle). Zaszyfrowana treść jest w kopercie albo, w kopercie ekskluzywnej, w osobnym
 * pliku kryptogramu.
 */
public class UniCMSEnc {

    private static final Logger logger = LogManager.getLogger(UniCMSEnc.class);

    /** Każde wywołanie zwraca nowy obiekt. */
    public static UniCMSEnc getInstance() {
        return new UniCMSEnc();
    }

    protected UniCMSEnc() {
    }

    /**
     * Odczytuje kopertę: jeden element z odbiorcami (RecipientInfos). Certyfikat odbiorcy jest
     * brany z certyfikatów nadawcy (OriginatorInfo), gdy koperta je zawiera; inaczej jest null.
     *
     * @throws PKIException gdy dane nie są kopertą CMS
     */
    public List<EncryptedDataInfo> getEncryptedDataElements(InputStream envelope) throws IOException, PKIException {
        EnvelopedData envelopedData = parse(envelope);
        List<X509Certificate> originatorCerts = getOriginatorCertificates(envelopedData.getOriginatorInfo());
        List<EncryptedDataRecipientInfo> recipients = new ArrayList<>();
        for (ASN1Encodable element : envelopedData.getRecipientInfos()) {
            recipients.add(new EncryptedDataRecipientInfo(findRecipientCertificate(RecipientInfo.getInstance(element), originatorCerts)));
        }
        boolean inclusive = envelopedData.getEncryptedContentInfo().getEncryptedContent() != null;
        return Collections.singletonList(new EncryptedDataInfo(inclusive, recipients));
    }

    /**
     * Deszyfruje kopertę.
     *
     * @param envelope koperta EnvelopedData
     * @param cryptogram zaszyfrowana treść z osobnego pliku albo null, gdy jest w kopercie
     * @param key klucz prywatny odbiorcy
     * @param out strumień na odszyfrowane dane
     */
    public void decrypt(InputStream envelope, InputStream cryptogram, PrivateKey key, OutputStream out) throws IOException, PKIException {
        EnvelopedData envelopedData = parse(envelope);
        EncryptedContentInfo encInfo = envelopedData.getEncryptedContentInfo();
        if (encInfo.getEncryptedContent() == null) {
            if (cryptogram == null) {
                throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "koperta CMS bez zaszyfrowanej treści i bez kryptogramu");
            }
            encInfo = new EncryptedContentInfo(encInfo.getContentType(), encInfo.getContentEncryptionAlgorithm(),
                    new BEROctetString(IOUtils.toByteArray(cryptogram)));
            envelopedData = new EnvelopedData(envelopedData.getOriginatorInfo(), envelopedData.getRecipientInfos(),
                    encInfo, envelopedData.getUnprotectedAttrs());
        }
        CMSEnvelopedData cms;
        try {
            cms = new CMSEnvelopedData(new ContentInfo(CMSObjectIdentifiers.envelopedData, envelopedData));
        } catch (CMSException e) {
            throw new PKIException(e);
        }
        Exception last = null;
        for (RecipientInformation recipient : cms.getRecipientInfos().getRecipients()) {
            if (!(recipient instanceof KeyTransRecipientInformation)) {
                continue;
            }
            try {
                // Odbiorcę wskazuje tylko wystawca i numer seryjny, więc klucz próbuje się po kolei;
                // klucz innego odbiorcy nie odszyfruje klucza treści.
                try (InputStream content = recipient.getContentStream(new JceKeyTransEnvelopedRecipient(key)).getContentStream()) {
                    IOUtils.copy(content, out);
                }
                return;
            } catch (CMSException | RuntimeException e) {
                // klucz RSA o mniejszym module niż klucz odbiorcy: DataLengthException BouncyCastle
                logger.debug("Klucz nie pasuje do odbiorcy {}", recipient.getRID(), e);
                last = e;
            }
        }
        throw new PKIException(last, PKIErrorCode.CERTIFICATE_NOT_FOUND, "odbiorcy koperty pasującego do klucza prywatnego");
    }

    private static EnvelopedData parse(InputStream envelope) throws IOException, PKIException {
        try {
            ASN1Primitive obj = new ASN1InputStream(envelope).readObject();
            ContentInfo contentInfo = ContentInfo.getInstance(obj);
            if (contentInfo == null || !CMSObjectIdentifiers.envelopedData.equals(contentInfo.getContentType())) {
                throw new PKIException(PKIErrorCode.UNIMPLEMENTED_FEATURE, "dane nie są kopertą CMS EnvelopedData");
            }
            return EnvelopedData.getInstance(contentInfo.getContent());
        } catch (IOException | IllegalArgumentException | IllegalStateException | ClassCastException e) {
            // ASN1InputStream zgłasza błędy kodowania jako IOException; tu oznaczają obcy format.
            throw new PKIException(e);
        }
    }

    private static List<X509Certificate> getOriginatorCertificates(OriginatorInfo originatorInfo) throws PKIException {
        List<X509Certificate> result = new ArrayList<>();
        if (originatorInfo == null || originatorInfo.getCertificates() == null) {
            return result;
        }
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        for (ASN1Encodable element : originatorInfo.getCertificates()) {
            if (!(element.toASN1Primitive() instanceof ASN1Sequence)) {
                continue; // inne formaty certyfikatów (np. atrybutowe) pomija się
            }
            try {
                result.add(converter.getCertificate(new X509CertificateHolder(Certificate.getInstance(element))));
            } catch (CertificateException e) {
                throw new PKIException(e);
            }
        }
        return result;
    }

    private static X509Certificate findRecipientCertificate(RecipientInfo recipientInfo, List<X509Certificate> certs) {
        if (!(recipientInfo.getInfo() instanceof KeyTransRecipientInfo)) {
            return null;
        }
        RecipientIdentifier rid = ((KeyTransRecipientInfo) recipientInfo.getInfo()).getRecipientIdentifier();
        for (X509Certificate cert : certs) {
            X509CertificateHolder holder;
            try {
                holder = new X509CertificateHolder(cert.getEncoded());
            } catch (Exception e) {
                continue;
            }
            if (rid.getId() instanceof IssuerAndSerialNumber) {
                IssuerAndSerialNumber ias = (IssuerAndSerialNumber) rid.getId();
                if (ias.getName().equals(holder.getIssuer()) && ias.getSerialNumber().getValue().equals(holder.getSerialNumber())) {
                    return cert;
                }
            } else {
                SubjectKeyIdentifier ski = SubjectKeyIdentifier.fromExtensions(holder.getExtensions());
                if (ski != null && ski.equals(SubjectKeyIdentifier.getInstance(rid.getId()))) {
                    return cert;
                }
            }
        }
        return null;
    }
}
