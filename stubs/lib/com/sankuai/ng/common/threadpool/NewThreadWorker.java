// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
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
