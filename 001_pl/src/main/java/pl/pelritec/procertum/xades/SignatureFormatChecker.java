/*
 * Classifies a XAdES signature by which validation-data properties it carries. collectFlags turns
 * the signed SigningCertificate property and each recognised unsigned signature property into one
 * bit of an int. Each ValidationDataFormat's getFlags() value is the set of bits that format
 * requires. A format is met when all its bits are present, and it is the highest when no format of
 * a greater getLevel() is also met. The public stream overloads find the signature by id through
 * SignatureUtil and then delegate to the package-private overloads that take an XAdESSignature.
 */
package pl.pelritec.procertum.xades;

import iaik.asn1.ObjectID;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.exception.PKIException;

class SignatureFormatChecker {
   private static Logger logger = LogManager.getLogger(SignatureFormatChecker.class);
   /**
    * Each property has its own power-of-two bit so several can be OR-ed into one int; these values
    * match the literals used in collectFlags.
    */
   private static final int FLAG_SIGNING_CERTIFICATE = 1;
   private static final int FLAG_SIGNATURE_TIMESTAMP = 2;
   private static final int FLAG_COMPLETE_REVOCATION_REFS = 4;
   private static final int FLAG_COMPLETE_CERTIFICATE_REFS = 8;
   private static final int FLAG_CERTIFICATE_VALUES = 16;
   private static final int FLAG_REVOCATION_VALUES = 32;
   private static final int FLAG_REFS_ONLY_TIMESTAMP = 64;
   private static final int FLAG_SIG_AND_REFS_TIMESTAMP = 128;
   private static final int FLAG_ARCHIVE_TIMESTAMP = 256;
   /**
    * The masks are unions of the flag bits above, for example 3 = 1|2, 15 = 1|2|4|8, 143 = 15|128
    * and 307 = 256|32|16|2|1.
    */
   static final int FORMAT_BASIC_MASK = 1;
   static final int FORMAT_LEVEL_B_MASK = 3;
   static final int FORMAT_LEVEL_C_MASK = 15;
   static final int FORMAT_LEVEL_D_MASK = 143;
   static final int FORMAT_LEVEL_E_MASK = 79;
   static final int FORMAT_LEVEL_F_MASK = 63;
   static final int FORMAT_LEVEL_G_MASK = 191;
   static final int FORMAT_LEVEL_H_MASK = 127;
   static final int FORMAT_LEVEL_I_MASK = 307;

   /**
    * Each null argument is rejected with IllegalArgumentException before the stream is read;
    * looking up the signature by id may throw PKIException or IOException.
    */
   public static boolean meetsMinimumFormat(InputStream loader, String signatureId, ValidationDataFormat format) throws PKIException, IOException {
      if (null == loader) {
         throw new IllegalArgumentException("'signature' mustn't be null");
      } else if (null == signatureId) {
         throw new IllegalArgumentException("'signatureId' mustn't be null");
      } else if (null == format) {
         throw new IllegalArgumentException("'format' mustn't be null");
      } else {
         return meetsMinimumFormat(SignatureUtil.findSignatureInStream(loader, signatureId), format);
      }
   }

   static boolean meetsMinimumFormat(XAdESSignature signature, ValidationDataFormat format) {
      if (logger.isDebugEnabled()) {
         logger.debug("Sprawdzenie czy wskazany podpis XAdES spełnia warunki minimalne formatu " + format + "(signatureId: " + signature.getId() + ")");
      }

      return hasRequiredFlags(collectFlags(signature), format);
   }

   public static boolean isHighestFormat(InputStream loader, String signatureId, ValidationDataFormat format) throws PKIException, IOException {
      if (null == loader) {
         throw new IllegalArgumentException("'signature' mustn't be null");
      } else if (null == signatureId) {
         throw new IllegalArgumentException("'signatureId' mustn't be null");
      } else if (null == format) {
         throw new IllegalArgumentException("'format' mustn't be null");
      } else {
         return isHighestFormat(SignatureUtil.findSignatureInStream(loader, signatureId), format);
      }
   }

   static boolean isHighestFormat(XAdESSignature signature, ValidationDataFormat format) {
      if (logger.isDebugEnabled()) {
         logger.debug("Sprawdzenie czy format '" + format + "' jest najwyższy, do jakiego można zaliczyć podany podpis XAdES (signatureId: " + signature.getId() + ")");
      }

      return isHighestFormatForFlags(collectFlags(signature), format);
   }

