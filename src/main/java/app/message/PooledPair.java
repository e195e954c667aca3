package app.message;

public class PooledPair extends PoolableObject {
    /**
     * The pool of {@link PooledPair} objects.
     */
    private static final ObjectPool pool = new ObjectPool() {
        @Override
        public PooledPair create() {
            return new PooledPair();
        }
    };

    /**
     * The pooled pair's first element.
     */
    public Object first;

    /**
     * The pooled pair's second element.
     */
    public Object second;

    /**
     * Gets the next pooled pair from the pool.
     */
    public static PooledPair obtainEmpty() {
        // Unlike of(), this leaves first and second as they are on the acquired object: null when
        // newly created, otherwise whatever a pooled instance last held.
        return (PooledPair) pool.acquire();
    }

    /**
     * Gets the next pooled pair from the pool.
     * @param first The first element of the pair.
     * @param second The second element of the pair.
     * @return The pooled pair container.
     */
    public static PooledPair of(Object first, Object second) {
        // Both slots are assigned, even when the values are null, so none of a pooled object's
        // earlier contents survive.
        final PooledPair storage = (PooledPair) pool.acquire();
        storage.first = first;
        storage.second = second;
        return storage;
    }

    /**
     * Private constructor - pool automatically manages the object's lifetime.
     */
    private PooledPair() {
    }
}
