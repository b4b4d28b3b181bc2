/*
 * Robolectric tests of MotionPoint. The first checks the centre and velocity that getCenter gives,
 * both for the point alone and relative to a controller, where x acts as a radius and y as an
 * angle. The second checks that setView gives an ordinary View rounded integer bounds and a
 * FloatLayout view the exact float bounds.
 */
package androidx.constraintlayout.motion.widget;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotionPointTest {
    private static MotionPoint point() {
        MotionPoint point = new MotionPoint();
        point.x = 10;
        point.y = 20;
        point.width = 20;
        point.height = 40;
        return point;
    }

    @Test
    public void centreAndVelocityOnItsOwnAndOnAPath() {
        MotionPoint point = point();
        float[] pos = new float[2], vel = new float[2];
        // Attribute 1 sets x and 3 sets width, as the expected values show. The centre is 10 +
        // 20/2 = 20 and 20 + 40/2 = 40, and the x velocity is 10 + 4/2 = 12.
        point.getCenter(0, new int[] {1, 3}, new double[] {10, 20}, pos, new double[] {10, 4}, vel);
        assertArrayEquals(new float[] {20, 40}, pos, 1e-4f);
        assertArrayEquals(new float[] {12, 0}, vel, 1e-4f);

        // on a path x is the radius and y the angle around the path's centre (100, 200)
        point.mRelativeToController = new MotionController(new View(RuntimeEnvironment.getApplication())) {
            @Override
            public void getCenter(double t, float[] centre, float[] velocity) {
                centre[0] = 100;
                centre[1] = 200;
                velocity[0] = 1;
                velocity[1] = 2;
            }
        };
        // With radius 10 and angle 0 the centre lies 10 above (100, 200). The x velocity is 1 +
        // 10·5 = 51 from the turning angle, and the y velocity is 2 − 3 = −1 from the growing
        // radius.
        point.getCenter(0, new int[] {1, 2}, new double[] {10, 0}, pos, new double[] {3, 5}, vel);
        assertArrayEquals(new float[] {100, 190}, pos, 1e-4f);
        assertArrayEquals(new float[] {51, -1}, vel, 1e-4f);
    }

    static class FloatView extends View implements FloatLayout {
        float[] bounds;

        FloatView(Context context) {
            super(context);
        }

        @Override
        public void layout(float l, float t, float r, float b) {
            // Records the float bounds so the test can compare them without rounding.
            bounds = new float[] {l, t, r, b};
        }
    }

    @Test
    public void layoutIsRoundedExceptForFloatViews() {
        Context context = RuntimeEnvironment.getApplication();
        int[] attributes = {1, 2, 3, 4};
        double[] values = {10.6, 5, 20.3, 30};
        View view = new View(context);
        point().setView(0, view, attributes, values, new double[4], null, false);
        // Left 10.6 rounds to 11; right is 10.6 + 20.3 = 30.9, rounded to 31; bottom is 5 + 30 =
        // 35.
        assertArrayEquals(new int[] {11, 5, 31, 35}, new int[] {view.getLeft(), view.getTop(), view.getRight(), view.getBottom()});

        FloatView floatView = new FloatView(context);
        point().setView(0, floatView, attributes, values, new double[4], null, false);
        assertArrayEquals(new float[] {10.6f, 5, 30.9f, 35}, floatView.bounds, 1e-4f);
    }
}