   /**
    * Builds the presence bitmask for one signature. Bit 1 comes from the signed properties; the
    * other bits come from the unsigned signature values, where only each value's type counts.
    * Repeated values of one type set the same bit once, and values of unrecognised types are
    * ignored. Example: a signing certificate, one SignatureTimeStamp and CompleteCertificateRefs
    * give 1|2|8 = 11.
    */
   private static int collectFlags(XAdESSignature signature) {
      assert null != signature;

      int flags = 0;
      Object unsignedProp = SignatureUtil.getSignedPropertyValue(signature, ObjectID.signingCertificate);
      if (null != unsignedProp) {
         flags = 1;
      }

      Iterator iterator = SignatureUtil.getUnsignedSignatureValues(signature).iterator();

      // The outer loop runs only once: the inner loop drains the iterator and the method then
      // returns.
      while(true) {
         while(iterator.hasNext()) {
            Object unsignedProp1 = iterator.next();
            // Because of the else-if chain, each value sets at most one bit, taken from the first
            // type in this order that it is an instance of.
            if (unsignedProp1 instanceof SignatureTimeStamp) {
               flags |= 2;
            } else if (unsignedProp1 instanceof CompleteCertificateRefs) {
               flags |= 8;
            } else if (unsignedProp1 instanceof CompleteRevocationRefs) {
               flags |= 4;
            } else if (unsignedProp1 instanceof CertificateValues) {
               flags |= 16;
            } else if (unsignedProp1 instanceof RevocationValues) {
               flags |= 32;
            } else if (unsignedProp1 instanceof RefsOnlyTimeStamp) {
               flags |= 64;
            } else if (unsignedProp1 instanceof SigAndRefsTimeStamp) {
               flags |= 128;
            } else if (unsignedProp1 instanceof ArchiveTimeStamp) {
               flags |= 256;
            }
         }

         if (logger.isDebugEnabled()) {
            logger.debug("Flagi dla sprawdzanego podpisu: " + flags);
         }

         return flags;
      }
   }

   private static boolean hasRequiredFlags(int flags, ValidationDataFormat format) {
      // Subset test: true only when every bit the format requires is present. With required flags
      // 3, signature flags 11 give 11&3 = 3, so the format is met; flags 9 give 9&3 = 1, so it is
      // not. A format whose getFlags() is 0 is met by any signature.
      boolean ret = (format.getFlags() & flags) == format.getFlags();
      if (logger.isDebugEnabled()) {
         logger.debug("Podpis " + (ret ? "spełnia warunki minimalne " : "NIE spełnia warunków minimalnych ") + "(wymagane flagi: " + format.getFlags() + ")");
      }

      return ret;
   }

   /**
    * Returns false at once if the format itself is not met. Only a strictly greater level
    * disqualifies it, so formats that share one level can all count as highest for the same flags.
    */
   private static boolean isHighestFormatForFlags(int flags, ValidationDataFormat format) {
      if (!hasRequiredFlags(flags, format)) {
         return false;
      } else {
         int formatLevel = format.getLevel();
         ValidationDataFormat[] formats = ValidationDataFormat.values();
         int count = formats.length;

         for(int index = 0; index < count; ++index) {
            ValidationDataFormat otherFormat = formats[index];
            if (otherFormat.getLevel() > formatLevel && hasRequiredFlags(flags, otherFormat)) {
               return false;
            }
         }

         return true;
      }
   }

   public static Set<ValidationDataFormat> getSupportedFormats(InputStream loader, String signatureId) throws PKIException, IOException {
      return getSupportedFormats(SignatureUtil.findSignatureInStream(loader, signatureId));
   }

   static Set<ValidationDataFormat> getSupportedFormats(XAdESSignature signature) {
      // Flags are collected once, and every format that is highest for them is kept. The set is
      // empty when no format has all its required bits, and it can hold several formats of equal
      // level.
      int flags = collectFlags(signature);
      Set<ValidationDataFormat> ret = new HashSet(2);
      ValidationDataFormat[] formats = ValidationDataFormat.values();
      int count = formats.length;

      for(int index = 0; index < count; ++index) {
         ValidationDataFormat format = formats[index];
         if (isHighestFormatForFlags(flags, format)) {
            ret.add(format);
         }
      }

      return ret;
   }
}
