/*
 * Adapts a one-argument lambda into a UnaryCall task. execute uses the stored argument, which
 * setArgument can replace, while invoke passes its own value straight through and leaves the
 * stored one alone. A run record is attached only when debugging is on.
 */
package ashy.earl.common.task

import app.message.UnaryCall
import app.message.MonitoredTask

internal class Func1Task(private val mFunction: (Any?) -> Any?, private var arg: Any?) : UnaryCall() {
    init {
        if (MonitoredTask.debugEnabled) {
            runRecord = MonitoredTask.RunRecord.obtainFor(mFunction)
        }
    }

    override fun execute(): Any? {
        return mFunction.invoke(arg)
    }

    override fun invoke(p1: Any?): Any? {
        return mFunction.invoke(p1)
    }

    override fun setArgument(arg: Any?) {
        this.arg = arg
    }

    override fun toString(): String {
        return MonitoredTask.describe(mFunction)
    }
}
