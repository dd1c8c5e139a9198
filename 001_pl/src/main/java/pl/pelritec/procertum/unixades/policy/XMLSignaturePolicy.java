/*
 * Turns an XML policy document into the SignPolicyInfo object tree once, in the constructor;
 * afterwards the object only hands out that tree and a copy of the raw bytes. Parsing is top-down:
 * each static helper maps one element to one policy type and calls the helpers for its children.
 * child returns an optional element or null, while required throws PKIException when the element
 * is absent. A PKIException from any helper reaches the caller unchanged. Any other failure, such
 * as a bad number, date, OID, certificate or malformed XML, is wrapped as EXTERNAL_EXCEPTION.
 */
package pl.pelritec.procertum.unixades.policy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.w3c.dom.Element;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import pl.pelritec.pki.electronicsignaturepolicies.SignPolicyInfo;
import pl.pelritec.pki.electronicsignaturepolicies.SignatureValidationPolicy;
import pl.pelritec.pki.electronicsignaturepolicies.SigningPeriod;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgAndLength;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraints;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.AcceptablePolicySet;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertRevReq;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustPoint;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.CertificateTrustTrees;
import pl.pelritec.pki.electronicsignaturepolicies.certificate.RevReq;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRule;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.commitment.SelectedCommitmentTypes;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CMSAttrs;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertInfoReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.CertRefReq;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerRules;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.VerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.policy.PolicyInfo;

/**
 * Polityka podpisu XAdES w postaci XML (np. {@code policy/xades.xml}). Dokument odwzorowuje
 * strukturę polityki RFC 3125 - elementy noszą nazwy pól ASN.1 pisane wielką literą, bez
 * przestrzeni nazw:
 * <pre>
 * SignaturePolicy
 *   SignPolicyInfo
 *     SignPolicyIdentifier (OID), DateOfIssue (xsd:dateTime w UTC), PolicyIssuerName (nazwa X.500),
 *     FieldOfApplication
 *     SignatureValidationPolicy
 *       SigningPeriod: NotBefore, NotAfter?
 *       CommonRules
 *         SignerAndVerifierRules?
 *           SignerRules: ExternalSignedData?, MandatedSignedAttr/AttrID*, MandatedUnsignedAttr/AttrID*,
 *                        MandatedCertificateRef? (signerOnly|fullPath), MandatedCertificateInfo? (none|signerOnly|fullPath)
 *           VerifierRules: MandatedUnsignedAttr/AttrID*
 *         SigningCertTrustCondition?: SignerTrustTrees/CertificateTrustPoint*, SignerRevReq
 *         TimestampTrustCondition?: TTSCertificateTrustTrees/CertificateTrustPoint*?, TTSRevReq?, CautionPeriod?, SignatureTimestampDelay?
 *         AlgorithmConstraintSet?: SignerAlgorithmConstraints?, EECertAlgorithmConstraints?, CACertAlgorithmConstraints?,
 *                                  TSACertAlgorithmConstraints? - każde z AlgAndLength* (AlgID, MinKeyLength?)
 *       CommitmentRules/CommitmentRule* - SelCommitmentTypes: Empty | CommitmentType (OID)
 * CertificateTrustPoint: TrustPoint (certyfikat w Base64), AcceptablePolicySet/CertPolicyId*?
 * SignerRevReq, TTSRevReq: EndCertRevReq, CACerts (clrCheck|ocspCheck|bothCheck|eitherCheck|noCheck|other)
 * CautionPeriod, SignatureTimestampDelay: DeltaSeconds, DeltaMinutes, DeltaHours, DeltaDays
 * </pre>
 * Identyfikatory atrybutów (AttrID) są identyfikatorami atrybutów CMS odpowiadających
 * właściwościom XAdES (np. signingTime 1.2.840.113549.1.9.5), algorytmy - identyfikatorami OID.
 */
public class XMLSignaturePolicy extends PolicyInfo {

    private static final Logger logger = LogManager.getLogger(XMLSignaturePolicy.class);

