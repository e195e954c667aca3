// Listener for ImClient: each IM message (sender, text) and each connection state change
// (ImClient.DISCONNECTED ... WAIT_NETWORK); state changes may be ignored.
package app.im

interface ImMessageListener {
    fun onNewMsg(from: String, msg: String)
    /**
     * Its body is empty, so implementers need only onNewMsg.
     */
    fun onStateChanged(state: Int) {}
}
