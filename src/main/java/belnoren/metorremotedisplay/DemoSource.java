package belnoren.metorremotedisplay;

/**
 * Demo readings: a slow sweep through all grade levels, less an optional offset.
 */
public class DemoSource {
    private static final double AMPLITUDE = 25; // mm
    private static final double PERIOD = 30000; // ms
    private double offset = Double.NaN;

    public double getValue() {
        // Repeats every PERIOD ms between -25 and 25 mm. For example, 7500 ms into a period gives
        // 25.
        double value = AMPLITUDE * Math.sin(2 * Math.PI * (System.currentTimeMillis() % (long) PERIOD) / PERIOD);
        return isOffsetSet() ? value - offset : value;
    }

    // NaN clears the offset.
    public void setOffset(double value) {
        offset = value;
    }

    public boolean isOffsetSet() {
        return !Double.isNaN(offset);
    }

    // Battery level of the demo device: full.
    public byte getBatteryLevel() {
        return 3;
    }
}
