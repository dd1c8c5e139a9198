/*
 * Flattens a XAdES certificate identifier, in either its CertID or CertIDV2 form, into four
 * nullable fields and renders them as a localized text block. Both constructors read the
 * issuer/serial pair and the digest algorithm/value separately, so either group may be null while
 * the other is set. describe then prints only the groups that are present, under a numbered
 * heading.
 */
package pl.pelritec.procertum.dialogs;

import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.CertIDV2;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.IssuerSerial;
import iaik.xml.crypto.xades.IssuerSerialV2;

import java.math.BigInteger;
import java.util.ResourceBundle;

import javax.xml.crypto.dsig.DigestMethod;

import org.apache.commons.lang3.StringUtils;

import pl.pelritec.procertum.util.HexUtil;

class CertIdDetails {
  public final String issuerName;
  public final BigInteger serialNumber;
  public final DigestMethod digestMethod;
  public final byte[] digestValue;

  /**
   * The issuer name and serial number come together from IssuerSerial, and both stay null when it
   * is absent. describe checks only issuerName to decide whether to print this group.
   */
  CertIdDetails(CertID certID) {
    IssuerSerial issuerSerial = certID.getIssuerSerial();
    if (issuerSerial == null) {
      issuerName = null;
      serialNumber = null;
    } else {
      issuerName = issuerSerial.getIssuerName();
      serialNumber = issuerSerial.getSerialNumber();
    }
    DigestAlgAndValue certDigest = certID.getCertDigest();
    if (certDigest == null) {
      digestMethod = null;
      digestValue = null;
    } else {
      digestMethod = certDigest.getDigestMethod();
      digestValue = certDigest.getDigestValue();
    }
  }

  /**
   * Same steps as the CertID constructor, except that the issuer and serial are read from
   * IssuerSerialV2. The digest handling is identical.
   */
  CertIdDetails(CertIDV2 certID) {
    IssuerSerialV2 issuerSerialV2 = certID.getIssuerSerialV2();
    if (issuerSerialV2 == null) {
      issuerName = null;
      serialNumber = null;
    } else {
      issuerName = issuerSerialV2.getIssuerName();
      serialNumber = issuerSerialV2.getSerialNumber();
    }
    DigestAlgAndValue certDigest = certID.getCertDigest();
    if (certDigest == null) {
      digestMethod = null;
      digestValue = null;
    } else {
      digestMethod = certDigest.getDigestMethod();
      digestValue = certDigest.getDigestValue();
    }
  }

  /**
   * pozycja is printed in brackets after the localized heading. bundle must hold every key used
   * here, or getString throws MissingResourceException.
   */
  String describe(int pozycja, ResourceBundle bundle) {
    StringBuilder sb = new StringBuilder();
    sb.append(bundle.getString("Certyfikat")).append("[").append(pozycja).append("]:\n").append("---------------\n");
    if (issuerName != null) {
      String hexSerialNumer = HexUtil.biToHex(serialNumber).toUpperCase();
      // An odd-length hex serial gets one leading zero so that grouping by two characters yields
      // whole bytes. For example, "ABC" becomes "0ABC".
      if (hexSerialNumer.length() % 2 != 0) {
        hexSerialNumer = StringUtils.leftPad(hexSerialNumer, hexSerialNumer.length() + 1, '0');
      }
      hexSerialNumer = pl.pelritec.procertum.util.StringUtils.addSpaces(hexSerialNumer, 2);
      sb.append(bundle.getString("Wystawca")).append(": ").append(issuerName).append("\n").append(bundle.getString("Numer seryjny")).append(": ").append(hexSerialNumer).append("\n");
    }
    // digestMethod must be non-null whenever digestValue is, because both are read from the same
    // DigestAlgAndValue.
    if (digestValue != null) {
      final String algorithmURI = digestMethod.getAlgorithm();
      sb.append(bundle.getString("Algorytm skrótu")).append(": ").append(algorithmURI).append("\n").append(bundle.getString("Skrót z certyfikatu")).append(": ").append(pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(digestValue), 4)).append("\n\n");
    }
    return sb.toString();
  }

}
