/*
 * Drives a serial radio module over USB: an AsyncSerial client runs incoming bytes through three
 * parsers that turn network-status bytes, an F7 FF marker and FF 66/66 FF private frames into
 * unsolicited events, and dispatchUrc routes those events. Private frames go to handleFrame, which
 * picks an action by frame type: forward the frame's mac bytes through UsbManager2, record a
 * screen id, publish peer device info to ZigbeeManager and listeners, or answer with this module's
 * own type, name, addresses and signal value. Outgoing traffic is either AT text commands or
 * binary frames built by buildPacket and wrapped by frameShort or buildPacketWithCode. The
 * inRssiMode flag is shared by parser and sender: while it is set, each private frame carries one
 * extra trailing byte. A main-looper Handler runs the timed follow-ups.
 */
package app.ebyte;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.device2.ExternalDevice;
import app.hardware2.UsbManager2;
import app.hardware2.ZigbeeManager;
import app.util.Logger;
import app.util.UniqueList;
import com.dorsazo.hardware.arduino.driver2.UsbSerialPort;
import com.dorsazo.shell.RemoteShell;
import app.hardware.DeviceRegistry;
import hdl.DeviceManager;
import util.HexUtil;
import hardware.HardwareLog;
import app.doorset.DoorsetManager;
import serial.AsyncSerial;
import serial.PrioritizedParser;
import serial.ReceiveBuffer;
import serial.SerialCommand;
import serial.SerialException;
import serial.UsbSerialTransport;

public class SerialProtocolDevice {

    /**
     * Volatile because the frame parser reads it while setRssiMode writes it, including from the
     * main-looper handler; when true, the private-frame parser expects one extra byte per frame.
     */
    private volatile boolean inRssiMode = false;
    /**
     * Screen ids are 0..255, so starting at -1 lets the first 0x02 frame always get past the
     * repeat check.
     */
    private int lastScreenId = -1;

