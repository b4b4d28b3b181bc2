package belnoren.metorremotedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppHost {
    @Test
    public void firstStartAsksForTheLicenceScansAndDraws() throws Exception {
        start(true); // the licence screen opens and is answered
        showScreen();
        // One packet is taken because the app scans right after the licence is accepted.
        assertEquals(1, receiver.advertise(receiver.pairingInfo(5, 1, 1, 0)));
        assertTrue(textWidth(frame()) > 0); // the no-connection text
    }
}
