/*
 * Transport for legacy servers: it binds to a fixed service in com.dorsazo.server, passing
 * DorsazoServerClient.signature2 to RemoteServiceClient. It registers remoteCallback on each
 * binder it receives. Status strings from the service are mapped to ImClient state codes by
 * parseState, and messages and states reach the listener set by start().
 */
package app.im

import android.os.IBinder
import android.os.RemoteException
import ashy.earl.common.app.App
import ashy.earl.common.task.Func1Task
import ashy.earl.common.task.Func2Task
import app.dorsazo.client.DorsazoServerClient
import legacy.LegacyImCallback
import legacy.LegacyImService
import app.util.RemoteServiceClient

class RemoteImImpl: RemoteServiceClient (
	"com.dorsazo.server",
	"com.dorsazo.server.im.ImService",
	"im",
	"OldImImpl",
	DorsazoServerClient.signature2
), ImClient.ImImpl {
	companion object {
		/**
		 * Any status not listed maps to DISCONNECTED.
		 */
		private fun parseState(status: String): Int {
			return when(status) {
				"logined" -> ImClient.LOGINED
				"connecting" -> ImClient.LOGINING
				"loginByOther" -> ImClient.LOGIN_BY_OTHER
				"connect_error" -> ImClient.ERROR
				"wait_network" -> ImClient.WAIT_NETWORK
				else -> ImClient.DISCONNECTED
			}
		}
	}

	/**
	 * Remote callbacks are posted to taskRunner so listeners run on that loop. onMessage needs both
	 * session and message. onNotice uses only name as the status.
	 */
	private val remoteCallback = object : LegacyImCallback.LegacyImClientStub() {
		override fun onMessage(session: String?, message: String?) {
			if(session == null || message == null) {
				return
			}
			taskRunner.post(Func2Task(::dispatchNewMsg as (Any?, Any?) -> Any?, session, message))
		}

		override fun onNotice(type: String?, name: String?) {
			if(name == null) {
				return
			}
			taskRunner.post(Func1Task(::dispatchStateChanged as (Any?) -> Any?, parseState(name)))
		}
	}

	private var listener: ImMessageListener? = null

	override fun onServiceBound() {

	}

	/**
	 * Dispatches directly rather than posting, so the listener runs on the caller's thread. For
	 * state 3, the current status is read from the service, and a null service or status maps to
	 * DISCONNECTED. Any other state reports DISCONNECTED.
	 */
	override fun onStateChanged(state: Int) {
		if(state == 3) {
			val service = this.service as LegacyImService?
			dispatchStateChanged(parseState(service?.status ?: ""))
		} else {
			dispatchStateChanged(ImClient.DISCONNECTED)
		}
	}

	@Throws(RemoteException::class)
	override fun send(to: String, msg: String): Boolean {
		val service = this.service as LegacyImService?
		if(service == null) {
			return false
		}
		service.setParams(to, msg)
		return true
	}

	@Throws(RemoteException::class)
	override fun toInterface(binder: IBinder?): LegacyImService {
		val service = LegacyImService.LegacyImServiceStub.asInterface(binder)
		service.registerClient(remoteCallback)
		return service
	}

	fun start(listener: ImMessageListener) {
		this.listener = listener
		bind(App.requireContext())
	}

	/**
	 * Clearing listener first makes posted callbacks that run after stop do nothing.
	 */
	override fun stop() {
		this.listener = null
		unbind()
	}

	private fun dispatchNewMsg(from: String, msg: String) {
		listener?.onNewMsg(from, msg)
	}

	private fun dispatchStateChanged(state: Int) {
		listener?.onStateChanged(state)
	}
}
