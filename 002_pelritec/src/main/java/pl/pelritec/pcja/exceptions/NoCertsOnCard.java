/*
 * Checked exception type whose constructors pass an optional message and cause unchanged to
 * Exception.
 */
package pl.pelritec.pcja.exceptions;

public class NoCertsOnCard  extends Exception
{
	public NoCertsOnCard()
    {
        super();
    }

    public NoCertsOnCard(String msg)
    {
        super(msg);
    }

    public NoCertsOnCard(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
