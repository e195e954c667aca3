/*
 * Builds one reply intent per call and broadcasts it at once. The request id is copied even when
 * it is null, and the four screen and shop extras are added only when ScreenClient2 returns info.
 */
package screeninfo

import android.content.Context
import android.content.Intent
import app.screen.ScreenClient2

/**
 * Answers a screen-info request (ShuTuoRequestReceiver): the requesting package gets a broadcast
 * carrying the request id and this box's screen info, or no info while none is known.
 */
object ScreenInfoHandler {
    const val ACTION_RESPONSE = "com.dorsazo.hardware.action.RESPONSE_SCREEN_INFO"

    @JvmStatic
    fun handleRequest(context: Context, requestId: String?, clientPackage: String?) {
        val info = ScreenClient2.getInstance().getScreenInfo()
        val reply = Intent(ACTION_RESPONSE)
        // Without a package, the reply goes out as an open broadcast of the action.
        if (clientPackage != null) reply.setPackage(clientPackage)
        reply.putExtra("extra_request_id", requestId)
        if (info != null) {
            reply.putExtra("screen_id", info.id)
            reply.putExtra("screen_name", info.name)
            reply.putExtra("shop_id", info.shopId)
            reply.putExtra("shop_name", info.shopName)
        }
        context.sendBroadcast(reply)
    }
}
