package app.message;

/**
 * Has no fields. Tasks built on BaseTask still pass an instance of it, so their run() receives a
 * non-null holder.
 */
public class PooledEmptyArgs extends PoolableObject {
    /**
     * The pool of {@link PooledEmptyArgs} objects.
     */
    private static final ObjectPool pool = new ObjectPool() {
        @Override
        PooledEmptyArgs create() {
            return new PooledEmptyArgs();
        }
    };

    /**
     * Gets the next pooled empty arguments from the pool.
     */
    public static PooledEmptyArgs obtain() {
        return (PooledEmptyArgs) pool.acquire();
    }

    /**
     * Private constructor - pool automatically manages the object's lifetime.
     */
    private PooledEmptyArgs() {
    }
}
