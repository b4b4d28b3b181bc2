package androidx.constraintlayout.motion.widget;

/**
 * Shared constants of the motion classes.
 */
class d_2 {
    // Marks a value that is not set.
    static final int a = -1;
}
