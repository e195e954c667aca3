package app.message;

/**
 * {@code BinaryArgTask} extends {@link MonitoredTask} to enable executions with two arguments.
 */
public class BinaryArgTask extends BinaryBaseTask {
    /**
     * Constructor without argument values.
     *
     * @param runner the reflective call to be made.
     * @param target the object to run the reflective call on.
     */
    public BinaryArgTask(BinaryRunner runner, Object target) {
        // The pair's slots stay as acquired (null for a new PooledPair) until setArguments or
        // invoke fills them.
        super(runner, target, PooledPair.obtainEmpty());
    }

    /**
     * Constructor with both argument values.
     *
     * @param runner the reflective call to be made.
     * @param target the object to run the reflective call on.
     * @param arg1   the first value to to use for the call's argument.
     * @param arg2   the second value to to use for the call's argument.
     */
    public BinaryArgTask(BinaryRunner runner, Object target, Object arg1, Object arg2) {
        super(runner, target, PooledPair.of(arg1, arg2));
    }

    /**
     * Execute the task by running the reflective call.
     */
    @Override
    public Object execute() {
        return runner.run(argument, binaryArgs);
    }

    /**
     * Invoke the reflective call.
     *
     * @param target the first argument value to be used in the call.
     * @param arg1   the second argument value to be used in the call.
     */
    @Override
    public Object invoke(Object target, Object arg1) {
        // target and arg1 fill the first and second argument slots, while the call still runs on
        // the constructor's target. These values persist for later execute() calls.
        this.binaryArgs.first = target;
        this.binaryArgs.second = arg1;
        return execute();
    }
}
