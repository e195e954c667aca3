/*
 * Continuation that, when invoked with a Throwable, resumes the ApiLoop by submitting a Result
 * built from its job's current state.
 */
package continuation;

import util.lazy.ExceptionHolder;
import util.lazy.Result;
import util.lazy.Unit;

final class ExceptionResumer extends BaseContinuation {
    private final ApiLoop continuation;

    public ExceptionResumer(ApiLoop continuation) {
        this.continuation = continuation;
    }

    @Override
    public Object invoke(Object p1) {
        resumeWithException((Throwable) p1);
        return Unit.INSTANCE;
    }

    /**
     * The throwable passed in goes unused: a Failure state submits its cause wrapped in
     * ExceptionHolder, and any other state is unboxed and submitted as a value.
     */
    @Override
    public void resumeWithException(Throwable throwable) {
        final Object result = getJob().getState();
        if (result instanceof Failure) {
            continuation.submit(Result.of(ExceptionHolder.create(((Failure) result).cause)));
        } else {
            continuation.submit(Result.of(ResultUtils.unbox(result)));
        }
    }
}