    /**
     * The position in this list is the value passed to RevReq; for example, "eitherCheck" becomes
     * 3.
     */
    private static final List<String> REV_REQ = List.of("clrCheck", "ocspCheck", "bothCheck", "eitherCheck", "noCheck", "other");
    /**
     * Shared by MandatedCertificateRef and MandatedCertificateInfo: "none" is 0, "signerOnly" 1
     * and "fullPath" 2.
     */
    private static final List<String> CERT_INFO_REQ = List.of("none", "signerOnly", "fullPath");

    private final SignPolicyInfo signPolicyInfo;
    /**
     * The exact input bytes, kept apart from the parsed tree, so a digest over them matches the
     * document as it was read.
     */
    private final byte[] encoded;

    /** Odczytuje politykę z dokumentu XML. */
    public XMLSignaturePolicy(byte[] xml) throws PKIException {
        // The copy is taken before parsing, so later changes to the caller's array do not alter
        // what getEncoded returns.
        this.encoded = xml.clone();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // With both features on, any document carrying a DOCTYPE declaration fails to parse,
            // and the constructor reports it as an invalid policy.
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            // Only the local name is compared. A root SignaturePolicy in any namespace is
            // accepted, while any other root ends in the generic catch.
            if (!"SignaturePolicy".equals(root.getLocalName())) {
                throw new IllegalArgumentException("element główny " + root.getLocalName());
            }
            this.signPolicyInfo = signPolicyInfo(required(root, "SignPolicyInfo"));
        } catch (PKIException e) {
            // Keeps the specific error codes from required and enumValue, which the generic catch
            // below would otherwise replace with EXTERNAL_EXCEPTION.
            throw e;
        } catch (Exception e) {
            logger.error("Błąd odczytu polityki podpisu XML", e);
            // Wraps IllegalArgumentException from trustTrees, NumberFormatException from deltaTime
            // and date-parse errors, so callers see only PKIException.
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, "Niepoprawna polityka podpisu XML: " + e.getMessage());
        }
    }

    /** Odczytuje politykę z całego strumienia (strumień nie jest zamykany). */
    public XMLSignaturePolicy(InputStream in) throws PKIException, IOException {
        // Reads the stream to its end before parsing, so a document split across several reads is
        // still parsed whole.
        this(in.readAllBytes());
    }

    @Override
    public SignPolicyInfo getSignPolicyInfo() {
        return signPolicyInfo;
    }

    /** Dokument polityki w postaci, z której ją odczytano (do skrótu w SignaturePolicyIdentifier). */
    public byte[] getEncoded() {
        // Returns a fresh copy on each call, so callers cannot change the stored bytes.
        return encoded.clone();
    }

    /**
     * SigningPeriod needs NotBefore; NotAfter may be absent, in which case date(null) passes null
     * as the end of the period.
     */
    private static SignPolicyInfo signPolicyInfo(Element e) throws PKIException {
        Element svp = required(e, "SignatureValidationPolicy");
        Element period = required(svp, "SigningPeriod");
        return new SignPolicyInfo(
                new ObjectID(text(required(e, "SignPolicyIdentifier"))),
                date(required(e, "DateOfIssue")),
                new GeneralNames(new GeneralName(new X500Name(text(required(e, "PolicyIssuerName"))))),
                text(required(e, "FieldOfApplication")),
                new SignatureValidationPolicy(
                        new SigningPeriod(date(required(period, "NotBefore")), date(child(period, "NotAfter"))),
                        commonRules(required(svp, "CommonRules")),
                        commitmentRules(required(svp, "CommitmentRules")),
                        null),
                null);
    }

    /**
     * Each of the four sections is optional and becomes null when absent. Inside a section that is
     * present, some children are still required. For example, SignerAndVerifierRules needs
     * SignerRules and VerifierRules/MandatedUnsignedAttr, while every child of
     * TimestampTrustCondition may be missing.
     */
    private static CommonRules commonRules(Element e) throws PKIException {
        Element svr = child(e, "SignerAndVerifierRules");
        Element sctc = child(e, "SigningCertTrustCondition");
        Element ttc = child(e, "TimestampTrustCondition");
        Element acs = child(e, "AlgorithmConstraintSet");
        return new CommonRules(
                svr == null ? null : new SignerAndVerifierRules(signerRules(required(svr, "SignerRules")),
                        new VerifierRules(attrs(required(required(svr, "VerifierRules"), "MandatedUnsignedAttr")), null)),
                sctc == null ? null : new SigningCertTrustCondition(trustTrees(required(sctc, "SignerTrustTrees")),
                        certRevReq(required(sctc, "SignerRevReq"))),
                ttc == null ? null : new TimestampTrustCondition(trustTrees(child(ttc, "TTSCertificateTrustTrees")),
                        certRevReq(child(ttc, "TTSRevReq")), null,
                        deltaTime(child(ttc, "CautionPeriod")), deltaTime(child(ttc, "SignatureTimestampDelay"))),
                null,
                acs == null ? null : new AlgorithmConstraintSet(
                        algs(child(acs, "SignerAlgorithmConstraints")), algs(child(acs, "EECertAlgorithmConstraints")),
                        algs(child(acs, "CACertAlgorithmConstraints")), algs(child(acs, "TSACertAlgorithmConstraints"))),
                null);
    }

    /**
     * MandatedSignedAttr and MandatedUnsignedAttr must be present but may be empty.
     * ExternalSignedData is parsed with Boolean.valueOf, so any text other than "true" in any
     * letter case gives false.
     */
    private static SignerRules signerRules(Element e) throws PKIException {
        Element external = child(e, "ExternalSignedData");
        Element ref = child(e, "MandatedCertificateRef");
        Element info = child(e, "MandatedCertificateInfo");
        return new SignerRules(
                external == null ? null : Boolean.valueOf(text(external)),
                attrs(required(e, "MandatedSignedAttr")),
                attrs(required(e, "MandatedUnsignedAttr")),
                ref == null ? null : new CertRefReq(enumValue(ref, CERT_INFO_REQ)),
                info == null ? null : new CertInfoReq(enumValue(info, CERT_INFO_REQ)),
                null);
    }

    /**
     * Collects the AttrID children in document order. An element with no AttrID gives an empty
     * list rather than null.
     */
    private static CMSAttrs attrs(Element e) {
        return new CMSAttrs(list(e, "AttrID", c -> new ObjectID(text(c))));
    }

    /**
     * A missing element gives null, which is distinct from an element present with no
     * CertificateTrustPoint, which gives an empty tree set.
     */
    private static CertificateTrustTrees trustTrees(Element e) throws PKIException {
        if (e == null) {
            return null;
        }
        Vector<CertificateTrustPoint> points = new Vector<>();
        for (Element p : DOMUtil.getChildElements(e, null, "CertificateTrustPoint")) {
            X509Certificate cert;
            try {
                // The MIME decoder skips line breaks and other characters outside the Base64
                // alphabet, so a certificate wrapped over several lines decodes whole.
                cert = new X509Certificate(Base64.getMimeDecoder().decode(text(required(p, "TrustPoint"))));
            } catch (CertificateException ex) {
                // Turned into IllegalArgumentException and later wrapped by the constructor as
                // EXTERNAL_EXCEPTION.
                throw new IllegalArgumentException("Niepoprawny certyfikat punktu zaufania", ex);
            }
            Element aps = child(p, "AcceptablePolicySet");
            points.add(new CertificateTrustPoint(cert, null,
                    aps == null ? null : new AcceptablePolicySet(list(aps, "CertPolicyId", c -> new ObjectID(text(c)))),
                    null));
        }
        return new CertificateTrustTrees(points);
    }

    /**
     * Both EndCertRevReq and CACerts must name a value from REV_REQ. Any other text throws
     * UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD with name=value.
     */
    private static CertRevReq certRevReq(Element e) throws PKIException {
        if (e == null) {
            return null;
        }
        return new CertRevReq(new RevReq(enumValue(required(e, "EndCertRevReq"), REV_REQ)),
                new RevReq(enumValue(required(e, "CACerts"), REV_REQ)));
    }

    /**
     * All four parts are required and parsed as int. For example, DeltaSeconds 0, DeltaMinutes 30,
     * DeltaHours 0 and DeltaDays 1 become DeltaTime(0, 30, 0, 1), with the arguments ordered from
     * seconds to days.
     */
    private static DeltaTime deltaTime(Element e) throws PKIException {
        if (e == null) {
            return null;
        }
        return new DeltaTime(Integer.parseInt(text(required(e, "DeltaSeconds"))),
                Integer.parseInt(text(required(e, "DeltaMinutes"))),
                Integer.parseInt(text(required(e, "DeltaHours"))),
                Integer.parseInt(text(required(e, "DeltaDays"))));
    }

    /**
     * Each AlgAndLength yields an algorithm OID and an optional minimum key length. A missing
     * MinKeyLength is passed as null, not zero.
     */
    private static AlgorithmConstraints algs(Element e) {
        if (e == null) {
            return null;
        }
        return new AlgorithmConstraints(list(e, "AlgAndLength", a -> {
            Element min = child(a, "MinKeyLength");
            return new AlgAndLength(new ObjectID(text(child(a, "AlgID"))), min == null ? null : new BigInteger(text(min)));
        }));
    }

    /**
     * Each child of SelCommitmentTypes is taken in document order. An element named Empty becomes
     * the EMPTY marker, and any other element name is read as an OID from its text.
     */
    private static CommitmentRules commitmentRules(Element e) throws PKIException {
        Vector<CommitmentRule> rules = new Vector<>();
        for (Element r : DOMUtil.getChildElements(e, null, "CommitmentRule")) {
            Vector<Object> types = new Vector<>();
            for (Element t : DOMUtil.getChildElements(required(r, "SelCommitmentTypes"))) {
                types.add("Empty".equals(t.getLocalName()) ? SelectedCommitmentTypes.EMPTY : new ObjectID(text(t)));
            }
            rules.add(new CommitmentRule(new SelectedCommitmentTypes(types)));
        }
        return new CommitmentRules(rules);
    }

    /**
     * Applies f to each direct child with the given local name in any namespace, keeping document
     * order. It returns an empty Vector when there are none.
     */
    private static <T> Vector<T> list(Element parent, String name, Function<Element, T> f) {
        Vector<T> result = new Vector<>();
        for (Element c : DOMUtil.getChildElements(parent, null, name)) {
            result.add(f.apply(c));
        }
        return result;
    }

    /**
     * Matches the trimmed text exactly, so "OCSPCheck" is rejected while " ocspCheck " is
     * accepted.
     */
    private static int enumValue(Element e, List<String> names) throws PKIException {
        int i = names.indexOf(text(e));
        if (i < 0) {
            throw new PKIException(PKIErrorCode.UNI_ETSI_SIGNATURE_POLICY_CONTAINS_UNSUPPORTED_FIELD, e.getLocalName() + "=" + text(e));
        }
        return i;
    }

    /**
     * Instant.parse expects an ISO-8601 instant ending in Z. Other forms throw, and the
     * constructor wraps the error. A null element gives null, which is how optional dates are
     * absent.
     */
    private static Date date(Element e) {
        return e == null ? null : Date.from(Instant.parse(text(e)));
    }

    /**
     * The namespace is null, so an element matches by local name in any namespace, and only the
     * first match is returned.
     */
    private static Element child(Element parent, String name) {
        return DOMUtil.getChildElement(parent, null, name);
    }

    private static Element required(Element parent, String name) throws PKIException {
        Element e = child(parent, name);
        if (e == null) {
            throw new PKIException(PKIErrorCode.EXTERNAL_EXCEPTION, "Niepoprawna polityka podpisu XML: brak elementu " + name);
        }
        return e;
    }

    /**
     * Whitespace and line breaks around the value are dropped, so pretty-printed documents parse
     * the same as compact ones.
     */
    private static String text(Element e) {
        return e.getTextContent().trim();
    }
}
