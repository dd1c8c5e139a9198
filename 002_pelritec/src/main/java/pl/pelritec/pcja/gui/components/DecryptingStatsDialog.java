package pl.pelritec.pcja.gui.components;

import java.awt.Frame;

/**
 * Podsumowanie deszyfrowania: liczba wszystkich plików, odszyfrowanych, błędnych i pominiętych.
 */
public class DecryptingStatsDialog extends FileStatsDialog
{
    private static final long serialVersionUID = -6759326301155820648L;

    public DecryptingStatsDialog(Frame parent, boolean modal)
    {
        super(parent, modal, "DecryptingStatsDialog", "decryptedLabel", "notDecryptedLabel");
    }
}
