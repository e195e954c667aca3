package app.message;

/**
 * Factory methods for the task classes of this package.
 */
public abstract class CallFactory {

    /**
     * Creates a new {@link ObjectTask}.
     */
    public static ObjectTask newObjectTask(ObjectRunner runner, Object target) {
        // Each factory call builds a new task, and each task acquires its own argument holder from
        // the pool.
        return new ObjectTask(runner, target);
    }

    /**
     * Creates a new {@link KeyedObjectTask}.
     */
    public static KeyedObjectTask newKeyedObjectTask(KeyedObjectRunner runner, Object target) {
        return new KeyedObjectTask(runner, target);
    }

    /**
     * Creates a new {@link UnaryArgTask}.
     */
    public static UnaryArgTask newUnaryTask(UnaryRunner runner, Object target, Object arg1) {
        return new UnaryArgTask(runner, target, arg1);
    }

    /**
     * Creates a new {@link BinaryArgTask}.
     */
    public static BinaryArgTask newBinaryTask(BinaryRunner runner, Object target) {
        // The pair starts unfilled. Callers supply values through setArguments or invoke before
        // the task executes.
        return new BinaryArgTask(runner, target);
    }

    /**
     * Creates a new {@link BinaryArgTask}.
     */
    public static BinaryArgTask newBinaryTaskWithArgs(BinaryRunner runner, Object target, Object arg1, Object arg2) {
        return new BinaryArgTask(runner, target, arg1, arg2);
    }

    /**
     * Creates a new {@link QuaternaryArgTask}.
     */
    public static QuaternaryArgTask newQuaternaryTask(QuaternaryRunner runner, Object target, Object arg1, Object arg2, Object arg3, Object arg4) {
        return new QuaternaryArgTask(runner, target, arg1, arg2, arg3, arg4);
    }
}
