package continuation;

import app.events.EventScope;

class ExceptionLogger extends BaseExceptionHandler {
    public ExceptionLogger(EventScope scope, boolean ignore) {
        super(scope, true, ignore);
    }

    @Override
    protected boolean handleJobException(Throwable th) {
        ErrorLog.handle(getContext(), th);
        // The exception always counts as handled once ErrorLog has logged it.
        return true;
    }
}
