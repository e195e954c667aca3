package app.message;

/**
 * Single-slot argument holder that UnaryBaseTask passes to its runner.
 */
public class PooledValue extends PoolableObject {
    /**
     * The pool of {@link PooledValue} objects.
     */
    private static final PoolableObject.ObjectPool pool = new ObjectPool() {
        @Override
        PooledValue create() {
            return new PooledValue();
        }
    };

    /**
     * The pooled value.
     */
    public Object value;

    /**
     * Gets the next pooled value from the pool
     * @param object The object the container holds.
     * @return The pooled value container.
     */
    public static PooledValue of(Object object) {
        // The cast holds because this pool's create() only builds PooledValue. value is always
        // assigned, so no earlier argument carries over.
        final PooledValue storage = (PooledValue) pool.acquire();
        storage.value = object;
        return storage;
    }

    /**
     * Private constructor, pool automatically manages the object's lifetime.
     */
    private PooledValue() {
    }
}
