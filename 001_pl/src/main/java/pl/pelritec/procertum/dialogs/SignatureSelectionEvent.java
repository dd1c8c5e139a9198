package pl.pelritec.procertum.dialogs;

import java.util.EventObject;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;

/**
 * The signatures checked in a SignatureSelectionPanel after a change; empty when none is.
 */
public class SignatureSelectionEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final transient List<SignatureInfo> selectedSignatures;

	public SignatureSelectionEvent(Object source, List<SignatureInfo> selectedSignatures) {
		super(source);
		this.selectedSignatures = selectedSignatures;
	}

	public List<SignatureInfo> getSelectedSignaturesInfos() {
		return selectedSignatures;
	}
}
