// Stands in for iaik.cms.IaikProvider of the IAIK CMS library (written from the project's callers).
package iaik.cms;

/**
 * The default SecurityProvider: JCA with the IAIK JCE algorithm names, as defined by
 * {@link SecurityProvider}. The project subclasses it to send card keys to their device.
 */
public class IaikProvider extends SecurityProvider {
}
