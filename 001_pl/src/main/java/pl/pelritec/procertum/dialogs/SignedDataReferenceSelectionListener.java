package pl.pelritec.procertum.dialogs;

import java.util.EventListener;
import java.util.List;

import pl.pelritec.procertum.SignedDataReference;

/**
 * Told which signed data references the user selected in a SignedDataReferenceSelectionPanel.
 */
public interface SignedDataReferenceSelectionListener extends EventListener {

	void referenceSelected(List<SignedDataReference> references);
}
