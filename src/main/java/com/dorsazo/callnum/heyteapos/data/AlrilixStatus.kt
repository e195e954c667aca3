/*
 * Holds a status snapshot for two platforms: a running flag for the Android and the Windows
 * service, a client list for each, and a LimitedList of recent data. Each setter posts the
 * assignment as a task to App.mainTask, so the field changes only when that task runs, and a
 * getter called right after a set can still return the old value. toString renders all five values
 * as an indented report.
 */
package com.dorsazo.callnum.heyteapos.data

import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task

class AlrilixStatus {

    //Android平台服务运行状态
    private var _serviceAndroidStatus:Boolean = false

    //windows平台服务运行状态
    private var _serviceWinStatus:Boolean = false

    //加入终端连接的设备列表
    private var _clientAndroidList = ClientList()

    //加入终端连接的设备列表
    private var _clientWindowsList = ClientList()

    //最后三条数据
    private var _lastThreeData = LimitedList()

    var serviceAndroidStatus:Boolean
        get() = _serviceAndroidStatus
        set(value) {
            App.mainTask.postTask(Func0Task {
                _serviceAndroidStatus = value
            })
        }

    var serviceWinStatus:Boolean
        get() = _serviceWinStatus
        set(value) {
            App.mainTask.postTask(Func0Task {
                _serviceWinStatus = value
            })
        }

    var clientAndroidList:ClientList
        get() = _clientAndroidList
        set(value) {
            App.mainTask.postTask(Func0Task {
                _clientAndroidList = value
            })
        }

    var clientWindowsList:ClientList
        get() = _clientWindowsList
        set(value) {
            App.mainTask.postTask(Func0Task {
                _clientWindowsList = value
            })
        }

    var lastThreeData:LimitedList
        get() = _lastThreeData
        set(value) {
            App.mainTask.postTask(Func0Task {
                _lastThreeData = value
            })
        }

    override fun toString(): String {
        return """
样例品牌交互功能状态:
	平台及服务状态:
		{PAD平台:'${serviceAndroidStatus}',Windows平台:'${serviceWinStatus}'}
	已加入终端设备:
		{PAD平台:${clientAndroidList},Windows平台${clientWindowsList}}
	最后的三条数据:${lastThreeData.toString()}
}"""
    }


    companion object {
        /**
         * One shared instance built with defaults: both flags false and freshly constructed lists.
         */
        val EMPTY = AlrilixStatus()
    }
}
