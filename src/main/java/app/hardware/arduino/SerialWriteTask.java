/*
 * Writes either a string or a byte array to a USB serial port as one queued task, and records the
 * outcome in shared AppState. execute() skips the write when running is disabled or the port is
 * null, and text takes precedence over data. Success sets transportState to 1 and a failed write
 * sets -1, which the IM dump replies later report.
 */
package app.hardware.arduino;

import com.dorsazo.hardware.arduino.driver.UsbSerialPort;

import java.io.IOException;

import app.hardware.arduino.message.BaseReceiver;
import state.AppState;

public class SerialWriteTask extends BaseReceiver {
    private UsbSerialPort port;
    private String text;
    private byte[] data;

    SerialWriteTask(UsbSerialPort port, String text) {
        this.port = port;
        this.text = text;
    }

    SerialWriteTask(UsbSerialPort port, byte[] data) {
        this.port = port;
        this.data = data;
    }

    @Override
    public void execute() {
        ///未启动运行,则不下发任何命令
        if (!AppState.runEnabled) {
            return;
        }

        ///串口无效则不写入
        if (port == null) {
            return;
        }

        if (text != null) {
            try{
                // getBytes uses the platform default charset, and 3000 is passed as the write
                // timeout.
                port.write(text.getBytes(), 3000);
                AppState.transportState = 1;
                // The sent text becomes the key that the arduino:dump reply uses to look up the
                // current LED command.
                AppState.ledCommandKey = text;
            } catch (IOException e) {
                e.printStackTrace();
                AppState.transportState = -1;
            }
        } else if (data != null) {
            try{
                port.write(data, 3000);
                AppState.transportState = 1;
                AppState.ledCommandKey = text;
            } catch (IOException e) {
                e.printStackTrace();
                AppState.transportState = -1;
            }
        }
    }
}
