package androidx.constraintlayout.motion.widget;

/**
 * The motion that a point is relative to.
 */
interface g_2 {
    // The centre at time t into pos, its velocity into vel.
    void b(double t, float[] pos, float[] vel);
}
