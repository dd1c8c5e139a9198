package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;

/**
 * Pomocnicze operacje na podpisach XAdES dla interfejsu użytkownika i weryfikatora.
 */
public class UniXAdESUtils {

	private static final Logger logger = LogManager.getLogger(UniXAdESUtils.class);

	private UniXAdESUtils() {
	}

	/** Lista podpisów XAdES dokumentu. */
	public static List<SignatureInfo> getSignatures(Document document) throws PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	/** Zapisuje treść podpisaną (dokument z podpisem otoczonym albo dane z ds:Object podpisu otaczającego). */
	public static void getContent(Document document, OutputStream os) throws IOException, PKIException {
		throw new UnsupportedOperationException("not yet");
	}

	/** Czy podpis ma referencje do danych lokalnych (w tym samym dokumencie). */
	public static boolean hasReferencesToLocalData(SignatureInfo signatureInfo) {
		throw new UnsupportedOperationException("not yet");
	}

	/** Czy podpis ma referencję do danych w ds:Object (podpis otaczający). */
	public static boolean hasEnvelopingReference(SignatureInfo signatureInfo) {
		throw new UnsupportedOperationException("not yet");
	}

	/** Czy dokument zawiera jeden podpis otaczający z jedną referencją do danych. */
	public static boolean isEnvelopingWithSingleReference(List<SignatureInfo> signatures) {
		throw new UnsupportedOperationException("not yet");
	}

	/** Sprawdza, czy wszystkie właściwości kwalifikujące podpisu są obsługiwane. */
	public static void checkAttrSupport(XAdESSignature signature, XAdESSignaturePropertiesSupport signatureSupport,
			XAdESDataObjectPropertiesSupport dataObjectSupport) throws SignatureAttributeSupportException {
		throw new UnsupportedOperationException("not yet");
	}
}
