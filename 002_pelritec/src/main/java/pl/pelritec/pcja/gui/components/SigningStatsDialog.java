package pl.pelritec.pcja.gui.components;

import java.awt.Frame;

/**
 * Podsumowanie podpisywania: liczba wszystkich plików, podpisanych, błędnych i pominiętych.
 */
public class SigningStatsDialog extends FileStatsDialog
{
    private static final long serialVersionUID = -2217954170321364915L;

    public SigningStatsDialog(Frame parent, boolean modal)
    {
        super(parent, modal, "SigningStatsDialog", "signedLabel", "notSignedLabel");
    }
}
