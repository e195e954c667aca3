/*
 * Binds a five-argument lambda to five arguments captured at construction and exposes it as a
 * TernaryCallBase task. execute forwards all five values in their original order, and no method
 * here changes them afterwards. A run record is attached only when MonitoredTask debugging is
 * enabled.
 */
package ashy.earl.common.task

import app.message.TernaryCallBase
import app.message.MonitoredTask

internal class Func5Task(
    private val mFunction: (Any?, Any?, Any?, Any?, Any?) -> Any?,
    private var firstArg: Any?,
    private var secondArg: Any?,
    private var thirdArg: Any?,
    private var fourthArg: Any?,
    private var fifthArg: Any?
) : TernaryCallBase() {
    init {
        if (MonitoredTask.debugEnabled) {
            runRecord = MonitoredTask.RunRecord.obtainFor(mFunction)
        }
    }

    override fun execute(): Any? {
        return mFunction.invoke(firstArg, secondArg, thirdArg, fourthArg, fifthArg)
    }

    override fun toString(): String {
        return MonitoredTask.describe(mFunction)
    }
}
