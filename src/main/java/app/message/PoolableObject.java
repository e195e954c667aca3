package app.message;

/**
 * Base for objects kept in an intrusive singly linked free list: next links pooled objects
 * together and is null while an object is handed out.
 */
public abstract class PoolableObject {

    /**
     * Next object in the pool.
     */
    protected PoolableObject next;

    /**
     * Base class of all object pools used with {@link PoolableObject}.
     */
    public static abstract class ObjectPool {

        /**
         * The current head of the linked list used to store the pooled objects.
         *
         * Access to this member is guarded by synchronizing on the containing {@code Pool}
         * instance, see {@link #acquire()}.
         */
        private PoolableObject head;

        /**
         * The current size of the pool.
         *
         * Access to this member is guarded by synchronizing on the containing {@code Pool}
         * instance, see {@link #acquire()}.
         */
        private int size;

        /**
         * Constructor.
         */
        protected ObjectPool() {
        }

        /**
         * {@code create} returns a new instance of the associated {@link PoolableObject}.
         */
        abstract PoolableObject create();

        /**
         * {@code acquire} will get the next available object from the pool. It is safe to call this
         * from multiple threads.
         */
        public PoolableObject acquire() {
            // Pops the head under the pool's lock. When the list is empty, the lock is released
            // before create() runs, so building a new object never blocks other acquirers.
            synchronized (this) {
                if (this.head != null) {
                    final PoolableObject object = this.head;
                    this.head = object.next;
                    --this.size;
                    // Clearing next stops the handed-out object from still referencing the rest of
                    // the list.
                    object.next = null;
                    return object;
                }
            }
            return create();
        }
    }
}
