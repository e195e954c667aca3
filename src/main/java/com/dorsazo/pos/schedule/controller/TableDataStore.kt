/*
 * Holds the current table data and screen id, which are read through atomic references. When
 * updateTable replaces them, it notifies weakly held listeners on the calling thread.
 */
package com.dorsazo.pos.schedule.controller

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.dorsazo.pos.schedule.model.bean.TableData
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

class TableDataStore private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private val gson = Gson()
    private val tableData = AtomicReference<TableData?>(null)
    private val screenId = AtomicReference("")

    /**
     * Listeners are weakly referenced, so one that is no longer otherwise reachable stops
     * receiving calls and is pruned. Callers must keep their own reference, as BigScreenHelper
     * does with a field.
     */
    private val listeners = CopyOnWriteArrayList<WeakReference<TableListener>>()

    interface TableListener {
        fun onTableChanged(data: TableData)
    }

    private fun isCleared(reference: WeakReference<*>) = reference.get() == null

    /**
     * True for the given listener and also for any cleared reference, so removeListener prunes
     * dead entries at the same time.
     */
    private fun matchesListener(listener: TableListener, reference: WeakReference<TableListener>) =
        reference.get() == null || reference.get() == listener

    private fun pruneListeners() {
        listeners.removeAll { isCleared(it) }
    }

    private fun notifyListeners(data: TableData) {
        pruneListeners()
        listeners.forEach { it.get()?.onTableChanged(data) }
    }

    fun addListener(listener: TableListener) {
        pruneListeners()
        // Comparing referents keeps a listener from being registered twice.
        if (listeners.none { it.get() == listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    fun getScreenId(): String {
        return screenId.get()
    }

    fun getTableData(): TableData? {
        return tableData.get()
    }

    fun removeListener(listener: TableListener) {
        listeners.removeAll { matchesListener(listener, it) }
    }

    /**
     * Data is stored before listeners are called, so a listener calling getTableData sees the new
     * value.
     */
    fun updateTable(storeCode: String, shopName: String, screenId: String) {
        val data = TableData(storeCode, shopName)
        tableData.set(data)
        this.screenId.set(screenId)
        notifyListeners(data)
    }

    companion object {
        @Volatile
        private var INSTANCE = TableDataStore()

        fun getInstance(): TableDataStore = INSTANCE
    }
}
