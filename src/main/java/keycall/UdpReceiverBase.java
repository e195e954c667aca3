/*
 * A BaseReceiver holding a 1024-byte receive buffer, two fixed byte arrays, socket and packet
 * slots and a stop flag; its execute body is empty, so it returns at once.
 */
package keycall;

import app.hardware.arduino.message.BaseReceiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpReceiverBase extends BaseReceiver {

    private byte[] receiveMsg = new byte[1024];
    private byte[] sendMsg = new byte[]{(byte) 0x1b, (byte) 0x76, 0x00};
    private byte[] close = new byte[]{(byte) 0};
    private InetAddress serverAddr = null;
    private DatagramSocket socket = null;
    private DatagramPacket receivePacket = null;
    private boolean mStop = true;

    @Override
    public void execute() {
    }
}
