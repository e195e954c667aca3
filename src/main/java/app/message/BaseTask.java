/*
 * Base for zero-argument tasks: it holds the runner, the object passed as argument and a pooled
 * empty-argument holder, and takes a run record from the runner when MonitoredTask.debugEnabled is
 * set.
 */
package app.message;

public abstract class BaseTask extends ZeroArgCallBase {
    final ReflectiveCall runner;
    final Object argument;
    final PooledEmptyArgs args;

    public BaseTask(ReflectiveCall runner, Object argument, PooledEmptyArgs args) {
        this.runner = runner;
        this.argument = argument;
        this.args = args;
        if (MonitoredTask.debugEnabled) {
            this.runRecord = MonitoredTask.RunRecord.obtainFrom(runner);
        }
    }
}
