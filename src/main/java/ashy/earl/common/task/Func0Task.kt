package ashy.earl.common.task

import taskapi.NullaryCallBase
import taskapi.Work

/**
 * Wraps a no-argument function; the run record is kept only when debugging is enabled.
 */
internal class Func0Task(private val mFunction: () -> Any?) : NullaryCallBase() {
    init {
        if (Work.debugEnabled) {
            record = Work.RunRecord.obtainFor(mFunction)
        }
    }

    override fun execute(): Any? {
        return mFunction.invoke()
    }

    override fun toString(): String {
        return Work.funcToString(mFunction)
    }
}
