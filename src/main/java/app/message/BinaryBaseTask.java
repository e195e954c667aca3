package app.message;

/**
 * {@code BinaryBaseTask} extends {@link MonitoredTask} to enable executions with two arguments.
 */
public abstract class BinaryBaseTask extends BinaryCall {
    /**
     * The reflective call to be made.
     */
    final ReflectiveCall runner;

    /**
     * The target of this task.
     */
    final Object argument;

    /**
     * The arguments that will be passed to the call.
     */
    final PooledPair binaryArgs;

    /**
     * Constructor.
     *
     * @param runner     the reflective call to be made.
     * @param target     the object to run the reflective call on.
     * @param binaryArgs the binary of arguments that will be passed to the call.
     */
    public BinaryBaseTask(ReflectiveCall runner, Object target, PooledPair binaryArgs) {
        this.runner = runner;
        this.argument = target;
        // The pair is kept by reference. setArguments rewrites its slots in place, so the runner
        // sees the latest values on the next run.
        this.binaryArgs = binaryArgs;
        // runRecord is only recorded from the runner while debugging is enabled.
        if (MonitoredTask.debugEnabled) {
            this.runRecord = MonitoredTask.RunRecord.obtainFrom(runner);
        }
    }

    /**
     * Set the arguments of the binary call.
     *
     * @param arg1 the first argument value to be used in the call.
     * @param arg2 the second argument value to be used in the call.
     */
    @Override
    public void setArguments(Object arg1, Object arg2) {
        binaryArgs.first = arg1;
        binaryArgs.second = arg2;
    }
}
