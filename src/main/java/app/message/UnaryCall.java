package app.message;

/**
 * {@code UnaryCall} is a {@link MonitoredTask} that takes one argument.
 *
 * @see BinaryCall
 * @see #invoke(Object)
 * @see #setArgument(Object)
 */
public abstract class UnaryCall extends MonitoredTask {
    /**
     * Invoke the reflective call.
     *
     * @param target the argument value to be used in the call.
     */
    public abstract Object invoke(Object target);

    /**
     * Set the argument of the unary call.
     *
     * @param newArgument the argument value to be used in the call.
     */
    public abstract void setArgument(Object newArgument);
}
