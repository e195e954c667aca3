package app.message;

/**
 * Runner type accepted by QuaternaryArgTask, whose calls receive a PooledQuad.
 */
public abstract class QuaternaryRunner extends ReflectiveCall {
    /**
     * Default constructor, passes required information to {@link ReflectiveCall}.
     */
    public QuaternaryRunner(Class clazz, String methodName) {
        super(clazz, methodName);
    }
}
