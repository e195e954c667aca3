/*
 * Abstract ImMessageListener base whose onNewMsg does nothing, so subclasses may ignore messages.
 */
package app.im

abstract class MsgListenerAdapter: ImMessageListener {
	override fun onNewMsg(from: String, msg: String) {}

}
