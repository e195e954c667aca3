/*
 * Package-private contract for bean-list queries run on a connection the caller supplies.
 */
package com.melrotro.remotedb.dao;

import java.sql.Connection;
import java.util.List;

interface DaoQuery {

    List queryBeanList(Connection connection, String sql, Class beanClass, Object... args);

}
