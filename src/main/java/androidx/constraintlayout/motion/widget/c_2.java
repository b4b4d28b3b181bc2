package androidx.constraintlayout.motion.widget;

/**
 * A view that takes its bounds as floats.
 */
interface c_2 {
    void a(float l, float t, float r, float b);
}
