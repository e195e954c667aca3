/*
 * Maps each key to a file name under one directory and converts values at the edge: raw UTF-8 text
 * for strings, JSON text for typed values. The typed methods build on getString and putString, so
 * both kinds share one file format. Every asynchronous path funnels through onFileTask, which
 * chooses between a bare task and one that reports to a callback.
 */
package app.dorsazo.client

import app.message.BinaryCall
import app.util.CommonUtils
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.ThreadTask
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The app's persistent key-value store: one file per key under files/kv, so values outlive a
 * restart. Strings are kept as they are; other values as JSON through their kotlinx serializer.
 * Calls without a callback run on the calling thread. Calls with a callback, and the *Async ones,
 * run on App.fileTask; a callback gets (result, error) back on the caller's loop.
 */
class KeyValueStore private constructor(private val dir: File) {

    fun getString(key: String): String? {
        // The raw bytes of the key's file, decoded as UTF-8. A null from the read gives null.
        val bytes = CommonUtils.readFileBytes(File(dir, key).path) ?: return null
        return String(bytes, Charsets.UTF_8)
    }

    fun getString(key: String, callback: BinaryCall) {
        // The read runs on App.fileTask, and its String? result goes to the callback.
        onFileTask(callback) { getString(key) }
    }

    /**
     * A null value removes the key.
     */
    @JvmOverloads
    fun putString(key: String, value: String?, callback: BinaryCall? = null) {
        // With a callback, the same call is reposted without one, so the real work below always
        // runs on the file task.
        if (callback != null) {
            onFileTask(callback) { putString(key, value) }
            return
        }
        if (value == null) {
            // The result of delete is ignored, so removing a key that has no file does nothing.
            File(dir, key).delete()
        } else {
            CommonUtils.writeFileAtomically(File(dir, key).path, value)
        }
    }

    /**
     * Values are kept as JSON through their serializer, so the serializer is the codec.
     */
    fun <T> codecOf(serializer: KSerializer<T>): KSerializer<T> = serializer

    fun <T> get(key: String, codec: KSerializer<T>): T? {
        val text = getString(key) ?: return null
        // The stored text must be JSON for the codec. put with String.serializer() stores "abc"
        // with its quotes, whereas putString stores abc bare, which a JSON decode of the string
        // then rejects with an exception.
        return json.decodeFromString(codec, text)
    }

    fun <T> get(key: String, codec: KSerializer<T>, callback: BinaryCall) {
        onFileTask(callback) { get(key, codec) }
    }

    fun <T> put(key: String, codec: KSerializer<T>, value: T, callback: BinaryCall? = null) {
        // The value is encoded on the calling thread even when a callback is given; only the file
        // write is posted.
        putString(key, json.encodeToString(codec, value), callback)
    }

    fun <T> putAsync(key: String, codec: KSerializer<T>, value: T, callback: BinaryCall?) {
        // Unlike put, the encoding also runs on the file task.
        onFileTask(callback) { put(key, codec, value) }
    }

    fun remove(vararg keys: String) {
        for (key in keys) {
            // Each key is removed synchronously, one file after another.
            putString(key, null)
        }
    }

    fun removeAsync(keys: Array<String>) {
        onFileTask(null) { remove(*keys) }
    }

    private fun onFileTask(callback: BinaryCall?, work: () -> Any?) {
        // With no callback, a plain Func0Task runs the work and discards its result.
        App.fileTask.postTask(if (callback == null) Func0Task(work) else ThreadTask(Func0Task(work), callback))
    }

    companion object {
        /**
         * The default Json is strict: an unknown key in stored text makes decoding fail.
         */
        private val json = Json.Default

        /**
         * Built on the first getInstance call, so the app context must exist by then; by lazy
         * creates it at most once.
         */
        private val store by lazy { KeyValueStore(File(App.getAppContext().filesDir, "kv")) }

        @JvmStatic
        fun getInstance(): KeyValueStore = store
    }
}
