// Test: the manifest's CallNumCheckBroadcastReceive answers a "callnumber.function.check.body"
// broadcast with the stored call-number body, re-broadcast as "callnumber.function.check.reply".
package com.dorsazo.callnum.hdl.global

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import app.dorsazo.client.KeyValueStore
import host.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CallNumCheckBroadcastReceiveTest {
    @Test
    fun checkBodyBroadcastIsAnsweredWithStoredBody() {
        val app = RuntimeEnvironment.getApplication()
        // The reply carries whatever sits under this key, so the body is stored before any
        // broadcast is sent.
        KeyValueStore.getInstance().putString("callnumber_body", "[{\"values\":[\"A12\"]}]")
        val replies = ArrayList<String>()
        // This receiver collects the "callnumbercheck" extra of each reply broadcast. It is
        // registered as exported so that a broadcast sent outside this receiver's own registration
        // can still reach it.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { replies.add(i.getStringExtra("callnumbercheck")!!) }
        }, IntentFilter("callnumber.function.check.reply"), Context.RECEIVER_EXPORTED)
        // setPackage makes the broadcast explicit to this app, so the receiver its manifest
        // declares gets it.
        app.sendBroadcast(Intent("callnumber.function.check.body").setPackage(app.packageName))
        // The reply comes asynchronously, so the test waits up to 10000 ms for at least one reply.
        assertTrue(await(10000) { replies.isNotEmpty() })
        // The stored string is echoed back unchanged as the reply's extra.
        assertEquals("[{\"values\":[\"A12\"]}]", replies[0])
    }
}
