/*
 * Declares an empty package-private interface with no members.
 */
package pl.gov.fenvoro.xml.schematy.podpis_zaufany;

interface SignatureMarker {
}
