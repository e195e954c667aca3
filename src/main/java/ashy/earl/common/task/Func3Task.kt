/*
 * Wraps a three-argument lambda together with the arguments captured at construction in a
 * ZeroArgCallBase task. execute always calls it with those three values, and nothing here can
 * replace them afterwards. A run record is attached only when debugging is on.
 */
package ashy.earl.common.task

import app.message.MonitoredTask
import app.message.ZeroArgCallBase

internal class Func3Task(
    private val mFunction: (Any?, Any?, Any?) -> Any?, private var firstArg: Any?, private var secondArg: Any?, private var thirdArg: Any?
) : ZeroArgCallBase() {
    init {
        if (MonitoredTask.debugEnabled) {
            runRecord = MonitoredTask.RunRecord.obtainFor(mFunction)
        }
    }

    override fun execute(): Any? {
        return mFunction.invoke(firstArg, secondArg, thirdArg)
    }

    override fun toString(): String {
        return MonitoredTask.describe(mFunction)
    }
}
