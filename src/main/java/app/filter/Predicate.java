/*
 * Single-method test that decides whether a given object matches.
 */
package app.filter;

public interface Predicate {
    boolean test(final Object o);

}
