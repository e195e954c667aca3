/*
 * Extends Source with a select method that maps one int to another.
 */
package app.hardware.source;

public interface Selector2 extends Source{

    int select(int src);
}
