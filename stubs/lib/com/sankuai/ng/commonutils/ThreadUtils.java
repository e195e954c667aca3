// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.commonutils;

import android.os.Looper;

/** Thread helpers. */
public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static boolean isMainThread(long threadId) {
        return Looper.getMainLooper().getThread().getId() == threadId;
    }
}
