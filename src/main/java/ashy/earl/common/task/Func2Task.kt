/*
 * Adapts a two-argument lambda into a BinaryCall task. execute runs it with the stored pair of
 * arguments, setArguments replaces both values together, and invoke bypasses them with the values
 * it is given. A run record is attached only when MonitoredTask debugging is enabled.
 */
package ashy.earl.common.task

import app.message.BinaryCall
import app.message.MonitoredTask

internal class Func2Task(private val mFunction: (Any?, Any?) -> Any?, private var firstArg: Any?, private var secondArg: Any?) : BinaryCall() {
    init {
        if (MonitoredTask.debugEnabled) {
            runRecord = MonitoredTask.RunRecord.obtainFor(mFunction)
        }
    }

    override fun execute(): Any? {
        return mFunction.invoke(firstArg, secondArg)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return mFunction.invoke(p1, p2)
    }

    override fun setArguments(p1: Any?, p2: Any?) {
        firstArg = p1
        secondArg = p2
    }

    override fun toString(): String {
        return MonitoredTask.describe(mFunction)
    }
}
