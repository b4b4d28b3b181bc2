package easing;

/**
 * Easing curve of a motion point (k_2.b); k_2 only holds it.
 */
public class CurveEasing {
}
