package belnoren.metorremotedisplay;

import remote.device.StatusFlags;

/**
 * The four samples of an ADV_MULTI_MEASUREMENT packet, values[0] the newest.
 */
public class MultiPacket {
    public int rawValue;
    /**
     * Fixed at four entries, one for each sample in the packet.
     */
    public final int[] values = new int[4];
    public final StatusFlags flags = new StatusFlags();
    public byte sequence;
}
