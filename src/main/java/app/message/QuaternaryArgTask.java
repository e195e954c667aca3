package app.message;

/**
 * {@code QuaternaryArgTask} extends {@link MonitoredTask} to enable executions with four
 * arguments.
 */
public class QuaternaryArgTask extends QuaternaryBaseTask {
    /**
     * Constructor.
     *
     * @param runner        the reflective call to be made.
     * @param target        the object to run the reflective call on.
     * @param arg1          the value to to use for the call's first argument.
     * @param arg2          the value to to use for the call's second argument.
     * @param arg3          the value to to use for the call's third argument.
     * @param arg4          the value to to use for the call's fourth argument.
     */
    public QuaternaryArgTask(QuaternaryRunner runner, Object target, Object arg1, Object arg2, Object arg3, Object arg4) {
        // All four values go into one PooledQuad, which this task acquires for itself.
        super(runner, target, PooledQuad.of(arg1, arg2, arg3, arg4));
    }

    /**
     * Execute the task by running the reflective call.
     */
    @Override
    public Object execute() {
        // Dispatches through ReflectiveCall.run(Object, PoolableObject). The runner unpacks first
        // through fourth from the quad.
        return runner.run(argument, quaternaryArgs);
    }
}
