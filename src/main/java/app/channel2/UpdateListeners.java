/*
 * A marker interface whose nested Listener gets the source back in every callback, so one listener
 * can serve several sources and tell them apart.
 */
package app.channel2;

/**
 * A source of updates, such as a wire channel: its listener gets each received message by type
 * (onUpdate) and each state change with its reason (onRemove).
 */
public interface UpdateListeners {
    interface Listener {
        void onUpdate(UpdateListeners from, int type, Object message);

        void onRemove(UpdateListeners from, int type, Object error);
    }
}
