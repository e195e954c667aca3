/*
 * Adapts a USB serial port, which reads and writes whole arrays, to offset-and-length transport
 * calls. A port read may return more than requested, so the extra bytes are kept in buffer[0,
 * buffered) and served first next time. IOExceptions become TYPE_IO_ERROR SerialExceptions.
 */
package serial;

import android.hardware.usb.UsbDeviceConnection;

import com.dorsazo.hardware.arduino.driver2.UsbSerialPort;

import java.io.IOException;

public class UsbSerialTransport implements SerialTransport{
    private final UsbSerialPort port;
    private final UsbDeviceConnection connection;

    private byte[] buffer = new byte[0];
    private int buffered = 0;

    public UsbSerialTransport(UsbSerialPort port, UsbDeviceConnection connection) {
        this.port = port;
        this.connection = connection;
    }

    @Override
    public int read(byte[] dst, int offset, int size, int timeout) throws SerialException {
        try {
            int akCount = buffered;
            // Enough leftovers means the port is not touched; for example, with 30 buffered and 10
            // requested, 10 are copied and 20 shift down.
            if(akCount >= size) {
                System.arraycopy(buffer, 0, dst, offset, size);
                int remain = buffered - size;
                if(remain > 0) {
                    System.arraycopy(buffer, size, buffer, 0, remain);
                }
                buffered = remain;
                akCount = size;
            } else {
                // With no leftovers and dst exactly the requested span, the port reads straight
                // into dst.
                if(akCount == 0 && offset == 0 && size == dst.length) { // only when fullfill
                    return port.read(dst, timeout);
                }
                if(akCount > 0) {
                    System.arraycopy(buffer, 0, dst, offset, akCount);
                    offset += akCount;
                    size -= akCount;
                }
                // The buffer grows to the request plus 50. For example, with 5 left and 20
                // requested, 5 are copied; if the port then returns 40, 15 more are copied, 25 are
                // kept, and 20 is returned.
                if(buffer.length < size) {
                    buffer = new byte[size + FILL_BUF];
                }
                buffered = port.read(buffer, timeout);
                int copied = Math.min(buffered, size);
                System.arraycopy(buffer, 0, dst, offset, copied);
                buffered -= copied;
                if(buffered > 0) {
                    System.arraycopy(buffer, copied, buffer, 0, buffered);
                }
                akCount += copied;
            }
            return akCount;
        } catch (IOException e) {
            throw new SerialException(SerialException.TYPE_IO_ERROR, e.getMessage());
        }
    }

    @Override
    public int write(byte[] src, int offset, int size, int timeout) throws SerialException {
        try {
            // A slice that covers the whole array is written directly; otherwise it is copied into
            // a temporary array first.
            if(src.length == size && offset == 0) {
                return port.write(src, timeout);
            }
            byte[] tmp = new byte[size];
            System.arraycopy(src, offset, tmp, 0, size);
            return port.write(tmp, timeout);
        } catch (IOException e) {
            throw new SerialException(SerialException.TYPE_IO_ERROR, e.getMessage());
        }

    }
    private final static int FILL_BUF = 50;
}
