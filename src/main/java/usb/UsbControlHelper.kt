/*
 * Drives a retry loop that forces a USB mode through shell commands on matching devices.
 * scheduleInstallCheck posts checkInstallBanu on App.dbTask, which continues only for models
 * containing 3288 on SDK 22 or lower with a given package installed, and then posts
 * closeUsbControl. closeUsbControl and checkUsbMode then post each other, either at once or after
 * 10 s, until force_usb_mode reads back containing 1 or setting persist.usbota fails. Each task
 * field holds the latest pending task and is cancelled before reposting.
 */
package usb

import android.os.Build
import app.util.Logger
import ashy.earl.common.app.App
import ashy.earl.common.task.CancelableTask
import ashy.earl.common.task.Func0Task
import shell.client.MagicShellClient
import shell.client.RuntimeModule
import shell.client.SystemPropertiesModule

class UsbControlHelper private constructor() {
    private var installCheckTask: CancelableTask? = null
    /**
     * Holds the pending checkUsbMode posted by closeUsbControl, whether immediate or delayed.
     */
    private var closeTask: CancelableTask? = null
    /**
     * Shared by checkInstallBanu and checkUsbMode, which both post closeUsbControl, so posting
     * from either cancels a still-pending closeUsbControl from the other.
     */
    private var modeTask: CancelableTask? = null

    companion object {
        private val INSTANCE = UsbControlHelper()

        @JvmStatic
        fun getInstance(): UsbControlHelper = INSTANCE
    }
    
    private fun checkInstallBanu() {
        val model = Build.MODEL
        val sdkInt = Build.VERSION.SDK_INT
        
        var s = "checkInstallBaNu ~ Build.MODEL = " + model + " , Build.VERSION.SDK_INT = " + sdkInt
        if (Logger.isLoggable("USBControlHelper", 3)) {
            Logger.debug("USBControlHelper", null, s)
        }
        
        // Check model contains "3288"
        if (!model.contains("3288")) {
            s = "checkInstallBaNu ~ Build.MODEL = " + model + " "
            if (Logger.isLoggable("USBControlHelper", 3)) {
                Logger.debug("USBControlHelper", null, s)
            }
            return
        }
        
        // Check SDK_INT <= 22
        if (sdkInt > 22) {
            s = "checkInstallBaNu ~ Build.VERSION.SDK_INT = " + sdkInt
            if (Logger.isLoggable("USBControlHelper", 3)) {
                Logger.debug("USBControlHelper", null, s)
            }
            return
        }
        
        // Run package manager query
        val resultStr = RuntimeModule.getInstance().runShell("pm list package | grep com.banu.interactive")
        
        s = "checkInstallBaNu ~ dumpsys package resultStr = " + resultStr
        if (Logger.isLoggable("USBControlHelper", 3)) {
            Logger.debug("USBControlHelper", null, s)
        }
        
        // If the package is installed
        if (resultStr!!.contains("com.banu.interactive")) {
            // The grep output is searched for the package name, so any line containing it counts
            // as installed, and the close step is posted to run right away.
            modeTask?.cancel()
            modeTask = null
            modeTask = App.dbTask.postTask(Func0Task { closeUsbControl() }) as CancelableTask
        }
    }
    
    private fun checkUsbMode() {
        // Write 1 to force_usb_mode
        RuntimeModule.getInstance().runShell("echo 1 > /sys/bus/platform/drivers/usb20_otg/force_usb_mode")
        
        // Read it back
        val resultStr = RuntimeModule.getInstance().runShell("cat /sys/bus/platform/drivers/usb20_otg/force_usb_mode")
        
        val s = "checkUsbMode ~ cat /sys/bus/.../force_usb_mode = " + resultStr
        if (Logger.isLoggable("USBControlHelper", 3)) {
            Logger.debug("USBControlHelper", null, s)
        }
        
        // If not '1', retry after 10 seconds
        if (!resultStr!!.contains("1")) {
            // Any "1" in the read-back, even inside a longer value, counts as success and ends the
            // loop here.
            modeTask?.cancel()
            modeTask = null
            modeTask = App.dbTask.postTaskDelayed(Func0Task { closeUsbControl() }, 10000L) as CancelableTask
        }
    }
    
    private fun closeUsbControl() {
        val usbOta = SystemPropertiesModule.getInt("persist.usbota", 0)
        
        var s = "closeUSBControl ~ persist.usbota = " + usbOta
        if (Logger.isLoggable("USBControlHelper", 3)) {
            Logger.debug("USBControlHelper", null, s)
        }
        
        // A value of 0 means the property must still be set; once setProperty succeeds, the mode
        // is written and checked at once, while a failed set posts nothing and ends the chain.
        if (usbOta == 0) {
            // Set persist.usbota = 1
            val setResult = SystemPropertiesModule.getInstance().setProperty("persist.usbota", "1")
            if (setResult) {
                closeTask?.cancel()
                closeTask = null
                closeTask = App.dbTask.postTask(Func0Task { checkUsbMode() }) as CancelableTask
            }
        } else {
            // Check /sys/bus/platform/drivers/usb20_otg/force_usb_mode
            val resultStr = RuntimeModule.getInstance().runShell("cat /sys/bus/platform/drivers/usb20_otg/force_usb_mode")
            
            s = "closeUSBControl ~ cat /sys/bus/.../force_usb_mode = " + resultStr
            if (Logger.isLoggable("USBControlHelper", 3)) {
                Logger.debug("USBControlHelper", null, s)
            }
            
            // With the property already set, the mode file is only read here; if it lacks a 1,
            // checkUsbMode rewrites it after 10 s.
            if (!resultStr!!.contains("1")) {
                closeTask?.cancel()
                closeTask = null
                closeTask = App.dbTask.postTaskDelayed(Func0Task { checkUsbMode() }, 10000L) as CancelableTask
            }
        }
    }

    fun scheduleInstallCheck() {
        // The check is posted from MagicShellClient.runWhenReady; a repeated call cancels the
        // previous pending check before posting.
        MagicShellClient.runWhenReady(Runnable {
            installCheckTask?.cancel()
            installCheckTask = null
            installCheckTask = App.dbTask.postTask(Func0Task { checkInstallBanu() }) as CancelableTask
        })
    }

    /**
     * Cancels and clears all three pending tasks, which breaks the loop between closeUsbControl
     * and checkUsbMode.
     */
    fun cancelAll() {
        installCheckTask?.cancel()
        installCheckTask = null
        closeTask?.cancel()
        closeTask = null
        modeTask?.cancel()
        modeTask = null
    }
}
