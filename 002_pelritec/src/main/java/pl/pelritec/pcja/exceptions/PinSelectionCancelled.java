/*
 * Checked exception that wraps an OperationCancelled as its cause; Exception builds the message
 * from that cause.
 */
package pl.pelritec.pcja.exceptions;

public class PinSelectionCancelled extends Exception{
	public PinSelectionCancelled(OperationCancelled e) {
		super(e);
	}
}
