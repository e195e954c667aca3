package app.math;

/**
 * The empty base of MathUtils (the integer helpers' common superclass); it declares nothing.
 */
public abstract class MathBase {
}
