/*
 * Each driver owns one port. Opening it picks the first interface that has both a bulk IN and a
 * bulk OUT endpoint, then starts a daemon thread that turns incoming packets into a queue of byte
 * values. read drains that queue and write goes straight to the OUT endpoint. When the thread's
 * loop ends for any reason it posts -1 as an end marker. read puts the marker back, so every later
 * read sees it too.
 */
package com.dorsazo.hardware.arduino.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Driver for an adapter with one serial port over bulk endpoints. Writes are bulk transfers;
 * reads come from a reader thread that keeps a UsbRequest queued on the IN endpoint; a read
 * returns the bytes that arrived without a pause (CHUNK_GAP_MS), as an adapter hands them on.
 * Line coding is the CDC SET_LINE_CODING request.
 */
public class CdcAcmSerialDriver implements com.dorsazo.hardware.arduino.driver2.UsbSerialDriver {
    /**
     * Bytes arriving 5 ms apart join one read; a pause of 30 ms ends it with what has come so far.
     */
    private static final int CHUNK_GAP_MS = 20;
    private final UsbDevice device;
    /**
     * The one Port is created with the driver, and getPorts always returns it in a single-element
     * list.
     */
    private final Port port;

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
        this.port = new Port();
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<com.dorsazo.hardware.arduino.driver2.UsbSerialPort> getPorts() {
        return Collections.<com.dorsazo.hardware.arduino.driver2.UsbSerialPort>singletonList(port);
    }

