/*
 * Checked exception that carries a forAll flag next to its message. The constructors without a
 * message take the text from the shared Bundle resource, while the others use the caller's text.
 * The flag defaults to false and can be changed later through its setter.
 */
package pl.pelritec.pcja.exceptions;

import java.util.ResourceBundle;

public class OperationCancelled extends Exception
{
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	private boolean forAll = false;

	public OperationCancelled()
    {
        super(bundle.getString("Operacja anulowana"));
    }
	
	public OperationCancelled(boolean forAll)
    {
        super(bundle.getString("Operacja anulowana"));
        this.forAll = forAll;
    }

    public OperationCancelled(String msg)
    {
        super(msg);
    }

    public OperationCancelled(String msg, boolean forAll)
    {
        super(msg);
        this.forAll = forAll;
    }
    
    public boolean isForAll() {
		return forAll;
	}

    public void setForAll(boolean forAll) {
		this.forAll = forAll;
	}
}
