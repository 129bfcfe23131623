/*
 * Serves a storage archive with one bit flipped, starts the app, and expects an Alert, no storage
 * for serial 3, an EXIT command, and then the MIDlet to stop running.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/** A storage archive that fails ArchiveChecker.verify is not stored; the start ends in the Exit alert. */
public class DamagedStorageTest {
    @Test
    public void aDamagedArchiveIsRefusedAndTheAlertExits() throws Exception {
        StandInServer.ROUTES.put("/storage", r -> {
            StandInServer.Resp resp = StandInServer.storage(r);
            // XOR with 1 flips the lowest bit of the middle byte, a single change inside the
            // archive's body.
            resp.body[resp.body.length / 2] ^= 1;
            return resp;
        });
        Phone.start();
        Phone.waitRequest("/storage?lang=");
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        assertNull(Phone.call(Phone.midlet(), "getStorageSerial", 3));
        assertEquals(Command.EXIT, Phone.command().getCommandType());
        Phone.waitFor("the app to exit", () -> !Phone.midlet().getClass().getName().equals("mpfiaOR"));
    }
}
