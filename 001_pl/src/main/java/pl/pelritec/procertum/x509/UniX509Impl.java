/*
 * Verifies a certification path in two modes that share one core, verify. In the network mode,
 * OCSP goes through UniOCSP and CRLs are downloaded over http from distribution points. The
 * offline mode uses only the certificates, CRLs and OCSP responses handed in. Each entry point
 * obtains a path, resolves the date and passes verify a StatusSource for its mode. verify checks
 * validity and PKIX constraints for the whole path, then revocation for every certificate but the
 * last. When collection lists are given, a certificate's position in certVals also indexes its CRL
 * and OCSP collections.
 */
package pl.pelritec.procertum.x509;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLReason;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.CertStatus;
import pl.pelritec.procertum.ocsp.UniOCSP;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.crl.CRLInfoUtil;
import pl.pelritec.procertum.util.transport.HttpTransport;

/**
 * Weryfikacja ścieżki certyfikacji: ważność certyfikatów na datę, ograniczenia ścieżki (PKIX, bez
 * sprawdzania odwołania przez JDK) i status odwołania każdego certyfikatu poza punktem zaufania -
 * OCSP przez {@link UniOCSP}, lista CRL pobierana z punktu dystrybucji (http) albo brana z
 * przekazanych danych. Certyfikat z rozszerzeniem id-pkix-ocsp-nocheck nie jest sprawdzany.
 */
class UniX509Impl implements UniX509 {

    private static final Logger logger = LogManager.getLogger(UniX509Impl.class);

    /** Wynik sprawdzenia statusu w jednym źródle. */
    private enum Result {
        /**
         * GOOD, REVOKED and UNKNOWN come from OCSP via map. HOLD comes only from a CRL entry with
         * reason certificateHold. UNDETERMINED means the source gave no usable answer.
         */
        GOOD, REVOKED, HOLD, UNKNOWN, UNDETERMINED
    }

    /** Źródło informacji o odwołaniu: sieć albo przekazane dane. */
    private interface StatusSource {
        /**
         * Implementations report failures as UNDETERMINED instead of throwing. checkRevocation
         * then decides, per requirement, whether that is fatal or leads to the CRL fallback.
         */
        Result ocsp(X509Certificate cert);

        /**
         * issuer is the next certificate in the path. A CRL is accepted only if its issuer name
         * matches and its signature verifies with this issuer's key.
         */
        Result crl(X509Certificate cert, X509Certificate issuer);
    }

