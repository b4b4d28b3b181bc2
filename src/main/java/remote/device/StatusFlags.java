package remote.device;

/**
 * Status bits of one sample.
 */
public class StatusFlags {
    /**
     * SampleQueue copies these whole. isValid reads only bit 0.
     */
    public byte bits;

    // Bit 0 marks a valid reading.
    public boolean isValid() {
        return (bits & 0x01) != 0;
    }
}
