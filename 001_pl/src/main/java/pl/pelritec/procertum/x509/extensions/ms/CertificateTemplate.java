package pl.pelritec.procertum.x509.extensions.ms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * Rozszerzenie zawierające informację o szablonie certyfikatu w AD.
 *
 */
public class CertificateTemplate extends V3Extension {


  /**
   * OID szablonu.
   */
  public final static ObjectID oid = new ObjectID("1.3.6.1.4.1.311.21.7", "certificateTemplate");


  /**
   * Identyfikator szablonu.
   */
  private ObjectID templateId;

  /**
   * Starsza wersja szablonu.
   */
  private INTEGER majorVersion;

  /**
   * Mniejsza wersja szablonu.
   */
  private INTEGER minorVersion;

  /**
   * Gets the ObjectID as an instance of ObjectID.
   *
   * @return the object identifier as an instance of ObjectID.
   */
  public ObjectID getObjectID() {
    return oid;
  }

  /**
   * Returns the hashcode of ObjectID.
   * @return The hash code of ObjectID.
   */

  public int hashCode() {
    // The hash depends only on the OID, so all instances share one hash value whatever template
    // they carry.
    return oid.hashCode();
  }

  /**
   * Initializes the extension from the given object.
   *
   * @param asn1 the ASN.1 encoded extension.
   * @exception X509ExtensionException if the extension could not be created.
   */
  public void init (ASN1Object asn1) throws X509ExtensionException {

    try {
      // Components are read by fixed position: template OID, then major version, then minor
      // version. A missing component is rethrown as X509ExtensionException carrying only the
      // message; a component of the wrong type is not caught here and surfaces as
      // ClassCastException.
      templateId = (ObjectID)asn1.getComponentAt(0);
      majorVersion = (INTEGER)asn1.getComponentAt(1);
      minorVersion = (INTEGER)asn1.getComponentAt(2);
    } catch (CodingException ex) {
      throw new X509ExtensionException(ex.getMessage());
    }

  }
  /**
   * Returns the ASN.1 encoding of this object. This method returns just pointer to the encoded object.
   *
   * @return the extension as an ASN.1 encoded object.
   * @exception X509ExtensionException if the extension could not be encoded.
   */
  public ASN1Object toASN1Object() throws X509ExtensionException {

    throw new X509ExtensionException("Coding not implemented");

  }


  /**
   * Returns identyfikator szablonu.
   *
   * @return identyfikator szablonu.
   */
  public String getID() {
    // Throws NullPointerException if init has not been called.
    return templateId.getName();
  }

  /**
   * Returns starsza wersja szablonu.
   *
   * @return starsza wersja szablonu.
   */
  public BigInteger getMajorVersion() {
    return (BigInteger)majorVersion.getValue();
  }

  /**
   * Returns mniejsza wersja szablonu.
   *
   * @return mniejsza wersja szablonu.
   */
  public BigInteger getMinorVersion() {
    return (BigInteger)minorVersion.getValue();
  }

}