    @Override
    public void verifyCertificationPath(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date checkDate,
            Date cautionDate) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeyException, SignatureException, KeyStoreException, IOException, PKIException {
        // Builds the path through the certificate store manager and verifies it with all three
        // collection lists null, so nothing is collected.
        verifyCertificationPath(UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert), endCertRevReq,
                caRevReq, checkDate, cautionDate, null, null, null);
    }

    @Override
    public void verifyCertificationPath(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caRevReq,
            Date checkDate, Date cautionDate) throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, SignatureException, KeyStoreException, IOException, PKIException {
        verifyCertificationPath(certPath, endCertRevReq, caRevReq, checkDate, cautionDate, null, null, null);
    }

    @Override
    public void verifyCertificationPathExt(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caRevReq,
            Date cautionDate, Date checkDate, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals) throws CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeyException, IOException, PKIException {
        // Here cautionDate comes before checkDate, and the two are passed to the core overload in
        // its own order.
        verifyCertificationPath(UniCertificateStoreManagerFactory.getInstance().getCertificationPath(cert), endCertRevReq,
                caRevReq, checkDate, cautionDate, certVals, crlVals, ocspVals);
    }

    @Override
    public void verifyCertificationPath(CertificationPath certPath, final EnuRevReq endCertRevReq, final EnuRevReq caRevReq,
            Date checkDate, final Date cautionDate, final List<X509Certificate> certVals,
            final List<Collection<X509CRL>> crlVals, final List<Collection<byte[]>> ocspVals)
            throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            IOException, PKIException {
        // record fills the three lists together at the same position, so a mix of null and
        // non-null lists is rejected before any work.
        if ((certVals == null) != (crlVals == null) || (certVals == null) != (ocspVals == null)) {
            throw new IllegalArgumentException("certVals, crlVals and ocspVals must all together be null or not null");
        }
        // A null checkDate means now for validity and CRL status, but the OCSP call below still
        // receives the original, possibly null, checkDate.
        final Date date = checkDate != null ? checkDate : new Date();
        final UniOCSP ocsp = UniOCSP.getInstance();
        verify(certPath, endCertRevReq, caRevReq, date, certVals, crlVals, ocspVals, new StatusSource() {

            @Override
            public Result ocsp(X509Certificate cert) {
                try {
                    // The collection lists are passed on to UniOCSP too. An I/O, security or PKI
                    // failure is logged and reported as UNDETERMINED.
                    return map(ocsp.getOCSPStatusExt(cert, checkDate, cautionDate, endCertRevReq, caRevReq, certVals, crlVals,
                            ocspVals));
                } catch (IOException | GeneralSecurityException | PKIException e) {
                    logger.warn("Nie ustalono statusu OCSP certyfikatu " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert), e);
                    return Result.UNDETERMINED;
                }
            }

            @Override
            public Result crl(X509Certificate cert, X509Certificate issuer) {
                // Tries each http distribution point in order and stops at the first usable CRL. A
                // download or parse failure moves on to the next URL, and with no URLs the result
                // is UNDETERMINED.
                for (URL url : crlUrls(cert)) {
                    try {
                        X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(
                                new ByteArrayInputStream(HttpTransport.doGET(url)));
                        Date now = new Date();
                        // The CRL is skipped when it is not signed by the issuer, is older than
                        // cautionDate, or its nextUpdate has passed. This staleness test uses the
                        // current time, not the check date.
                        if (!isFrom(crl, issuer, cautionDate) || (crl.getNextUpdate() != null && crl.getNextUpdate().before(now))) {
                            logger.warn("Lista CRL z {} nie nadaje się do sprawdzenia ({})", url, CRLInfoUtil.getIssuerAndThisUpdate(crl));
                            continue;
                        }
                        // Stores the accepted CRL under this certificate's index, adding the
                        // certificate first if needed. The contains test keeps an equal CRL from
                        // being added twice.
                        if (certVals != null) {
                            Collection<X509CRL> crls = crlVals.get(record(cert, certVals, crlVals, ocspVals));
                            if (!crls.contains(crl)) {
                                crls.add(crl);
                            }
                        }
                        // Status is judged at the resolved check date, so a revocation dated after
                        // it still yields GOOD.
                        return status(crl, cert, date);
                    } catch (IOException | GeneralSecurityException e) {
                        logger.warn("Nie pobrano listy CRL z " + url, e);
                    }
                }
                return Result.UNDETERMINED;
            }
        });
    }

    @Override
    public void verifyCertificationPathOnGivenData(X509Certificate cert, EnuRevReq endCertRevReq, EnuRevReq caRevReq,
            Date validationDate, Date extValidationDate, Date cautionDate, List<X509Certificate> certs,
            List<Collection<X509CRL>> crls, List<Collection<byte[]>> ocspResponses) throws CertificateException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IOException, PKIException {
        // The path is built from the supplied certificates.
        CertificationPath path = UniCertificateStoreManagerFactory.getInstance().getCertificationPath(certs, cert);
        verifyOnGivenData(path, endCertRevReq, caRevReq, validationDate, extValidationDate, cautionDate, certs, crls,
                ocspResponses);
    }

    @Override
    public void verifyCertificationPathOnGivenData(CertificationPath certPath, EnuRevReq endCertRevReq,
            EnuRevReq caRevReq, Date validationDate, Date extValidationDate, Date cautionDate,
            Collection<X509Certificate> certs, Collection<X509CRL> crls, Collection<byte[]> ocspResponses)
            throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException,
            SignatureException, KeyStoreException, IOException, PKIException {
        // Dane płaskie: każdy certyfikat dostaje wszystkie listy CRL i wszystkie odpowiedzi OCSP.
        List<X509Certificate> certList = new ArrayList<X509Certificate>(certPath);
        // Path certificates come first, so index i of certList is path certificate i. Extra
        // supplied certificates are appended without duplicates.
        if (certs != null) {
            for (X509Certificate c : certs) {
                if (!certList.contains(c)) {
                    certList.add(c);
                }
            }
        }
        Collection<X509CRL> allCrls = crls != null ? crls : Collections.<X509CRL>emptyList();
        Collection<byte[]> allOcsps = ocspResponses != null ? ocspResponses : Collections.<byte[]>emptyList();
        List<Collection<X509CRL>> crlList = new ArrayList<Collection<X509CRL>>();
        List<Collection<byte[]>> ocspList = new ArrayList<Collection<byte[]>>();
        // The same two collection objects fill every slot, which keeps both lists as long as
        // certList so that indexOf positions are valid in all three.
        for (int i = 0; i < certList.size(); i++) {
            crlList.add(allCrls);
            ocspList.add(allOcsps);
        }
        verifyOnGivenData(certPath, endCertRevReq, caRevReq, validationDate, extValidationDate, cautionDate, certList,
                crlList, ocspList);
    }

    private void verifyOnGivenData(CertificationPath certPath, final EnuRevReq endCertRevReq, final EnuRevReq caRevReq,
            final Date validationDate, final Date extValidationDate, final Date cautionDate, final List<X509Certificate> certs,
            final List<Collection<X509CRL>> crls, final List<Collection<byte[]>> ocspResponses)
            throws CertificateException, NoSuchAlgorithmException, PKIException {
        // validationDate governs certificate validity and CRL status. extValidationDate is only
        // passed on to UniOCSP.
        final Date date = validationDate != null ? validationDate : new Date();
        // The collection lists are null here, so the offline mode reads the given data but records
        // nothing.
        verify(certPath, endCertRevReq, caRevReq, date, null, null, null, new StatusSource() {

            @Override
            public Result ocsp(X509Certificate cert) {
                int i = certs.indexOf(cert);
                // A certificate missing from certs, or with no responses at its index, is
                // UNDETERMINED without calling UniOCSP. A null status from UniOCSP is treated the
                // same way.
                if (i < 0 || ocspResponses.get(i).isEmpty()) {
                    return Result.UNDETERMINED;
                }
                try {
                    CertStatus s = UniOCSP.getInstance().getOCSPStatusOnGivenData(cert, date, extValidationDate, cautionDate,
                            endCertRevReq, caRevReq, certs, crls, ocspResponses);
                    return s == null ? Result.UNDETERMINED : map(s);
                } catch (GeneralSecurityException | PKIException e) {
                    logger.warn("Nie ustalono statusu certyfikatu " + CertificateInfoUtil.getSubjectAndSerialNumberString(cert)
                            + " na podstawie przekazanych odpowiedzi OCSP", e);
                    return Result.UNDETERMINED;
                }
            }

            @Override
            public Result crl(X509Certificate cert, X509Certificate issuer) {
                int i = certs.indexOf(cert);
                X509CRL newest = null;
                // Among the CRLs at this index that come from the issuer and are not older than
                // cautionDate, the one with the latest thisUpdate wins. For example, with CRLs at
                // T1 < T2, the T2 one is used. nextUpdate is not checked in this mode.
                for (X509CRL crl : i < 0 ? Collections.<X509CRL>emptyList() : crls.get(i)) {
                    if (isFrom(crl, issuer, cautionDate) && (newest == null || crl.getThisUpdate().after(newest.getThisUpdate()))) {
                        newest = crl;
                    }
                }
                return newest == null ? Result.UNDETERMINED : status(newest, cert, date);
            }
        });
    }

    /**
     * Sprawdza ważność i ograniczenia ścieżki na datę, a potem status odwołania jej certyfikatów
     * (bez ostatniego, zaufanego). Certyfikaty ścieżki trafiają do list zbierających dane.
     */
    private void verify(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caRevReq, Date date,
            List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals, List<Collection<byte[]>> ocspVals,
            StatusSource source) throws CertificateException, NoSuchAlgorithmException, PKIException {
        // A null requirement would fail in the switch of checkRevocation, so it is rejected up
        // front.
        if (certPath == null || endCertRevReq == null || caRevReq == null) {
            throw new IllegalArgumentException("certPath, endCertRevReq and caRevReq can't be null");
        }
        // Validity and PKIX structure are checked for the whole path first, so a bad path fails
        // before any OCSP or CRL lookup.
        checkPath(certPath, date);
        for (int i = 0; i < certPath.size(); i++) {
            X509Certificate cert = certPath.get(i);
            // Recording happens before the break, so the trust anchor also gets an entry, with
            // empty collections, in the collected lists.
            if (certVals != null) {
                record(cert, certVals, crlVals, ocspVals);
            }
            // The last certificate is the trust anchor. It is not checked for revocation, but it
            // serves as the issuer of the certificate before it.
            if (i == certPath.size() - 1) {
                break;
            }
            // For a three-certificate path: index 0 uses endCertRevReq, index 1 uses caRevReq, and
            // index 2 is the anchor and is skipped.
            EnuRevReq req = i == 0 ? endCertRevReq : caRevReq;
            // A certificate carrying id-pkix-ocsp-nocheck overrides either requirement with
            // noCheck.
            if (cert.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId()) != null) {
                logger.debug("Certyfikat {} ma rozszerzenie id-pkix-ocsp-nocheck: bez sprawdzania odwołania",
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
                req = EnuRevReq.noCheck;
            }
            checkRevocation(cert, certPath.get(i + 1), req, source);
        }
    }

    /** Ważność certyfikatów na datę i ograniczenia ścieżki według PKIX. */
    private static void checkPath(CertificationPath certPath, Date date)
            throws CertificateException, NoSuchAlgorithmException, PKIException {
        // Every certificate, including the root, must be valid at date. The first expired or not
        // yet valid certificate stops the check with its own error code.
        for (X509Certificate cert : certPath) {
            try {
                cert.checkValidity(date);
            } catch (CertificateExpiredException e) {
                throw new UniX509Exception(e, PKIErrorCode.CERTIFICATE_EXPIRED, CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            } catch (CertificateNotYetValidException e) {
                throw new UniX509Exception(e, PKIErrorCode.CERTIFICATE_NOT_YET_VALID,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }
        // A one-certificate path is only the anchor, so PKIX has nothing to validate.
        if (certPath.size() < 2) {
            return;
        }
        try {
            // The anchor is dropped from the CertPath given to the validator. JDK revocation
            // checking is off because checkRevocation performs it.
            PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(certPath.getRootCertificate(), null)));
            params.setRevocationEnabled(false);
            params.setDate(date);
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(certPath.subList(0, certPath.size() - 1)), params);
        } catch (CertPathValidatorException | InvalidAlgorithmParameterException e) {
            // Both validator errors map to one path-invalid code carrying the target certificate
            // and the validator's message.
            throw new UniX509Exception(e, PKIErrorCode.UNI_X509_CERTIFICATION_PATH_INVALID,
                    CertificateInfoUtil.getSubjectAndSerialNumberString(certPath.getTargetCertificate()), e.getMessage());
        }
    }

    /** Rozstrzyga status certyfikatu według wymagań; niespełnione kończą się UniX509StatusException. */
    private static void checkRevocation(X509Certificate cert, X509Certificate issuer, EnuRevReq req, StatusSource source)
            throws UniX509StatusException {
        String certStr = CertificateInfoUtil.getSubjectAndSerialNumberString(cert);
        logger.debug("Sprawdzanie odwołania certyfikatu {} ({})", certStr, req);
        switch (req) {
        case noCheck:
            return;
        case clrCheck:
            requireCrl(source.crl(cert, issuer), certStr);
            return;
        case ocspCheck:
            requireOcsp(source.ocsp(cert), certStr);
            return;
        // OCSP is asked first, so a bad OCSP result throws before any CRL is fetched.
        case bothCheck:
            requireOcsp(source.ocsp(cert), certStr);
            requireCrl(source.crl(cert, issuer), certStr);
            return;
        // Only a definite OCSP answer, GOOD or REVOKED, is final here. UNKNOWN or UNDETERMINED
        // falls back to the CRL, and any CRL result except UNDETERMINED decides. For example, OCSP
        // UNKNOWN with CRL GOOD passes, while OCSP UNKNOWN with CRL UNDETERMINED throws the
        // OCSP-unknown error.
        default: // eitherCheck, other
            Result ocsp = source.ocsp(cert);
            if (ocsp == Result.GOOD || ocsp == Result.REVOKED) {
                requireOcsp(ocsp, certStr);
                return;
            }
            Result crl = source.crl(cert, issuer);
            if (crl != Result.UNDETERMINED) {
                requireCrl(crl, certStr);
                return;
            }
            throw new UniX509StatusException(ocsp == Result.UNKNOWN ? PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN
                    : PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, certStr);
        }
    }

    /**
     * Maps an OCSP result to success or to its status error. UNDETERMINED, and any other value,
     * becomes the generic undetermined error.
     */
    private static void requireOcsp(Result r, String certStr) throws UniX509StatusException {
        switch (r) {
        case GOOD:
            return;
        case REVOKED:
            throw new UniX509StatusException(PKIErrorCode.UNI_X509_CERTIFICATE_REVOKED, certStr, "OCSP");
        case UNKNOWN:
            throw new UniX509StatusException(PKIErrorCode.UNI_X509_OCSP_STATUS_UNKNOWN, certStr);
        default:
            throw new UniX509StatusException(PKIErrorCode.UNI_X509_STATUS_UNDETERMINED, certStr);
        }
    }

    /**
     * The CRL counterpart of requireOcsp. HOLD has its own error, and UNKNOWN or UNDETERMINED both
     * give the CRL-undetermined error.
     */
    private static void requireCrl(Result r, String certStr) throws UniX509StatusException {
        switch (r) {
        case GOOD:
            return;
        case REVOKED:
            throw new UniX509StatusException(PKIErrorCode.UNI_X509_CERTIFICATE_REVOKED, certStr, "listy CRL");
        case HOLD:
            throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_ON_HOLD, certStr);
        default:
            throw new UniX509StatusException(PKIErrorCode.UNI_X509_CRL_STATUS_UNDETERMINED, certStr);
        }
    }

    /**
     * Every CertStatus other than GOOD or REVOKED becomes UNKNOWN.
     */
    private static Result map(CertStatus s) {
        switch (s) {
        case GOOD:
            return Result.GOOD;
        case REVOKED:
            return Result.REVOKED;
        default:
            return Result.UNKNOWN;
        }
    }

    /** Czy lista CRL jest podpisana przez wystawcę i wydana nie wcześniej niż cautionDate. */
    private static boolean isFrom(X509CRL crl, X509Certificate issuer, Date cautionDate) {
        // The issuer names are compared first, so a CRL from another authority is refused without
        // a signature check.
        if (!crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            return false;
        }
        try {
            crl.verify(issuer.getPublicKey());
        } catch (GeneralSecurityException e) {
            logger.warn("Błędny podpis listy CRL " + CRLInfoUtil.getIssuerAndThisUpdate(crl), e);
            return false;
        }
        // A CRL whose thisUpdate equals cautionDate is accepted; only strictly earlier ones are
        // refused.
        return cautionDate == null || !crl.getThisUpdate().before(cautionDate);
    }

    /** Status certyfikatu na datę według listy CRL. */
    private static Result status(X509CRL crl, X509Certificate cert, Date date) {
        // An entry counts only if its revocation date is not after date and its reason is not
        // removeFromCRL. A revocation dated after the check date therefore leaves the certificate
        // GOOD at that date.
        X509CRLEntry entry = crl.getRevokedCertificate(cert);
        if (entry == null || entry.getRevocationDate().after(date) || entry.getRevocationReason() == CRLReason.REMOVE_FROM_CRL) {
            return Result.GOOD;
        }
        return entry.getRevocationReason() == CRLReason.CERTIFICATE_HOLD ? Result.HOLD : Result.REVOKED;
    }

    /** Adresy http z rozszerzenia CRLDistributionPoints. */
    private static List<URL> crlUrls(X509Certificate cert) {
        List<URL> urls = new ArrayList<URL>();
        // Without the extension there are no URLs, so the network CRL source returns UNDETERMINED
        // for this certificate.
        byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (ext == null) {
            return urls;
        }
        for (DistributionPoint dp : CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getDistributionPoints()) {
            DistributionPointName name = dp.getDistributionPoint();
            // Only full names are used; distribution points named relative to the CRL issuer are
            // skipped.
            if (name == null || name.getType() != DistributionPointName.FULL_NAME) {
                continue;
            }
            for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
                String uri = gn.getTagNo() == GeneralName.uniformResourceIdentifier ? gn.getName().toString() : "";
                if (uri.toLowerCase().startsWith("http://")) {
                    try {
                        urls.add(new URL(uri));
                    } catch (IOException e) {
                        logger.warn("Nieprawidłowy adres CRL " + uri, e);
                    }
                }
            }
        }
        return urls;
    }

    /** Indeks certyfikatu na liście danych; nowy dostaje puste kolekcje CRL i OCSP. */
    private static int record(X509Certificate cert, List<X509Certificate> certVals, List<Collection<X509CRL>> crlVals,
            List<Collection<byte[]>> ocspVals) {
        // Lookup uses equals, so a certificate already present keeps its index and collections. A
        // new certificate gets fresh empty collections at the same new index in all three lists.
        int i = certVals.indexOf(cert);
        if (i < 0) {
            certVals.add(cert);
            crlVals.add(new ArrayList<X509CRL>());
            ocspVals.add(new ArrayList<byte[]>());
            i = certVals.size() - 1;
        }
        return i;
    }
}
