package remote.device;

/**
 * Status bits of one sample.
 */
public class StatusFlags {
    public byte bits;

    // Bit 0 marks a valid reading.
    public boolean isPrimary() {
        return (bits & 0x01) != 0;
    }
}
