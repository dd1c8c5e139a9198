package pl.pelritec.pcja.gui.components;

import java.awt.Frame;

/**
 * Podsumowanie szyfrowania: liczba wszystkich plików, zaszyfrowanych, błędnych i pominiętych.
 */
public class EncryptingStatsDialog extends FileStatsDialog
{
    private static final long serialVersionUID = 4602561376890551270L;

    public EncryptingStatsDialog(Frame parent, boolean modal)
    {
        super(parent, modal, "EncryptingStatsDialog", "encryptedLabel", "notEncryptedLabel");
    }
}
