package pl.pelritec.procertum.etsi;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerInputException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSParsingException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.cms.attributes.CounterSignature;
import iaik.utils.ASN1InputStream;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.exception.PKIErrorCode;

/**
 * Narzędzia do obsługi struktur CMS SignedData podpisów CAdES.
 * <p>
 * Podpisy i kontrasygnaty numerowane są kolejno od 0 w porządku drzewa: podpis (SignerInfo), jego
 * kontrasygnaty (rekurencyjnie, w kolejności atrybutów), następny podpis itd.
 */
public final class UniETSIUtils {

    private static final Logger logger = LogManager.getLogger(UniETSIUtils.class);

    private UniETSIUtils() {
    }

    /**
     * Odczytuje strukturę SignedData (ContentInfo) ze strumienia.
     *
     * @param signature strumień z podpisem
     * @param content dane podpisu zewnętrznego lub null
     * @return SignedDataStream; dla podpisu zewnętrznego z ustawioną treścią, jeśli ją podano
     * @throws UniETSIException gdy strumień nie zawiera podpisu CMS
     */
    public static SignedDataStream inputStream2SignedDataStream(InputStream signature, InputStream content) throws UniETSIException, IOException {
        if (signature == null) {
            throw new IllegalArgumentException("'signature' mustn't be null");
        }
        SignedDataStream sds;
        try {
            sds = new SignedDataStream(new ASN1InputStream(signature));
        } catch (CMSParsingException e) {
            throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        } catch (DerInputException e) {
            throw new UniETSIException(e, PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED);
        }
        if (content != null && sds.getMode() == SignedDataStream.EXPLICIT) {
            sds.setInputStream(content);
        }
        return sds;
    }

    /**
     * Wyszukuje podpis o podanym numerze.
     *
     * @return SignerInfo, CounterSignature albo null, gdy nie ma podpisu o tym numerze
     */
    public static Object searchForSignById(SignedDataStream sds, int id) {
        List<Object> all = getAllSignatures(sds);
        return id >= 0 && id < all.size() ? all.get(id) : null;
    }

    /** Wszystkie podpisy i kontrasygnaty w kolejności numeracji. */
    static List<Object> getAllSignatures(SignedDataStream sds) {
        List<Object> result = new ArrayList<Object>();
        for (SignerInfo[] pair : getSignaturesWithParents(sds)) {
            result.add(pair[0]);
        }
        return result;
    }

    /**
     * Pary {podpis, podpis nadrzędny} w kolejności numeracji; dla podpisu głównego podpis nadrzędny
     * to null.
     */
    static List<SignerInfo[]> getSignaturesWithParents(SignedDataStream sds) {
        List<SignerInfo[]> result = new ArrayList<SignerInfo[]>();
        for (SignerInfo si : sds.getSignerInfos()) {
            result.add(new SignerInfo[] { si, null });
            addCounterSignatures(si, result);
        }
        return result;
    }

    private static void addCounterSignatures(SignerInfo parent, List<SignerInfo[]> result) {
        for (CounterSignature cs : getCounterSignatures(parent)) {
            result.add(new SignerInfo[] { cs, parent });
            addCounterSignatures(cs, result);
        }
    }

    /** Kontrasygnaty bezpośrednio podpisujące dany podpis (atrybuty niepodpisane countersignature). */
    static List<CounterSignature> getCounterSignatures(SignerInfo parent) {
        List<CounterSignature> result = new ArrayList<CounterSignature>();
        Attribute[] attributes = parent.getUnsignedAttributes();
        if (attributes == null) {
            return result;
        }
        for (Attribute attribute : attributes) {
            if (ObjectID.countersignature.equals(attribute.getType())) {
                try {
                    result.add((CounterSignature) attribute.getAttributeValue());
                } catch (CodingException e) {
                    logger.error("Błąd dekodowania kontrasygnaty", e);
                }
            }
        }
        return result;
    }

    /**
     * Zastępuje kontrasygnatę o podanym numerze nową wersją (np. uzupełnioną o atrybuty
     * niepodpisane), przepisując atrybuty countersignature wszystkich podpisów nadrzędnych.
     */
    static void replaceCounterSignature(SignedDataStream sds, int id, CounterSignature replacement) throws CodingException {
        int[] nextId = { 0 };
        for (SignerInfo si : sds.getSignerInfos()) {
            replace(si, nextId, id, replacement);
        }
    }

    private static boolean replace(SignerInfo node, int[] nextId, int id, CounterSignature replacement) throws CodingException {
        nextId[0]++;
        Attribute[] attributes = node.getUnsignedAttributes();
        if (attributes == null) {
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < attributes.length; i++) {
            if (ObjectID.countersignature.equals(attributes[i].getType())) {
                CounterSignature child = (CounterSignature) attributes[i].getAttributeValue();
                CounterSignature result = child;
                if (nextId[0] == id) {
                    // numery w poddrzewie zastępowanej kontrasygnaty są tylko odliczane
                    replace(child, nextId, -1, null);
                    result = replacement;
                } else if (!replace(child, nextId, id, replacement)) {
                    continue;
                }
                attributes[i] = new Attribute(ObjectID.countersignature, new ASN1Object[] { result.toASN1Object() });
                changed = true;
            }
        }
        if (changed) {
            node.setUnsignedAttributes(attributes);
        }
        return changed;
    }

    /**
     * Certyfikat wskazany przez identyfikator, spośród certyfikatów zapisanych w SignedData.
     *
     * @return certyfikat albo null, gdy go nie ma
     */
    public static X509Certificate getCertificate(SignedDataStream sds, CertificateIdentifier id) {
        if (id == null) {
            return null;
        }
        for (X509Certificate cert : sds.getX509Certificates()) {
            if (id.identifiesCert(cert)) {
                return cert;
            }
        }
        return null;
    }
}
