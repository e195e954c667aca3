/*
 * Implements the "ebyte" shell command, which reads or sets the PAN id and reads runtime info.
 * Each subcommand builds a byte frame and sends it through the USB serial helper with
 * sendWithRssi. The reply arrives in a callback that formats it onto the CmdOutput. If no serial
 * helper exists, nothing is sent and the caller gets no reply.
 */
package app.ebyte

import app.device2.ExternalDevice
import app.hardware2.UsbManager2
import util.HexUtil
import com.dorsazo.shell.ShellCommand
import serial.SerialException

class EbyteCommand() :
        ShellCommand("ebyte", "ebyte cmds", "ebyte <pan/allInfo>",
                "pan [pan-id]: get or set pan id",
                "allInfo: get all runtime info") {
    override fun handleCmd(context: CmdOutput, params: Args) {
        // With no arguments, the command prints help instead of running a subcommand.
        if (params.positional.isEmpty()) {
            postHelp(context)
            return
        }
        // An unrecognised subcommand produces no output.
        when (params.positional[0]) {
            "pan" -> {
                // "pan" alone queries the id and "pan <hex>" sets it, while three or more
                // arguments do nothing.
                when {
                    params.positional.size == 1 -> queryPanId(context)
                    params.positional.size == 2 -> setPanId(context, params.positional[1])
                }
            }
            "allInfo" -> {
                queryAllInfo(context)
            }
        }
    }
    private fun queryAllInfo(context: CmdOutput) {
        val cmd = byteArrayOf(0xFE.toByte(), 0x01, 0xFE.toByte(), 0xFF.toByte())
        // The callback casts the response to ByteArray? before handing it to printAllInfo.
        UsbManager2.getInstance().serialHelper?.sendWithRssi(
                cmd, (-5).toByte(), 46) { response, exception ->
            printAllInfo(context, response as ByteArray?, exception)
        }
    }
    private fun printAllInfo(context: CmdOutput, resp: ByteArray?, exception: SerialException?) {
        // A failed request returns here without reporting anything.
        if (exception != null) return
        // A null response without an exception throws here, and later indexing needs at least 41
        // bytes.
        resp!!
        val reportType = resp[1].toInt() and 0xFF
        // Report type 0 -> device type 1, 1 -> 2, anything else -> 3
        val deviceType = when (reportType) {
            0 -> 1
            1 -> 2
            else -> 3
        }
        val networkState = resp[2]
        // The MAC is bytes 23 to 30 and pMac is bytes 33 to 40, eight bytes each.
        val mac = resp.copyOfRange(23, 31)
        val pMac = resp.copyOfRange(33, 41)
        context.sendOk("all info, type: ${ExternalDevice.deviceTypeName(deviceType)}" +
                ", networkState: ${networkState}" +
                ", mac: ${HexUtil.toHexString(mac)}" +
                ", pMac: ${HexUtil.toHexString(pMac)}"
        )
    }
    private fun queryPanId(context: CmdOutput) {
        val cmd = byteArrayOf(0xFE.toByte(), 0x01, 0x03, 0xFF.toByte())
        UsbManager2.getInstance().serialHelper?.sendWithRssi(
                cmd, (-5).toByte(), 3) { response, exception ->
            printPanId(context, response as ByteArray?, exception)
        }
    }
    private fun printPanId(context: CmdOutput, resp: ByteArray?, exception: SerialException?) {
        if (exception != null) {
            context.sendError("$exception")
            return
        }
        resp?.apply {
            // The PAN id is taken from response bytes 1 and 2.
            val panId = copyOfRange(1, 3)
            context.sendOk("panId: ${HexUtil.toHexString(panId)}")
        }
    }
    private fun setPanId(context: CmdOutput, panId: String) {
        val p = HexUtil.hexToBytes(panId)
        // Only a value that decodes to exactly two bytes is accepted, and any other length is
        // reported with its size.
        if (p.size != 2) {
            context.sendError("Wrong id len[${p.size}], need 2")
            return
        }
        // The frame is 0xFD, 0x03, 0x03, both id bytes, then 0xFF.
        val cmd = byteArrayOf((0xFD).toByte(), 0x03, 0x03, p[0], p[1], (0xFF).toByte())
        val helper = UsbManager2.getInstance().serialHelper ?: return
        helper.sendWithRssi(cmd, (-6).toByte(), 2) { result, _ ->
            val response = result as ByteArray?
            response?.apply {
                // Success is reported only for a two-byte reply whose second byte is 0x03, and any
                // other reply or an error prints nothing.
                if (size == 2 && response[1] == 0x03.toByte()) {
                    context.sendOk("set pan to $panId succeed")
                }
            }
        }
    }
}
