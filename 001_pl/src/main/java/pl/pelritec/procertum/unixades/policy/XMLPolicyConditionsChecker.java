package pl.pelritec.procertum.unixades.policy;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import iaik.asn1.ObjectID;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.SignedProperties;
import iaik.xml.crypto.xades.SignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.policy.AbstractPolicyConditionsChecker;
import pl.pelritec.procertum.util.policy.SignaturePolicyConditionsException;

/**
 * Sprawdza podpis XAdES z polityką podpisu XML: wymagane właściwości podpisane, algorytmy
 * podpisu i skrótu wraz z długością klucza, punkty zaufania podpisującego i - gdy sprawdzane są
 * daty - okres stosowania polityki.
 */
public class XMLPolicyConditionsChecker {

    private static final Logger logger = LogManager.getLogger(XMLPolicyConditionsChecker.class);

    /** Identyfikatory URI algorytmów XML-DSig i odpowiadające im OID. */
    private static final Map<String, String> ALGORITHM_OIDS = Map.ofEntries(
            Map.entry("http://www.w3.org/2000/09/xmldsig#sha1", "1.3.14.3.2.26"),
            Map.entry("http://www.w3.org/2001/04/xmlenc#sha256", "2.16.840.1.101.3.4.2.1"),
            Map.entry("http://www.w3.org/2001/04/xmldsig-more#sha384", "2.16.840.1.101.3.4.2.2"),
            Map.entry("http://www.w3.org/2001/04/xmlenc#sha512", "2.16.840.1.101.3.4.2.3"),
            Map.entry("http://www.w3.org/2000/09/xmldsig#rsa-sha1", "1.2.840.113549.1.1.5"),
            Map.entry("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", "1.2.840.113549.1.1.11"),
            Map.entry("http://www.w3.org/2001/04/xmldsig-more#rsa-sha384", "1.2.840.113549.1.1.12"),
            Map.entry("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512", "1.2.840.113549.1.1.13"),
            Map.entry("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", "1.2.840.10045.4.3.2"),
            Map.entry("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384", "1.2.840.10045.4.3.3"),
            Map.entry("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512", "1.2.840.10045.4.3.4"));

    /**
     * @param byDates true - sprawdzany jest też czas podpisu (SigningTime, a gdy go brak - bieżący)
     *        względem okresu stosowania polityki
     * @throws SignaturePolicyConditionsException gdy podpis narusza warunek polityki
     */
    public void checkSignatureWithPolicy(XAdESSignature signature, XMLSignaturePolicy policy, boolean byDates)
            throws PKIException {
        if (policy == null) {
            logger.debug("Brak polityki podpisu - pomijam sprawdzanie");
            return;
        }
        AbstractPolicyConditionsChecker checker = new AbstractPolicyConditionsChecker(policy, true);
        SignedSignatureProperties ssp = null;
        SignedDataObjectProperties sdop = null;
        QualifyingProperties qp = signature.getQualifyingProperties();
        SignedProperties sp = qp == null ? null : qp.getSignedProperties();
        if (sp != null) {
            ssp = sp.getSignedSignatureProperties();
            sdop = sp.getSignedDataObjectProperties();
        }

        checker.checkMandatedSignedAttributes(presentProperties(ssp, sdop));

        X509Certificate signer = signerCertificate(signature.getKeyInfo());
        ObjectID signatureAlg = oid(signature.getSignedInfo().getSignatureMethod().getAlgorithm());
        for (Object o : signature.getSignedInfo().getReferences()) {
            ObjectID digestAlg = oid(((Reference) o).getDigestMethod().getAlgorithm());
            checker.checkSignerAlgorithms(digestAlg, signatureAlg, signer == null ? null : signer.getPublicKey());
        }

        if (byDates) {
            Date signingTime = ssp != null && ssp.getSigningTime() != null ? ssp.getSigningTime().getDate() : new Date();
            checker.checkSigningPeriod(signingTime);
        }
        if (signer != null) {
            checker.checkSignerCertificateTrustTrees(signer);
        }
    }

    /** Właściwości podpisane obecne w podpisie, jako identyfikatory odpowiadających im atrybutów CMS. */
    private static List<ObjectID> presentProperties(SignedSignatureProperties ssp, SignedDataObjectProperties sdop) {
        List<ObjectID> present = new ArrayList<>();
        if (ssp != null) {
            if (ssp.getSigningTime() != null) {
                present.add(pl.pelritec.procertum.ObjectID.signingTime);
            }
            // SigningCertificateV2 spełnia też wymaganie SigningCertificate
            if (ssp.getSigningCertificate() != null || ssp.getSigningCertificateV2() != null) {
                present.add(pl.pelritec.procertum.ObjectID.signingCertificate);
            }
            if (ssp.getSigningCertificateV2() != null) {
                present.add(pl.pelritec.procertum.ObjectID.signingCertificateV2);
            }
            if (ssp.getSignaturePolicyIdentifier() != null) {
                present.add(pl.pelritec.procertum.ObjectID.policyId);
            }
            if (ssp.getSignatureProductionPlace() != null) {
                present.add(pl.pelritec.procertum.ObjectID.id_aa_ets_signerLocation);
            }
            if (ssp.getSignerRole() != null) {
                present.add(pl.pelritec.procertum.ObjectID.id_aa_ets_signerAttr);
            }
        }
        if (sdop != null && sdop.getCommitmentTypeIndications() != null && !sdop.getCommitmentTypeIndications().isEmpty()) {
            present.add(pl.pelritec.procertum.ObjectID.id_aa_ets_commitmentType);
        }
        return present;
    }

    private static X509Certificate signerCertificate(KeyInfo keyInfo) {
        if (keyInfo == null) {
            return null;
        }
        for (Object o : keyInfo.getContent()) {
            if (o instanceof X509Data) {
                for (Object c : ((X509Data) o).getContent()) {
                    if (c instanceof X509Certificate) {
                        return (X509Certificate) c;
                    }
                }
            }
        }
        return null;
    }

    private static ObjectID oid(String uri) throws SignaturePolicyConditionsException {
        String oid = ALGORITHM_OIDS.get(uri);
        if (oid == null) {
            throw new SignaturePolicyConditionsException(PKIErrorCode.UNSUPPORTED_SIGNATURE_ALGORITHM, uri);
        }
        return new ObjectID(oid);
    }
}
