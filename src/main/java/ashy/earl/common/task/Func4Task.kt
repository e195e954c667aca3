/*
 * Binds a four-argument lambda to four arguments fixed at construction and exposes it as a
 * QuaternaryCallBase task. execute forwards all four values in their original order, and toString
 * describes the lambda through MonitoredTask. A run record is created only when debugging is
 * enabled.
 */
package ashy.earl.common.task

import app.message.QuaternaryCallBase
import app.message.MonitoredTask

internal class Func4Task(
    private val mFunction: (Any?, Any?, Any?, Any?) -> Any?, private var firstArg: Any?, private var secondArg: Any?, private var thirdArg: Any?, private var fourthArg: Any?
) : QuaternaryCallBase() {
    init {
        if (MonitoredTask.debugEnabled) {
            runRecord = MonitoredTask.RunRecord.obtainFor(mFunction)
        }
    }

    override fun execute(): Any? {
        return mFunction.invoke(firstArg, secondArg, thirdArg, fourthArg)
    }

    override fun toString(): String {
        return MonitoredTask.describe(mFunction)
    }
}
