/*
 * Holds verification settings, inheriting object storage and library-default lookup from
 * BaseProperties.
 */
package pl.pelritec.procertum;

/** Ustawienia weryfikacji podpisu. */
public class VerifyProperties extends BaseProperties {

    private static final long serialVersionUID = 1L;
}
