/*
 * Measures one API call. Construction takes a traffic-stats tag from a shared pool, tags the
 * current thread with it, and records the start time and a data-layer traffic snapshot.
 * reportError and reportCompletion take the traffic delta since that snapshot, return the tag, and
 * send timings and traffic to NetCoreImpl.reportCall. The pool is synchronized on the companion,
 * so concurrent requests get distinct tags.
 */
package com.dorsazo.net

import android.net.TrafficStats
import android.os.SystemClock
import java.util.LinkedList
import app.network.NetworkUtils2

class RequestMetrics constructor(private val method: String, private val netcoreImpl: NetCore.NetCoreImpl) {
    private val statsTag = takeTag()
    private val startMillis = SystemClock.uptimeMillis()
    private val baselineStats = NetworkUtils2.getDataLayerSnapshot()

    /**
     * Stays -1 unless reportError runs; reportCompletion uses it to split the call into
     * start-to-error and error-to-finish durations.
     */
    private var errorAt: Long = -1L
    private var finishedAt: Long = -1L
    private var status: String = ""

    init {
        TrafficStats.setThreadStatsTag(statsTag);
    }

    fun reportError(error: NetCoreException? = null)
    {
        errorAt = SystemClock.uptimeMillis()
        // With a null error only the time is recorded: nothing is reported and the tag is kept.
        if (error != null)
        {
            status = "error-" + error.describe()
            val deltaTraffic = baselineStats?.let { NetworkUtils2.getDataLayerSnapshot()?.subtract(it) }
            // traffic.second and traffic.first are passed to reportCall in that order.
            val traffic = NetworkUtils2.getTrafficForUid(deltaTraffic, statsTag)
            returnTag(statsTag)
            netcoreImpl.reportCall(method, traffic.second.toInt(), traffic.first.toInt(),
                    (errorAt - startMillis).toInt(), 0, status)
        }
    }

    fun reportCompletion(error: NetCoreException? = null) {
        finishedAt = SystemClock.uptimeMillis()
        status = if (error != null)
        {
            "error-" + error.describe()
        }
        else
        {
            "ok"
        }
        val deltaTraffic = baselineStats?.let { NetworkUtils2.getDataLayerSnapshot()?.subtract(it) }
        val traffic = NetworkUtils2.getTrafficForUid(deltaTraffic, statsTag)
        returnTag(statsTag)
        // The first duration runs from start to errorAt and the second from errorAt to finish.
        netcoreImpl.reportCall(method, traffic.second.toInt(), traffic.first.toInt(),
                (errorAt - startMillis).toInt(), (finishedAt - errorAt).toInt(), status)
    }

    companion object {
        /**
         * When the pool is empty, tags count upward from this starting value.
         */
        private var tagBase = 0xff000000.toInt()
        private val freeTags = LinkedList<Int>()

        /**
         * Synchronized, so two requests created at once cannot take the same tag.
         */
        @Synchronized
        private fun takeTag(): Int =
            if (freeTags.isEmpty()) {
                tagBase++
            }
            else {
                // Reuses the oldest returned tag first.
                freeTags.pollFirst()!!
            }

        @Synchronized
        private fun returnTag(tag: Int) {
            freeTags.add(tag)
        }
    }
}
