/*
 * Wraps a Room database of Resource rows whose file name depends on the current process, and
 * exposes save, query and delete operations. Every public method first checks that the calling
 * thread's MessageLoop is App.dbTask, and throws IllegalAccessError if it is not. Room's query and
 * transaction executors are both set to CurrentThreadExecutor.THE_ONE. Each write and lookup,
 * except getAllResources, logs its result at verbose level under the tag "ddd".
 */
package ashy.earl.downloader.data

import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import ashy.earl.common.app.App
import ashy.earl.common.task.MessageLoop
import db.OnlyRWSqliteFactory
import engine.factory.Resource
import executor.CurrentThreadExecutor
import app.util.CommonUtils
import app.util.Logger

class ResourceDb(private val mName: String) {
    private val store: ResourceStore
    private val taskRunner: MessageLoop

    init {
        store = createDatabase().store
        // Used only for the identity check in checkCurrentThread; no work is posted to it in this
        // code.
        taskRunner = App.dbTask
    }

    private inline fun assertOnDbThread(db: ResourceDb) {
        db.checkCurrentThread()
    }

    private fun checkCurrentThread() {
        val thread = Thread.currentThread()
        val loop = MessageLoop.current()
        // The check compares loop references, so a thread with no MessageLoop, or with a different
        // one, fails it.
        if (loop != taskRunner) {
            throw IllegalAccessError("This method must access in db thread, current is: $thread")
        }
    }

    private fun createDatabase(): InnerDb {
        val process = CommonUtils.getProcessName()

        val packageName = App.packageName
        // For example, with package "com.a" and mName "res", process "com.a" gives "res", process
        // "com.a:push" gives "res_push", and process "x:y" gives "resx_y".
        val dbName = when {
            // same as package name
            process == packageName -> mName
            // 如果 process 以 packageName 开头（子进程），则在 dbName 后添加二级 process 名称加以区分
            process.startsWith(packageName) -> mName + process.substring(packageName.length).replace(':', '_')
            // 不以 packageName 开头（其他进程），则把整个名称加在 dbName 后进行区分
            else -> mName + process.replace(':', '_')
        }
        // Registered so that an existing version-1 database opens at version 2 instead of failing
        // for lack of a migration path.
        val migration = Migration1To2()
        return Room.databaseBuilder(App.getAppContext(), InnerDb::class.java, dbName)
            .setQueryExecutor(CurrentThreadExecutor.THE_ONE)
            .addMigrations(migration)
            .setTransactionExecutor(CurrentThreadExecutor.THE_ONE)
            .openHelperFactory(OnlyRWSqliteFactory())
            .build()
    }

    fun deleteResource(resource: Resource) {
        assertOnDbThread(this)
        store.delete(resource)

        // Logging
        val message = "deleteResource:$resource"
        if (Logger.isLoggable("ddd", Log.VERBOSE)) {
            Logger.verboseThrowable("ddd", null, message)
        }
    }

    fun deleteResources(list: List<Resource>): Int {
        assertOnDbThread(this)
        // The count comes straight from the store and is what the caller gets back.
        val count = store.deleteAll(list)

        // Logging
        val message = "deleteResources:$list, delete $count lines"
        if (Logger.isLoggable("ddd", Log.VERBOSE)) {
            Logger.verboseThrowable("ddd", null, message)
        }

        return count
    }

    fun getAllResources(): List<Resource> {
        assertOnDbThread(this)
        // Unlike the other accessors, this one returns the rows without logging them.
        return store.all
    }

    fun getResourcesByUrl(url: String): List<Resource> {
        assertOnDbThread(this)
        val list = store.getByUrl(url)

        // Logging
        val message = "getResources:$list"
        if (Logger.isLoggable("ddd", Log.VERBOSE)) {
            Logger.verboseThrowable("ddd", null, message)
        }

        return list
    }

    fun saveResource(resource: Resource): Resource {
        assertOnDbThread(this)

        val id = store.save(resource)
        var r = resource
        // The caller's object is never modified. If save reports a different id, for example 0 in
        // and 12 out, a copy carrying id 12 is returned instead.
        if (id != resource.id) {
            r = resource.copy(id = id)
        }

        // Logging
        val message = "saveResource:$r"
        if (Logger.isLoggable("ddd", Log.VERBOSE)) {
            Logger.verboseThrowable("ddd", null, message)
        }

        return r
    }

    /**
     * Declares the 1→2 step with an empty body, so the schema is left as it was and only the
     * version number changes.
     */
    class Migration1To2 : Migration(1, 2) {
        override fun migrate(database: SupportSQLiteDatabase) {
            // 版本 1 到 2 无需执行任何 SQL
        }
    }

    /**
     * 下载资源保存的表
     */
    @Database(entities = [Resource::class], version = 2, exportSchema = false)
    internal abstract class InnerDb : RoomDatabase() {
        /**
         * Room generates the implementation, and the constructor reads it once to populate the
         * store field.
         */
        abstract val store: ResourceStore
    }

    interface ResourceStore {
        fun save(resource: Resource): Long

        fun getByUrl(url: String): List<Resource>

        val all: List<Resource>

        fun delete(resource: Resource)

        fun deleteAll(resources: List<Resource>): Int
    }
}
