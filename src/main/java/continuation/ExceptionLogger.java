/*
 * Coroutine that passes any uncaught job failure to handleCoroutineException with its own context,
 * then reports it as handled by returning true.
 */
package continuation;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.AbstractCoroutine;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

class ExceptionLogger extends AbstractCoroutine<Unit> {
    public ExceptionLogger(CoroutineContext scope, boolean ignore) {
        super(scope, true, ignore);
    }

    @Override
    protected boolean handleJobException(Throwable th) {
        CoroutineExceptionHandlerKt.handleCoroutineException(getContext(), th);
        return true;
    }
}
