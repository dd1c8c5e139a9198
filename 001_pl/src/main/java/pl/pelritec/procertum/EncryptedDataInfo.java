package pl.pelritec.procertum;

import java.util.ArrayList;
import java.util.List;

/** Opis jednej zaszyfrowanej koperty: rodzaj i odbiorcy. */
public class EncryptedDataInfo {

    private final boolean inclusive;
    private final List<EncryptedDataRecipientInfo> recipientInfos;

    /**
     * @param inclusive true, gdy kryptogram jest wewnątrz koperty; false, gdy leży w osobnym pliku
     * @param recipientInfos odbiorcy koperty
     */
    public EncryptedDataInfo(boolean inclusive, List<EncryptedDataRecipientInfo> recipientInfos) {
        this.inclusive = inclusive;
        this.recipientInfos = new ArrayList<>(recipientInfos);
    }

    public boolean isInclusive() {
        return inclusive;
    }

    public List<EncryptedDataRecipientInfo> getRecipientInfos() {
        return recipientInfos;
    }
}
