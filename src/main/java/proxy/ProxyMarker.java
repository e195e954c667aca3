package proxy;

/**
 * Marks generated proxy classes: MethodFinder.checkMarker matches a class named by this type's
 * descriptor.
 */
public interface ProxyMarker {
}
