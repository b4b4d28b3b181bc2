package remote.device;

/**
 * The device's measuring setup and the local offset; turns raw samples into readings in mm.
 */
public class Measurement {
    // Deadband widths in mm for AppSettings.deadband 0..6.
    private static final double[] WIDTHS = {0.5, 1, 2, 3, 5, 10, 20};

    private StatusFrame status = null;
    private ModeInfo mode = null;
    private long timestamp = 0;
    private double offset = Double.NaN;

    // Keeps the frame; true when the setup changed (the first frame counts as a change).
    public boolean applyStatus(StatusFrame frame) {
        // frame must not be null. A null status is never equal, which is why the first frame
        // counts as a change.
        boolean changed = !frame.equals(status);
        status = frame;
        return changed;
    }

    public void applyMode(ModeInfo info) {
        mode = info;
    }

    // The 2-bit mode, 0..3, drawn as the battery level.
    public byte getBatteryLevel() {
        // Only the low two bits are kept. For example, mode 0x07 gives 3.
        return mode == null ? 0 : (byte) (mode.mode & 0x03);
    }

    public long getTimestamp() {
        return timestamp;
    }

    // Set by SampleQueue when it queues a sample.
    public void setTimestamp(long time) {
        timestamp = time;
    }

    // Raw samples count from the middle of the range in steps of 10^-decimalMode mm.
    public double getDisplayValue(int index) {
        int range = status == null ? 0 : status.range;
        int decimals = status == null ? 0 : status.decimalMode;
        // Without a status, the index itself is the value. For example, range 2000, decimals 1 and
        // index 1250 give (1250 - 1000) / 10 = 25.0. An odd range is halved with integer division.
        double value = (index - range / 2) / Math.pow(10, decimals);
        return isOffsetSet() ? value - offset : value;
    }

    // Grade level: whole deadband widths, clamped to -4..4.
    public int countSteps(double raw) {
        // deadband must be 0..6 or the lookup throws. The cast truncates toward zero. With width 1
        // mm, 2.7 gives 2, -0.9 gives 0 and -9 gives -4.
        int level = (int) (raw / WIDTHS[AppSettings.getInstance().deadband]);
        return Math.max(-4, Math.min(4, level));
    }

    public double scaleValue(double raw, int level) {
        // Inside the deadband, level 0, the value is shown as 0.
        return level == 0 ? 0 : raw;
    }

    // The device applies an offset of its own.
    public boolean hasDeviceOffset() {
        return status != null && status.hasOffset;
    }

    // NaN clears the local offset.
    public void setOffset(double value) {
        offset = value;
    }

    public boolean isOffsetSet() {
        return !Double.isNaN(offset);
    }
}
