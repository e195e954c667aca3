/*
 * Process-wide singleton over a concurrent map of data sources keyed by name; register, find and
 * release take no lock and may run from any thread.
 */
package datasource;

import java.sql.Connection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process's named data sources: registered once, found by name by the DAO executors, which
 * hand each connection back through release.
 */
public class DataSourceManager {
    private static final DataSourceManager INSTANCE = new DataSourceManager();
    private final ConcurrentHashMap<String, ManagedDataSource> sources = new ConcurrentHashMap<>();

    public static DataSourceManager getInstance() {
        return INSTANCE;
    }

    public void register(String name, ManagedDataSource dataSource) {
        // A repeated name replaces the earlier source without closing anything.
        sources.put(name, dataSource);
    }

    /** The data source registered under name, or null. */
    public ManagedDataSource find(String name) {
        return sources.get(name);
    }

    public void release(String name, Connection connection) {
        ManagedDataSource dataSource = sources.get(name);
        // For an unknown name the connection is left open.
        if (dataSource != null) {
            dataSource.release(connection);
        }
    }
}
