package pl.pelritec.swing;

import java.awt.Frame;
import java.io.File;

/**
 * Modalne pytanie o kopertę, która już istnieje: nadpisać, pominąć czy anulować. Działa jak
 * {@link OverrideFileDialog}, z tekstami "OverrideEnvelopeDialog.*".
 */
public class OverrideEnvelopeDialog extends OverrideFileDialog {
    private static final long serialVersionUID = 1L;

    protected OverrideEnvelopeDialog(Frame parent, boolean modal) {
        super(parent, modal, "OverrideEnvelopeDialog");
    }

    public static Action show(Frame parent, File envelopeFile, boolean showApplyToAllCheckBox) {
        return show(new OverrideEnvelopeDialog(parent, true), parent, envelopeFile, showApplyToAllCheckBox);
    }
}
