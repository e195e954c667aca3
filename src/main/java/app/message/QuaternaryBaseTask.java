package app.message;

/**
 * {@code QuaternaryBaseTask} extends {@link MonitoredTask} to enable executions with four
 * arguments.
 */
public abstract class QuaternaryBaseTask extends QuaternaryCallBase {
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
    final PooledQuad quaternaryArgs;

    /**
     * Constructor.
     *
     * @param runner          the reflective call to be made.
     * @param target          the object to run the reflective call on.
     * @param quaternaryArgs the quaternary of arguments that will be passed to the call.
     */
    public QuaternaryBaseTask(ReflectiveCall runner, Object target, PooledQuad quaternaryArgs) {
        this.runner = runner;
        this.argument = target;
        // The quad is kept by reference and this class offers no setter. The arguments stay as
        // built unless other code writes the quad's public fields.
        this.quaternaryArgs = quaternaryArgs;
        // runRecord is only recorded while MonitoredTask.debugEnabled is true.
        if (MonitoredTask.debugEnabled) {
            this.runRecord = MonitoredTask.RunRecord.obtainFrom(runner);
        }
    }
}
