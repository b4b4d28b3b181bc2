/*
 * Checks AdvPacket's validity rules and the length limit on pairing names, using frames built by
 * Receiver.
 */
package belnoren.metorremotedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import standin.Receiver;

public class AdvPacketTest extends AppHost {
    @Test
    public void shortFramesAndOtherMakersAreInvalid() {
        byte[] frame = receiver.measurement(30000, 1, 0, Receiver.mode(0));
        assertTrue(new AdvPacket(receiver.device, frame).isValid());
        // The same frame cut to 30 bytes is rejected.
        assertFalse(new AdvPacket(receiver.device, Arrays.copyOf(frame, 30)).isValid());
        // Changing byte 5 alone makes the frame invalid, so validity depends on that byte.
        frame[5] = 0x4c;
        assertFalse(new AdvPacket(receiver.device, frame).isValid());
    }

    @Test
    public void pairingNamesEndAtTheFirstZeroOrAfterEightCharacters() {
        Receiver longName = new Receiver("00:11:22:33:44:77", "ABCDEFGHIJ", 7);
        // A ten-letter name keeps only its first eight characters.
        assertEquals("ABCDEFGH", new AdvPacket(longName.device, longName.pairingInfo(5, 1, 1, 0)).getPairingInfo().deviceName);
    }
}
