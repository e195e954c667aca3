/*
 * Obtains device auth data, caches it and reports it to one listener. loadAuthAsync reads the
 * stored JSON on the background task; if nothing is stored, it falls back to prepareLogin.
 * prepareLogin fills the codes from TableDataStore when needed and posts a login request to the
 * main thread. The login response becomes authData, is saved to AuthStorage and is passed to the
 * listener; on an error or empty body, AuthData.EMPTY is used instead.
 */
package com.dorsazo.pos.schedule.controller

import android.os.Handler
import android.os.Looper
import app.net.api.DeviceRegisterApi
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import com.google.gson.Gson
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCoreException
import com.dorsazo.pos.schedule.model.bean.AuthData
import storage.AuthStorage
import app.util.Logger

class AuthHelper {

    /**
     * Both codes must be non-empty before any login is sent; setDeviceInfo or prepareLogin sets
     * them.
     */
    private var shopCode: String = ""
    private var storeCode: String = ""

    private var refreshTask: Runnable? = null
    private var loginRequest: CancelableTask? = null

    private val gson = Gson()
    private val handler = Handler(Looper.getMainLooper())
    private var authListener: AuthListener? = null

    var authData: AuthData? = null
        private set

    private fun notifyListener(authData: AuthData) {
        authListener?.onAuthChanged(authData)
    }

    private fun requestLogin() {
        if (shopCode.isEmpty() || storeCode.isEmpty()) {
            return
        }
        // Cancels a login still in flight, so only the latest response updates authData.
        loginRequest?.cancel()
        loginRequest = DeviceRegisterApi(shopCode, storeCode).makeRequest(
            fun(data: String?, error: NetCoreException?) {
                    loginRequest = null
                    if (error != null) {
                        "onLoginApi ~ error = $error".let {
                            if (Logger.isLoggable("AuthHelper", 6)) {
                                Logger.error("AuthHelper", null, it)
                            }
                        }
                    }
                    // An error or empty body yields AuthData.EMPTY, which is still saved and
                    // reported, so the listener also hears of a failed login.
                    val user = if (error == null && !data.isNullOrEmpty()) {
                        gson.fromJson(data, AuthData::class.java)
                    } else {
                        AuthData.EMPTY
                    }
                    authData = user
                    saveAuth(user!!)
                    notifyListener(user)
                },
            App.bgTask,
            ApiRequest.defaultPolicy
        )
    }

    fun loadAuthAsync() {
        App.bgTask.postTask(Func0Task { loadCachedAuth() })
    }

    private fun loadCachedAuth() {
        val cachedAuth = AuthStorage.load()
        if (cachedAuth.isEmpty()) {
            prepareLogin()
        } else {
            gson.fromJson(cachedAuth, AuthData::class.java).also { authData = it }!!.let {
                notifyListener(it)
            }
        }
    }

    private fun saveAuth(data: AuthData) {
        gson.toJson(data)!!.let { AuthStorage.save(it) }
    }

    fun prepareLogin() {
        // Codes already set by setDeviceInfo are kept. Only when either is empty are both
        // reloaded: storeCode from the table's shopCode and shopCode from the screen id.
        if (shopCode.isEmpty() || storeCode.isEmpty()) {
            storeCode = TableDataStore.getInstance().getTableData()?.shopCode ?: ""
            shopCode = TableDataStore.getInstance().getScreenId()
        }
        if (shopCode.isEmpty() || storeCode.isEmpty()) {
            notifyListener(AuthData.EMPTY)
        } else {
            // Removing the pending runnable first means repeated calls before the main thread runs
            // it lead to a single login.
            refreshTask?.let { handler.removeCallbacks(it) }
            refreshTask = Runnable { requestLogin() }
            handler.post(refreshTask!!)
        }
    }

    interface AuthListener {
        fun onAuthChanged(authData: AuthData)
    }

    fun setListener(listener: AuthListener) {
        authListener = listener
    }

    fun setDeviceInfo(deviceName: String, storeCode : String) {
        this.storeCode = storeCode
        this.shopCode = deviceName
    }

    companion object {
        val instance: AuthHelper = AuthHelper()
    }
}
