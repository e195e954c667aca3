/*
 * Maps SQL query rows onto JavaBeans with Commons DbUtils, and hands callers a dynamic proxy
 * instead of the object itself. The proxy forwards each DaoQuery call to one BeanQueryDao. In a
 * finally block it then releases args[0], as a Connection, back to DataSourceManager under the
 * dao's data source name, whether the call returned or threw. So a method reached through the
 * proxy must take the connection as its first argument, and the caller must not use that
 * connection after the call.
 */
package com.melrotro.remotedb.dao;

import android.util.Log;

import daocommon.DaoException;
import datasource.DataSourceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.List;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.BeanProcessor;
import org.apache.commons.dbutils.GenerousBeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanListHandler;

public class BeanQueryDao implements DaoQuery {
    private final String dataSourceName;

    private final QueryRunner runner = new QueryRunner();

    private BeanQueryDao(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public static DaoQuery create(final String dataSourceName) {
        final BeanQueryDao dao = new BeanQueryDao(dataSourceName);
        // getInterfaces lists only the interfaces BeanQueryDao declares itself, here DaoQuery, so
        // the proxy can be cast to it.
        return (DaoQuery) Proxy.newProxyInstance(BeanQueryDao.class.getClassLoader(), BeanQueryDao.class.getInterfaces(),
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Log.i("BaseDao", "当前执行方法：" + method.getName());

                        Object result;
                        try {
                            // Reflection wraps anything the dao throws in
                            // InvocationTargetException, so the catch below rethrows the inner
                            // exception, such as a DaoException, to the caller unchanged.
                            result = method.invoke(dao, args);
                        } catch (InvocationTargetException e) {
                            // the dao's own exception, not the reflective wrapper
                            throw e.getTargetException();
                        } finally {
                            //需要释放connection
                            Connection connection = (Connection) args[0];
                            dao.releaseConnection(connection);
                        }

                        return result;
                    }
                });
    }

    private RowProcessor createRowProcessor() {
        // GenerousBeanProcessor also matches columns whose names differ from bean properties by
        // underscores or case, so a column user_name fills property userName.
        BeanProcessor beanProcessor = new GenerousBeanProcessor();
        return new BasicRowProcessor(beanProcessor);
    }

    private void releaseConnection(Connection connection) {
        DataSourceManager.getInstance().release(dataSourceName, connection);
    }

    @Override
    public List queryBeanList(Connection connection, String sql, Class beanClass, Object... args) {
        List result = null;
        try {
            ResultSetHandler handler = new BeanListHandler(beanClass, createRowProcessor());
            // Any failure here, SQL or mapping, is logged and rethrown as DaoException; the proxy
            // still releases the connection afterwards.
            result = (List) runner.query(connection, sql, handler, args);
        } catch (Exception e) {
            Log.e("BaseDao", "queryBeanList 异常：" + sql, e);
            throw new DaoException("queryBeanList 异常：" + sql, e);
        }
        return result;
    }
}
