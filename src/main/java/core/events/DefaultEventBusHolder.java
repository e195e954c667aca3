/*
 * Holds one shared EventBusImpl, built once at class load from five Factory.create() results and
 * false.
 */
package core.events;

import factory.Factory;

public abstract class DefaultEventBusHolder {
    private static final EventBus DEFAULT = new EventBusImpl(Factory.create(), Factory.create(), Factory.create(), Factory.create(), Factory.create(), false);

    public static final EventBus getDefault() {
        return DEFAULT;
    }
}
