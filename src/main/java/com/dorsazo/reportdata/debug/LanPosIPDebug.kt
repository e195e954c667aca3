/*
 * Checks LAN reachability of a third-party device whose IP is set through updateLanPosIp. onStart
 * posts checkIP onto App.bgTask and keeps the CancelableTask so onAbort can cancel it and clear
 * the reference. The IP must be set before the background task runs for the check to use it.
 * checkIP pings the address four times through a shell and reports packet loss and average
 * round-trip time via notifyOk. It calls notifyError when no IP is set, the IP fails the character
 * filter, or the shell returns nothing.
 */
package com.dorsazo.reportdata.debug

import android.text.TextUtils
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import shell.client.RuntimeModule
import com.dorsazo.reportdata.DebugItem

class LanPosIPDebug(parentName: String) : DebugItem(parentName, "局域网内对第三方设备IP的网络检测") {

    private val TAG = "LanPosIPDebug"

    private var lanPosIP: String = ""

    private var checkIpTask: CancelableTask? = null

    override fun onStart() {
        checkIpTask = App.bgTask.postTask(Func0Task {
            checkIP()
        })
    }

    override fun onAbort() {
        checkIpTask?.cancel()
        checkIpTask = null
    }

    /*更新下位检测IP*/
    fun updateLanPosIp(ip: String) {
        this.lanPosIP = ip
    }

    /*检测IP可以拼通*/
    private fun checkIP(): Unit {
        var _msg = ""
        if (this.lanPosIP.isEmpty()) {
            _msg = "未获取到第三方设备的IP地址，解决办法如下：1.可能第三方设备和本设备不在一个路由器下；2.重启第三方设备再重试；"
            notifyError("局域网检测异常", _msg)
            return
        }

        // 仅允许IP地址或主机名中的字符，避免拼接进shell命令时被注入
        val result = if (lanPosIP.matches(Regex("[0-9A-Za-z:][0-9A-Za-z.:-]*"))) {
            RuntimeModule.getInstance().runShell("ping -c 4 ${lanPosIP}")
        } else {
            ""
        }
        if (!TextUtils.isEmpty(result)) {
            // 解析ping命令的结果
            val packetLoss = parsePacketLoss(result!!)
            val avgTime = parseAverageRTT(result)
            _msg = "局域网内本设备和第三方设备IP{${lanPosIP}}的网络丢包率为${packetLoss}% ,通信延迟为${avgTime}ms"
            notifyOk(_msg)
        } else {
            // ping失败
            _msg = "局域网内本地设备和第三方设备网络通信失败，无法ping通IP{${lanPosIP}},请检查路由器或者联系网络运维人员协助"
            notifyError("局域网检测异常", _msg)
        }
    }

    private fun parsePacketLoss(output: String): Double {
        val regex = Regex("(\\d+)% packet loss")
        val matchResult = regex.find(output)
        val packetLossString = matchResult?.groups?.get(1)?.value
        // Returns -1.0 when the ping output has no "N% packet loss" text.
        return packetLossString?.toDoubleOrNull() ?: -1.0
    }
    private fun parseAverageRTT(output: String): String {
        // Only times with a decimal point match, so "time=1.23 ms" and "time=2.77 ms" average to
        // "2.00", while "time=1 ms" is skipped; with no matches the result is "timeout".
        val regex = Regex("time=(\\d+\\.\\d+) ms")
        val matches = regex.findAll(output)
        val rttList = mutableListOf<Double>()
        for (match in matches) {
            val rtt = match.groupValues[1].toDoubleOrNull()
            if (rtt != null) {
                rttList.add(rtt)
            }
        }
        return if (rttList.isNotEmpty()) {
            String.format("%.2f", rttList.average())
        } else {
            "timeout"
        }
    }
}
