/*
 * Wraps one PKCS#11 slot for display and comparison. It reads the token, token info and slot info
 * fresh on each call and turns any TokenException into a logged null.
 */
package pl.pelritec.pcja.gui.components;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class TokenInfoItem {
    private static final Logger log;
    
    static {
        // The log4j configuration property is set before the logger is created, so it is already
        // in place for this first lookup.
        System.setProperty("log4j.configuration", "pl/pelritec/pcja/log4j.properties");
        log = LogManager.getLogger(TokenInfoItem.class);
    }
    
    private Slot slot;

    public TokenInfoItem(Slot slot) throws TokenException {
        // A null slot is refused here, so later methods can use slot without a check.
        if (slot == null)
            throw new IllegalArgumentException("slot is null");

        this.slot = slot;
    }

    public Token getToken() {
        try {
            return slot.getToken();
        } catch (TokenException ex) {
            log.error("", ex);
            return null;
        }
    }

    public TokenInfo getTokenInfo() {
        try {
            Token token = slot.getToken();
            return token != null ? token.getTokenInfo() : null;
        } catch (TokenException ex) {
            log.error("", ex);
            return null;
        }
    }

    public Slot getSlot() {
        return slot;
    }

    public SlotInfo getSlotInfo() {
        try {
            return slot.getSlotInfo();
        } catch (TokenException ex) {
            log.error("", ex);
            return null;
        }
    }

    @Override
    public String toString() {
        SlotInfo info = getSlotInfo();
        // Shows the trimmed slot description, or an empty string when the slot info cannot be
        // read.
        return info != null ? "" + info.getSlotDescription().trim() : "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (!(obj instanceof TokenInfoItem))
            return false;
        else {
            Token token = getToken();
            return token != null && token.equals(((TokenInfoItem) obj).getToken());
        }
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing the current token, and gives 0 when there is none.
        return getToken() != null ? getToken().hashCode() : 0;
    }
}
