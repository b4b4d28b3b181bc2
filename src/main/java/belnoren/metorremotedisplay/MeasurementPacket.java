package belnoren.metorremotedisplay;

import remote.device.StatusFlags;

/**
 * One sample of an ADV_MEASUREMENT packet with its sub-packet.
 */
public class MeasurementPacket {
    public int rawValue;
    public int value;
    /**
     * Final and filled in place, so the packet always keeps the same StatusFlags.
     */
    public final StatusFlags flags = new StatusFlags();
    public byte sequence;
    public byte type;
    // StatusFrame for DRO2_FULL_V1, ModeInfo for DRO2_PART_V1, else null.
    public Object data;
}
