/*
 * Checks the cryptographic integrity of one XAdES signature, using the signature, context,
 * properties, dataSources and certificate state inherited from AbstractXAdESVerifier. verify takes
 * the signer's certificate from the signature and installs its public key as the key selector. It
 * then validates every SignedInfo reference and checks that SigningCertificate or
 * SigningCertificateV2 names that certificate. Finally it validates the signature value and the
 * whole signature, marking the integrity task succeeded only when every step passes. References
 * can instead be checked by comparing their digest with bytes from a configured data source, and
 * they can be gathered into a list from the properties so that all of them are processed before a
 * failure is reported.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.dsig.ManifestImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.SigningCertificate;
import iaik.xml.crypto.xades.impl.dom.properties.CertIDV2Impl;
import iaik.xml.crypto.xades.impl.dom.properties.SigningCertificateV2Impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSException;

import pl.pelritec.procertum.Algorithms;
import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;
import pl.pelritec.util.FieldUtils;

class XAdESSignatureVerifier extends AbstractXAdESVerifier {
   protected static final Logger logger = LogManager.getLogger(XAdESSignatureVerifier.class);
   private static final boolean verbose = false;

   public XAdESSignatureVerifier(InputStream xmlDocument, VerifyProperties properties)
           throws IOException, PKIException {

      super(xmlDocument, properties);

      // Parsing is left to the superclass constructor; this subclass only sets the format to
      // XADES.
      format = ValidationDataFormat.XADES;
   }

   @Override
   protected void verify(Element documentElement, boolean validateCertPath, XMLSignaturePolicy policyParams, boolean validateExpDates) throws IOException, UniXAdESVerifyException, PKIException {

      SigVerCheckList checklist = getChecklist();
      checklist.putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.TODO);

      try {

         // Pobranie certyfikatu
         logger.debug("Pobranie z podpisu certyfikatu podpisującego");
         XAdESSignatureInfo signatureInfo = new XAdESSignatureInfo(signature);
         certificate = signatureInfo.getCertificate();

         // The signature value check and the full-signature check below validate against context,
         // so the signer's public key is installed on it first.
         context.setKeySelector(new PublicKeyKeySelector(certificate.getPublicKey()));

         logger.debug("Walidacja sygnatury id: " + signature.getId());

         List<?> refs = signature.getSignedInfo().getReferences();
         // References are checked first, so the certificate and signature value checks run only
         // after every reference has passed.
         verifyReferences(documentElement, refs, properties);

         logger.debug("Walidacja elementu SigningCertificate");

         // The v1 SigningCertificate property takes precedence; SigningCertificateV2 is consulted
         // only when no v1 property is present.
         SigningCertificate signingCertificate = (SigningCertificate) SignatureUtil.getSignedPropertyValue(signature, ObjectID.signingCertificate);
         if (null != signingCertificate) {
            logger.debug("Walidacja elementów Cert zawartych w elemencie SigningCertificate");

            List<?> certIDs = signingCertificate.getCertIDs();
            // An empty CertID list is only logged and does not fail verification. A non-empty list
            // must hold at least one CertID that matches the signer's certificate, or verification
            // fails.
            if (CollectionUtils.isNotEmpty(certIDs)) {

               logger.debug("Znaleziono {} elementów Cert w elemencie SigningCertificate", certIDs.size());

               boolean isValid = false;
               Iterator<?> i = certIDs.iterator();
               while (i.hasNext()) {
                  CertID certID = (CertID) i.next();

                  // Each CertID is checked against the encoded form of the signer's certificate,
                  // and the loop stops at the first match.
                  if (certID.validate(context, new OctetStreamData(new ByteArrayInputStream(certificate.getEncoded())))) {
                     isValid = true;
                     break;
                  }
               }

               if (!isValid) {
                  logger.debug("Nie znaleziono elementu Cert odpowiadającego certyfikatowi podpisującemu");
                  throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_IS_NOT_FOUND_IN_SIGNINGCERTIFICATE_ELEMENT);
               }
            } else {
               logger.debug("Nie znaleziono elementów Cert w elemencie SigningCertificate");
            }

         } else {
            logger.debug("Walidacja elementów Cert zawartych w elemencie SigningCertificateV2");

            // This is the fallback to the V2 property, with the same rules as v1: an empty list is
            // only logged, and a non-empty list needs one matching entry. When neither property
            // exists, the certificate check is skipped.
            SigningCertificateV2Impl signingCertificateV2 = (SigningCertificateV2Impl) SignatureUtil.getSignedPropertyValueOrAlt(signature, ObjectID.signingCertificateV2, true);
            if (signingCertificateV2 != null) {

               List<?> certIDsV2 = signingCertificateV2.getCertIDs();
               if (CollectionUtils.isNotEmpty(certIDsV2)) {

                  logger.debug("Znaleziono {} elementów Cert w elemencie SigningCertificate", certIDsV2.size());

                  boolean isValid = false;
                  Iterator<?> j = certIDsV2.iterator();
                  while (j.hasNext()) {
                     CertIDV2Impl certIDV2 = (CertIDV2Impl) j.next();

                     if (certIDV2.validate(context, new OctetStreamData(new ByteArrayInputStream(certificate.getEncoded())))) {
                        isValid = true;
                        break;
                     }
                  }

                  if (!isValid) {
                     logger.debug("Nie znaleziono elementu Cert odpowiadającego certyfikatowi podpisującemu");
                     throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_SIGNING_CERTIFICATE_IS_NOT_FOUND_IN_SIGNINGCERTIFICATE_ELEMENT);
                  }
               } else {
                  logger.debug("Nie znaleziono elementów Cert w elemencie SigningCertificate");
               }

            } else {
               logger.debug("Nie znaleziono elementu SigningCertificate");
            }
         }

         logger.debug("Walidacja wartości sygnatury id: {}", signature.getId());
         try {
            // An unsupported signature algorithm is reported as a UniXAdESVerifyException wrapping
            // the PKIException, before the signature value is checked.
            Algorithms.checkSupportedAlgorithm(signature.getSignedInfo().getSignatureMethod().getAlgorithm());
         } catch (PKIException e) {
            throw new UniXAdESVerifyException(e);
         }

         // The signature value is checked on its own first, so a bad value fails with
         // VALUE_VALIDATION_FAILED; any other failure of the full validate below yields
         // CORE_VALIDATION_FAILED.
         boolean coreVal = signature.getSignatureValue().validate(context);
         if (!coreVal) {
            logger.debug("Walidacja wartości sygnatury id: {} nie powiodła się", signature.getId());
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED, signature.getId());
         }

         logger.debug("Walidacja wartości sygnatury id: {} zakończona", signature.getId());

         logger.debug("Walidacja sygnatury id: {}", signature.getId());

         coreVal = signature.validate(context);
         if (!coreVal) {
            logger.debug("Walidacja sygnatury id: {} nie powiodła się", signature.getId());
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_CORE_VALIDATION_FAILED, signature.getId());
         }
         checklist.putTask(SigVerTask.INTEGRITY_VERIFICATION, Status.SUCCEEDED);

         logger.debug("Walidacja sygnatury id: {} zakończona", signature.getId());

      } catch (LSException | XMLSignatureException | CertificateEncodingException e) {
         // Exceptions from DOM loading, XML signature processing and certificate encoding are
         // wrapped as EXTERNAL_EXCEPTION, with the exception's class name as the argument.
         throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
      }
   }

   private List<javax.xml.crypto.dsig.Reference> getCollectedReferences() {

      // Returns the List stored in properties under this key, emptied first so it holds only the
      // references of this verification. It returns null when the property is absent or is not a
      // List, which turns collecting off. The cast does not check the element type.
      Object property = properties.get("com.fenteto.procertum.collectXAdESReferences");
      if (property == null) {
         return null;
      }
      if (!(property instanceof List)) {
         return null;
      } else {
         List<javax.xml.crypto.dsig.Reference> references = (List<javax.xml.crypto.dsig.Reference>) property;
         references.clear();
         return references;
      }
   }

   /**
    * Validates the signed references. When a collecting list is configured, every reference is added
    * to it and failures are only reported after all references have been processed.
    */
   private void verifyReferences(Element documentElement, List<?> refs, VerifyProperties properties) throws UniXAdESVerifyException, XMLSignatureException {
      // Digest mode stays off unless the property holds a value that BooleanUtils reads as true,
      // such as "true".
      boolean verifyByDigest = BooleanUtils.toBoolean(properties.getProperty("pl.pelritec.procertum.verifyByHash", "false"));
      List<javax.xml.crypto.dsig.Reference> collectedReferences = getCollectedReferences();

      Iterator<?> i = refs.iterator();
      while (i.hasNext()) {

         javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) i.next();

         boolean coreVal = false;

         if (collectedReferences != null) {
            // The reference is added before any check, so the list also holds a reference whose
            // check throws below.
            collectedReferences.add(ref);
         }

         logger.debug("Walidacja sygnatury id: {} referencja id: {} URI: {}", new Object[]{signature.getId(), ref.getId(), ref.getURI()});

         // A Manifest-typed reference, or an unsupported digest algorithm below, throws at once
         // even in collecting mode; these failures are never deferred.
         if ("http://www.w3.org/2000/09/xmldsig#Manifest".equals(ref.getType())) {
            throw new UniXAdESVerifyException(PKIErrorCode.UNSUPPORTED_SIGNATURE, "Reference with type: http://www.w3.org/2000/09/xmldsig#Manifest");
         }

         try {
            Algorithms.checkSupportedAlgorithm(ref.getDigestMethod().getAlgorithm());
         } catch (PKIException ex) {
            throw new UniXAdESVerifyException(ex);
         }

         ReferenceDataSource dataSource;
         // Digest mode applies only when it is enabled, a data source is found and the reference
         // type is null or Object. Otherwise the library validates the reference itself. The data
         // source lookup runs only when digest mode is on.
         if (!verifyByDigest || (dataSource = findDataSource(ref)) == null || !isObjectReference(ref)) {
            coreVal = ref.validate(context);
         } else {

            try {
               byte[] digest = ref.getDigestValue();
               // The whole data source stream is taken as the precomputed digest and compared byte
               // for byte with the reference's DigestValue, so the source must supply digest bytes
               // and not the referenced content.
               byte[] calculatedDigest = IOUtils.toByteArray(dataSource.getInputStream());
               coreVal = Arrays.equals(digest, calculatedDigest);
               if (coreVal) {
                  // On a match, the result is stored by reflection in the reference object's
                  // valid_ and calculatedDigestValue_ fields, which the collecting pass below
                  // reads back. On a mismatch nothing is written. Any exception in this block
                  // becomes a UniXAdESVerifyException.
                  FieldUtils.writeField(ref, "valid_", true, true);
                  FieldUtils.writeField(ref, "calculatedDigestValue_", calculatedDigest, true);
               }
            } catch (Exception e) {
               logger.error("Błąd podczas weryfikacji referencji", e);
               throw new UniXAdESVerifyException(e);
            }
         }

         if (logger.isDebugEnabled()) {
            logger.debug("Walidacja sygnatury id: {} referencja id: {} URI: {} {}", new Object[]{signature.getId(), ref.getId(), ref.getURI(), coreVal ? "zakończona" : "nie powiodła się"});
         }

         // Without a collecting list, the first failing reference ends verification here.
         if (collectedReferences == null && !coreVal) {
            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, signature.getId(), ref.getId());
         }
      }

      // In collecting mode, a second pass reads each reference's result back from ReferenceImpl's
      // valid_ field. The first invalid reference then throws, after every reference has been
      // added to the list.
      if (collectedReferences != null) {
         i = refs.iterator();

         while (i.hasNext()) {
            javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) i.next();

            try {
               boolean coreVal = FieldUtils.getDeclaredField(ReferenceImpl.class, "valid_", true).getBoolean(ref);
               if (!coreVal) {
                  throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, signature.getId(), ref.getId());
               }
            } catch (IllegalAccessException e) {
               e.printStackTrace();
            }
         }
      }
   }

   private boolean isObjectReference(javax.xml.crypto.dsig.Reference ref) {
      String referenceType = ref.getType();
      // A missing Type attribute counts as an Object reference, so untyped references qualify for
      // digest mode.
      return referenceType == null || referenceType.equals("http://www.w3.org/2000/09/xmldsig#Object");
   }

   private ReferenceDataSource findDataSource(javax.xml.crypto.dsig.Reference ref) {

      // The data source is looked up by the reference Id first and then by its URI, so a source
      // registered under either key is found; null means there is none.
      ReferenceDataSource dataSource = dataSources.get(ref.getId());
      if (dataSource == null) {
         dataSource = dataSources.get(ref.getURI());
      }
      return dataSource;
   }

   /**
    * Validates every reference inside the Manifest that signatureRef points to, and fails on the
    * first invalid one. The URI must be a same-document reference such as "#m1". Only the leading
    * character is dropped, giving "m1" for log messages, while the element lookup uses the full
    * URI.
    */
   private void verifyManifest(Element documentElement, javax.xml.crypto.dsig.Reference signatureRef) throws UniXAdESVerifyException, XMLSignatureException {

      String signatureRefUri = signatureRef.getURI();
      String id = signatureRefUri.substring(1);
      try {
         Element manifestElement = DOMUtil.getElementById(documentElement, signatureRefUri);

         // A Manifest that cannot be found is reported as a validation failure of the outer
         // reference signatureRef.
         if (manifestElement == null) { // brak elementu Manifest wyłuskanego z referencji
            if (logger.isDebugEnabled()) {
               logger.debug("Brak elementu Manifest o Id: {} wskazywanym przez referencję o Id: {}", id, signatureRef.getId());
            }

            throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, signature.getId(), signatureRef.getId());
         }

         Manifest manifest = new ManifestImpl(context, manifestElement);
         List<?> refs = manifest.getReferences();

         Iterator<?> i = refs.iterator();

         while (i.hasNext()) {
            javax.xml.crypto.dsig.Reference ref = (javax.xml.crypto.dsig.Reference) i.next();

            // Only one level of Manifest is supported; a Manifest-typed reference inside it is
            // rejected as UNSUPPORTED_SIGNATURE.
            if (ref.getType().equals("http://www.w3.org/2000/09/xmldsig#Manifest")) {
               throw new UniXAdESVerifyException(PKIErrorCode.UNSUPPORTED_SIGNATURE, "Nested Manifest elements");
            }

            boolean coreVal = false;
            coreVal = ref.validate(context);

            if (!coreVal) {
               if (logger.isDebugEnabled()) {
                  logger.debug("Walidacja sygnatury id: {} referencja id: {} URI: {} nie powiodła się", signature.getId(), ref.getId(), ref.getURI());
               }

               throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, signature.getId(), ref.getId());
            }

         }

      } catch (MarshalException e) {
         // A Manifest that cannot be unmarshalled is reported as a validation failure of the outer
         // reference signatureRef, not as a parsing error.
         if (logger.isDebugEnabled()) {
            logger.debug("Błąd podczas dekodowania elementu Manifest o Id: {}", id);
         }
         throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_REFERENCE_VALIDATION_FAILED, signature.getId(), signatureRef.getId());
      }
   }
}
