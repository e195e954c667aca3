/*
 * Transport for non-legacy servers: it registers itself as the "im" module with
 * DorsazoServerClient. When a remote arrives, it reports the service's current state and
 * subscribes serviceListener for updates. Binder callbacks are reposted to App.mainTask, so
 * msgListener is called on that task.
 */
package app.im

import android.os.IBinder
import android.os.RemoteException
import ashy.earl.common.app.App
import ashy.earl.common.task.Func1Task
import ashy.earl.common.task.Func2Task
import app.dorsazo.client.DorsazoServerClient
import app.dorsazo.client.ServiceModule
import ipc.ImCallback
import dorsazo.aidl.ImService
import app.dorsazo.api.ServerApi

class IpcImImpl: ServiceModule<ImService>("im"), ImClient.ImImpl {
	companion object {

	}

	private var msgListener: ImMessageListener? = null
	private val taskRunner = App.mainTask
	private val serviceListener = object: ImCallback.ImClientStub() {
		override fun onNewMsg(from: String?, msg: String?) {
			if(from == null || msg == null) {
				return
			}
			taskRunner.post(Func2Task(::dispatchNewMsg as (Any?, Any?) -> Any?, from, msg))
		}

		override fun onStateChanged(state: Int) {
			taskRunner.post(Func1Task(::dispatchStateChanged as (Any?) -> Any?, state))
		}
	}

	/**
	 * Posts the state read now before subscribing. With no remote or no proxy, it reports
	 * DISCONNECTED instead.
	 */
	override fun onRemoteChanged(remote: ServerApi?) {
		val service = this.proxy as ImService?
		if(remote != null && service != null) {
			taskRunner.post(Func1Task(::dispatchStateChanged as (Any?) -> Any?, service.state))
			service.addClient(serviceListener, 1)
		} else {
			taskRunner.post(Func1Task(::dispatchStateChanged as (Any?) -> Any?, ImClient.DISCONNECTED))
		}
	}

	override fun asInterface(binder: IBinder): ImService {
		return ImService.ImServiceStub.asInterface(binder)
	}

	fun start(listener: ImMessageListener) {
		msgListener = listener
		DorsazoServerClient.instance.registerModule(this)
	}

	/**
	 * Clearing msgListener makes tasks that were posted but have not yet run do nothing.
	 */
	override fun stop() {
		msgListener = null
		DorsazoServerClient.instance.unregisterModule(this)
	}

	@Throws(RemoteException::class)
	override fun send(to: String, msg: String): Boolean {
		val service = proxy as ImService?
		if(service == null) {
			return false
		}
		service.sendMessage(to, msg)
		return true
	}

	private fun dispatchNewMsg(from: String, msg: String) {
		msgListener?.onNewMsg(from, msg)
	}

	private fun dispatchStateChanged(state: Int) {
		msgListener?.onStateChanged(state)
	}
}
