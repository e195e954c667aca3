package app.message;

/**
 * {@code ObjectTask} extends {@link MonitoredTask} to enable executions with zero argument
 * invocations.
 */
public class ObjectTask extends BaseTask {
    /**
     * Constructor.
     *
     * @param runner the reflective call to be made.
     * @param target the object to run the reflective call on.
     */
    public ObjectTask(ObjectRunner runner, Object target) {
        // Each task acquires its own PooledEmptyArgs, so execute() passes a non-null holder rather
        // than the null that runByParam uses.
        super(runner, target, PooledEmptyArgs.obtain());
    }

    /**
     * Execute the task by running the reflective call.
     */
    @Override
    public Object execute() {
        // runner is typed ReflectiveCall, so this dispatches to run(Object, PoolableObject), not
        // to ObjectRunner's PooledEmptyArgs overload.
        return runner.run(argument, args);
    }
}