    /**
     * Set from the mode byte of the device-info reply (0x00 to 1, 0x01 to 2, 0x02 to 3); other
     * mode values keep the previous value. Type 1 skips the parent-address checks.
     */
    private int deviceType = 3;
    private byte[] deviceMac = new byte[8];
    /**
     * Both arrays are filled in place from the device-info reply; an all-FF parent address makes
     * requestDeviceInfo retry and makes case 0x05 refuse to answer unless the type is 1.
     */
    private byte[] devicePMac = new byte[8];
    private final UniqueList listeners = new UniqueList();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            SerialProtocolDevice.this.onMessage(message);
        }
    };

    /**
     * Message 1 is the 10 s rssi-mode timeout that every 0x05 frame restarts; message 2 is the 1 s
     * retry scheduled while the parent address is all FF.
     */
    private void onMessage(Message message) {
        switch(message.what) {
            case 1:
                setRssiMode(false);
                break;
            case 2:
                requestDeviceInfo();
                break;
        }
    }

    /**
     * Receives event 1, 2 or 3 with the result each parser below sets, and hands both to
     * dispatchUrc.
     */
    private final AsyncSerial.UnsolicitedListener frameListener = new AsyncSerial.UnsolicitedListener() {
        @Override
        public void onEvent(int type, Object protocol) {
            SerialProtocolDevice.this.dispatchUrc(type, protocol);
        }
    };

    private final AsyncSerial client;

    public SerialProtocolDevice(UsbSerialPort port) {
        final AsyncSerial.SerialConfig config = new AsyncSerial.SerialConfig.ConfigBuilder().setListener(frameListener).build();
        final UsbSerialTransport z = new UsbSerialTransport(port, null);
        client = new AsyncSerial(z, config);
        // Network status URC: 0xFF followed by 0x00, 0xAA or 0xFF
        client.addParser(new PrioritizedParser(1) {
            @Override
            public int match(ReceiveBuffer buffer) {
                // Garbage before the first 0xFF is skipped. With only the 0xFF present this
                // returns -1, not the -2 the other parsers use for an incomplete frame.
                final int offset = buffer.indexOf((byte) 0xFF);
                if (offset == -1) {
                    return -1;
                } else if (offset + 2 > buffer.getSize()) {
                    return -1;
                } else {
                    final byte cmd = buffer.byteAt(offset + 1);
                    // FF followed by 0x66 (a private frame header) or any other byte is left for
                    // the other parsers.
                    if (cmd != 0 && cmd != (byte) 0xFF && cmd != (byte) 0xAA) {
                        return -1;
                    } else {
                        setResult(1, cmd);
                        // Drops everything up to and including the two status bytes; the status
                        // byte reaches dispatchUrc as a Byte under event 1.
                        buffer.discardFirst(offset + 2);
                        return -3;
                    }
                }
            }
        });
        // F7 FF marker, reported as event 2
        client.addParser(new PrioritizedParser(1) {
            @Override
            public int match(ReceiveBuffer buffer) {
                // Everything through F7 FF is discarded; dispatchUrc has no case for event 2, so
                // the marker is only consumed.
                final int offset = buffer.indexOfSequence((byte) 0xF7, (byte) 0xFF);
                if (offset == -1) {
                    return -1;
                } else {
                    setResult(2, null);
                    buffer.discardFirst(offset + 2);
                    return -3;
                }
            }
        });

        // Private protocol frame starting with FF 66 or 66 FF
        client.addParser(new PrioritizedParser(2) {
            @Override
            public int match(ReceiveBuffer buffer) {
                // FF 66 is searched across the whole buffer first, so a later FF 66 wins over an
                // earlier 66 FF.
                int start = buffer.indexOfSequence((byte)0xFF, (byte)0x66);
                if (start == -1) {
                    start = buffer.indexOfSequence((byte)0x66, (byte)0xFF);
                }
                if (start == -1) {//no FF 66/66 FF
                    return -1;
                }

                // A frame is 13 header bytes, dataLen data bytes and one trailer (14 + dataLen),
                // plus one signal byte after the trailer in rssi mode.
                final int headerLen = 14;
                final int expectLen = inRssiMode ? headerLen + 1 : headerLen;
                final int dataOffset = start + expectLen;
                // Not even the header is complete yet; -2 asks for more bytes without discarding
                // anything.
                if (dataOffset > buffer.getSize()) {
                    return -2;
                }

                final int dataLen = buffer.byteAt(start + 11 + 1) & 0xFF;
                // A length above 80 is treated as a false header: only its two marker bytes are
                // dropped and matching restarts from the next candidate, one recursion per
                // rejected header.
                if (dataLen > 80) {
                    Logger.error("EbyteDevice", "private~ data too big[" + dataLen + "] ignore this one");
                    buffer.discardFirst(start + 2);
                    return this.match(buffer);
                }
                // Example: dataLen 2 outside rssi mode gives off = start+16; in rssi mode off =
                // start+17 and the signal byte sits at start+16.
                final int off = dataOffset + dataLen;
                if (off > buffer.getSize())
                    return -2;

                final byte[] data;
                // A zero length gives null data, which the handleFrame cases check for.
                if (dataLen <= 0)
                    data = null;
                else
                    data = buffer.copyRange(start + 13, dataLen);


                byte extra = 0;
                if (inRssiMode) {
                    // In rssi mode the frame's last byte, after the 0xFE trailer, is the signal
                    // value; otherwise Packet.rssi stays 0, which case 0x05 reads as no signal
                    // yet.
                    extra = buffer.byteAt(off - 1);
                }

                Log.e("ddd", "extra: " + HexUtil.toHexString(new byte[]{extra}) + ", first:" + start + ", expectLen:" + expectLen + ", dataLen:" + dataLen + ", off:" + off);
                // Sequence at start+2, 8-byte mac at start+3 and type at start+11 follow
                // buildPacket's layout; the trailer byte itself is not inspected.
                setResult(3, new Packet(buffer.byteAt(2 + start), buffer.copyRange(3 + start, 8), buffer.byteAt(11 + start), data, extra));
                buffer.discardFirst(off);
                return -3;
            }
        });
        initialize();
        RemoteShell.getInstance().addHandler(new EbyteCommand());
    }

    /**
     * Queues an AT text command read back with SerialCommand.atResponseParser and returns it
     * without waiting; the callback may be null.
     */
    private SerialCommand sendAtCommand(String cmd, SerialCommand.CommandCallback callback) {
        final SerialCommand c = new SerialCommand.CommandBuilder().setText(cmd).setParser(SerialCommand.atResponseParser).build();
        client.sendAsync(c, callback);
        return c;
    }

    /**
     * The same four commands that setRssiMode(false) sends, issued at start-up without touching
     * inRssiMode.
     */
    private void configureModule() {
        sendAtCommand("+++", null);
        sendAtCommand("AT+MODE=3", null);
        sendAtCommand("AT+RMODE=0", null);
        sendAtCommand("AT+EXIT", null);
    }

    /**
     * Stops at the first zero byte, matching the zero-padded 8-byte name field: 'A','B',0,...
     * gives "AB". Uses the platform default charset.
     */
    private static String bytesToString(byte[] bytes) {
        int length = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                length = i;
                break;
            }
        }
        if (length == 0) {
            return "";
        } else {
            return new String(bytes, 0, length);
        }
    }

    /**
     * Picks an action by the frame's type byte; any type other than 0x01, 0x02, 0x03 and 0x05 is
     * ignored.
     */
    private void handleFrame(Packet t) {
        switch (t.type) {
            case 0x01:
                HardwareLog.logInfo("EbyteDevice", "[privateProtocol()]: Update V3s QR");
                DeviceManager manager = DeviceManager.getInstance();
                // Only frames whose mac hex matches a device known to DeviceManager are forwarded,
                // and the raw 8 mac bytes are sent, not the hex string.
                if (manager.findDevice(t.getSerialId()) == null) {
                    HardwareLog.logInfo("EbyteDevice", "[privateProtocol()]: V3s Device Don't Belong This Screen");
                    return;
                }
                UsbManager2.getInstance().sendBytes(t.mac);
                return;

            case 0x02:
                HardwareLog.logInfo("EbyteDevice", "[privateProtocol()]: Update Android Display");
                final byte[] data = t.data;
                if (data == null || data.length < 1) {
                    HardwareLog.logInfo("EbyteDevice", "[privateProtocol()]: Wrong data!");
                    return;
                } else {
                    final int screenId = data[0] & 0xFF;
                    HardwareLog.logInfo("EbyteDevice", "[privateProtocol()] Serial_Id: " + t.getSerialId() + ", SB:" + screenId);
                    // The screen id is stored for every frame, but registration below runs only
                    // when it differs from the previous frame's id.
                    DoorsetManager.getInstance().setScreenId(screenId);
                    if(screenId == lastScreenId) return;
                    lastScreenId = screenId;
                    // This local holds the screen name and shadows the field; registration is
                    // skipped when the name is null or empty.
                    final String lastScreenId = DoorsetManager.getInstance().getScreenName(screenId);
                    if (lastScreenId != null && !"".equals(lastScreenId)) {
                        DeviceRegistry.getInstance().register(t.getSerialId(), lastScreenId);
                    }
                    return;
                }
            case 0x03:
                HardwareLog.logInfo("EbyteDevice", "[privateProtocol()]: Get V3sDevices info");
                final byte[] deviceInfo = t.data;
                // Only the exact 26-byte layout below is accepted; any other length is dropped
                // without logging.
                if (deviceInfo == null || deviceInfo.length != 26) {
                    return;
                } else {
                    /*
                        type: 1
                        name: 8
                        mac: 8
                        pmac: 8
                        rssi: 1
                     */
                    final byte deviceType = deviceInfo[0];
                    final byte[] name = new byte[8];
                    System.arraycopy(deviceInfo, 1, name, 0, 8);
                    final byte[] mac = new byte[8];
                    System.arraycopy(deviceInfo, 9, mac, 0, 8);
                    final byte[] pMac = new byte[8];
                    System.arraycopy(deviceInfo, 17, pMac, 0, 8);
                    final byte rssi = deviceInfo[25];
                    // The name is cut at its first zero byte; listeners get event 1 with this
                    // device after ZigbeeManager has it.
                    final ExternalDevice device = new ExternalDevice(mac, pMac, bytesToString(name), rssi, deviceType);
                    HardwareLog.logInfo("EbyteDevice", "[privateProtocol()]: Get new info: " + device);
                    ZigbeeManager.getInstance().addDevice(device);
                    notifyListeners(1, device);
                }
                return;
            case 0x05:
                // Every 0x05 frame restarts a 10 s timer; if no further 0x05 frame arrives within
                // it, message 1 turns rssi mode off.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 10000);
                byte rssi = t.rssi;
                // Outside rssi mode the parser leaves rssi at 0, so the first 0x05 frame switches
                // the module into rssi mode and the reply waits for a later 0x05 frame that
                // carries a signal byte.
                if (rssi == 0) {
                    HardwareLog.logInfo("EbyteDevice", "[privateProtocol()] wait rssi...");
                    // Get rssi
                    setRssiMode(true);
                    return;
                }
                final ZigbeeManager zigbeeManager = ZigbeeManager.getInstance();
                // Builds the same 26-byte layout case 0x03 parses: type, name truncated to 8 bytes
                // and zero-padded, own mac, parent mac, rssi.
                final byte[] info = new byte[26];
                final int type = this.deviceType;
                info[0] = (byte) type;
                final String name = zigbeeManager.getZigbeeName();
                byte[] nameBytes = name.getBytes();
                if (nameBytes.length > 0) {
                    System.arraycopy(nameBytes, 0, info, 1, Math.min(nameBytes.length, 8));
                }
                final byte[] mac = deviceMac;
                final String macString = HexUtil.toHexString(mac);
                System.arraycopy(mac, 0, info, 9, 8);

                final byte[] pMac = devicePMac;
                final String pMacString = HexUtil.toHexString(pMac);
                System.arraycopy(pMac, 0, info, 17, 8);
                if ("FFFFFFFFFFFFFFFF".equals(pMacString) && type != 1) {
                    Log.e("EbyteDevice", "Wrong p mac!!!");
                    return;
                }
                info[25] = rssi;

                HardwareLog.logInfo("EbyteDevice", "[privateProtocol()] Got all info, rssi: " + rssi + ", name:" + name + ", mac:" + macString + ", pMac:" + pMacString + ", type: " + ExternalDevice.deviceTypeName(type));
                // The 26-byte info becomes a 40-byte type-3 frame with sequence 1 and a zero mac,
                // then a 46-byte wrapped frame with codes 0, 0 and length byte 44.
                sendRaw(buildPacketWithCode(buildPacket((byte) 3, (byte) 1, new byte[8], info, false), (byte) 0, (byte) 0));
                return;
            default:
                return;
        }

    }

    private void initialize() {
        // The device-info request is queued before the AT configuration commands.
        requestDeviceInfo();
        configureModule();
    }

    private void notifyListeners(int event, Object data) {
        for (Listener listener : (Iterable<Listener>) listeners) {
            listener.onEvent(event, data);
        }
    }

    /**
     * Event 1 carries a status byte: 0xFF (built network) or 0xAA (joined network) triggers a
     * fresh device-info request, while 0x00 and other values only log or return. Event 3 carries a
     * Packet for handleFrame; event 2 matches no case.
     */
    private void dispatchUrc(int type, Object data) {
        switch (type) {
            case 0x01:
                if (!(data instanceof Byte)) return;
                byte byteVal = (byte) data;
                if (byteVal == (byte) 0xFF) {
                    HardwareLog.logInfo("EbyteDevice", "urc: Builded network");
                } else if(byteVal == (byte) 0xAA) {
                    HardwareLog.logInfo("EbyteDevice", "urc: Joined network");
                } else {
                    if (byteVal == 0) {
                        HardwareLog.logInfo("EbyteDevice", "urc: No network");
                    }
                    return;
                }
                requestDeviceInfo();
                return;

            case 0x03:
                Packet t = (Packet) data;
                if (t == null) return;
                handleFrame(t);
        }
    }

    /*
        申请设备信息
     */
    public void requestDeviceInfo() {
        // Sends FE 01 FE FF and expects a 46-byte (33 + 12 + 1) reply starting at 0xFB, cut out by
        // HeaderMatcher.
        sendWithRssi(new byte[]{(byte) 0xFE, (byte) 0x01, (byte) 0xFE, (byte) 0xFF}, (byte) 0xFB, 33 + 12 + 1, new SerialCommand.CommandCallback() {
            @Override
            public void onResult(Object payload, SerialException error) {
                handleResponse((byte[]) payload, error);
            }

            public void handleResponse(byte[] bytes, SerialException error) {
                // On any error the stored type and addresses keep their previous values.
                if (error != null) {
                    return;
                }
                // Reply offsets: mode at 1, own mac at 23..30, parent mac at 33..40, all inside
                // the 46 bytes HeaderMatcher delivers.
                final byte zigBeeMode = bytes[1];
                switch (zigBeeMode) {
                    case 0x00:
                        deviceType = 1;
                        break;
                    case 0x01:
                        deviceType = 2;
                        break;
                    case 0x02:
                        deviceType = 3;
                        break;
                }
                final byte tagId = bytes[2];

                System.arraycopy(bytes, 23, deviceMac, 0, 8);
                System.arraycopy(bytes, 33, devicePMac, 0, 8);

                ZigbeeManager zigbeeManager = ZigbeeManager.getInstance();
                zigbeeManager.updateBasicInfo(deviceMac, devicePMac, zigBeeMode);
                if(deviceType == 1) {
                    return;
                }
                // All-FF parent address: ask again in 1 s. removeMessages keeps one retry pending
                // at most, and each reply either schedules the next retry or ends the loop.
                if ("FFFFFFFFFFFFFFFF".equals(HexUtil.toHexString(devicePMac))) {
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, 1000);
                }
            }
        });
    }

    /**
     * Queues binary data whose reply is taken from the stream by HeaderMatcher: exactly resultLen
     * bytes starting at the first prefix byte.
     */
    public SerialCommand sendWithRssi(byte[] data, byte prefix, int resultLen, SerialCommand.CommandCallback callback) {
        final SerialCommand c = new SerialCommand.CommandBuilder().setBytes(data).setParser(new HeaderMatcher(prefix, resultLen)).build();
        client.sendAsync(c, callback);
        return c;
    }

    private static final class HeaderMatcher implements SerialCommand.ResponseParser {

        private final byte delimiter;
        private final int offset;

        @Override
        public int parse(SerialCommand serialCommand, ReceiveBuffer parser) {
            final int first = parser.indexOf(delimiter);
            if (first == -1) {
                return -1;
            } else if ((offset + first) > parser.getSize()) {
                return -2;
            } else {
                parser.discardFirst(first);
                serialCommand.complete(parser.takeFirst(offset));
                return -3;
            }
        }

        private HeaderMatcher(byte prefix, int resultLen) {
            this.delimiter = prefix;
            this.offset = resultLen;
        }
    }

    /**
     * Layout is FC, length, 01, 01, data; the length byte counts the data plus the two bytes after
     * it, so 3 data bytes give FC 05 01 01 and 7 bytes in all. Lengths over 253 wrap in the byte.
     */
    public static byte[] frameShort(byte[] data) {
        final byte[] r = new byte[data.length + 4];
        r[0] = (byte) 0xFC;
        //length
        r[1] = (byte) (data.length + 2);
        r[2] = (byte) 1;
        r[3] = (byte) 1;
        //data
        System.arraycopy(data, 0, r, 4, data.length);
        return r;
    }

    /*
        Frame layout: header (FF 66, or 66 FF in rssi mode), sequence, mac[8], type, data length, data, 0xFE trailer.
     */
    public static byte[] buildPacket(byte type, byte sequence, byte[] mac, byte[] data, boolean rssiMode) {
        // Null data gives a 14-byte frame with length 0. The mac needs at least 8 bytes, and the
        // receiving parser rejects data lengths above 80.
        final int dataLength = data == null ? 0 : data.length;
        final byte[] p = new byte[dataLength + 14];
        if (rssiMode) {
            p[0] = 0x66;
            p[1] = (byte) 0xFF;
        } else {
            p[0] = (byte) 0xFF;
            p[1] = 0x66;
        }
        p[2] = sequence;
        System.arraycopy(mac, 0, p, 3, 8);
        p[11] = type;
        p[12] = (byte) dataLength;
        // Copy data
        if (data != null && dataLength > 0) {
            System.arraycopy(data, 0, p, 13, data.length);
        }
        p[13 + dataLength] = (byte) 0xfe;
        return p;
    }

    /**
     * Same scheme as frameShort with fixed 03 01 and two code bytes: the length byte is data
     * length + 4, codes must hold at least two values, and only the first two are used.
     */
    public static byte[] buildPacketWithCode(byte[] data, byte... codes) {
        final byte[] r = new byte[data.length + 6];
        r[0] = (byte) 0xFC;
        r[1] = (byte)(data.length + 4);
        r[2] = (byte) 3;
        r[3] = (byte) 1;
        r[4] = codes[0];
        r[5] = codes[1];
        //data
        System.arraycopy(data, 0, r, 6, data.length);
        return r;
    }

    public boolean addListener(Listener listener) {
        return listeners.add(listener);
    }

    public interface Listener {
        void onEvent(int event, Object data);
    }

    /**
     * Holds one parsed private frame; rssi is 0 unless the frame was parsed in rssi mode.
     */
    public static final class Packet {

        public Packet(byte sequence, byte[] mac, byte type, byte[] data, byte rssi) {
            this.sequence = sequence;
            this.mac = mac;
            this.type = type;
            this.data = data;
            this.rssi = rssi;
        }

        public final byte sequence, type;
        public final byte[] mac;
        public final byte[] data;
        public final byte rssi;

        /**
         * Hex of mac, computed on the first call and reused; serves as the device key for
         * DeviceManager and DeviceRegistry.
         */
        public String getSerialId() {
            if (serialIdCache == null) {
                serialIdCache = HexUtil.toHexString(mac);
            }
            return serialIdCache;
        }

        private String serialIdCache;
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }
    public SerialCommand sendRaw(byte[] data) {
        final SerialCommand b = new SerialCommand.CommandBuilder().setBytes(data).build();
        client.sendAsync(b, null);
        return b;
    }

    /**
     * Unlike sendRaw, goes through the client's synchronous send with a timeout and passes its
     * SerialException to the caller; no response parser is set.
     */
    public void sendDelayed(byte[] bytes, long timeout) throws SerialException {
        final SerialCommand b = new SerialCommand.CommandBuilder().setBytes(bytes).build();
        client.sendSync(b, timeout);
    }

    public void setRssiMode(boolean rssiMode) {
        // Repeating the current value sends nothing, so each 0x05 frame and the 10 s timeout can
        // call this freely.
        if(this.inRssiMode == rssiMode) return;
        // The flag flips before the AT commands are queued, so the parser expects the extra byte
        // from the next frame on, even before the module has switched.
        this.inRssiMode = rssiMode;
        // set rssi mode
        if (rssiMode) {
            sendAtCommand("+++", null);
            sendAtCommand("AT+MODE=1", null);
            sendAtCommand("AT+RMODE=4", null);
            sendAtCommand("AT+EXIT", null);
        } else {
            sendAtCommand("+++", null);
            sendAtCommand("AT+MODE=3", null);
            sendAtCommand("AT+RMODE=0", null);
            sendAtCommand("AT+EXIT", null);
        }
    }
}
