package remote.device;

/**
 * Mode of the device, sent in DRO2_PART_V1 sub-packets.
 */
public class ModeInfo {
    public byte flags;
    /**
     * Only its low two bits are read, by Measurement.getBatteryLevel.
     */
    public byte mode;
}
