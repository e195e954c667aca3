/*
 * Unchecked, so DAO callers need no throws clause; ManagedDataSource throws it when a connection
 * fails.
 */
package daocommon;

/**
 * A failed DAO call, with the SQL in its message and the driver's error as cause.
 */
public class DaoException extends RuntimeException {
    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
