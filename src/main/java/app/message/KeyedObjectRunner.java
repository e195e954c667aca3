package app.message;

/**
 * Zero-argument runner type accepted by KeyedObjectTask; it adds nothing to ReflectiveCall.
 */
public abstract class KeyedObjectRunner extends ReflectiveCall {
    /**
     * Default constructor, passes required information to {@link ReflectiveCall}.
     */
    public KeyedObjectRunner(Class clazz, String methodName) {
        super(clazz, methodName);
    }
}
