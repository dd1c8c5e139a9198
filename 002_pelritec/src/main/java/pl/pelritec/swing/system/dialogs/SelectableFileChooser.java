package pl.pelritec.swing.system.dialogs;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * Klasa wybiera ktory chooser pliku ma wyswietlic.
 * Jesli zmienna flaga isNetworkFileChooser ustawiona
 * na true, wtedy zwraca FastFileChooser
 * w przeciwnym wypadku zwraca domyslny JFileChooser
 * */
public class SelectableFileChooser{
    // flag for choosing the correct file chooser
    public static boolean isNetworkFileChooser = false;

    /**
     * The static flag is shared by all instances and read on each call, so changing it affects
     * every later chooser.
     */
    public JFileChooser getChooser() {
        if (!isNetworkFileChooser) {
            return new JFileChooser();
        } else {
            return FastFileChooser.create();
        }
    }

    /**
     * Same choice, starting in the given directory.
     */
    public JFileChooser getChooser(File file){
        if (isNetworkFileChooser){
            return FastFileChooser.create(file);
        }else{
            return new JFileChooser(file);
        }
    }
}
