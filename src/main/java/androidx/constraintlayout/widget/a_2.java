package androidx.constraintlayout.widget;

/**
 * Value of a custom attribute, the value type of k_2's attribute map; k_2 only holds it.
 */
public class a_2 {
}
