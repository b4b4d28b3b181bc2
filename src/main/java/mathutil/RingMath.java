/*
 * Finds the last value an arithmetic progression starting at a, with step modulo, reaches without
 * passing b. The private floorMod reduces each operand into [0, |step|) first, so negative inputs
 * give the same residues as positive ones.
 */
package mathutil;

public final class RingMath {
    private static final int wrapDistance(int a, int b, int modulo) {
        return floorMod(floorMod(a, modulo) - floorMod(b, modulo), modulo);
    }

    // Last element reached when stepping from a towards b with the given step.
    public static final int wrapStep(int a, int b, int modulo) {
        if (modulo > 0) {
            if (a < b) {
                // This is the largest value at most b that is congruent to a. For a=1, b=10, step
                // 4: floorMod(10-1... 2-1, 4) = 1, so the result is 9.
                return (b - wrapDistance(b, a, modulo));
            }
        } else if (modulo < 0) {
            if (a > b) {
                return (b + wrapDistance(a, b, -modulo));
            }
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }

        return b;
    }

    private static final int floorMod(int a, int modulo) {
        int remainder = a % modulo;
        return remainder < 0 ? remainder + modulo : remainder;
    }
}
