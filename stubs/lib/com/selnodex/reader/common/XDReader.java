// Stand-in for the RFID reader SDK's XDReader (vendor SDK, not on Maven Central): only the members called.
package com.selnodex.reader.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base of the readers: keeps the listeners and reports actions and tags to them. */
public abstract class XDReader implements IXDReader {
    protected final List<ReaderListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(ReaderListener listener) {
        listeners.add(listener);
    }

    protected void report(String action, boolean success, String errorMsg, Object result) {
        for (ReaderListener l : listeners) l.onActionResult(action, success, errorMsg, result);
    }

    protected void reportTag(Tag tag) {
        for (ReaderListener l : listeners) l.onReceiveTag(tag);
    }
}
