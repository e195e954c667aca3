/*
 * Thread-shared list of client strings that holds each value at most once and keeps the most
 * recently added value last. Every change runs while holding the list's own lock.
 */
package com.dorsazo.callnum.heyteapos.data

import java.util.Collections

class ClientList {
    private val list = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Returns the live synchronized list rather than a copy, so a caller that iterates it must
     * hold a lock on it.
     */
    fun getAll(): List<String> {
        return list
    }

    /**
     * Removing before adding moves an existing value to the end: adding a to [a, b] gives [b, a].
     */
    fun add(item: String) {
        synchronized(list) {
            list.removeAll { it == item }
            list.add(item)
        }
    }

    /**
     * A null or empty argument does nothing. The outer lock is the same one add takes, and JVM
     * locks are re-entrant, so the whole batch is applied without other writers interleaving.
     */
    fun addAll(list: List<String>?) {
        if (!list.isNullOrEmpty()) {
            synchronized(this.list) {
                for (item in list) {
                    add(item)
                }
            }
        }
    }

    fun remove(item: String) {
        synchronized(list) {
            list.removeAll { it == item }
        }
    }

    fun removeAll() {
        synchronized(list) {
            list.clear()
        }
    }

    override fun toString(): String {
        synchronized(list) {
            return list.toString()
        }
    }
}
