/*
 * Returns the same shared bus as DefaultEventBusHolder.getDefault on every call.
 */
package core.events;

public abstract class EventBusProvider {
    public static final EventBus getInstance() {
        return DefaultEventBusHolder.getDefault();
    }
}
