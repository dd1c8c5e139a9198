/*
 * Checked exception with an optional message passed to Exception; it keeps no other state.
 */
package pl.pelritec.pcja.exceptions;

public class NoKeyFoundException extends Exception
{
    public NoKeyFoundException()
    {
        super();
    }

    public NoKeyFoundException(String msg)
    {
        super(msg);
    }
}
