package pl.pelritec.swing.system.mappings;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;

/**
 * Odwzorowanie JNA biblioteki natywnej NativeUtils (Windows), która otwiera okno nowej wiadomości
 * domyślnego klienta poczty. Biblioteka ładuje się przy pierwszym odwołaniu do {@link #INSTANCE};
 * MailSender sięga po nią tylko w Windows.
 */
public interface NativeUtils extends Library {

    NativeUtils INSTANCE = Native.load("NativeUtils", NativeUtils.class);

    /**
     * @param subject temat wiadomości
     * @param note treść wiadomości
     * @param attachments bezwzględne ścieżki załączników
     * @param count liczba załączników
     * @return 0 gdy się udało, w przeciwnym razie kod błędu
     */
    int SendEmail(WString subject, WString note, WString[] attachments, int count);
}
