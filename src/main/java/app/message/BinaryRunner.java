package app.message;

/**
 * Runner type accepted by BinaryArgTask, whose calls receive a PooledPair.
 */
public abstract class BinaryRunner extends ReflectiveCall {
    /**
     * Default constructor, passes required information to {@link ReflectiveCall}.
     */
    public BinaryRunner(Class clazz, String methodName) {
        super(clazz, methodName);
    }
}
