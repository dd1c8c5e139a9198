package pl.pelritec.pcja.gui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jna.Library;
import com.sun.jna.Native;

import pl.pelritec.pcja.gui.components.ChangePinPanel.Option;

/** Against a SoftHSM2 token of its own (label SmartSignTest, PIN 1234, SO PIN/PUK 12345678). */
class ChangePinPanelTest {

    interface LibC extends Library {
        int setenv(String name, String value, int overwrite);

        int unsetenv(String name);
    }

    @TempDir
    static Path dir;
    static Slot slot;

    @BeforeAll
    static void token() throws Exception {
        File lib = new File("/usr/lib/softhsm/libsofthsm2.so");
        assumeTrue(lib.exists(), "softhsm2 is not installed");
        Path conf = dir.resolve("softhsm2.conf");
        Files.createDirectory(dir.resolve("tokens"));
        Files.writeString(conf, "directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n");
        ProcessBuilder init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "SmartSignTest",
                "--so-pin", "12345678", "--pin", "1234").inheritIO();
        init.environment().put("SOFTHSM2_CONF", conf.toString());
        assertEquals(0, init.start().waitFor());
        // A copy of the library is a module of its own, which reads SOFTHSM2_CONF when it initializes.
        Path copy = Files.copy(lib.toPath(), dir.resolve("libsofthsm2-test.so"));
        LibC libc = Native.load("c", LibC.class);
        String before = System.getenv("SOFTHSM2_CONF");
        libc.setenv("SOFTHSM2_CONF", conf.toString(), 1);
        Module module = Module.getInstance(copy.toString());
        try {
            module.initialize(null);
        } finally {
            if (before == null) {
                libc.unsetenv("SOFTHSM2_CONF");
            } else {
                libc.setenv("SOFTHSM2_CONF", before, 1);
            }
        }
        for (Slot s : module.getSlotList(true)) {
            if ("SmartSignTest".equals(s.getToken().getTokenInfo().getLabel().trim())) {
                slot = s;
            }
        }
    }

    static void login(boolean userType, String pin) throws TokenException {
        Session session = slot.getToken().openSession(true, true, null, null);
        try {
            session.login(userType, pin.toCharArray());
            session.logout();
        } finally {
            session.closeSession();
        }
    }

    static void assertWrong(Option option, String secret) {
        TokenException e = assertThrows(TokenException.class,
                () -> ChangePinPanel.change(slot, option, secret.toCharArray(), "0000".toCharArray()));
        assertEquals(PKCS11Constants.CKR_PIN_INCORRECT, ChangePinPanel.errorCode(e));
    }

    @Test
    void changesThePinOnlyWithTheCurrentPin() throws TokenException {
        assertWrong(Option.SET_PIN, "9999");
        ChangePinPanel.change(slot, Option.SET_PIN, "1234".toCharArray(), "4321".toCharArray());
        login(Session.UserType.USER, "4321");
        ChangePinPanel.change(slot, Option.SET_PIN, "4321".toCharArray(), "1234".toCharArray());
    }

    @Test
    void unblocksThePinWithThePuk() throws TokenException {
        assertWrong(Option.UNBLOCK_PIN, "1234");
        ChangePinPanel.change(slot, Option.UNBLOCK_PIN, "12345678".toCharArray(), "5555".toCharArray());
        login(Session.UserType.USER, "5555");
        ChangePinPanel.change(slot, Option.UNBLOCK_PIN, "12345678".toCharArray(), "1234".toCharArray());
    }

    @Test
    void changesThePuk() throws TokenException {
        assertWrong(Option.SET_PUK, "1234");
        ChangePinPanel.change(slot, Option.SET_PUK, "12345678".toCharArray(), "87654321".toCharArray());
        login(Session.UserType.SO, "87654321");
        ChangePinPanel.change(slot, Option.SET_PUK, "87654321".toCharArray(), "12345678".toCharArray());
    }
}
