package app.message;

/**
 * Runner type accepted by UnaryArgTask, whose calls receive a PooledValue.
 */
public abstract class UnaryRunner extends ReflectiveCall {
    /**
     * Default constructor, passes required information to {@link ReflectiveCall}.
     */
    public UnaryRunner(Class clazz, String methodName) {
        super(clazz, methodName);
    }
}
