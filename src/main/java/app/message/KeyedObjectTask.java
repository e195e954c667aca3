package app.message;

/**
 * {@code KeyedObjectTask} extends {@link MonitoredTask} to enable executions with zero argument
 * invocations.
 */
public class KeyedObjectTask extends BaseTask {
    /**
     * Constructor.
     *
     * @param runner the reflective call to be made.
     * @param target the object to run the reflective call on.
     */
    public KeyedObjectTask(KeyedObjectRunner runner, Object target) {
        super(runner, target, PooledEmptyArgs.obtain());
    }

    /**
     * Execute the task by running the reflective call.
     */
    @Override
    public Object execute() {
        // runner is typed ReflectiveCall, so this dispatches to run(Object, PoolableObject) and
        // passes the task's own PooledEmptyArgs.
        return runner.run(argument, args);
    }
}
