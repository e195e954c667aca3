/*
 * Forwards a screen-info request broadcast to ScreenInfoHandler along with its request id and
 * client package extras; an intent with any other action, or a null intent, is ignored.
 */
package com.dorsazo.hardware.arduino.broadcast

import screeninfo.ScreenInfoHandler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ShuTuoRequestReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == "com.dorsazo.hardware.action.REQUEST_SCREEN_INFO") {
            val requestId = intent.getStringExtra("extra_request_id")
            val clientPkg = intent.getStringExtra("extra_client_package")
            ScreenInfoHandler.handleRequest(context, requestId, clientPkg)
        }
    }
}
