/*
 * Adapts a no-argument Kotlin lambda into a ZeroArgCallBase task that runs the lambda from execute
 * and describes itself through MonitoredTask. A run record is attached only when MonitoredTask
 * debugging is enabled.
 */
package ashy.earl.common.task

import app.message.ZeroArgCallBase
import app.message.MonitoredTask

internal class Func0Task(private val mFunction: () -> Any?) : ZeroArgCallBase() {
    init {
        if (MonitoredTask.debugEnabled) {
            runRecord = MonitoredTask.RunRecord.obtainFor(mFunction)
        }
    }

    override fun execute(): Any? {
        return mFunction.invoke()
    }

    override fun toString(): String {
        return MonitoredTask.describe(mFunction)
    }
}
