package pl.pelritec.procertum.dialogs;

import java.util.EventListener;

/**
 * Told each time the set of signatures checked in a SignatureSelectionPanel changes.
 */
public interface SignatureSelectionListener extends EventListener {

	void signatureSelectionActionPerformed(SignatureSelectionEvent event);
}
