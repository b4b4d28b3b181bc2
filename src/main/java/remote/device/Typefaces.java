package remote.device;

import android.graphics.Typeface;

/**
 * Typefaces of the measurement screen.
 */
public final class Typefaces {
    /**
     * Created once when the class loads and shared by all users.
     */
    public static final Typeface condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
}
