/*
 * Holds signing settings, inheriting object storage and library-default lookup from
 * BaseProperties.
 */
package pl.pelritec.procertum;

/** Ustawienia składania podpisu. */
public class SignProperties extends BaseProperties {

    private static final long serialVersionUID = 1L;
}
