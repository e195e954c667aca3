/*
 * Runs a bean-list query off the caller's thread. queryAsync hands Tasks.execute a Callable that
 * calls the synchronous executor, plus two ResultConsumer objects that route the outcome to the
 * callback's onResult or onError. A null callback simply drops the outcome. Instances come only
 * from create, which builds the SyncDaoExecutor at once, so an unknown data source name fails on
 * the calling thread rather than in the background.
 */
package com.melrotro.remotedb.dao;

import daocommon.QueryCallback;
import tasks.ResultConsumer;
import tasks.Tasks;

import java.util.List;
import java.util.concurrent.Callable;

public class AsyncDaoExecutor {
    private final SyncDaoExecutor syncExecutor;

    private AsyncDaoExecutor(String dataSourceName) {
        syncExecutor = new SyncDaoExecutor(dataSourceName);
    }

    public static AsyncDaoExecutor create(String dataSourceName) {
        return new AsyncDaoExecutor(dataSourceName);
    }

    public void queryAsync(final String sql, final Class beanClass, final QueryCallback callback, final Object... args) {
        Tasks.execute(new Callable<List>() {
            @Override
            public List call() {
                return syncExecutor.query(sql, beanClass, args);
            }
        }, new ResultConsumer() {
            public void onResult(List result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }

            @Override
            public void accept(Object o) {
                // The cast relies on Tasks handing this consumer the Callable's List result, and
                // the next consumer a Throwable.
                onResult((List) o);
            }
        }, new ResultConsumer() {
            public void onError(Throwable t) {
                if (callback != null) {
                    callback.onError(t);
                }
            }

            @Override
            public void accept(Object o) {
                onError((Throwable) o);
            }
        });
    }
}
