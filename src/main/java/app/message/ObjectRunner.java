package app.message;

/**
 * Runner for calls that take no arguments. It adds a PooledEmptyArgs overload of run, and the
 * inherited run(Object, PoolableObject) stays abstract as well.
 */
public abstract class ObjectRunner extends ReflectiveCall {
    /**
     * Default constructor, passes required information to {@link ReflectiveCall}.
     */
    public ObjectRunner(Class clazz, String methodName) {
        super(clazz, methodName);
    }

    /**
     * Simplified version of {@link ObjectRunner#run(Object, PooledEmptyArgs)} that will simply pass
     * {@code null} as the arguments parameter.
     */
    public Object runByParam(Object target) {
        // A bare null matches both run overloads, and Java picks the more specific PooledEmptyArgs
        // one. Implementations must therefore accept null args.
        return run(target, null);
    }

    /**
     * Run the reflective call with the provided target and arguments.
     *
     * @param target the object to call the method on.
     * @param args   the arguments to call the method with; may be {@code null}.
     * @return the object returned by the call.
     */
    public abstract Object run(Object target, PooledEmptyArgs args);
}
