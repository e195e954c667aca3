package app.message;

/**
 * {@code BinaryCall} is a {@link MonitoredTask} that takes two arguments.
 *
 * @see UnaryCall
 * @see #invoke(Object, Object)
 * @see #setArguments(Object, Object)
 */
public abstract class BinaryCall extends MonitoredTask {
    /**
     * Invoke the reflective call.
     *
     * @param target the first argument value to be used in the call.
     * @param arg1   the second argument value to be used in the call.
     */
    public abstract Object invoke(Object target, Object arg1);

    /**
     * Set the arguments of the binary call.
     *
     * @param arg1 the first argument value to be used in the call.
     * @param arg2 the second argument value to be used in the call.
     */
    public abstract void setArguments(Object arg1, Object arg2);
}
