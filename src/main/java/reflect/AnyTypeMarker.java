// Wildcard parameter type for MethodCache and ConstructorCache lookups: matches any type in its slot.
package reflect;

/**
 * Its constructor is private and never called, so no instance exists.
 */
public final class AnyTypeMarker {
    private AnyTypeMarker() {
    }
}
