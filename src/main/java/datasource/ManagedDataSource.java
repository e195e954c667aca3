/*
 * Holds only the JDBC settings, with no pooling: getConnection asks DriverManager for a new
 * connection on every call and wraps SQLException in DaoException naming the URL. release is
 * package-private and reached through DataSourceManager.release.
 */
package datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import daocommon.DaoException;

/**
 * A JDBC database reached by URL, user and password: each getConnection opens a connection,
 * release closes it.
 */
public class ManagedDataSource {
    private final String url;
    private final String user;
    private final String password;

    public ManagedDataSource(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() {
        try {
            return DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            // The message names the URL; the SQLException stays as the cause.
            throw new DaoException("getConnection 异常：" + url, e);
        }
    }

    /**
     * Null is accepted, so callers can release in a finally block without checking; a failed close
     * is swallowed.
     */
    void release(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ignored) {
            // the connection is given up either way
        }
    }
}
