// Stand-in for USB-serial adapters plugged into the box (a device, not rebuilt): each attach puts
// a UsbDevice with the given product name into Robolectric's UsbManager (permission granted) and
// sends USB_DEVICE_ATTACHED. Through the connection the program opens it takes bytes for the
// program to read (feed) and hands out what the program wrote (written) and the baud rate its
// line coding asked for. Runs and tests use it with @Config(shadows = {ManagerShadow, ConnectionShadow}).
package com.dorsazo.hardware.arduino.driver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;
import org.robolectric.util.ReflectionHelpers;

public final class StandInUsbSerial {
    private static final Map<String, UsbDeviceConnection> opened = new ConcurrentHashMap<>();
    private static int count;

    /** Remembers the connection the program opens for each device. */
    @Implements(UsbManager.class)
    public static class ManagerShadow extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection c = super.openDevice(device);
            opened.put(device.getDeviceName(), c);
            return c;
        }
    }

    /** Keeps the baud rate of the last CDC SET_LINE_CODING request. */
    @Implements(UsbDeviceConnection.class)
    public static class ConnectionShadow extends ShadowUsbDeviceConnection {
        volatile int baudRate = -1;

        /**
         * Unlike a real UsbDeviceConnection, which performs the transfer and returns the bytes
         * moved or a negative value on failure, this one moves no data, never fills an IN buffer
         * and always returns length; a SET_LINE_CODING request (0x20) with at least 4 bytes only
         * has its little-endian baud rate recorded, so bytes 0x80 0x25 0x00 0x00 give 0x80 | 0x25
         * << 8 = 9600.
         */
        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (request == 0x20 && buffer != null && length >= 4) {
                baudRate = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
            }
            return length;
        }
    }

    /**
     * A queued read ends with the bytes that have arrived (at least one), as a bulk IN transfer
     * ends with a short packet; Robolectric's own waits until the whole buffer is filled.
     * Registered for all runs in robolectric.properties.
     */
    @Implements(UsbRequest.class)
    public static class RequestShadow extends ShadowUsbRequest {
        /**
         * Unlike Android's UsbRequest.queue, which returns at once and leaves the data to a later
         * requestWait, this one blocks until at least one fed byte arrives and puts it straight
         * into buffer, whatever the endpoint's direction; it returns false when the incoming pipe
         * has ended or fails.
         */
        @Implementation
        @Override
        protected boolean queue(ByteBuffer buffer, int length) {
            InputStream in = ReflectionHelpers.getField(this, "incomingDataPipedInputStream");
            byte[] data = new byte[length];
            try {
                int n = in.read(data, 0, length);
                if (n < 0) return false;
                buffer.put(data, 0, n);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private final UsbDevice device;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    private StandInUsbSerial(UsbDevice device) {
        this.device = device;
    }

    public static StandInUsbSerial attach(Context context, String productName) {
        int n = ++count;
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + (100 + n), 0x1a86, 0x7523 + n, 0, 0, 0,
                "stand-in", productName, "1.0", new UsbConfiguration[] {configuration}, "SN" + n,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return new StandInUsbSerial(device);
    }

    /** The connection the program opened last for this device, or null. */
    public UsbDeviceConnection connection() {
        return opened.get(device.getDeviceName());
    }

    public int baudRate() {
        UsbDeviceConnection c = connection();
        return c == null ? -1 : ((ConnectionShadow) Shadow.extract(c)).baudRate;
    }

    /**
     * Hands bytes to the program's next read; false while the program has no read waiting on
     * this device.
     */
    public boolean feed(byte[] data) {
        UsbDeviceConnection c = connection();
        if (c == null) return false;
        try {
            ((ShadowUsbDeviceConnection) Shadow.extract(c)).writeIncomingData(data);
            return true;
        } catch (IllegalStateException noReadYet) {
            return false;
        }
    }

    /** Everything the program has written to this device so far. */
    public byte[] written() {
        UsbDeviceConnection c = connection();
        // the pipe exists once the program has claimed the device's interface
        if (c != null && ReflectionHelpers.getField(Shadow.extract(c), "outgoingDataPipedInputStream") != null) {
            try {
                InputStream in = ((ShadowUsbDeviceConnection) Shadow.extract(c)).getOutgoingDataStream();
                while (in.available() > 0) {
                    written.write(in.read());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return written.toByteArray();
    }
}
