/*
 * Raw List, so the compiler doesn't check the row type.
 */
package daocommon;

import java.util.List;

/**
 * Receives the outcome of an asynchronous DAO query: the rows as beans, or the error.
 */
public interface QueryCallback {
    void onResult(List result);

    void onError(Throwable t);
}
