package ashy.earl.common.task

import taskapi.Work
import app.message.ZeroArgCallBase

/**
 * Arguments are fixed at construction and there is no setter, so execute always uses them.
 */
internal class Func3Task(
    private val mFunction: (Any?, Any?, Any?) -> Any?, private var firstArg: Any?, private var secondArg: Any?, private var thirdArg: Any?
) : ZeroArgCallBase() {
    init {
        if (Work.debugEnabled) {
            record = Work.RunRecord.obtainFor(mFunction)
        }
    }

    override fun execute(): Any? {
        return mFunction.invoke(firstArg, secondArg, thirdArg)
    }

    override fun toString(): String {
        return Work.funcToString(mFunction)
    }
}
