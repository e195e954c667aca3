/*
 * Runs a bean-list query on the calling thread. Each query borrows a connection from the named
 * data source and passes it to the proxied query dao, which releases it once the query ends.
 */
package com.melrotro.remotedb.dao;

import datasource.DataSourceManager;
import datasource.ManagedDataSource;

import java.util.List;

public class SyncDaoExecutor {
    private final ManagedDataSource dataSource;
    private final DaoQuery queryDao;

    protected SyncDaoExecutor(String dataSourceName) {
        queryDao = BeanQueryDao.create(dataSourceName);
        dataSource = DataSourceManager.getInstance().find(dataSourceName);
        // Fails fast when DataSourceManager holds no source under that name.
        if (dataSource == null) {
            throw new RuntimeException(dataSourceName + " dataSource is uninitialized.");
        }
    }

    public List query(String sql, Class beanClass, Object... args) {
        return queryDao.queryBeanList(dataSource.getConnection(), sql, beanClass, args);
    }
}
