/*
 * Runs AsyncDaoExecutor queries against a MariaDB data source registered under "rest". It checks
 * that result rows come back as Person beans and that a failing query reaches the callback as a
 * DaoException. The query helper blocks the test thread on Outcome's latch, which either callback
 * releases, so each check sees a finished query.
 */
package com.melrotro.remotedb.dao

import daocommon.DaoException
import daocommon.QueryCallback
import datasource.DataSourceManager
import datasource.ManagedDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A row bean: GenerousBeanProcessor fills userName from column user_name. */
class Person {
    var id: Int = 0
    var userName: String? = null
}

/**
 * Runs the DAO against Debian's MariaDB, which .ci/run starts with database and user resttest
 * (-Drest.jdbc.url names another).
 */
@RunWith(RobolectricTestRunner::class)
class AsyncDaoExecutorTest {
    private class Outcome : QueryCallback {
        /**
         * The latch count is 1, so whichever callback comes first releases the waiting test.
         */
        val done = CountDownLatch(1)
        var rows: List<*>? = null
        var error: Throwable? = null
        override fun onResult(result: List<*>?) { rows = result; done.countDown() }
        override fun onError(t: Throwable?) { error = t; done.countDown() }
    }

    private fun query(executor: AsyncDaoExecutor, sql: String, vararg args: Any): Outcome {
        val outcome = Outcome()
        executor.queryAsync(sql, Person::class.java, outcome, *args)
        // assertTrue fails the test if neither callback arrives within 20 s.
        assertTrue(outcome.done.await(20, TimeUnit.SECONDS))
        return outcome
    }

    @Test
    fun queriesBeansAndReportsErrors() {
        // Loading the driver class makes the MariaDB JDBC driver available for the URL below.
        Class.forName("org.mariadb.jdbc.Driver")
        // The default URL, used unless rest.jdbc.url is set.
        val url = System.getProperty("rest.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/resttest")
        DataSourceManager.getInstance().register("rest", ManagedDataSource(url, "resttest", "resttest"))
        val executor = AsyncDaoExecutor.create("rest")

        // The two placeholders take 1 and "ann". The user_name column has to reach userName for
        // the checks below to pass.
        val ok = query(executor, "select ? as id, ? as user_name", 1, "ann")
        val person = ok.rows!!.single() as Person
        assertEquals(1, person.id)
        assertEquals("ann", person.userName)

        val bad = query(executor, "select * from no_such_table")
        // A query on a missing table must reach onError as a DaoException rather than throw on the
        // test thread.
        assertTrue(bad.error is DaoException)
    }
}
