/*
 * Compares device setups field by field. This lets Measurement.applyStatus tell a changed setup
 * from a repeated one.
 */
package remote.device;

/**
 * Measuring setup of the device, sent in DRO2_FULL_V1 sub-packets.
 */
public class StatusFrame {
    public int range;
    public byte typeCode;
    public byte decimalMode;
    public boolean hasOffset;
    public boolean extended;
    public byte resolution;
    public byte extraFlag;
    public byte rangeIndex;
    public byte subtype;

    @Override
    public boolean equals(Object other) {
        // A null or any other type is unequal, so the first frame compared against no status
        // counts as a change.
        if (!(other instanceof StatusFrame)) {
            return false;
        }
        StatusFrame o = (StatusFrame) other;
        return range == o.range && typeCode == o.typeCode && decimalMode == o.decimalMode
                && hasOffset == o.hasOffset && extended == o.extended && resolution == o.resolution
                && extraFlag == o.extraFlag && rangeIndex == o.rangeIndex && subtype == o.subtype;
    }

    @Override
    public int hashCode() {
        // Only range is hashed; frames that are equal always share a range, so the hash agrees
        // with equals.
        return range;
    }
}
