/*
 * Builds a Kotlin Pair holding the two objects in argument order.
 */
package util.lazy;

import kotlin.Pair;

public abstract class Pairs {

    public static final Pair pair(Object first, Object second) {
        return new Pair(first, second);
    } // pair

} // Pairs
