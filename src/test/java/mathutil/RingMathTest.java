/*
 * Checks RingMath.wrapStep: 1 stepping by 4 towards 10 stops at 9, 10 stepping by -4 towards 1
 * stops at 2, a start already past the end is returned as it is, and a step of 0 throws.
 */
package mathutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class RingMathTest {
    @Test
    public void wrapStepStopsAtTheLastStepBeforeTheEnd() {
        assertEquals(9, RingMath.wrapStep(1, 10, 4));
        assertEquals(2, RingMath.wrapStep(10, 1, -4));
        assertEquals(5, RingMath.wrapStep(7, 5, 4)); // already past the end
        assertThrows(IllegalArgumentException.class, () -> RingMath.wrapStep(1, 10, 0));
    }
}
