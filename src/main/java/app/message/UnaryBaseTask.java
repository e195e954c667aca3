package app.message;

/**
 * {@code UnaryBaseTask} extends {@link MonitoredTask} to enable executions with one argument.
 */
public abstract class UnaryBaseTask extends UnaryCall {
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
    final PooledValue unaryArgs;

    /**
     * Constructor.
     *
     * @param runner    the reflective call to be made.
     * @param target    the object to run the reflective call on.
     * @param unaryArgs the unary of arguments that will be passed to the call.
     */
    public UnaryBaseTask(ReflectiveCall runner, Object target, PooledValue unaryArgs) {
        this.runner = runner;
        this.argument = target;
        // The holder is kept by reference, not copied. setArgument and invoke write into it, so
        // the task can rerun with new values without acquiring another PooledValue.
        this.unaryArgs = unaryArgs;
        // runRecord is only recorded here while debugging is enabled.
        if (MonitoredTask.debugEnabled) {
            this.runRecord = MonitoredTask.RunRecord.obtainFrom(runner);
        }
    }

    /**
     * Set the argument of the unary call.
     *
     * @param newArgument the argument value to be used in the call.
     */
    @Override
    public void setArgument(Object newArgument) {
        // Takes effect at the next execute(), because the runner reads the same holder.
        unaryArgs.value = newArgument;
    }
}
