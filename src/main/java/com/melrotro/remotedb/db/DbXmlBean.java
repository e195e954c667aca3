/*
 * Plain JavaBean holding a list of data source entries, with no logic of its own.
 */
package com.melrotro.remotedb.db;

import java.util.List;

public class DbXmlBean {

    private List<Object> dbSources;

    public List<Object> getDbSources() {
        return dbSources;
    }

    public void setDbSources(List<Object> dbSources) {
        this.dbSources = dbSources;
    }
}
