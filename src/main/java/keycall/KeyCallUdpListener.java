/*
 * Listens for UDP datagrams on port 9999 and turns each one into app broadcasts. execute runs
 * receiveLoop over and over with a one-second pause between runs. receiveLoop keeps one socket
 * open across packets and keeps going while StatusReport.enabled is set. Call-change messages are
 * forwarded whole on their own action. Every other message is first broadcast as raw text, then
 * reduced to a number and a keyword label and sent as a keyboard input event, whose content is
 * also stored in StatusReport.sentData.
 */
package keycall;

import android.content.Intent;

import ashy.earl.common.app.App;

import app.diagnostics.StatusReport;
import hardware.HardwareLog;
import app.hardware.arduino.message.BaseReceiver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class KeyCallUdpListener extends BaseReceiver {

    /**
     * The buffer and packet are rebuilt on each pass and cleared after it; the socket stays open
     * until an IOException closes it.
     */
    private DatagramPacket mReceivePacket = null;
    private DatagramSocket mUdpSocket = null;
    private byte[] mReceiveMsg = null;


    private void receiveLoop() {
        try {
            while (StatusReport.enabled) {
                // A fresh 1024-byte buffer is made on each pass; a longer datagram is cut down to
                // this size by DatagramPacket.
                mReceiveMsg = new byte[1024];
                if (mUdpSocket == null) {
                    // The socket is bound on the first pass, or after the catch below has reset it
                    // to null; a failed bind throws into that catch, and execute retries later.
                    mUdpSocket = new DatagramSocket(9999);
                }
                mReceivePacket = new DatagramPacket(mReceiveMsg, mReceiveMsg.length);
                mUdpSocket.receive(mReceivePacket);
                // Decoded with the platform default charset, over only the received length rather
                // than the whole buffer.
                String message = new String(mReceivePacket.getData(), 0, mReceivePacket.getLength());
                HardwareLog.logInfo("Hardware", "[KeyCallUdpDataThread][receiverDataFromUdpData()][message]" + message);
                if (message.contains("wddzp_calling_change")) {
                    handleCallChange(message);
                    // Call-change messages skip both the raw broadcast and the keyboard event.
                    continue;
                }
                Intent intent = new Intent();
                intent.setAction("android.intent.action.KEYCALLMSG");
                intent.putExtra("msg", message);
                // The raw text goes out before parsing, so a message whose digits then fail to
                // parse has still been broadcast.
                App.getAppContext().sendBroadcast(intent);
                int digits = 0;
                try {
                    // Integer.valueOf throws when the run of digits is too long for an int, and
                    // the message is then skipped.
                    digits = parseDigits(message);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    continue;
                }


                StringBuilder sb = new StringBuilder();
                sb.append("HY2610N3").append(":").append(digits)
                        .append(":");
                // The first matching keyword wins. For example, digit 3 with the first keyword
                // gives HY2610N3:3:Call, and a message with no digits gives HY2610N3:-1:followed
                // by the label.
                if (message.contains("呼叫")) {
                    sb.append("Call");
                } else if (message.contains("结账")) {
                    sb.append("Bill");
                } else if (message.contains("取消")) {
                    sb.append("Cancel");
                } else {
                    sb.append("DEFAULT");
                }

                Intent sendIntent = new Intent();
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra("vid", 9999);
                sendIntent.putExtra("pid", 9999);
                sendIntent.putExtra("device_type", "DZM_KEY_3");
                sendIntent.setAction("action.inputevent.askeyboard");
                sendIntent.putExtra("content", sb.toString());
                App.getAppContext().sendBroadcast(sendIntent);
                HardwareLog.logInfo("Hardware", "[KeyCallUdpDataThread][receiverDataFromUdpData()][Via NFC]" + sb.toString());
                HardwareLog.logInfo("Hardware", "[KeyCallUdpDataThread][receiverDataFromUdpData()]BroadCast Has Send");
                StatusReport.sentData = sb.toString();

                mReceiveMsg = null;
                mReceivePacket.setLength(0);
                mReceivePacket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (mReceiveMsg != null) {
                mReceiveMsg = null;
            }
            if (mReceivePacket != null) {
                mReceivePacket.setLength(0);
                mReceivePacket = null;
            }
            if (mUdpSocket != null) {
                mUdpSocket.close();
                mUdpSocket = null;
            }
        }
    }

    private void handleCallChange(String msg) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("vid", "");
        intent.putExtra("pid", "");
        intent.putExtra("content", msg);
        intent.putExtra("device_type", "");
        intent.setAction("com.dorsazo.askeyboard.call");
        App.getAppContext().sendBroadcast(intent);
    }

    /**
     * Joins every ASCII digit in s, ignoring the gaps between them, so "a1b2" gives 12; returns -1
     * for empty input or when there are no digits.
     */
    private int parseDigits(String s) {
        StringBuilder sb = new StringBuilder();
        if (s == null || "".equals(s))
            return -1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) >= '0' && s.charAt(i) <= '9')
                sb.append(s.charAt(i));
        }
        return sb.length() == 0 ? -1 : Integer.valueOf(sb.toString());
    }

    @Override
    public void execute() {
        // Returns only when interrupted. Each time receiveLoop returns, whether because the
        // listener was disabled or the socket failed, a pause follows.
        while (true) {
            receiveLoop();
            // the port is taken or the listener is off: try again in a second (real time, so a host's
            // simulated clock does not race ahead)
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
