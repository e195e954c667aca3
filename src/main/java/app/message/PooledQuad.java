package app.message;

/**
 * Four-slot argument holder that QuaternaryBaseTask passes to its runner.
 */
public class PooledQuad extends PoolableObject {
    /**
     * The pool of {@link PooledQuad} objects.
     */
    private static final ObjectPool pool = new ObjectPool() {
        @Override
        PooledQuad create() {
            return new PooledQuad();
        }
    };

    /**
     * The pooled quad's first element.
     */
    public Object first;

    /**
     * The pooled quad's second element.
     */
    public Object second;

    /**
     * The pooled quad's third element.
     */
    public Object third;

    /**
     * The pooled quad's fourth element.
     */
    public Object fourth;

    /**
     * Gets the next pooled quad from the pool.
     * @param first The first element of the quad.
     * @param second The second element of the quad.
     * @param third The third element of the quad.
     * @param fourth The fourth element of the quad.
     * @return The pooled quad container.
     */
    public static PooledQuad of(Object first, Object second, Object third, Object fourth) {
        // All four slots are assigned on every call, nulls included, so a pooled instance never
        // keeps values from an earlier use. The cast holds because this pool only creates
        // PooledQuad.
        final PooledQuad storage = (PooledQuad) pool.acquire();
        storage.first = first;
        storage.second = second;
        storage.third = third;
        storage.fourth = fourth;
        return storage;
    }

    /**
     * Private constructor - pool automatically manages the object's lifetime.
     */
    private PooledQuad() {
    }
}