    private class Port implements com.dorsazo.hardware.arduino.driver2.UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;
        private UsbRequest readRequest;
        /**
         * Holds values 0..255 plus -1 as the end marker. The queue is unbounded, so put in the
         * reader thread does not wait for space.
         */
        private final LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<>();
        /**
         * Written by the reader thread and read by read()'s caller, so it is volatile for
         * cross-thread visibility.
         */
        private volatile IOException readError;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // A second open is refused until close clears connection.
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            if (connection == null) {
                throw new IOException("Connection is null");
            }
            // The first interface with both directions wins and later ones are not examined.
            // Within it, the last bulk IN and last bulk OUT endpoints are kept.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                UsbEndpoint in = null, out = null;
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint ep = intf.getEndpoint(e);
                    // Non-bulk endpoints, such as an interrupt endpoint, are ignored.
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    // Any endpoint not marked IN counts as OUT.
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep; else out = ep;
                }
                if (in != null && out != null) {
                    dataInterface = intf;
                    readEndpoint = in;
                    writeEndpoint = out;
                    break;
                }
            }
            // With force set to true, a kernel driver bound to the interface is detached so this
            // connection can claim it.
            if (dataInterface != null && !connection.claimInterface(dataInterface, true)) {
                throw new IOException("Could not claim data interface");
            }
            this.connection = connection;
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, readEndpoint)) {
                throw new IOException("Could not initialize read request");
            }
            readRequest = request;
            // Drops bytes and any -1 marker left from an earlier session, so a reopened port does
            // not see a stale end marker at once.
            received.clear();
            readError = null;
            // The thread gets this connection and request as arguments, so it keeps using them
            // even after close clears the fields.
            Thread reader = new Thread(() -> pump(connection, request), "usb-serial-read");
            // As a daemon, an idle reader does not keep the process alive.
            reader.setDaemon(true);
            reader.start();
        }

        private void pump(UsbDeviceConnection c, UsbRequest request) {
            // The buffer holds one max-size packet; with a 64-byte endpoint each pass receives up
            // to 64 bytes.
            byte[] one = new byte[readEndpoint.getMaxPacketSize()];
            try {
                while (true) {
                    // Wrapping anew each pass resets the position to 0. After the wait, the loop
                    // takes buf.position() as the count received.
                    ByteBuffer buf = ByteBuffer.wrap(one);
                    // requestWait returns whichever request on the connection completed; this is
                    // the only one queued here. A failed queue or a null wait ends the loop.
                    if (!request.queue(buf, one.length) || c.requestWait() == null) {
                        throw new IOException("Connection closed");
                    }
                    for (int i = 0; i < buf.position(); i++) {
                        // Masking keeps a byte 0xff at 255, so data never equals the -1 end
                        // marker.
                        received.put(one[i] & 0xff);
                    }
                }
            } catch (IOException e) {
                readError = e;
            } catch (InterruptedException | RuntimeException e) {
                // Interruption and runtime failures are wrapped, so read() always rethrows an
                // IOException.
                readError = new IOException(e);
            }
            // Posted after the loop ends for any reason, so a read blocked in take() wakes up.
            received.offer(-1);
        }

        @Override
        public void close() throws IOException {
            if (connection == null) {
                throw new IOException("Already closed");
            }
            if (readRequest != null) {
                readRequest.close();
                readRequest = null;
            }
            if (dataInterface != null) {
                connection.releaseInterface(dataInterface);
            }
            connection.close();
            // Clearing connection makes read, write and setParameters refuse, and lets open run
            // again.
            connection = null;
        }

        /**
         * Waits up to timeoutMillis (0: no limit) for the first byte, then takes the bytes that
         * follow without a pause, up to dest's size. Returns 0 on timeout.
         */
        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) {
                throw new IOException("Connection closed");
            }
            int n = 0;
            try {
                while (n < dest.length) {
                    // The first byte waits timeoutMillis, or with no limit when it is 0 or
                    // negative. Each later byte waits only CHUNK_GAP_MS.
                    Integer b = n > 0 ? received.poll(CHUNK_GAP_MS, TimeUnit.MILLISECONDS)
                            : timeoutMillis > 0 ? received.poll(timeoutMillis, TimeUnit.MILLISECONDS)
                            : received.take();
                    // A null means a timeout: 0 if nothing came yet, otherwise the bytes gathered
                    // so far.
                    if (b == null) break;
                    if (b < 0) {
                        // The marker is put back so later reads also see that the port has ended.
                        received.offer(-1);
                        // Bytes already taken are returned first, and the error surfaces on the
                        // next call.
                        if (n > 0) break;
                        throw readError != null ? readError : new IOException("Connection closed");
                    }
                    // Unboxes then narrows, so 255 is stored as the byte -1.
                    dest[n++] = (byte) (int) b;
                }
            } catch (InterruptedException e) {
                // Interruption while waiting is reported as an IOException.
                throw new IOException(e);
            }
            return n;
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            // A local copy keeps the check and the transfer on the same connection even if close
            // clears the field in between.
            UsbDeviceConnection c = connection;
            if (c == null) {
                throw new IOException("Connection closed");
            }
            // Returns the count actually sent, which can be less than src.length. A timeout of 0
            // waits with no limit.
            int n = c.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
            if (n < 0) {
                throw new IOException("Error writing " + src.length + " bytes");
            }
            return n;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (connection == null) {
                throw new IOException("Connection closed");
            }
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            // In CDC line coding only 2 maps to two stop bits (code 2); every other value becomes
            // code 0, one stop bit.
            byte stopBitsByte = (byte) (stopBits == 2 ? 2 : 0);
            // The rate goes little-endian into four bytes (9600 = 0x2580 gives 80 25 00 00),
            // followed by stop bits, parity and data bits. Parity and data bits pass through
            // unchanged.
            byte[] msg = {
                    (byte) (baudRate & 0xff), (byte) ((baudRate >> 8) & 0xff),
                    (byte) ((baudRate >> 16) & 0xff), (byte) ((baudRate >> 24) & 0xff),
                    stopBitsByte, (byte) parity, (byte) dataBits};
            // USB_RT_ACM (0x21), SET_LINE_CODING (0x20)
            int index = dataInterface == null ? 0 : dataInterface.getId();
            // The first communication-class interface's id is preferred. Failing that, the data
            // interface's id is used, or 0 if none was found.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    index = device.getInterface(i).getId();
                    break;
                }
            }
            // The request is sent with value 0 and a 5-second timeout.
            connection.controlTransfer(0x21, 0x20, 0, index, msg, msg.length, 5000);
        }
    }
}
