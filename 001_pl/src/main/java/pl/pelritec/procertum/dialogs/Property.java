package pl.pelritec.procertum.dialogs;

import iaik.asn1.ObjectID;

/**
 * One row of a property table: a name, a short value for the table cell and an extended value for
 * the text area under the table. A row read from a signature attribute also keeps the attribute's
 * OID and, for attributes that can be opened, the decoded value (a list of certificates) or the
 * encoded bytes (a time-stamp token).
 */
public class Property {
	/** Certificate field of version 1 (version, serial number, names, validity, key). */
	public static final int FIELD = 1;
	/** Non-critical certificate extension. */
	public static final int EXTENSION = 2;
	/** Critical certificate extension. */
	public static final int CRITICAL_EXTENSION = 3;
	/** Value computed from the certificate, not stored in it (fingerprint). */
	public static final int COMPUTED = 4;

	private final String propName;
	private final String propValue;
	private final String extendedPropValue;
	private final int type;
	private final ObjectID oid;
	private final Object value;
	private final byte[] byteValue;

	/** The extended value is the value itself. */
	public Property(String name, String value) {
		this(name, value, value, FIELD, null, null, null);
	}

	public Property(String name, String value, String extendedValue) {
		this(name, value, extendedValue, FIELD, null, null, null);
	}

	/** @param type one of FIELD, EXTENSION, CRITICAL_EXTENSION, COMPUTED */
	public Property(String name, String value, int type) {
		this(name, value, value, type, null, null, null);
	}

	Property(String name, String propValue, String extendedValue, int type, ObjectID oid, Object value, byte[] byteValue) {
		this.propName = name;
		this.propValue = propValue;
		this.extendedPropValue = extendedValue;
		this.type = type;
		this.oid = oid;
		this.value = value;
		this.byteValue = byteValue;
	}

	public String getPropName() {
		return propName;
	}

	public String getPropValue() {
		return propValue;
	}

	public String getExtendedPropValue() {
		return extendedPropValue;
	}

	public int getType() {
		return type;
	}

	/** OID of the signature attribute the row describes, or null. */
	public ObjectID getOid() {
		return oid;
	}

	/** Decoded attribute value (the certificates of certificate values), or null. */
	public Object getValue() {
		return value;
	}

	/** Encoded attribute value (a time-stamp token), or null. */
	public byte[] getByteValue() {
		return byteValue;
	}
}
