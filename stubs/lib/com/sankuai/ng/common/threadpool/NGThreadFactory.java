// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.threadpool;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names threads prefix + sequence number and gives them the requested priority.
 */
class NGThreadFactory implements ThreadFactory {
    /** Factory for the stand-by workers of a pool that was shut down. */
    static final NGThreadFactory NONE = new NGThreadFactory("NGNoneThread-");

    private final String prefix;
    private final int priority;
    private final AtomicInteger count = new AtomicInteger();

    NGThreadFactory(String prefix) {
        this(prefix, Thread.NORM_PRIORITY);
    }

    NGThreadFactory(String prefix, int priority) {
        this.prefix = prefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, prefix + count.incrementAndGet());
        t.setPriority(priority);
        return t;
    }
}
