package remote.device;

/**
 * Combines the bytes of advertising packets into numbers.
 */
public final class ByteUtils {
    // Unsigned 16-bit value, 0 to 65535.
    public static int combine16(byte hi, byte lo) {
        return ((hi & 0xff) << 8) | (lo & 0xff);
    }

    // Sign-extended 16-bit value, -32768 to 32767.
    public static int combineSigned16(byte hi, byte lo) {
        // For example, 0xff and 0xfe give 65534 from combine16 and -2 here.
        return (short) combine16(hi, lo);
    }

    public static int combine32(byte b3, byte b2, byte b1, byte b0) {
        // b3 is the most significant byte. A set top bit makes the result negative, so 0x80,0,0,0
        // gives Integer.MIN_VALUE.
        return (combine16(b3, b2) << 16) | combine16(b1, b0);
    }

    // (actual - expected) modulo 256, so a sequence that wrapped past 0xff gives a small delta.
    public static int wrappedDelta(byte expected, byte actual) {
        // For example, expected 0xfe and actual 0x01 give 3.
        return (actual - expected) & 0xff;
    }
}
