// An Executor that runs each command at once on the calling thread.
package executor

import java.util.concurrent.Executor

class CurrentThreadExecutor private constructor() : Executor {
    override fun execute(command: Runnable) {
        command.run()
    }

    companion object {
        @JvmField
        val THE_ONE = CurrentThreadExecutor()
    }
}
