package com.sankuai.ng.common.threadpool;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * A worker backed by one thread from the given factory; cancelled tasks leave its queue when
 * removeOnCancel is set.
 */
class NewThreadWorker extends ScheduledThreadPoolExecutor {

    NewThreadWorker(ThreadFactory threadFactory, boolean removeOnCancel) {
        super(1, threadFactory);
        setRemoveOnCancelPolicy(removeOnCancel);
    }
}
