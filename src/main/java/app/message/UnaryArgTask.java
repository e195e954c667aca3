package app.message;

/**
 * {@code UnaryArgTask} extends {@link MonitoredTask} to enable executions with one argument.
 */
public class UnaryArgTask extends UnaryBaseTask {
    /**
     * Constructor.
     *
     * @param runner    the reflective call to be made.
     * @param target    the object to run the reflective call on.
     * @param arg       the value to to use for the call's argument.
     */
    public UnaryArgTask(UnaryRunner runner, Object target, Object arg) {
        // PooledValue.of stores arg in a freshly acquired holder before the base constructor keeps
        // it.
        super(runner, target, PooledValue.of(arg));
    }

    /**
     * Execute the task by running the reflective call.
     */
    @Override
    public Object execute() {
        return runner.run(argument, unaryArgs);
    }

    /**
     * Invoke the reflective call.
     *
     * @param target the argument value to be used in the call.
     */
    @Override
    public Object invoke(Object target) {
        // Here target replaces the call argument; the object the call runs on is still argument.
        // The new value persists for later execute() calls.
        this.unaryArgs.value = target;
        return execute();
    }
}
